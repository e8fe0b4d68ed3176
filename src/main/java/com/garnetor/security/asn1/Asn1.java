package com.garnetor.security.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A DER encoded ASN.1 value: its tag class and number, and an encoding of its own.
 */
public abstract class Asn1 {
    /** Tag number. */
    protected int tagNum;
    /** Tag class bits: 0 universal, 64 APPLICATION, 128 context-specific. */
    protected int classType;

    public Asn1() {
    }

    public int getTagNumber() {
        return tagNum;
    }

    /**
     * Returns the DER encoding of this value.
     */
    public abstract byte[] encode();

    /**
     * Reads one element, whatever its tag, into this value; the tag read is kept.
     */
    protected void doDecode(InputStream in) throws Asn1Exception {
        // Any tag is accepted; the tag number and class read replace this value's own.
        read(in, this);
    }

    /**
     * Reads one element and returns it as the class of its universal tag, else as a plain
     * Constructed or Primitive.
     */
    public static Asn1 decode(InputStream in) throws Asn1Exception {
        return read(in, null);
    }

    private static Asn1 read(InputStream in, Asn1 into) throws Asn1Exception {
        int[] count = {0};
        int tag;
        byte[] contents;
        try {
            // Identifier octet: 0xC0 is the class, 0x20 the constructed form, 0x1F the tag number.
            // A number of 31 means the number follows in high-tag form.
            tag = in.read();
            if (tag < 0)
                throw new Asn1Exception("End of data");
            int num = tag & 0x1F;
            if (num == 31)
                num = decodeHighTag(in, count);
            contents = new byte[decodeLengthOctets(in, count)];
            // Fewer octets than the length says ends in EOFException, reported as Asn1Exception.
            new DataInputStream(in).readFully(contents);
            if (into == null)
                into = create(tag, num);
            into.tagNum = num;
        } catch (IOException e) {
            throw new Asn1Exception("Bad encoding: " + e);
        }
        into.classType = tag & 0xC0;
        if (into instanceof Constructed) {
            ArrayList list = new ArrayList();
            ByteArrayInputStream bin = new ByteArrayInputStream(contents);
            // Components are read until the contents are used up; one running past them throws.
            while (bin.available() > 0)
                list.add(read(bin, null));
            ((Constructed) into).components = list;
        } else {
            ((Primitive) into).contents = contents;
        }
        return into;
    }

    private static Asn1 create(int tag, int num) {
        // Only universal 16 becomes a Sequence. Other constructed tags stay plain Constructed,
        // with their tag kept.
        if ((tag & 0x20) != 0)
            return (tag & 0xC0) == 0 && num == 16 ? new Sequence() : new Constructed();
        // A tagged primitive's number has no universal meaning, so it is not mapped.
        if ((tag & 0xC0) != 0)
            return new Primitive();
        switch (num) {
        case 1: return new Boolean(0);
        case 2: return new Integer(0);
        case 3: return new BitString();
        case 4: return new Asn1String(null);
        case 5: return new Null();
        case 6: return new Oid();
        case 23: return new UTCTime();
        default: return new Primitive();
        }
    }

    /**
     * Reads the length octets and returns the length; count[0] gets the number of octets read.
     */
    protected static int decodeLengthOctets(InputStream in, int[] count) throws Asn1Exception {
        try {
            int b = in.read();
            if (b < 0)
                throw new Asn1Exception("End of data");
            count[0] = 1;
            if (b < 0x80)
                return b;
            int n = b & 0x7F;
            // Long form takes one to four length octets; 0x80 (indefinite) and longer lengths are
            // refused. E.g. 0x82 0x01 0x00 is 256.
            if (n == 0 || n > 4)
                throw new Asn1Exception("Unsupported length");
            int len = 0;
            for (int i = 0; i < n; i++) {
                b = in.read();
                if (b < 0)
                    throw new Asn1Exception("End of data");
                len = (len << 8) | b;
            }
            count[0] = n + 1;
            // Four octets with the top bit set overflow int and come out negative, so lengths stop
            // at 2^31 - 1.
            if (len < 0)
                throw new Asn1Exception("Unsupported length");
            return len;
        } catch (IOException e) {
            throw new Asn1Exception(e.getMessage());
        }
    }

    /**
     * Reads the base-128 octets of a tag number above 30; count[0] gets the number of octets read.
     */
    protected static int decodeHighTag(InputStream in, int[] count) throws Asn1Exception {
        try {
            int num = 0;
            int b;
            count[0] = 0;
            do {
                b = in.read();
                if (b < 0)
                    throw new Asn1Exception("End of data");
                count[0]++;
                // E.g. 0x81 0x00 gives 128.
                num = (num << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            return num;
        } catch (IOException e) {
            throw new Asn1Exception(e.getMessage());
        }
    }

    /**
     * Builds an element from its class and form bits, tag number and contents.
     */
    static byte[] toDer(int classAndForm, int num, byte[] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (num < 31) {
            out.write(classAndForm | num);
        } else {
            out.write(classAndForm | 31);
            // Writes the upper 7-bit groups, from the highest non-zero one down, each with the
            // continuation bit. E.g. 200 gives 0x81 0x48.
            for (int s = 28; s > 0; s -= 7)
                if ((num >>> s) != 0)
                    out.write(0x80 | ((num >>> s) & 0x7F));
            out.write(num & 0x7F);
        }
        int len = contents.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // Uses the fewest octets that hold the length. E.g. 300 gives 0x82 0x01 0x2C.
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(contents, 0, len);
        return out.toByteArray();
    }
}
