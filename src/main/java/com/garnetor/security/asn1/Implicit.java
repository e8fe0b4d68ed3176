package com.garnetor.security.asn1;

/**
 * An implicitly tagged value: its one component's contents and form under the new tag.
 */
public class Implicit extends Constructed {

    public Implicit(byte classType, byte tagNum) {
        this.classType = classType & 0xC0;
        this.tagNum = tagNum & 0xFF;
    }

    public byte[] encode() {
        byte[] b = ((Asn1) components.get(0)).encode();
        int i = 1;
        if ((b[0] & 0x1F) == 31)
            while ((b[i++] & 0x80) != 0)
                ;
        int len = b[i] & 0xFF;
        // Skips the length octets: short form takes one, long form 0x8n takes n + 1, e.g. 0x82
        // takes 3.
        i += len < 0x80 ? 1 : len - 0x7F;
        byte[] contents = new byte[b.length - i];
        System.arraycopy(b, i, contents, 0, contents.length);
        // The component's constructed bit is kept; only the class and tag number change.
        return toDer(classType | (b[0] & 0x20), tagNum, contents);
    }
}
