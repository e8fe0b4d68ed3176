package com.garnetor.security.spkm;

import java.security.Provider;
import java.util.HashMap;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * SPKM implementation of org.ietf.GSSManager interface.
 *
 */
public class GSSManagerImpl extends GSSManager {

    /** The SPKM-1 oid value. **/
    static final Oid Spkm_1 =
	    getOidInstance("1.3.6.1.5.5.1.1");

    /**
     * A malformed string leaves the result null instead of failing class loading, so Spkm_1 and
     * mechs[0] would then be null.
     */
    private static Oid getOidInstance(String strVal) {
	Oid retVal = null;
	try {
	    retVal = new Oid(strVal);
	} catch(Exception ex) { }
	return retVal;
    }
    
    /**
     * The list of mechs supported by SPKM.
     **/
    static final Oid mechs[] = { Spkm_1 };

    /**
     * Static, so every manager instance shares one table of live contexts keyed by context id. The
     * HashMap is unsynchronized, so it is used only in the synchronized methods below.
     */
    private static HashMap id2Context = new HashMap(11, 0.75f);

    /**
     * Return an array of Oid objects corresponding to the mechanisms
     * supported by the GSS-API implementation.
     *
     * @return an array of Oid objects representing mechanisms supported by
     * the GSS-API implementation.
     *
     **/
    public Oid[] getMechs() {
	// Returns the shared static array itself, not a copy, so a caller that writes into it changes
	// the result for every manager.
	return mechs;
    }

    /**
     * Given a mechanism, return an array of Oid objects representing
     * name types supported by the mechanism. Not implemented; always
     * returns null.
     *
     * @param oid the oid of the mech in question.
     * @return null.
     * @see #createName(String, Oid, Oid)
     * @see #createName(byte[], Oid, Oid)
     *
     **/
    public Oid[] getNamesForMech(Oid oid) throws GSSException {
	return null;
    }

    /**
     * Returns an array of mechanisms which support a specific
     * name type. Not implemented; always returns null.
     *
     * @param nameType the oid of the name type.
     * @return null.
     *
     **/
    public Oid[] getMechsForName(Oid nameType) {
	return null;
    }

    /**
     * Given a name from the specified name space, creates a 
     * GSSName object to be used with the GSS-API.
     *
     * @param nameStr the name to be created, represented in string
     * format.
     * @param nameType the Oid corresponding to the format which
     * nameStr is represented in.
     * @return the GSSName object representing the name created from the
     * passed in parameters.
     * @exception GSSException containing the following major errors
     * codes: BAD_NAMETYPE; BAD_NAME
     *
     **/
    public GSSName createName(String nameStr, Oid nameType)
        throws GSSException {
	return new GSSNameImpl(nameStr, nameType);
    }

    /**
     * Creates a GSSName from its exported byte representation.
     *
     * @param name the raw bytes of the name to be created
     * @param nameType the Oid corresponding to the format which
     * name is represented in.
     * @return the GSSName object representing the name created from the
     * passed in parameters.
     * @exception GSSException containing the following major errors
     * codes: BAD_NAMETYPE; BAD_NAME
     *
     **/
    public GSSName createName(byte[] name, Oid nameType)
	throws GSSException {
	return new GSSNameImpl(name, nameType);
    }


    /**
     * Creates a GSSName from a string; the mechanism is ignored.
     *
     * @param nameStr the name to be created, represented in string
     * format.
     * @param nameType the Oid corresponding to the format which
     * nameStr is represented in.
     * @param mech the oid of the mechanism to be used.
     * @return the GSSName object representing the name created from the
     * passed in parameters.
     * @exception GSSException containing the following major error
     * codes: BAD_NAMETYPE; BAD_NAME
     *
     **/
    public GSSName createName(String nameStr, Oid nameType, Oid mech)
        throws GSSException {
	return new GSSNameImpl(nameStr, nameType);
    }

    /**
     * Creates a GSSName from its exported byte representation; the
     * mechanism is ignored.
     *
     * @param name the raw bytes of the name to be created
     * @param nameType the Oid corresponding to the format which
     * name is represented in.
     * @param mech the oid of the mechanism to be used.
     * @return the GSSName object representing the name created from the
     * passed in parameters.
     * @exception GSSException containing the following major errors
     * codes: BAD_NAMETYPE; BAD_NAME
     *
     **/
    public GSSName createName(byte[] name, Oid nameType, Oid mech)
        throws GSSException {
	return new GSSNameImpl(name, nameType);
    }

    /**
     * Creates a credential for the current user with the given usage.
     *
     * @param usage the usage which the credential is needed for
     * @return the GSSCredential object
     * @see GSSCredential
     *
     **/
    public GSSCredential createCredential(int usage) throws GSSException {

	// The credential name is the JVM's user.name property, turned into a CN-based name by
	// GSSNameImpl.
	String uname = System.getProperty("user.name");

 	GSSName name = this.createName(uname, GSSName.NT_USER_NAME);

	// A lifetime of 0 is passed through unchanged; what 0 means is decided by GSSCredentialImpl.
	return new GSSCredentialImpl((GSSNameImpl) name, 0, usage);
    }

