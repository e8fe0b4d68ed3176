package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Boolean;
import com.garnetor.security.asn1.Integer;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Pair of sequence number and direction flag, encoded as INTEGER then BOOLEAN.
 */
public class SeqNum extends Sequence {
    private BigInteger num;
    private boolean dirInd;

    /** 
     * Constructor 
     *
     * @param num - sequence number as 'BigInteger'
     * @param dirInd - direction indicator as 'boolean' value
     */
    public SeqNum(BigInteger num, boolean dirInd) {
        this.num = num;
        addComponent(new Integer(num));
        this.dirInd = dirInd;
        // The flag is passed as 1 for true and 0 for false.
        addComponent(new Boolean(dirInd ? 1 : 0));
    }

    /** Constructor given DER encoded sequence */
    public SeqNum(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /** Constructor given DER encoded sequence */
    public SeqNum(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        // The order is fixed, so index 0 must be the number and index 1 the flag.
        num = ((Integer)components.get(0)).getBigInt();
        dirInd = ((Boolean)components.get(1)).getTruth();
    }

    /** @return sequence number as 'BigInteger' value */
    public BigInteger getNum() { return num; }

    /** @return sequence number as 'long' integer value */
    public long getNumLong() { return num.longValue(); }

    /** @return direction indicator as 'boolean' value */
    public boolean getDirInd() { return dirInd; }
}
