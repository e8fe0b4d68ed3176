/*
 * Carries context parameters as an ASN.1 sequence: an optional channel id octet string, an
 * optional sequence number integer, options, a tagged choice for the confidentiality algorithms,
 * and the integrity and OWF algorithm lists. The field constructors append these in that order,
 * and the long overload converts through BigInteger. The decoding constructors run doDecode, and
 * init then reads the elements by position, spotting the two optional leading ones by their Java
 * type rather than by a tag.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Asn1String;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Null;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;

public class ContextData extends Sequence
{
    private byte[] channelId;
    private BigInteger seqNumber;
    private Options options;
    private Algs confAlgs;
    private Algs intgAlgs;
    private Algs owfAlgs;


    /**
    * Construct context data.
    */
    public ContextData(byte[] channelId,
                       BigInteger seqNumber,
                       Options options,
                       Algs confAlgs,
                       Algs intgAlgs,
                       Algs owfAlgs) {
        // get components
        this.channelId = channelId;
        // Channel id and sequence number are left out when null, which is why init has to detect
        // them by type.
        if (this.channelId != null)
            addComponent(new Asn1String(this.channelId));

        this.seqNumber = seqNumber;
        if (this.seqNumber != null)
            addComponent(new com.garnetor.security.asn1.Integer(this.seqNumber));

        this.options = options;
        // options, intgAlgs and owfAlgs are appended with no null check.
        addComponent(this.options);

        this.confAlgs = confAlgs;
        // The confidentiality slot is always written. A null confAlgs becomes tag 1 wrapping NULL,
        // and a non-null one becomes tag 0 wrapping the Algs; init maps the two tags back the same
        // way.
        if (this.confAlgs == null) {
            Implicit imp = new Implicit((byte)0x80, (byte)1);
            imp.addComponent(new Null());
            addComponent(imp);
        }
        else {
            Implicit imp = new Implicit((byte)0x80, (byte)0);
            imp.addComponent(this.confAlgs);
            addComponent(imp);
        }
        this.intgAlgs = intgAlgs;
        addComponent(this.intgAlgs);

        this.owfAlgs = owfAlgs;
        addComponent(this.owfAlgs);
    }

    /**
    * Construct context data.
    */
    public ContextData(byte[] channelId,
                       long seqNumber,
                       Options options,
                       Algs confAlgs,
                       Algs intgAlgs,
                       Algs owfAlgs) {
        // BigInteger.valueOf keeps the full signed range of the long, so getSeqNumberLong returns
        // the same value for objects built this way.
        this(channelId, BigInteger.valueOf(seqNumber),
             options, confAlgs, intgAlgs, owfAlgs);
    }

    /**
    * Construct context data.
    */
    public ContextData(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /**
    * Construct context data from byte array given as input stream.
    */
    public ContextData(InputStream encoded) throws Asn1Exception {

        init(encoded);
    }

    /**
    * Initialization of context data.
    */
    private void init(InputStream encoded) throws Asn1Exception {

        // decode input stream
        doDecode(encoded);
        int i = 0;

        // get channel identifier
        try {
            // If the first element is not an Asn1String, the cast fails before i++, so i stays 0
            // and channelId stays null. For example, data with no channel id has its leading
            // Integer read as the sequence number from index 0.
            Asn1String oStr = (Asn1String)components.get(i);
            i++;
            channelId = oStr.getBytes();
        }
        catch (ClassCastException ce) { }

        // get sequence number
        try {
            // Same pattern: when the element is not an Integer, i is not advanced and seqNumber
            // stays null.
            com.garnetor.security.asn1.Integer aInt = (com.garnetor.security.asn1.Integer)components.get(i);
            i++;
            seqNumber = aInt.getBigInt();
        }
        catch (ClassCastException ce) { }

        // get options
        options = new Options(((Asn1)components.get(i++)).encode());

        // get confidentiality algorithms
        Asn1 confA = (Asn1)components.get(i++);
        // Tag 0 holds an Algs list and tag 1 the NULL placeholder; any other tag is rejected.
        if (confA.getTagNumber() == 0)
            confAlgs = new Algs(confA.encode());
        else if (confA.getTagNumber() == 1)
            confAlgs = null;
        else
            throw new Asn1Exception("Invalid tag number");

        // get integrity algorithms
        intgAlgs = new Algs(((Asn1)components.get(i++)).encode());

        // get OWF algorithms
        owfAlgs = new Algs(((Asn1)components.get(i)).encode());
    }

    /**
    * Get channel identifier.
    */
    public byte[] getChannelId() {
        return channelId;
    }

    /**
    * Get sequence number.
    */
    public BigInteger getSeqNumber() {
        return seqNumber;
    }

    /**
    * Get sequence number.
    */
    public long getSeqNumberLong() {
        // Needs a sequence number to be present. longValue keeps only the low 64 bits of a larger
        // value.
        return seqNumber.longValue();
    }

    /**
    * Get options.
    */
    public Options getOptions() {
        return options;
    }

    /**
    * Get confidentiality algorithms.
    */
    public Algs getConfAlgs() {
        return confAlgs;
    }

    /**
    * Get integrity algorithms.
    */
    public Algs getIntgAlgs() {
        return intgAlgs;
    }

    /**
    * Get OWF algorithms.
    */
    public Algs getOWFAlgs() {
        return owfAlgs;
    }

}
