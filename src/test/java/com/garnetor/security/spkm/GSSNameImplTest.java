/*
 * Tests name handling in GSSManagerImpl. User names become X.500 names, exported names import back
 * equal, and a name bound to a certificate stays apart from a plain one. Unsupported name types,
 * malformed names and a foreign mechanism each raise their own GSSException major code.
 */
package com.garnetor.security.spkm;

import java.security.cert.X509Certificate;

import junit.framework.TestCase;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import com.garnetor.security.pstore.KeyStoreImplTest;

public class GSSNameImplTest extends TestCase {
    private GSSManager manager = new GSSManagerImpl();

    public void testNames() throws Exception {
        // A bare user name becomes the CN of an X.500 name, and toString gives back only that CN
        // value.
        GSSNameImpl alice = (GSSNameImpl) manager.createName("alice", GSSName.NT_USER_NAME);
        assertEquals("CN=alice", alice.getX500Name().getName());
        assertEquals("alice", alice.toString());
        assertFalse(alice.isAnonymous());

        // A string already in DN form is kept as given, and toString after import still shows only
        // the CN.
        GSSNameImpl bob = (GSSNameImpl) manager.createName("CN=bob,O=Example", GSSName.NT_USER_NAME);
        assertEquals("CN=bob,O=Example", bob.getX500Name().getName());
        assertTrue(manager.createName("x", GSSName.NT_ANONYMOUS).isAnonymous());

        GSSName imported = manager.createName(bob.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(bob));
        assertEquals("bob", imported.toString());

        // a mechanism name never equals a plain name, either way round
        X509Certificate cert = (X509Certificate) KeyStoreImplTest.p12().getCertificate("alice");
        // Built from alice's X.500 name plus her certificate from the test PKCS12 file.
        GSSNameImpl mn = new GSSNameImpl(alice.getX500Name(), cert);
        assertFalse(mn.equals(alice));
        assertFalse(alice.equals(mn));
    }

    public void testErrors() throws Exception {
        try {
            manager.createName("alice", GSSName.NT_MACHINE_UID_NAME);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAMETYPE, e.getMajor());
        }
        Oid[] types = {GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE};
        for (int i = 0; i < types.length; i++) {
            try {
                // The comma makes the string invalid for both name types, so each gives BAD_NAME.
                manager.createName("alice,smith", types[i]);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_NAME, e.getMajor());
            }
        }
        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME);
        // Canonicalizing to the mechanism OID that SpkmTokenTest decodes returns the very same
        // object, while the other OID below gives BAD_MECH.
        assertSame(alice, alice.canonicalize(new Oid("1.3.6.1.5.5.1.1")));
        try {
            alice.canonicalize(new Oid("1.2.840.113554.1.2.2"));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
    }
}
