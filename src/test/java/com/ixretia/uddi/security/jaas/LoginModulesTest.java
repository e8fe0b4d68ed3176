/*
 * Tests the registry's JAAS login modules through real LoginContext calls: name and password login
 * against the user store, login with an issued auth token (including unknown and expired ones),
 * and SmLoginModule login from a name and a list of groups. context() stacks the given modules as
 * REQUIRED in an in-memory configuration, and alice() sets the token lifetime and alice's stored
 * password before logging her in. token() pulls out the auth token that such a login leaves among
 * the Subject's private credentials. Later tests check what logout removes and that a LoginContext
 * can log in again after a logout or a failed attempt.
 */
package com.ixretia.uddi.security.jaas;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import junit.framework.TestCase;

import org.garnetor.security.Config;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.security.jaas.SmLoginParamsCredential;
import org.garnetor.security.pstore.PStore;
import org.ixretia.uddi.account.struct.UserAccount;
import org.ixretia.uddi.security.jaas.AuthTokenCallback;
import org.ixretia.uddi.security.jaas.AuthTokenCredential;

import com.ixretia.uddi.account.AccountCoreApiImpl;
import com.ixretia.uddi.security.struct.Group;
import com.ixretia.uddi.security.token.TokenFactory;

public class LoginModulesTest extends TestCase {

    /** A LoginContext the way the registry makes it: a JAAS configuration naming the module. */
    private static LoginContext context(Class module, CallbackHandler handler) throws LoginException {
        return context(new Class[]{module}, handler);
    }

