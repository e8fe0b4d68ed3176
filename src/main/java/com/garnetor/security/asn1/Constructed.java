package com.garnetor.security.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * A constructed value: its contents are the encodings of its components, in order.
 */
public class Constructed extends Asn1 {
    /** The components, Asn1 values. */
    protected ArrayList components = new ArrayList();

    public void addComponent(Asn1 component) {
        components.add(component);
    }

    public ArrayList getComponents() {
        // The live list; changes show in the next encode.
        return components;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < components.size(); i++) {
            byte[] b = ((Asn1) components.get(i)).encode();
            out.write(b, 0, b.length);
        }
        // Components are encoded in list order; 0x20 sets the constructed form under this value's
        // own class and tag.
        return toDer(classType | 0x20, tagNum, out.toByteArray());
    }
}
