/*
 * Builds and parses the token contents with id 0x0200, an ASN.1 sequence that mixes required
 * fields with optional ones that are either context-tagged or recognized by their type. The
 * building constructor appends components in encoding order and wraps pvno, srcName and validity
 * in implicit tags [0], [1] and [2]. init decodes into the inherited component list and walks it
 * with one index, advancing past an optional field only when it recognizes it. The encode order,
 * the tag numbers and the decode order must match for a built value to parse back.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Integer;
import com.garnetor.security.asn1.Primitive;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.x509.AlgorithmId;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RepTIContents extends Sequence {
    private int tokId = 0x0200;
    private byte[] contextId;
    /**
     * Defaults to the single byte 1. A null pvno argument keeps this value but writes no
     * component, and decoding replaces it only when a [0] component is present.
     */
    private byte[] pvno = {1}; 
    private UTCTime timestamp;
    private byte[] randTarg;
    private X500Name srcName;
    private X500Name targName;
    private byte[] randSrc;
    private ContextData repData;
    private Validity validity;
    private AlgorithmId keyEstbId;
    private byte[] keyEstbStr;

    public RepTIContents(byte[] contextId, byte[] pvno, UTCTime timestamp, 
                         byte[] randTarg, X500Name srcName, X500Name targName,
                         byte[] randSrc, ContextData repData, Validity validity, 
                         AlgorithmId keyEstbId, byte[] keyEstbStr) {
        addComponent(new Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
        if (pvno != null) {
            this.pvno = pvno;
            // context-specific tag [0]
            Implicit imp = new Implicit((byte)0x80, (byte)0);
            imp.addComponent(new BitString(pvno));
            addComponent(imp);
        }
        this.timestamp = timestamp;
        if (timestamp != null) 
            addComponent(timestamp);
        this.randTarg = randTarg;
        addComponent(new BitString(this.randTarg));
        this.srcName = srcName;
        if (srcName != null) {
            // Tag number 1 is what init checks to recognize srcName, so it must stay in step with
            // the decoder.
            Implicit imp = new Implicit((byte)0x80, (byte)1);
            imp.addComponent(srcName);
            addComponent(imp);
        }
        this.targName = targName;
        addComponent(this.targName);
        this.randSrc = randSrc;
        addComponent(new BitString(this.randSrc));
        this.repData = repData;
        addComponent(this.repData);
        this.validity = validity;
        if (validity != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)2);
            imp.addComponent(validity);
            addComponent(imp);
        }
        this.keyEstbId = keyEstbId;
        if (keyEstbId != null)
            addComponent(this.keyEstbId);
        this.keyEstbStr = keyEstbStr;
        if (keyEstbStr != null)
            addComponent(new BitString(this.keyEstbStr));
    }

    public RepTIContents(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public RepTIContents(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        int i = 0;

        tokId = ((Integer)components.get(i++)).getInt();
        if (tokId != 0x0200) 
            throw new Asn1Exception("Invalid token id");
        contextId = ((BitString)components.get(i++)).getBytes();
        Asn1 comp = (Asn1)components.get(i);
        // The component after contextId is taken as pvno only if its tag number is 0. For example,
        // components [Integer, BitString, [0], UTCTime, ...] set pvno and move i from 2 to 3.
        if (comp.getTagNumber() == 0) { 
            pvno = ((Primitive)comp).getBytes();
            i++;
        }
        // A component that is not a UTCTime leaves timestamp null without advancing, so the same
        // index is read next as randTarg.
        try {
            timestamp = (UTCTime)components.get(i);
            i++;
        } catch (ClassCastException e) { }
        randTarg = ((BitString)components.get(i++)).getBytes();
        comp = (Asn1)components.get(i);
        if (comp.getTagNumber() == 1) {
            srcName = new X500Name(comp.encode());
            i++;
        }
        targName = new X500Name(((Asn1)components.get(i++)).encode());
        randSrc = ((BitString)components.get(i++)).getBytes();
        repData = new ContextData(((Asn1)components.get(i++)).encode());
        // targName, randSrc and repData are required, and ending right after repData leaves
        // validity, keyEstbId and keyEstbStr null.
        if (i == components.size()) return;
        comp = (Asn1)components.get(i);
        // Only tag number 2 is taken as validity. Otherwise the same component is tried as an
        // AlgorithmId sequence and then as a bit string.
        if (comp.getTagNumber() == 2) {
            validity = new Validity(comp.encode());
            i++;
            if (i == components.size()) return;
        }
        try {
            Sequence seq = (Sequence)components.get(i);
            keyEstbId = new AlgorithmId(seq.encode());
            i++;
            if (i == components.size()) return;
        } catch (ClassCastException e) { }
        // The last component becomes keyEstbStr only if it is a BitString; a component of any
        // other type is ignored.
        try {
            keyEstbStr = ((BitString)components.get(i)).getBytes();
        } catch (ClassCastException e) { }
    }

    // Getters ...
    public byte[] getContextId() { return contextId; }
    public byte[] getPvno() { return pvno; }
    public UTCTime getTimestamp() { return timestamp; }
    public byte[] getRandTarg() { return randTarg; }
    public byte[] getRandSrc() { return randSrc; }
    public X500Name getTargName() { return targName; }
    public X500Name getSrcName() { return srcName; }
    public ContextData getRepData() { return repData; }
    public Validity getValidity() { return validity; }
    public AlgorithmId getKeyEstbId() { return keyEstbId; }
    public byte[] getKeyEstbStr() { return keyEstbStr; }
}
