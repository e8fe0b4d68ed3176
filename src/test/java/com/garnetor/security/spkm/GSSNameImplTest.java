package com.garnetor.security.spkm;

import junit.framework.TestCase;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImplTest extends TestCase {
    private GSSManager manager = new GSSManagerImpl();

    public void testNames() throws Exception {
        GSSNameImpl alice = (GSSNameImpl) manager.createName("alice", GSSName.NT_USER_NAME);
        assertEquals("CN=alice", alice.getX500Name().getName());
        assertEquals("alice", alice.toString());
        assertFalse(alice.isAnonymous());

        GSSNameImpl bob = (GSSNameImpl) manager.createName("CN=bob,O=Example", GSSName.NT_USER_NAME);
        assertEquals("CN=bob,O=Example", bob.getX500Name().getName());
        assertTrue(manager.createName("x", GSSName.NT_ANONYMOUS).isAnonymous());

        GSSName imported = manager.createName(bob.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(bob));
        assertEquals("bob", imported.toString());
    }

    public void testErrors() throws Exception {
        try {
            manager.createName("alice", GSSName.NT_MACHINE_UID_NAME);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAMETYPE, e.getMajor());
        }
        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME);
        assertSame(alice, alice.canonicalize(new Oid("1.3.6.1.5.5.1.1")));
        try {
            alice.canonicalize(new Oid("1.2.840.113554.1.2.2"));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
    }
}
