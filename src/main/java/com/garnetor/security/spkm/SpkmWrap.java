/*
 * Represents an SPKM wrap token as a SEQUENCE of a WrapHeader followed by a WrapBody. The building
 * constructor adds the two parts in that order. init, used by both decoding constructors, relies
 * on that order when it encodes component 0 again as the header and component 1 as the body and
 * parses each with its own class.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The SPKM-specific WRAP token format.
 *
 * SpkmWrap ::= SEQUENCE {
 *      header  WrapHeader
 *      body    WrapBody        }
 *
 */
public class SpkmWrap extends Sequence {
    private WrapHeader wrapHeader;
    private WrapBody wrapBody;

    public SpkmWrap(WrapHeader wrapHeader, WrapBody wrapBody) {
        super();
        this.wrapHeader = wrapHeader;
        addComponent(this.wrapHeader);
        this.wrapBody = wrapBody;
        addComponent(wrapBody);
    }

    public SpkmWrap(byte[] encoded) throws Asn1Exception {
        // prepare the input byte array stream
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

        // do the initialization
        init(bin);
    }

    public SpkmWrap(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        wrapHeader = new WrapHeader(((Asn1) components.get(0)).encode());
        wrapBody = new WrapBody(((Asn1) components.get(1)).encode());
    }

    public WrapHeader getWrapHeader() {
        return wrapHeader;
    }

    public WrapBody getWrapBody() {
        return wrapBody;
    }
}
