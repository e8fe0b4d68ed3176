/*
 * Builds and parses the request contents with id 0x0100, an ASN.1 sequence of required fields,
 * context-tagged optional fields and optional fields recognized by type. The building constructor
 * appends components in encoding order and tags srcName as [0] and validity as [1]. init decodes
 * into the inherited component list and walks it with one index in the same order, advancing past
 * an optional field only when it recognizes it. The protocol version is fixed at the single byte 1
 * when building and must start with 1 when parsing.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Asn1String;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Integer;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ReqContents extends Sequence {
    private int tokId = 0x0100;
    private byte[] contextId;
    private byte[] pvno = {1}; 
    private UTCTime timestamp;
    private byte[] randSrc;
    private X500Name targName;
    private X500Name srcName;
    private ContextData reqData;
    private Validity validity;
    private Algs keyEstbSet;
    private byte[] keyEstbReq;
    private byte[] keySrcBind;

    public ReqContents(byte[] contextId, UTCTime timestamp, byte[] randSrc, 
                       X500Name targName, X500Name srcName, ContextData reqData, 
                       Validity validity, Algs keyEstbSet, byte[] keyEstbReq, byte[] keySrcBind) {
        addComponent(new Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
        // protocol version is written untagged
        addComponent(new BitString(pvno)); 
        this.timestamp = timestamp;
        if (timestamp != null) 
            addComponent(timestamp);
        this.randSrc = randSrc;
        addComponent(new BitString(this.randSrc));        
        this.targName = targName;
        addComponent(this.targName);
        this.srcName = srcName;
        if (srcName != null) {
            // Here tag number 0 marks srcName, unlike RepTIContents where [0] is the protocol
            // version, and init checks for this number.
            Implicit imp = new Implicit((byte)0x80, (byte)0);
            imp.addComponent(srcName);
            addComponent(imp);
        }
        this.reqData = reqData;
        addComponent(this.reqData);
        this.validity = validity;
        if (validity != null) {
            Implicit imp = new Implicit((byte)0x80, (byte)1);
            imp.addComponent(validity);
            addComponent(imp);
        }
        this.keyEstbSet = keyEstbSet;
        addComponent(this.keyEstbSet);
        this.keyEstbReq = keyEstbReq;
        if (keyEstbReq != null)
            addComponent(new BitString(this.keyEstbReq));
        this.keySrcBind = keySrcBind;
        if (keySrcBind != null)
            addComponent(new Asn1String(this.keySrcBind));
    }

    public ReqContents(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public ReqContents(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        int i = 0;

        tokId = ((Integer)components.get(i++)).getInt();
        if (tokId != 0x0100) 
            throw new Asn1Exception("Invalid token id");
        contextId = ((BitString)components.get(i++)).getBytes();
        pvno = ((BitString)components.get(i++)).getBytes();
        // Only the first byte of the version is checked, so any value starting with 1 is accepted.
        if (pvno[0] != 1) throw new Asn1Exception("Invalid protocol version");
        // A component that is not a UTCTime leaves timestamp null and is read next as randSrc at
        // the same index.
        try {
            timestamp = (UTCTime)components.get(i);
            i++;
        } catch (ClassCastException e) { }
        randSrc = ((BitString)components.get(i++)).getBytes();
        targName = new X500Name(((Asn1)components.get(i++)).encode());
        Asn1 comp = (Asn1)components.get(i);
        // Only tag number 0 is treated as srcName. For example, with a timestamp present, srcName
        // sits at index 6, and reading it moves i to 7 for reqData.
        if (comp.getTagNumber() == 0) {
            srcName = new X500Name(comp.encode());
            i++;
        }
        reqData = new ContextData(((Asn1)components.get(i++)).encode());
        comp = (Asn1)components.get(i);
        // Tag number 1 marks validity; otherwise the component is left for keyEstbSet, which is
        // always read.
        if (comp.getTagNumber() == 1) {
            validity = new Validity(comp.encode());            
            i++;
        }
        keyEstbSet = new Algs(((Asn1)components.get(i++)).encode());
        // Ending right after keyEstbSet leaves keyEstbReq and keySrcBind null.
        if (i == components.size()) return;        
        try {
            keyEstbReq = ((BitString)components.get(i)).getBytes();
            i++;
            if (i == components.size()) return;
        } catch (ClassCastException e) { }
        // keySrcBind is taken only from an Asn1String. If the bit string was absent, this retries
        // the same index, and a component of another type is ignored.
        try {
            keySrcBind = ((Asn1String)components.get(i)).getBytes();
        } catch (ClassCastException e) { }
    }

    // Getters ...
    public byte[] getContextId() { return contextId; }
    public byte[] getPvno() { return pvno; }
    public UTCTime getTimestamp() { return timestamp; }
    public byte[] getRandSrc() { return randSrc; }
    public X500Name getTargName() { return targName; }
    public X500Name getSrcName() { return srcName; }
    public ContextData getReqData() { return reqData; }
    public Validity getValidity() { return validity; }
    public Algs getKeyEstbSet() { return keyEstbSet; }
    public byte[] getKeyEstbReq() { return keyEstbReq; }
    public byte[] getKeySrcBind() { return keySrcBind; }
}
