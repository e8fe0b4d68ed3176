/*
 * Tests SPKM security contexts end to end through GSSManagerImpl. setUp copies alice's and bob's
 * keys into the persistent key store and sets the key password property, and cred() and
 * initiator() build credentials and an alice-to-bob context. establish() runs the token exchange
 * that the message and refusal tests build on. Getting a credential depends on that password,
 * since a wrong one fails with NO_CRED, and tearDown clears it again.
 */
package com.garnetor.security.spkm;

import com.ixretia.uddi.security.jaas.NamePasswordLoginModule;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import junit.framework.TestCase;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

public class GSSContextImplTest extends TestCase {
    private GSSManager m = new GSSManagerImpl();

    /** alice and bob, keys and certificates from keys.p12, each key under the password "secret". */
    protected void setUp() throws Exception {
        Config.init(new Properties(), getClass().getClassLoader());
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
        p12.load(getClass().getResourceAsStream("/keys.p12"), "changeit".toCharArray());
        KeyStore ks = PStore.getInstance(null).getKeyStore();
        String[] names = { "alice", "bob" };
        // Each key and its certificate chain is read from the PKCS12 file with "changeit" and
        // stored under "secret", the password cred() later needs.
        for (int i = 0; i < names.length; i++)
            ks.setKeyEntry(names[i], p12.getKey(names[i], "changeit".toCharArray()), "secret",
                           p12.getCertificateChain(names[i]));
        // cred() opens the stored key with this value; testCredentials shows that a wrong value
        // gives NO_CRED.
        System.setProperty("user.password", "secret");
    }

    protected void tearDown() {
        // Clears the property so that a value set here, such as "wrong" from testCredentials, does
        // not reach later tests.
        System.clearProperty("user.password");
    }

    private GSSCredential cred(String name) throws GSSException {
        // Lifetime 0 is GSSCredential.DEFAULT_LIFETIME; INITIATE_AND_ACCEPT lets one helper serve
        // both the initiating and the accepting side.
        return m.createCredential(m.createName(name, GSSName.NT_USER_NAME), 0, GSSManagerImpl.Spkm_1,
                                  GSSCredential.INITIATE_AND_ACCEPT);
    }

    private GSSContext initiator() throws GSSException {
        // Alice's context toward bob; its first token is a request addressed to bob, which
        // testRefusedReq relies on.
        return m.createContext(m.createName("bob", GSSName.NT_USER_NAME), GSSManagerImpl.Spkm_1,
                               cred("alice"), 0);
    }

    public void testCredentials() throws Exception {
        assertEquals("alice", cred("alice").getName().toString());
        System.setProperty("user.password", "wrong");
        try {
            cred("alice");
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CRED, e.getMajor());
        }
        // alice logs in with the name/password module; her key opens with the password she gave
        PStore.getInstance(null).getUserStore().setUserProperty("alice", "password", "secret");
        LoginContext lc = new LoginContext("spkm", new Subject(), new CallbackHandler() {
            public void handle(Callback[] cb) {
                ((NameCallback) cb[0]).setName("alice");
                ((PasswordCallback) cb[1]).setPassword("secret".toCharArray());
            }
        }, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    NamePasswordLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, new HashMap()) };
            }
        });
        lc.login();
        // The property still holds "wrong", so this success shows that inside doAs the key
        // password comes from the Subject's login rather than the property.
        GSSCredential c = (GSSCredential) Subject.doAs(lc.getSubject(), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return cred("alice");
            }
        });
        assertEquals("alice", c.getName().toString());
    }

    /** Returns alice's and bob's contexts, established. */
    private GSSContext[] establish(boolean mutual) throws Exception {
        GSSContext a = initiator();
        // Without mutual auth, alice is established as soon as she sends the request and bob
        // replies with nothing; with it, bob's reply must be fed back before alice is done.
        a.requestMutualAuth(mutual);
        // Replay detection is what lets testMicAndWrapBothWays see a second copy of a MIC token
        // flagged as duplicate.
        a.requestReplayDet(true);
        byte[] req = a.initSecContext(new byte[0], 0, 0);
        assertEquals(!mutual, a.isEstablished());
        GSSContext b = m.createContext(cred("bob"));
        byte[] rep = b.acceptSecContext(req, 0, req.length);
        assertTrue(b.isEstablished());
        assertEquals("alice", b.getSrcName().toString());
        assertEquals("bob", b.getTargName().toString());
        assertEquals(mutual, b.getMutualAuthState());
        // In the mutual case alice consumes bob's reply and has nothing more to send, so the
        // exchange ends after two tokens.
        if (mutual)
            assertNull(a.initSecContext(rep, 0, rep.length));
        else
            assertNull(rep);
        assertTrue(a.isEstablished());
        assertEquals("alice", a.getSrcName().toString());
        assertEquals("bob", a.getTargName().toString());
        return new GSSContext[] { a, b };
    }

    public void testUnilateral() throws Exception {
        establish(false);
    }

    public void testMutual() throws Exception {
        establish(true);
    }

    public void testMicAndWrapBothWays() throws Exception {
        GSSContext[] c = establish(true);
        // With i = 0 alice (c[0]) sends to bob (c[1]); with i = 1 the roles swap, so each side
        // both protects and checks.
        for (int i = 0; i < 2; i++) {
            GSSContext from = c[i];
            GSSContext to = c[1 - i];
            // Made afresh on each pass, because the bit flip further down changes msg in place.
            byte[] msg = "plain text".getBytes();
            // Privacy is requested for the later wrap; the same MessageProp also receives the
            // duplicate flag from verifyMIC.
            MessageProp p = new MessageProp(0, true);
            byte[] mic = from.getMIC(msg, 0, msg.length, p);
            to.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, p);
            assertFalse(p.isDuplicateToken());
            // Because replay detection is on, the same token given a second time is marked
            // duplicate instead of failing.
            to.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, p);
            assertTrue(p.isDuplicateToken());

            byte[] w = from.wrap(msg, 0, msg.length, p);
            // ISO-8859-1 maps each byte to one char, so the search finds the text only if its
            // bytes appear unchanged in the token.
            assertEquals(-1, new String(w, "ISO-8859-1").indexOf("plain text"));
            // A fresh MessageProp asking for no privacy; unwrap fills it from the token, so
            // getPrivacy then reads true.
            p = new MessageProp(0, false);
            assertEquals("plain text", new String(to.unwrap(w, 0, w.length, p)));
            assertTrue(p.getPrivacy());
            assertFalse(p.isDuplicateToken());

            // One flipped bit in the wrap token and one in the message; each check must then fail
            // with BAD_MIC.
            w[w.length - 1] ^= 1;
            msg[0] ^= 1;
            try {
                to.unwrap(w, 0, w.length, p);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
            try {
                to.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, p);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
        }
    }

    public void testRefusedReq() throws Exception {
        byte[] req = initiator().initSecContext(new byte[0], 0, 0);
        try {
            // meant for bob, offered to alice
            m.createContext(cred("alice")).acceptSecContext(req, 0, req.length);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAME, e.getMajor());
        }
        // the last byte belongs to alice's signature
        req[req.length - 1] ^= 1;
        try {
            // Now the right acceptor, but after the bit flip the signature check fails.
            m.createContext(cred("bob")).acceptSecContext(req, 0, req.length);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MIC, e.getMajor());
        }
    }
}