    /**
     * Creates a credential to be used with the GSS-API. The mechanism
     * is ignored.
     *
     * @param aName name of the principal for which the credential
     * is to be acquired.
     * @param lifetime the number of seconds that credentials should
     * remain valid.
     * @param mech the oid of the desired mechanism.
     * @param usage The required usage for this credential. This can be:
     * GSSCredential.INITIATE_AND_ACCEPT; GSSCredential.INITIATE_ONLY;
     * GSSCredential.ACCEPT_ONLY;
     * @return one GSSCredential object
     *
     **/
    public GSSCredential createCredential(GSSName aName, 
					  int lifetime, 
					  Oid mech,
					  int usage) throws GSSException {
	// A GSSName from another provider fails here with ClassCastException rather than a
	// GSSException.
	return new GSSCredentialImpl((GSSNameImpl)aName, lifetime, usage);
    }

    /**
     * Creates a credential to be used with the GSS-API. The mechanisms
     * are ignored.
     *
     * @param aName name of the principal for which the credential
     * is to be acquired.
     * @param lifetime the number of seconds that credentials should
     * remain valid.
     * @param mechs the array of desired mechanisms to be used.
     * @param usage The required usage for this credential. This can be:
     * GSSCredential.INITIATE_AND_ACCEPT; GSSCredential.INITIATE_ONLY;
     * GSSCredential.ACCEPT_ONLY;
     * @return one GSSCredential object
     *
     **/
    public GSSCredential createCredential(GSSName aName,
					  int lifetime,
					  Oid mechs[],
					  int usage)
        throws GSSException {
  	return new GSSCredentialImpl((GSSNameImpl) aName, lifetime, usage);
    }

    /**
     * Importing a previously exported context is not supported.
     *
     * @param contextToken the exported context token.
     * @return always null.
     *
     **/
    public GSSContext createContext(byte[] contextToken) 
	throws GSSException {
	return null;
    }

    /**
     * Creates a GSSInitiator context using the default SPKM mechanism
     * and a requested lifetime for the context.
     *
     * @param peer the name of the target peer.
     * @param mech the mech to be used.
     * @param myCred the credentials for the context initiator.
     * @param lifetime the requested lifetime for the context. 
     * @return the newly created instance of GSSContext.
     * @see org.ietf.jgss.GSSContext
     *
     **/
    public GSSContext createContext(GSSName peer,
                                    Oid mech,
                                    GSSCredential myCred,
				    int lifetime)
        throws GSSException {

	// The mech argument is ignored, so every context is built for the single SPKM mechanism.
	return new GSSContextImpl((GSSNameImpl) peer,
				  (GSSCredentialImpl) myCred,
				  lifetime);
    }

    /**
     * Creates a GSSAcceptor context using the default SPKM mechanism.
     *
     * @param myCred the GSSCredential for the context acceptor.
     * @return the newly created instance of GSSContext.
     * @see org.ietf.jgss.GSSContext
     *
     **/
    public GSSContext createContext(GSSCredential myCred)
        throws GSSException {
	return new GSSContextImpl((GSSCredentialImpl) myCred);
    }

    /**
     * One shared exception instance is thrown by every unsupported call, so its stack trace always
     * points at class initialization.
     */
    private static GSSException GSS_OPERATION_UNAVAILABLE =
	new GSSException(GSSException.UNAVAILABLE);

    public void addProviderAtFront(Provider p, Oid mech)
	throws GSSException {
	throw GSS_OPERATION_UNAVAILABLE;
    }

    public void addProviderAtEnd(Provider p, Oid mech)
	throws GSSException {
	throw GSS_OPERATION_UNAVAILABLE;
    }
	

    /**
     * An existing entry with equal id bytes is replaced silently.
     */
    static synchronized void addContext(byte[] contextId, GSSContextImpl context) {
	ContextKey key = new ContextKey(contextId);
	id2Context.put(key, context);
    }

    static synchronized GSSContextImpl getContext(byte[] contextId) {
	ContextKey key = new ContextKey(contextId);
	return (GSSContextImpl) id2Context.get(key);
    }

    /**
     * Returns the removed context, or null when no context was registered under these bytes.
     */
    static synchronized GSSContextImpl removeContext(byte[] contextId) {
	ContextKey key = new ContextKey(contextId);
	return (GSSContextImpl) id2Context.remove(key);
    }

    /**
     * Map key comparing context ids by content.
     */
    private static class ContextKey {
	private byte[] id;
	private int hashCode = 0;

	ContextKey(byte[] id) {
	    // The array is kept by reference, so changing its bytes after insertion breaks lookup of
	    // that entry.
	    this.id = id;
	    if (this.id != null) {
		for (int i = 0; i < this.id.length; ++i) {
		    // XOR of all bytes; it stays in the range -128..127, so for example ids {1,2} and
		    // {2,1} both hash to 3 and collide.
		    hashCode ^= this.id[i];
		}
	    }
	}

	public int hashCode() {
	    return hashCode;
	}

	public boolean equals(Object other) {
	    if (other instanceof ContextKey) {
		ContextKey another = (ContextKey) other;
		// Comparing the cached hashes first is a cheap rejection before the byte-by-byte loop. A
		// null id gives hash 0 and then a NullPointerException on the length check.
		if (another.hashCode == hashCode &&
		    another.id.length == id.length) {
		    for (int i = 0; i < id.length; ++i) {
			if (another.id[i] != id[i])
			    return false;
		    }
		    return true;
		}
	    }	    

	    return false;
	}
    }
			
}
