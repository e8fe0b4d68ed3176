/*
 * Runs the library end to end in one process, in a fixed order: Config is set up first, then the
 * protected store is filled from a PKCS12 resource, then alice logs in through JAAS, then an
 * SPKM_1 context is built between alice and bob and carries one wrapped message, and last a
 * policy-based permission check runs for alice. Each step uses what an earlier one left behind.
 * The key entries stored here are where the contexts look up certificates, and the Subject from
 * the login is what alice's context runs inside and what the received credentials carry. Every
 * step prints one line, and the contexts and the login are closed at the end.
 */
package org.garnetor.security.example;

import java.io.InputStream;
import java.security.AccessControlException;
import java.security.Key;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.WASPAccessController;

import com.garnetor.security.server.CurrentImpl;
import com.garnetor.security.server.ReceivedSubjectCredentials;
import com.garnetor.security.spkm.GSSManagerImpl;
import com.ixretia.uddi.security.jaas.NamePasswordLoginModule;

/**
 * The library as its host runs it: the config, two parties' keys in the protected store, alice's
 * JAAS login, an SPKM context from alice to bob with one wrapped message, and a web-service
 * permission check for alice.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        // Passed as the mechanism to both credentials and to alice's context.
        final Oid SPKM_1 = new Oid("1.3.6.1.5.5.1.1");
        // the settings a host gives
        Properties props = new Properties();
        props.setProperty("current.server.provider", CurrentImpl.class.getName());
        // Initialised before any other library call here; the print below reads the provider back
        // through Config.
        Config.init(props, HostExample.class.getClassLoader());
        System.out.println("Config " + Config.getId() + ": current.server.provider="
                           + Config.getProperty("current.server.provider"));

        // both parties' keys and alice's login password go into the protected store
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
        // A missing /keys.p12 resource gives null here, and the in.close() below then throws
        // NullPointerException.
        InputStream in = HostExample.class.getResourceAsStream("/keys.p12");
        // The same store password opens the PKCS12 file and, in the loop, each private key.
        p12.load(in, "changeit".toCharArray());
        in.close();
        // The SPKM contexts look certificates up through this same PStore.getInstance(null) call,
        // with the alias as the user name.
        PStore pstore = PStore.getInstance(null);
        KeyStore keys = pstore.getKeyStore();
        String[] names = {"alice", "bob"};
        for (int i = 0; i < names.length; i++) {
            Key key = p12.getKey(names[i], "changeit".toCharArray());
            Certificate[] chain = p12.getCertificateChain(names[i]);
            // Each key is re-stored under a password made from its alias plus -pw, with its full
            // chain; the first certificate of that chain is what a peer's context verifies
            // signatures against.
            keys.setKeyEntry(names[i], key, names[i] + "-pw", chain);
            System.out.println("Key store: " + names[i] + " key entry " + keys.isKeyEntry(names[i]));
        }
        // alice's user-store password is set to the same value as her key-entry password above,
        // and the callback handler below answers with that value too.
        pstore.getUserStore().setUserProperty("alice", "password", "alice-pw");

        // alice logs in the way the registry logs users in
        LoginContext lc = new LoginContext("example", new Subject(), new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName("alice");
                ((PasswordCallback) callbacks[1]).setPassword("alice-pw".toCharArray());
            }
        }, new Configuration() {
            // Returns the same single REQUIRED entry whatever name is asked for, so the name
            // example needs no login configuration file.
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry(NamePasswordLoginModule.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap()) };
            }
        });
        lc.login();
        Subject alice = lc.getSubject();
        // Throws NoSuchElementException if the login left no principal in the Subject.
        System.out.println("Login: " + alice.getPrincipals().iterator().next());

        // bob accepts with his own key, unlocked by the user.password property
        final GSSManager manager = new GSSManagerImpl();
        final GSSName bobName = manager.createName("bob", GSSName.NT_USER_NAME);
        // The property is cleared right after bob's credential is created, so it is set only while
        // that call runs and is gone when alice's credential is created.
        System.setProperty("user.password", "bob-pw");
        GSSCredential bobCred = manager.createCredential(bobName, GSSCredential.DEFAULT_LIFETIME,
                                                         SPKM_1, GSSCredential.ACCEPT_ONLY);
        System.clearProperty("user.password");
        // The acceptor context is made outside doAs; the action below captures it and drives both
        // sides of the exchange in one thread.
        final GSSContext bob = manager.createContext(bobCred);

        // alice initiates inside her Subject, where her credential finds her password
        GSSContext aliceCtx = (GSSContext) Subject.doAs(alice, new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                GSSName aliceName = manager.createName("alice", GSSName.NT_USER_NAME);
                GSSCredential cred = manager.createCredential(aliceName,
                        GSSCredential.DEFAULT_LIFETIME, SPKM_1, GSSCredential.INITIATE_ONLY);
                GSSContext ctx = manager.createContext(bobName, SPKM_1, cred,
                                                       GSSContext.DEFAULT_LIFETIME);
                // Mutual authentication makes bob answer the REQ with a REP-TI, so establishing
                // takes two initSecContext calls.
                ctx.requestMutualAuth(true);
                // Without confidentiality the wrapped message below would go unencrypted even
                // though privacy is asked for.
                ctx.requestConf(true);
                // The first call sends the REQ and ignores its input, so an empty array is enough.
                byte[] token = ctx.initSecContext(new byte[0], 0, 0);
                // With mutual authentication the loop runs once: bob turns the REQ into a REP-TI
                // and is established, then alice verifies it, gets null back and is established;
                // without it alice would be established after the REQ and the loop would not run.
                while (!ctx.isEstablished()) {
                    token = bob.acceptSecContext(token, 0, token.length);
                    token = ctx.initSecContext(token, 0, token.length);
                }
                return ctx;
            }
        });
        // bob's source name is the one he took from the REQ, so it shows whom he accepted.
        System.out.println("SPKM context: " + aliceCtx.getSrcName() + " -> " + aliceCtx.getTargName()
                           + ", established " + aliceCtx.isEstablished() + "/" + bob.isEstablished()
                           + ", bob sees " + bob.getSrcName());

        byte[] message = "Hello, bob".getBytes("UTF-8");
        // Asks for privacy; wrap writes back whether the message was actually encrypted.
        byte[] wrapped = aliceCtx.wrap(message, 0, message.length, new MessageProp(0, true));
        // unwrap overwrites the privacy flag with what the token's header says, so false here is
        // only a starting value.
        MessageProp prop = new MessageProp(0, false);
        byte[] unwrapped = bob.unwrap(wrapped, 0, wrapped.length, prop);
        System.out.println("Wrap: " + wrapped.length + " bytes, privacy " + prop.getPrivacy()
                           + ", unwrapped \"" + new String(unwrapped, "UTF-8") + "\"");

        // a call from alice arrives: the host sets her received credentials, the service checks
        Policy.setPolicy(Policy.getInstance("JavaPolicy",
                new URIParameter(HostExample.class.getResource("/alice.policy").toURI())));
        Current.getInstance().setReceivedCredentials(new ReceivedSubjectCredentials(alice));
        String[] methods = {"getQuote", "buy"};
        for (int i = 0; i < methods.length; i++) {
            try {
                // A denial is thrown as AccessControlException rather than returned; which of the
                // two methods is granted depends on the grants in /alice.policy.
                WASPAccessController.checkPermission(new WSInvokePermission("StockQuote", methods[i]));
                System.out.println("StockQuote." + methods[i] + " for alice: granted");
            } catch (AccessControlException e) {
                System.out.println("StockQuote." + methods[i] + " for alice: denied");
            }
        }
        // dispose drops each context's registration and key material; logout then ends alice's
        // login.
        aliceCtx.dispose();
        bob.dispose();
        lc.logout();
    }
}
