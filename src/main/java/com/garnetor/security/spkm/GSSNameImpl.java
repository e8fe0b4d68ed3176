package com.garnetor.security.spkm;

import com.garnetor.debug.Category;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.x509.RDN;
import com.garnetor.security.x509.X500Name;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * SPKM implementation of org.ietf.jgss.GSSName interface.
 *
 */
public class GSSNameImpl implements GSSName {

    /**
     * Debug category instance created once per name object.
     */
    Category dbg = Category.getCategory(GSSNameImpl.class.getName());

    private boolean isMN;
    private X500Name name;
    private X509Certificate cert;
    private String nameStr;

    /**
     * Create a GSSName from a string name.
     *
     * @param nameStr new name contents
     * @param oid object identifier for the type of name
     * @exception GSSException if an error occurs
     */
    public GSSNameImpl(String nameStr, Oid oid)
	throws GSSException {


	// Any string containing "CN=" is tried first as a full distinguished name, whatever nameType
	// says.
	if (nameStr.indexOf("CN=") != -1) {
	    try {
		// See if nameStr is an RFC2253 Name
		name = new X500Name(nameStr);
		// The display string becomes the parsed name's own form, not the caller's text.
		this.nameStr = name.getName();
		return;
	    } catch (Asn1Exception e) {
		// Ignore.
	    }
	}

	// The user-name and service branches both build "CN=" plus the raw string; a string that does
	// not parse is a BAD_NAME.
	if (oid.equals(GSSName.NT_USER_NAME)) {
	    //create distinguished name from user name
	    String dn = "CN=" + nameStr;

	    try {
		name = new X500Name(dn);
	    } catch (Asn1Exception e) {
		throw new GSSException(GSSException.BAD_NAME,
				       GSSException.BAD_NAME,
				       e.getMessage());
	    }

	    this.nameStr = nameStr;
	} else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE)) {
	    //create distinguished name from service name
	    String dn = "CN=" + nameStr;

	    try {
		name = new X500Name(dn);
	    } catch (Asn1Exception e) {
		throw new GSSException(GSSException.BAD_NAME,
				       GSSException.BAD_NAME,
				       e.getMessage());
	    }

	    this.nameStr = nameStr;
	} else if (oid.equals(GSSName.NT_ANONYMOUS)) {
	    try {
		name = new X500Name("CN=Anonymous");
	    } catch (Asn1Exception e) {
		// Ignore
	    }

	    this.nameStr = "Anonymous";
	} else {
	    // Any other name type is rejected, so only user, host-based service and anonymous names
	    // are accepted here.
	    throw new GSSException(GSSException.BAD_NAMETYPE);
	}

	isMN = false;
    }

    /**
     * Create a GSSName from exported data
     *
     * @param name GSS Exported data for Mechanism.
     * @param oid Object Identifier.
     * @exception GSSException if an error occurs during import.
     */
    public GSSNameImpl(byte[] name, Oid oid)
	throws GSSException {

	// Only exported names are accepted; the bytes must be a DER-encoded X.500 name.
	if (oid.equals(GSSName.NT_EXPORT_NAME)) {
	    try {
		this.name = new X500Name(name);
		ArrayList rdns = this.name.getRDNs();
		// Uses the first RDN only. An empty name throws IndexOutOfBoundsException, not
		// GSSException.
		RDN rdn = (RDN) rdns.get(0);
		String strRDN = rdn.getName();
		
		if (strRDN.startsWith("CN=")) {
		    // Drops the "CN=" prefix, so "CN=alice" displays as "alice".
		    this.nameStr = strRDN.substring(3);
		} else {
		    this.nameStr = this.name.getName();
		}
	    } catch (Asn1Exception e) {
		throw new GSSException(GSSException.BAD_NAME,
				       GSSException.BAD_NAME,
				       e.getMessage());
	    }
	} else {
	    throw new GSSException(GSSException.BAD_NAMETYPE);
	}
    }

    /**
     * Constructor for a MN.
     *
     * @param name X500Name distinguished name.
     * @param cert X509Certificate for MN
     */
    public GSSNameImpl(X500Name name, X509Certificate cert) {
	isMN = true;
	this.name = name;
	this.cert = cert;

	ArrayList rdns = this.name.getRDNs();
	RDN rdn = (RDN) rdns.get(0);
	String strRDN = rdn.getName();
		
	if (strRDN.startsWith("CN=")) {
	    this.nameStr = strRDN.substring(3);
	} else {
	    this.nameStr = this.name.getName();
	}

    }

    /**
     * Constructor for a name that is not a MN.
     *
     * @param name X500Name distinguished name.
     */
    public GSSNameImpl(X500Name name) {
	this.name = name;
	isMN = false;

	ArrayList rdns = this.name.getRDNs();
	RDN rdn = (RDN) rdns.get(0);
	String strRDN = rdn.getName();
		
	if (strRDN.startsWith("CN=")) {
	    this.nameStr = strRDN.substring(3);
	} else {
	    this.nameStr = this.name.getName();
	}

    }

    /**
     * Test if two names are the same.
     *
     * @param another the name to be tested against
     * @return true if they are the same; false otherwise.
     * @exception GSSException if an error occurs
     */
    public boolean equals(GSSName another)
	throws GSSException {

	if (another instanceof GSSNameImpl) {

	    GSSNameImpl other = (GSSNameImpl) another;
	    if (isMN) {
		if (other.isMN) {
		    // Mechanism names match only if both the DN and the certificate are equal; a mechanism
		    // name never equals a plain name.
		    return (name.equals(other.name) && cert.equals(other.cert));
		} else {
		    return false;
		}
	    } else {
		// A plain name never equals a mechanism name either, so equality is symmetric.
		return !other.isMN && name.equals(other.name);
	    }
	} else {
	    return false;
	}

    }

    /**
     * Test if another object is the same as this name.
     *
     * @param another the object to be tested against
     * @return true if they both refer to the same entity; false otherwise.
     */
    public boolean equals(Object another) {
	if (another instanceof GSSNameImpl) {
	    try {
		return equals((GSSName) another);
	    } catch (GSSException e) {
		return false;
	    }
	} else {
	    return false;
	}
    }

    /**
     * Get a hash code to be used when comparing GSSNames.
     *
     * @return a hash code value.
     */
    public int hashCode() {
	if (isMN) {
	    // The +1 keeps this in step with equals, which needs both the DN and the certificate to
	    // match.
	    return name.hashCode() + cert.hashCode() + 1;
	} else {
	    return name.hashCode();
	}
    }

    /**
     * Canonicalize the name for the given mechanism.
     *
     * @param mech the Oid for the mechanism to which the name should be
     *        canonicalized
     * @return this name
     * @exception GSSException if the mechanism is not SPKM-1
     */
    public GSSName canonicalize(Oid mech) throws GSSException {
	// A null mechanism is treated as SPKM-1.
	if (mech == null || GSSManagerImpl.Spkm_1.equals(mech)) {
	    return this;
	} else {
	    throw new GSSException(GSSException.BAD_MECH);
	}
    }

    /**
     * Export the name for the purpose of storage or as an input
     * for GSSContext.acceptSecContext().
     *
     * @return the name represented in a byte array
     * @exception GSSException if an error occurs
     */
    public byte[] export() throws GSSException {
	// Encodes the X.500 name alone, with no GSS export token header.
	return name.encode();
    }

    /**
     * Get a printable representation.
     *
     * @return a string naming the entity
     */
    public String toString() {
	return nameStr;
    }

    /**
     * Get the Oid for the printable name type.
     *
     * @return always null
     * @exception GSSException if an error occurs
     */
    public Oid getStringNameType() throws GSSException {
	return null;
    }

    /**
     * Get the whether this name refers to an anonymous entity.
     *
     * @return <i>true</i> if this is an anonymous name, <i>false</i> otherwise.
     */
    public boolean isAnonymous() {
	try {
	    // Must match the name built for NT_ANONYMOUS in the string constructor.
	    X500Name anonName = new X500Name("CN=Anonymous");
	    return anonName.equals(name);
	} catch (Asn1Exception e) {
	    return false;
	}
    }

    /**
     * Tests if this is a Mechanism Name (MN) as defined in SPKM.
     *
     * @return true for mechanism names, false otherwise.
     */
    public boolean isMN() {
	return isMN;
    }

    /**
     * Returns the X500Name for this GSSName.
     *
     * @return the X500Name represented by this GSSName.
     */
    public X500Name getX500Name() {
	return name;
    }

    /**
     * Returns the X509Certificate for this GSSName.
     *
     * @return the X509Certificate given for a MN, otherwise null.
     */
    public X509Certificate getCert() {
	return cert;
    }

    /**
     * Returns string representation of the name.
     *
     * @return string representation of the name.
     */
    public String getName() {
	return nameStr;
    }

}
