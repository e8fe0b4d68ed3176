package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A SEQUENCE of algorithm identifiers; the array and the encoded components hold the same entries
 * in the same order.
 */
public class Algs extends Sequence
{
    private AlgorithmId[] algs;

    /**
    * Construct algs from an array of algorithm identifiers.
    */
    public Algs(AlgorithmId[] algs) {
        this.algs = algs;
        // Components are added in array order, so the encoding keeps the caller's order; a null
        // array throws NullPointerException here.
        for (int i = 0; i < algs.length; i++)
            addComponent(this.algs[i]);
    }

    /**
    * Construct algs from byte array.
    */
    public Algs(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    /**
    * Construct algs from byte array given as input stream.
    */
    public Algs(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    /**
    * Initialization of algorithm identifiers.
    */
    private void init(InputStream encoded) throws Asn1Exception {
        // decode input stream
        doDecode(encoded);

        // algorithm identifiers
        int len = components.size();
        int i = 0;
        algs = new AlgorithmId[len];
        // Each decoded component is re-encoded and parsed again as an AlgorithmId, so algs[i]
        // matches the i-th component.
        for (Iterator it = components.iterator(); it.hasNext();) {
            Asn1 algId = ((Asn1)it.next());
            algs[i] = new AlgorithmId(algId.encode());
            i++;
        }
    }

    /**
    * Get array of algorithm identifiers.
    */
    public AlgorithmId[] getAlgs() {
        return algs;
    }

}
