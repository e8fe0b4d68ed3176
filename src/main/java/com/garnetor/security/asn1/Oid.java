/*
 * Converts between the dotted text form and the base-128 contents octets.
 */
package com.garnetor.security.asn1;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

/**
 * An ASN.1 OBJECT IDENTIFIER, shown in dotted form.
 */
public class Oid extends Primitive {

    Oid() {
        tagNum = 6;
    }

    /**
     * @param dotted the identifier in dotted form, for example "1.3.6.1.5.5.1.1"
     */
    public Oid(String dotted) throws Asn1Exception {
        this();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringTokenizer st = new StringTokenizer(dotted, ".");
        try {
            long first = Long.parseLong(st.nextToken());
            // The first two arcs share one subidentifier, first times 40 plus second, so 1.3
            // becomes 43.
            long arc = first * 40 + Long.parseLong(st.nextToken());
            if (first > 2 || arc < 0)
                throw new Asn1Exception("Bad object identifier " + dotted);
            while (true) {
                // Each arc is written in 7-bit groups, most significant first, with the high bit
                // set on all but the last; 840 becomes 0x86 0x48, and 0 becomes the single octet
                // 0.
                for (int s = 63; s > 0; s -= 7)
                    if ((arc >>> s) != 0)
                        out.write((int) (0x80 | ((arc >>> s) & 0x7F)));
                out.write((int) (arc & 0x7F));
                if (!st.hasMoreTokens())
                    break;
                arc = Long.parseLong(st.nextToken());
                if (arc < 0)
                    throw new Asn1Exception("Bad object identifier " + dotted);
            }
        } catch (RuntimeException e) {
            // A missing arc (NoSuchElementException) and a non-number (NumberFormatException) both
            // end here as Asn1Exception.
            throw new Asn1Exception("Bad object identifier " + dotted);
        }
        contents = out.toByteArray();
    }

    /**
     * Returns the identifier in dotted form.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        long arc = 0;
        for (int i = 0; i < contents.length; i++) {
            // Octets are joined seven bits at a time until one without the high bit closes a
            // subidentifier.
            arc = (arc << 7) | (contents[i] & 0x7F);
            if ((contents[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    // The first subidentifier is split back: below 80 it is the first arc times 40
                    // plus the second, so 43 gives 1.3; from 80 up the first arc is 2, so 88 gives
                    // 2.8.
                    int first = arc < 80 ? (int) (arc / 40) : 2;
                    sb.append(first).append('.').append(arc - 40 * first);
                } else {
                    sb.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return sb.toString();
    }
}