    /** The modules stacked in this order, each required. */
    private static LoginContext context(final Class[] modules, CallbackHandler handler) throws LoginException {
        Configuration conf = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The configuration ignores the requested name, and the order of the array is the
                // order in which the modules run.
                AppConfigurationEntry[] entries = new AppConfigurationEntry[modules.length];
                for (int i = 0; i < modules.length; i++)
                    entries[i] = new AppConfigurationEntry(modules[i].getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap());
                return entries;
            }
        };
        // A fresh Subject per context; repeated logins on the same LoginContext keep filling that
        // one Subject.
        return new LoginContext("uddi", new Subject(), handler, conf);
    }

    private static LoginContext alice(String password, String lifetime) throws Exception {
        Properties props = new Properties();
        // Config.init runs again on every call, so this lifetime governs the token that this login
        // issues; "0" yields an already expired token for testAuthToken.
        props.setProperty("uddi.authToken.lifetime", lifetime);
        Config.init(props, null);
        // The password given through the callback must match this stored "secret", or login throws
        // LoginException.
        PStore.getInstance(null).getUserStore().setUserProperty("alice", "password", "secret");
        final char[] pw = password.toCharArray();
        LoginContext lc = context(NamePasswordLoginModule.class, new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName("alice");
                ((PasswordCallback) callbacks[1]).setPassword(pw);
            }
        });
        lc.login();
        return lc;
    }

    private static String token(LoginContext lc) {
        // Takes the first AuthTokenCredential; if the login left none, next() throws
        // NoSuchElementException.
        Set creds = lc.getSubject().getPrivateCredentials(AuthTokenCredential.class);
        return ((AuthTokenCredential) creds.iterator().next()).getAuthToken();
    }

    public void testNamePassword() throws Exception {
        LoginContext lc = alice("secret", "3600");
        Subject s = lc.getSubject();
        assertTrue(s.getPrincipals().contains(new WASPPrincipal("alice")));
        assertEquals(1, s.getPrivateCredentials(NamePasswordCredential.class).size());
        assertNotNull(token(lc));
        // Logout must remove everything the login added, both principals and private credentials.
        lc.logout();
        assertTrue(s.getPrincipals().isEmpty());
        assertTrue(s.getPrivateCredentials().isEmpty());

        try {
            alice("wrong", "3600");
            fail();
        } catch (LoginException e) {
        }
    }

    public void testAuthToken() throws Exception {
        // A token from a fresh name and password login is enough on its own to log in as alice,
        // with a single principal.
        LoginContext lc = context(AuthTokenLoginModule.class, new AuthTokenCallbackHandler(token(alice("secret", "3600"))));
        lc.login();
        assertEquals(1, lc.getSubject().getPrincipals().size());
        assertTrue(lc.getSubject().getPrincipals().contains(new WASPPrincipal("alice")));

        try {
            context(AuthTokenLoginModule.class, new AuthTokenCallbackHandler("no-such-token")).login();
            fail();
        } catch (FailedLoginException e) {
        }

        // Issued with lifetime "0", this token is refused as expired rather than as unknown.
        String expired = token(alice("secret", "0"));
        try {
            context(AuthTokenLoginModule.class, new AuthTokenCallbackHandler(expired)).login();
            fail();
        } catch (CredentialExpiredException e) {
        }
    }

    public void testSiteMinder() throws Exception {
        Config.init(new Properties(), null);
        LoginContext lc = context(SmLoginModule.class, new SmCallbackHandler("bob", new String[]{"admins", "ops"}));
        lc.login();
        // The first login saves bob's account; the assertSame below shows that a second login
        // finds this same object.
        UserAccount account = AccountCoreApiImpl.getApiInstance().getUserAccount("bob");
        Subject s = lc.getSubject();
        Set p = s.getPrincipals();
        // Bob plus one Group principal for each group name passed to the handler.
        assertEquals(3, p.size());
        assertTrue(p.contains(new WASPPrincipal("bob")));
        assertTrue(p.contains(new Group("admins", "", "", Boolean.FALSE, Boolean.TRUE)));
        assertTrue(p.contains(new Group("ops", "", "", Boolean.FALSE, Boolean.TRUE)));
        Set creds = s.getPublicCredentials(SmLoginParamsCredential.class);
        assertEquals("bob", ((SmLoginParamsCredential) creds.iterator().next()).getName());

        lc.logout();
        // p is the Subject's own principal set, so logout's removals show through this reference.
        assertTrue(p.isEmpty());
        assertTrue(s.getPublicCredentials().isEmpty());

        // the same LoginContext again: the account saved by the first login is found, not saved anew
        lc.login();
        assertSame(account, AccountCoreApiImpl.getApiInstance().getUserAccount("bob"));
        assertEquals(3, p.size());
        // One credential rather than two shows that the first login's credential was removed and
        // not duplicated.
        assertEquals(1, s.getPublicCredentials().size());

        try {
            context(SmLoginModule.class, new SmCallbackHandler(null, new String[]{"ops"})).login();
            fail();
        } catch (LoginException e) {
        }
    }

    /** SiteMinder stacked with the token module: a login aborted by a bad token, then a retry. */
    public void testSiteMinderRetryAfterAbort() throws Exception {
        Config.init(new Properties(), null);
        // A one-element array lets the handler see the token change between the two logins.
        final String[] token = {"no-such-token"};
        LoginContext lc = context(new Class[]{SmLoginModule.class, AuthTokenLoginModule.class}, new CallbackHandler() {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                // Dispatches on the first callback's type, so each module gets the answer for its
                // own callback.
                if (callbacks[0] instanceof AuthTokenCallback)
                    new AuthTokenCallbackHandler(token[0]).handle(callbacks);
                else
                    new SmCallbackHandler("olga", new String[]{"g1"}).handle(callbacks);
            }
        });
        try {
            // Both modules are REQUIRED, so the unknown token fails the whole login.
            lc.login();
            fail();
        } catch (FailedLoginException e) {
        }

        token[0] = new TokenFactory().generateAuthToken("olga");
        lc.login();
        Set p = lc.getSubject().getPrincipals();
        // Exactly two principals and one SmLoginParamsCredential show that the aborted attempt
        // left nothing behind in the Subject.
        assertEquals(2, p.size());
        assertTrue(p.contains(new WASPPrincipal("olga")));
        assertTrue(p.contains(new Group("g1", "", "", Boolean.FALSE, Boolean.TRUE)));
        assertEquals(1, lc.getSubject().getPublicCredentials(SmLoginParamsCredential.class).size());
    }
}
