package com.garnetor.security.asn1;

/**
 * An explicitly tagged value: a constructed element whose tag the subclass sets, holding its
 * components whole.
 */
public class Explicit extends Constructed {
}
