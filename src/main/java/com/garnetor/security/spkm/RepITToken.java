/*
 * Builds and parses the token with id 0x0300 as an ASN.1 sequence: token id, context id, source
 * and target random values, target name and two optional trailing fields. The building constructor
 * appends the components in encoding order and keeps each value in a field. The decoding
 * constructors share init, which decodes the stream into the inherited component list and walks it
 * with one index in that same order, so the two orders must stay in step. Getters return the
 * stored references.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Integer;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RepITToken extends Sequence {
    private int tokId = 0x0300;
    private byte[] contextId;
    private byte[] randSrc;
    private byte[] randTarg;
    private X500Name targName;
    private X500Name srcName;
    private byte[] keyEstbRep;

    public RepITToken(byte[] contextId, byte[] randSrc, byte[] randTarg, 
                      X500Name targName, X500Name srcName, byte[] keyEstbRep) {
        addComponent(new Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
        this.randSrc = randSrc;
        addComponent(new BitString(this.randSrc)); 
        this.randTarg = randTarg;
        addComponent(new BitString(this.randTarg));
        this.targName = targName;
        addComponent(this.targName);
        this.srcName = srcName;
        // A null source name is left out of the encoding, so the decoder has to tell the optional
        // fields apart by their component types.
        if (srcName != null)
            addComponent(this.srcName);
        this.keyEstbRep = keyEstbRep;
        if (keyEstbRep != null)
            addComponent(new BitString(this.keyEstbRep));
    }

    public RepITToken(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public RepITToken(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        int i = 0;

        tokId = ((Integer)components.get(i++)).getInt();
        // Any other token id rejects the input before the remaining fields are read.
        if (tokId != 0x0300) 
            throw new Asn1Exception("Invalid token id");
        contextId = ((BitString)components.get(i++)).getBytes();
        randSrc = ((BitString)components.get(i++)).getBytes();
        randTarg = ((BitString)components.get(i++)).getBytes();
        targName = new X500Name(((Asn1)components.get(i++)).encode());
        // Five components is the shortest form, and returning here leaves both optional fields
        // null.
        if (i == components.size()) return;
        // optional fields are recognized by their component type
        try {
            Sequence seq = (Sequence)components.get(i);
            srcName = new X500Name(seq.encode());
            i++;
            if (i == components.size()) return;
        } catch (ClassCastException e) { }
        // If the component at this index is not a Sequence, srcName stays null and the same index
        // is tried as the key establishment reply bit string; a component of neither type is
        // ignored.
        try {
            keyEstbRep = ((BitString)components.get(i)).getBytes();
        } catch (ClassCastException e) { }
    }

    // Getters 
    public byte[] getContextId() { return contextId; }
    public byte[] getRandSrc() { return randSrc; }
    public byte[] getRandTarg() { return randTarg; }
    public X500Name getTargName() { return targName; }
    public X500Name getSrcName() { return srcName; }
    public byte[] getKeyEstbRep() { return keyEstbRep; }
}
