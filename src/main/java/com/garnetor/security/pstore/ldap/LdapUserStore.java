/*
 * Keeps user properties (password, X.509 certificate, certificate chain, plus any names added
 * later) as attributes of LDAP entries that sit directly under one configured search base. init
 * reads the configuration, registers one serializer per property, wrapping the password serializer
 * in a DESede cipher serializer when a key is configured, and opens one shared InitialLdapContext.
 * Each user operation runs a one-level search on the user-id attribute, accepts at most one match,
 * then modifies, creates or destroys the entry whose DN is rebuilt from its first cn value. Each
 * user operation makes its directory calls inside synchronized(contextSync), and on a
 * NamingException it rebuilds the context from props and retries once. Property names become
 * attribute names through wasp2LdapKey, values pass through the serializers in both directions,
 * and getUsers hands back a look-ahead iterator over the search results.
 */
package com.garnetor.security.pstore.ldap;

import com.garnetor.debug.Category;
import com.garnetor.security.pstore.CipherSerializer;
import com.garnetor.security.pstore.PasswordPropertySerializer;
import com.garnetor.security.pstore.X509certPropertySerializer;
import com.garnetor.security.pstore.X509certchainPropertySerializer;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import org.garnetor.security.Config;
import org.garnetor.security.pstore.AbstractUserStore;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;

/**
 * User store kept in an LDAP directory. Users are looked up by the uid attribute unless
 * another attribute is configured.
 */

public class LdapUserStore extends AbstractUserStore {

    static Category log = Category.getCategory(LdapUserStore.class.getName());

    /**
     * Stands in for a null map in setUserProperties, so the per-property lookups there read an
     * empty map and return null.
     */
    private static final Map EMPTY_MAP=new HashMap(1);

    /**
     * Maps a property name to the serializer that converts its value to and from bytes. serialize,
     * deserialize and getSupportedAttributes all read from it, and a name with no entry makes
     * serialize or deserialize throw UserStoreException.
     */
    protected Map propertySerializers=Collections.synchronizedMap(new HashMap());

    /**
     * Manadatory property - WASP's property to specify the directory where user properties must be
     * stored.
     */
    protected final static String SEARCH_BASE_KEY="wasp.ldap.searchbase";
    /**
     * Every entry DN is built as "cn=<value>," followed by this base, and every search starts
     * here. init throws IllegalArgumentException when it is not configured, so it is never null
     * after construction.
     */
    protected String LDAP_SEARCHBASE = null;

    /**
     * Optional property - the directory schema require both the sn and cn attributes to be present
     * at entry creation. So, we need a property to tell us the value of the 'sn' attribute.
     *
     */
    protected final static String DEFAULT_SN_KEY="wasp.ldap.defaultsn";
    /**
     * Becomes the sn of each newly created entry. A caller can pass a value under DEFAULT_SN_KEY
     * to setUserProperties or setUserProperty to use a different sn.
     */
    protected String DEFAULT_SN = "wasp";

    /**
     * Optional property - WASP's property to specify which attribute is used to find the user's
     * entry in the directory.
     *
     */
    public final static String USER_ID_KEY="wasp.ldap.userid";
    /**
     * Attribute matched by getUserFilter and searchFilter, written with the user id when an entry
     * is created, and read back as the id in getUserIds and the iterator.
     */
    protected String USER_ID="uid";

    /**
     * Optional property - WASP's property to specify the suffix that is added to the userid for the
     * cn attribute of the entry.
     *
     */
    public final static String DEFAULT_CN_KEY="wasp.ldap.defaultcnsuffix";
    /**
     * When null, a new entry's cn is the user id itself. Otherwise this suffix is appended, for
     * example user "bob" with suffix "-x" gives cn "bob-x" and DN "cn=bob-x,<search base>".
     */
    protected String DEFAULT_CN=null;

    /**
     * Optional property - WASP's flag that tells whether the User Store implementation only works
     * with entries already present in LDAP (the default) or may also create new user entries.
     *
     */
    public final static String REUSE_EXISTING_ONLY_KEY="wasp.ldap.reuseExistingOnly";
    /**
     * True unless the property is present with a value other than exactly "true", so "TRUE" or
     * "yes" both turn it off. While true, creating an entry throws and deleteUser clears
     * attributes instead of removing the entry.
     */
    protected boolean REUSE_EXISTING_ONLY;

    /**
     * Optional property. The ciphers serializers takes a DESede key. This property specifies the key
     * in hexadecimal format.
     */
    public final static String ENCYPT_DESEDE_KEY="wasp.ldap.DESede.key";


    /**
     * Serves three roles at once: the store's configuration, the JNDI environment handed to every
     * InitialLdapContext, and the name table that wasp2LdapKey consults.
     */
    protected java.util.Properties props = null;

    /**
     * Property names that the whole-entry loops walk (deleteUser, getUserProperties,
     * setUserProperties, getUsers). Its order fixes the order of modification items and the index
     * pairing with the LDAP attribute names in the iterator.
     */
    private String[] WASP_PROPS = null;

    /**
     * Matches every entry that has the user-id attribute at all. getUsers and getUserIds use it,
     * and init rewrites it when the user-id attribute is configured.
     */
    private String searchFilter="(uid=*)";

    /**
     * A count limit of 0 means no limit. One-level scope means only the direct children of the
     * search base are seen, which matches the "cn=...,<base>" names that getLDAPName builds.
     */
    protected javax.naming.directory.SearchControls constraints;

    /**
     * Shared by all operations and replaced on every reconnect, so callers read it only while
     * holding contextSync.
     */
    protected InitialLdapContext ctx = null;
    /**
     * Locking uses this fixed object rather than ctx because the ctx reference itself is swapped
     * during a reconnect, and two threads could otherwise lock different objects.
     */
    protected Object contextSync=new Object();

    /**
     * Configuration comes from Config.getProperties().
     */
    public LdapUserStore() throws Exception {
        init();
    }

    /**
     * Configuration comes from Config.getProperties(), the same as in the no-argument constructor.
     */
    public LdapUserStore(String fileName) throws Exception {
        init();
    }

    /**
     * A null argument also falls back to Config.getProperties() inside init.
     */
    public LdapUserStore(java.util.Properties prop) throws Exception {
        props = prop;
        init();
    }

    /**
     * Any exception raised here, including a failure to build the LDAP context at the end,
     * propagates out of the constructor, so no store exists without a context. Serializers are
     * registered before the context is opened.
     */
    private void init() throws Exception {
        log.info("init()");
        if(props==null)
            props=Config.getProperties();
        // Starts as the plain password serializer, and is replaced by a cipher wrapper only when a
        // DESede key is configured.
        PropertySerializer ps=new PasswordPropertySerializer();
        // The hex key is parsed by BigInteger. With bit 192 set, toByteArray gives 0x01 and then
        // the 24 key bytes, leading zeros kept, so the key is the last 24 bytes.
        if(props.getProperty(ENCYPT_DESEDE_KEY)!=null){
            // A value that is not valid hexadecimal makes BigInteger throw NumberFormatException
            // out of the constructor.
            BigInteger bi=new BigInteger(props.getProperty(ENCYPT_DESEDE_KEY), 16);
            // For example the key "0102" gives 25 bytes after setBit(192): 0x01, then 22 zero
            // bytes, then 0x01 0x02. Bytes 1 to 24 keep the 22 zeros, so a short key is padded on
            // the left to 24 bytes.
            byte[] ba=java.util.Arrays.copyOfRange(bi.setBit(192).toByteArray(), 1, 25);
            // The key bytes and the plain password serializer go to CipherSerializer under its own
            // map keys, and the wrapper then takes the place of ps. As a result, "password" below
            // is registered with the wrapped serializer.
            Map map=new HashMap(5);
            map.put(CipherSerializer.KEY_FOR_DESede_Key, ba);
            map.put(CipherSerializer.KEY_FOR_Nested_Serializer, ps);
            ps=new CipherSerializer(map);
        }

        // This is the one required setting, and init stops here before any context is opened when
        // it is missing.
        LDAP_SEARCHBASE=props.getProperty(SEARCH_BASE_KEY);
        if(LDAP_SEARCHBASE==null)
            throw new IllegalArgumentException("Unknown search base");

        // For example, configuring "mail" makes USER_ID "mail" and searchFilter "(mail=*)".
        // Without the setting they stay "uid" and "(uid=*)".
        String userId=props.getProperty(USER_ID_KEY);
        if(userId!=null){
            USER_ID=userId;
            searchFilter=new StringBuffer().append("(").append(USER_ID).append("=*)").toString();
        }

        // The literal "${userid}" is treated the same as no setting, which leaves cn equal to the
        // user id.
        String defaultCn=props.getProperty(DEFAULT_CN_KEY);
        if(defaultCn!=null && !defaultCn.equals("${userid}"))
            DEFAULT_CN=defaultCn;

        if(props.getProperty(DEFAULT_SN_KEY)!=null)
            DEFAULT_SN=props.getProperty(DEFAULT_SN_KEY);

        // Defaults to "true", so an unset property means reuse existing entries only.
        String reuseExisting=props.getProperty(REUSE_EXISTING_ONLY_KEY, "true");
        REUSE_EXISTING_ONLY=reuseExisting.equals("true");

        // Runs only when both the provider URL and the print flag are set. Any failure is logged
        // and does not stop construction.
        if(props.get(Context.PROVIDER_URL)!=null && props.get("wasp.ldap.printSASLMechs")!=null){
            // Print the list of support sasl mechansims
            try{
                // This local variable hides the ctx field. Built with no environment, it takes its
                // JNDI settings from system properties and resource files rather than from props.
                DirContext ctx=new InitialDirContext();
                // Reads the supportedSASLMechanisms attribute of the entry named by the provider
                // URL string.
                Attributes attrs = ctx.getAttributes(props.get(Context.PROVIDER_URL).toString(), new String[]{"supportedSASLMechanisms"});
                log.info(new StringBuffer().append("supportedSASLMechanisms: ").append(attrs).toString());
            } catch (Exception e){
                log.error("Unable to print supported SASL mechanisms", e);
            }
        }

        // Each instance keeps its own serializers, so a store keeps the key it was made with.
        propertySerializers.put("password", ps);
        // Registers the certificate and certificate-chain serializers, so the three built-in
        // property names always have a serializer.
        propertySerializers.put("X509Certificate", new X509certPropertySerializer());
        propertySerializers.put("X509CertificateChain", new X509certchainPropertySerializer());

        // These three names match the serializer keys registered just above. addPropertySerializer
        // later grows this array by copying it.
        WASP_PROPS=new String[3];
        WASP_PROPS[0]="password";
        WASP_PROPS[1]="X509Certificate";
        WASP_PROPS[2]="X509CertificateChain";

        // props is the JNDI environment, and no request controls are passed.
        ctx = new InitialLdapContext(props, null);

        constraints = new javax.naming.directory.SearchControls();
        constraints.setCountLimit(0);
        constraints.setSearchScope(javax.naming.directory.SearchControls.ONELEVEL_SCOPE);

    }
    /**
     * Registers the serializer and also appends the name to WASP_PROPS, so the whole-entry loops
     * read, write, clear and iterate that property. The array is replaced by a copy one slot
     * longer, and a name that is already present is appended a second time.
     */
    protected void addPropertySerializer(String property, PropertySerializer ps){
        propertySerializers.put(property, ps);
        String[] newProps=new String[WASP_PROPS.length+1];
        System.arraycopy(WASP_PROPS, 0, newProps, 0, WASP_PROPS.length);
        newProps[WASP_PROPS.length]=property;
        WASP_PROPS=newProps;
    }

    /**
     * Looks the property name up in props, so a setting "password" = "userPassword" stores the
     * password in userPassword. Without a setting the property name is used as the attribute name.
     * A null key makes the Hashtable lookup throw NullPointerException.
     */
    public String wasp2LdapKey(Object key){
        Object ret=props.get(key);
        return ret!=null ? ret.toString():key.toString();
    }

    /**
     * Assumes the entry is named "cn=<first cn value>" directly under the search base.
     * Rdn.escapeValue escapes DN specials, so cn "Smith, J" becomes "cn=Smith\, J,<base>". If
     * there is no cn attribute, attrs.get("cn") is null and the call throws NullPointerException,
     * which each caller wraps.
     */
    private String getLDAPName(Attributes attrs) throws NamingException {
        return new StringBuffer().append("cn=").append(Rdn.escapeValue(attrs.get("cn").get().toString())).append(",").append(LDAP_SEARCHBASE).toString();
    }

    /**
     * For example, USER_ID "uid" and userId "a*b" give "(uid=a\2ab)", so wildcards and parentheses
     * in the id cannot widen the match.
     */
    protected String getUserFilter(String userId){
        return new StringBuffer().append("(").append(USER_ID).append("=").append(escape(userId)).append(")").toString();
    }

    /**
     * Replaces the filter specials * ( ) \ and NUL with a backslash and two hex digits. The
     * builder is created only at the first special character, seeded with the characters before
     * it, and the original string is returned untouched when nothing needs escaping. For example,
     * "x(y" builds "x" at i=1, appends "\28", then "y", giving "x\28y". A null value throws
     * NullPointerException.
     */
    private String escape(String val){
        StringBuffer result=null;
        char[] chars=val.toCharArray();
          for(int i=0;i<chars.length;i++){
              switch(chars[i]){
                case '*':
                    if(result==null)
                        result=new StringBuffer(new String(chars, 0, i));
                    result.append("\\2a");
                    continue;
                case '(':
                    if(result==null)
                        result=new StringBuffer(new String(chars, 0, i));
                    result.append("\\28");
                    continue;
                case ')':
                    if(result==null)
                        result=new StringBuffer(new String(chars, 0, i));
                    result.append("\\29");
                    continue;
                case '\\':
                    if(result==null)
                        result=new StringBuffer(new String(chars, 0, i));
                    result.append("\\5c");
                    continue;
                // Case 0 is the NUL character, written as "\00".
                case 0:
                    if(result==null)
                        result=new StringBuffer(new String(chars, 0, i));
                    result.append("\\00");
                    continue;
                default:
                    break;
              }
              // Ordinary characters are appended only once a builder exists. Before that point the
              // prefix copy at the first special character supplies them.
              if(result!=null)
                result.append(chars[i]);
          }
          if(result!=null)
            return result.toString();
          else
            return val;
    }

    /**
     * Deletes a user from the store. When only existing LDAP data is reused, the user's
     * WASP attributes are cleared instead of removing the entry.
     */
    public void deleteUser(String userId) throws UserStoreException {
            // Follows the same lookup pattern as the other per-user operations: search, take the
            // first result, and record whether a second one exists.
            Attributes attrs=null;
            boolean moreMatching = false;
            try {
                String userFilter = getUserFilter(userId);
                NamingEnumeration results = null;
                // The search runs under the lock. A NamingException closes the context, rebuilds
                // it from props and retries once, and a second failure reaches the catch below as
                // UserStoreException.
                synchronized (contextSync){
                    try{
                        results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside deleteUser/search ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                    }
                }
                // Only the first result is read. Checking for a further element tells whether the
                // user id matched more than one entry.
                if(results.hasMoreElements()){
                    SearchResult si = (SearchResult) results.next();
                    attrs=si.getAttributes();
                    moreMatching=results.hasMoreElements();
                }
            } catch (Exception e) {
                log.error("Unable to delete user '"+userId+"'", e);
                throw new UserStoreException("Unable to delete user '"+userId+"'", e);
            }
            // No match, or a match with no attributes, is reported as not found before anything is
            // changed.
            if(attrs==null || attrs.size()==0){
                throw new UserStoreException("The user '"+userId+"' is not found in the database ");
            }
            // An ambiguous id is rejected before any change, so at most one entry is ever modified
            // or removed.
            if(moreMatching)
                throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
            try{
                // Reuse mode only clears this store's attributes on a shared entry. The other mode
                // removes the whole entry.
                if(REUSE_EXISTING_ONLY){
                    try{
                        // For example, with three WASP properties of which only "password" is set
                        // and USER_ID "uid", two items are built and the array is trimmed from 4
                        // to 2.
                        ModificationItem[] toModify = new ModificationItem[WASP_PROPS.length+1];
                        int toModifyLength=0;
                        // Every WASP property present is cleared. The array is one larger than
                        // WASP_PROPS so the USER_ID slot always fits.
                        for (int i = 0; i < WASP_PROPS.length; i++) {
                            String ldapKey = wasp2LdapKey(WASP_PROPS[i]);
                            Attribute attr = attrs.get(ldapKey);
                            ModificationItem item = null;
                            if (attr == null || attr.size() == 0)
                                continue;
                            // A REPLACE_ATTRIBUTE with a BasicAttribute that has no values removes
                            // every value of that attribute.
                            item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ldapKey));
                            toModify[toModifyLength]=item;
                            toModifyLength++;
                        }
                        // Clearing the user-id attribute makes the entry stop matching
                        // "(uid=<id>)", so later lookups treat the user as gone. cn is left in
                        // place because getLDAPName builds the entry's DN from it.
                        if (!USER_ID.equals("cn")) {
                            ModificationItem item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(USER_ID));
                            toModify[toModifyLength]=item;
                            toModifyLength++;
                        }
                        // Trims the array to the items actually built, because modifyAttributes
                        // takes the whole array.
                        if(toModify.length!=toModifyLength){
                            ModificationItem[] toModify2=new ModificationItem[toModifyLength];
                            System.arraycopy(toModify, 0, toModify2, 0, toModifyLength);
                            toModify=toModify2;
                        }
                        // The DN is built before taking the lock, from the attributes returned by
                        // the search.
                        String ldapName = getLDAPName(attrs);
                        // The modify is retried once on a fresh context, using the same DN and
                        // items.
                        synchronized (contextSync){
                            try{
                                ctx.modifyAttributes(ldapName, toModify);
                            } catch (javax.naming.NamingException ce)    {
                                log.warn("NamingException inside deleteUser/modify method ... reconnecting");
                                ctx.close();
                                ctx = new InitialLdapContext(props, null);
                                ctx.modifyAttributes(ldapName, toModify);
                            }
                        }
                    }catch(Exception e){
                        // Keeps a UserStoreException as it is, and wraps any other failure.
                        if(e instanceof UserStoreException)
                            throw (UserStoreException)e;
                        throw new UserStoreException("Cannot modify user properties", e);
                    }
                } else{
                    // Without reuse mode the whole entry is removed by its cn-based DN.
                    String ldapName = getLDAPName(attrs);
                    synchronized (contextSync){
                        try{
                            ctx.destroySubcontext(ldapName);
                        } catch (javax.naming.NamingException ce)    {
                            log.warn("NamingException inside deleteUser/destroySubcontext method ... reconnecting");
                            ctx.close();
                            ctx = new InitialLdapContext(props, null);
                            ctx.destroySubcontext(ldapName);
                        }
                    }
                }
            } catch (Exception e) {
                // UserStoreExceptions from the reuse branch are wrapped here once more, with the
                // user id in the message.
                log.error("Unable to delete user '"+userId+"'", e);
                throw new UserStoreException("Unable to delete user '"+userId+"'", e);
            }
            // Listeners are notified only after the directory change succeeded, since every
            // failure path above throws first.
            fireDeleteUserAction(userId);
    }

    /**
     * Checks if the user account exists in this store.
     */
    public boolean hasUser(String userId, Map filter){
        // Every failure, including "not found", an ambiguous id or a serializer error, is
        // swallowed and returns false. Only a single matching entry that passes isAttributeMatch
        // returns true, and a null filter means any single existing entry.
        try{
            Attributes attrs=null;
            boolean moreMatching = false;
            try {
                String userFilter = getUserFilter(userId);
                NamingEnumeration results = null;
                synchronized (contextSync){
                    try{
                        results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside hasUser/search ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                    }
                }
                if(results.hasMoreElements()){
                    SearchResult si = (SearchResult) results.next();
                    attrs=si.getAttributes();
                    // Uses hasMore here, which can throw NamingException. The catch below turns
                    // that into UserStoreException, and the outer catch then turns it into false.
                    moreMatching=results.hasMore();
                }
            } catch (Exception e) {
                log.error("Unable to get user attributes for '"+userId+"'", e);
                throw new UserStoreException("Unable to get user property '"+userId+"'", e);
            }
            if(attrs==null || attrs.size()==0){
                throw new UserStoreException("The user '"+userId+"' is not found in the database ");
            }
            if(moreMatching)
                throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
            return isAttributeMatch(attrs, filter);} catch(Exception x){return false;}
        }

        /**
         * Every filter entry must hold: the mapped attribute has to exist with at least one value,
         * and a null expected value checks presence only. Otherwise only the first attribute value
         * is compared. A null or empty filter map accepts any entry.
         */
        protected boolean isAttributeMatch(Attributes attrs, Map filter)
            throws NamingException {
            if(filter==null)
                return true;

            Iterator requested=filter.entrySet().iterator();
            while(requested.hasNext()){
                Map.Entry entry=(Map.Entry)requested.next();
                Attribute attr = attrs.get(wasp2LdapKey(entry.getKey()));
                if(attr==null || attr.size()==0)
                    return false;
                if(entry.getValue()!=null){
                    // Only the first value of a multi-valued attribute takes part in the
                    // comparison.
                    Object value=attr.get();
                    if(value instanceof byte[]){
                        // A byte[] value is decoded with the property's serializer.
                        // UserStoreException is unchecked (getUsers throws it undeclared), so a
                        // missing serializer propagates out of this method.
                        value=deserialize(entry.getKey().toString(), value);
                    }
                    // Array values match only against an array of the same length whose elements
                    // are all non-null and equal in order. For example, a decoded chain [c1, c2]
                    // matches a given [c1, c2] but not [c1] or [c1, null].
                    if(value instanceof Object[]){
                        if(!(entry.getValue() instanceof Object[]))
                            return false;
                        Object[] myAr=(Object[])value;
                        Object[] given=(Object[])entry.getValue();
                        if(given.length!=myAr.length)
                            return false;
                        for(int i=0;i<myAr.length;i++){
                            if(given[i]==null || myAr[i]==null)
                                return false;
                            if(!myAr[i].equals(given[i]))
                                return false;
                        }
                    }else
                        if(!value.equals(entry.getValue()))
                        return false;
                }
            }
            return true;

        }

        /**
     * Gets the properties of the user system wide. If the user isn't found or the
     * store cannot properly deal with it a UserStoreException will be thrown.
     */
    public Map getUserProperties(String userId) throws UserStoreException{
        // Uses the same single-match lookup as deleteUser. Zero results, an empty entry or more
        // than one match each throw before any decoding.
        Attributes attrs=null;
        boolean moreMatching = false;
        try {
            String userFilter = getUserFilter(userId);
            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside getUserProperties/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                }
            }
            if(results.hasMore()){
                SearchResult si = (SearchResult) results.next();
                attrs=si.getAttributes();
                moreMatching=results.hasMore();
            }
        } catch (Exception e) {
            log.error("Unable to get user properties for '"+userId+"'", e);
            throw new UserStoreException("Unable to get user properties for '"+userId+"'", e);
        }
        if(attrs==null || attrs.size()==0){
            throw new UserStoreException("The user '"+userId+"' is not found in the database ");
        }
        if(moreMatching)
            throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
        try{
            // Holds only the properties that are present on the entry, keyed by property name and
            // not by LDAP attribute name.
            Map map=new HashMap(WASP_PROPS.length+2);
            // Walks WASP_PROPS only, so a property registered through setPropertySerializer alone
            // never appears in this map. Each value goes through deserialize, which requires a
            // byte[], so any other value type fails and is reported as UserStoreException.
            for (int i = 0; i < WASP_PROPS.length; i++) {
                Attribute attr = attrs.get(wasp2LdapKey(WASP_PROPS[i]));
                if(attr==null || attr.size()==0)
                    continue;
                map.put(WASP_PROPS[i], deserialize(WASP_PROPS[i], attr.get()));
            }
            // Callers get a read-only view, so the decoded values cannot be altered through this
            // map.
            return Collections.unmodifiableMap(map);
        } catch(Exception e){
            // fillInStackTrace resets the exception's stack trace to this point before it is
            // rethrown.
            if(e instanceof UserStoreException)
                throw (UserStoreException)e.fillInStackTrace();
            throw new UserStoreException("Cannot get user property", e);
        }
    }
    /**
     * Calls the property's serializer to deserialize the data.
     */
    protected Object deserialize(String propertyKey, Object value) throws UserStoreException {
        // Casts the raw attribute value to byte[], so it is meant for binary attribute values
        // only. A property without a registered serializer is an error, not a pass-through.
        PropertySerializer ps=getPropertySerializer(propertyKey);
        if(ps==null)
            throw new UserStoreException(new StringBuffer().append("Unable to deserialize '").append(propertyKey).append("' property!").toString());
        return ps.decode((byte[])value);
    }
    /**
     * Calls the property's serializer to serialize the object to an array of bytes
     */
    protected Object serialize(String propertyKey, Object value) throws UserStoreException {
        // The result is what gets stored as the attribute value, and it comes from the property's
        // own serializer.
        PropertySerializer ps=getPropertySerializer(propertyKey);
        if(ps==null)
            throw new UserStoreException(new StringBuffer().append("Unable to serialize '").append(propertyKey).append("' property!").toString());
        return ps.encode(value);
    }
    /**
     * Gets a user property system wide. If the property isn't set a null value
     * is returned. If the user isn't found or the store cannot properly deal with it a
     * UserStoreException will be thrown.
     */
    public Object getUserProperty(String userId, String key) throws UserStoreException{
        // Any property name with a registered serializer can be read here, including names missing
        // from WASP_PROPS. An absent or empty attribute returns null, and a missing user throws.
        Attributes attrs=null;
        boolean moreMatching = false;
        try {
            String userFilter = getUserFilter(userId);
            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside getUserProperty/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                }
            }
            if(results.hasMore()){
                SearchResult si = (SearchResult) results.next();
                attrs=si.getAttributes();
                moreMatching=results.hasMore();
            }
        } catch (Exception e) {
            log.error("Unable to get user property for '"+userId+"'", e);
            throw new UserStoreException("Unable to get user property for '"+userId+"'", e);
        }
        if(attrs==null || attrs.size()==0){
            throw new UserStoreException("The user '"+userId+"' is not found in the database ");
        }
        if(moreMatching)
            throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
        try{
            Attribute attr = attrs.get(wasp2LdapKey(key));
            if(attr==null || attr.size()==0)
                return null;
            return deserialize(key, attr.get());
        } catch(Exception e){
            if(e instanceof UserStoreException)
                throw (UserStoreException)e.fillInStackTrace();
            throw new UserStoreException("Cannot get user property", e);
        }
    }
    /**
     * Removes an user's property system wide.
     */
    public void removeUserProperty(String userId, String key) throws UserStoreException{
        // The user must exist exactly once. The property name is mapped with wasp2LdapKey before
        // the attribute is looked up.
        Attributes attrs=null;
        boolean moreMatching = false;
        try {
            String userFilter = getUserFilter(userId);
            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside removeUserProperty/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                }
            }
            if(results.hasMore()){
                SearchResult si = (SearchResult) results.next();
                attrs=si.getAttributes();
                moreMatching=results.hasMore();
            }
        } catch (Exception e) {
            log.error("Unable to remove user property for '"+userId+"'", e);
            throw new UserStoreException("Unable to remove user property for '"+userId+"'", e);
        }
        if(attrs==null || attrs.size()==0){
            throw new UserStoreException("The user '"+userId+"' is not found in the database ");
        }
        if(moreMatching)
            throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
        try{
            String toRemove=wasp2LdapKey(key);
            Attribute attr = attrs.get(toRemove);
            // Only an attribute that is present with zero values returns early. When the attribute
            // is missing, the value-less REPLACE below is still sent.
            if(attr!=null && attr.size()==0)
                return;
            ModificationItem[] toModify = new ModificationItem[1];
            // A value-less REPLACE removes all values of the attribute, so a multi-valued
            // attribute is cleared entirely.
            toModify[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(toRemove));
            String ldapName=getLDAPName(attrs);
            synchronized (contextSync){
                try{
                    ctx.modifyAttributes(ldapName, toModify);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside removeUserProperty/modifyAttributes ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    ctx.modifyAttributes(ldapName, toModify);
                }
            }
        } catch(Exception e){
            if(e instanceof UserStoreException)
                throw (UserStoreException)e.fillInStackTrace();
            throw new UserStoreException("Cannot remove user property", e);
        }
    }

    /**
     * Sets the properties of the user system wide. The user is created if none exists, unless the
     * store is configured to reuse existing LDAP data only. If the user exists but the
     * store cannot properly deal with it a UserStoreException will be thrown.
     */
    public void setUserProperties(String userId, Map properties) throws UserStoreException{
        // A null map is treated as empty. On an existing entry that clears every WASP property the
        // entry has.
        if(properties==null)
            properties=EMPTY_MAP;
        Attributes attrs=null;
        boolean moreMatching = false;
        try {
            String userFilter = getUserFilter(userId);
            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside setUserProperties/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                }
            }
            if(results.hasMore()){
                SearchResult si = (SearchResult) results.next();
                attrs=si.getAttributes();
                moreMatching=results.hasMore();
            }
        } catch (Exception e) {
            log.error("Unable to set user properties for '"+userId+"'", e);
            throw new UserStoreException("Unable to set user properties for '"+userId+"'", e);
        }
        // The ambiguity check comes before the existence check, so the create branch runs only
        // when the search returned nothing.
        if(moreMatching)
            throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
        // Makes the entry's WASP attributes match the map: a non-null value is ADDed when the
        // attribute is missing and REPLACEd otherwise, and a missing value clears an attribute
        // that is present. Map keys outside WASP_PROPS are ignored here, including DEFAULT_SN_KEY.
        if(attrs!=null && attrs.size()!=0){
            try{
                // At most one item per WASP property, so the array never needs to grow.
                ModificationItem[] toModify = new ModificationItem[WASP_PROPS.length];
                int toModifyLength=0;
                for (int i = 0; i < WASP_PROPS.length; i++) {
                    Object val=properties.get(WASP_PROPS[i]);
                    if (val != null) {
                        String ldapKey = wasp2LdapKey(WASP_PROPS[i]);
                        Attribute attr=attrs.get(ldapKey);
                        ModificationItem item = null;
                        if(attr==null || attr.size()==0)
                            item = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(ldapKey, serialize(WASP_PROPS[i], val)));
                        else
                            item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ldapKey, serialize(WASP_PROPS[i], val)));
                        toModify[toModifyLength]=item;
                        toModifyLength++;
                    } else{
                        String ldapKey = wasp2LdapKey(WASP_PROPS[i]);
                        Attribute attr = attrs.get(ldapKey);
                        ModificationItem item = null;
                        if (attr == null || attr.size() == 0)
                            continue;
                        item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ldapKey));
                        toModify[toModifyLength]=item;
                        toModifyLength++;
                    }
                }
                // Trims the array to the items built. If nothing changed, modifyAttributes is sent
                // an empty array.
                if(toModify.length!=toModifyLength){
                    ModificationItem[] toModify2=new ModificationItem[toModifyLength];
                    System.arraycopy(toModify, 0, toModify2, 0, toModifyLength);
                    toModify=toModify2;
                }
                String ldapName=getLDAPName(attrs);
                synchronized (contextSync){
                    try{
                        ctx.modifyAttributes(ldapName, toModify);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside setUserProperties/modifyAttributes ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        ctx.modifyAttributes(ldapName, toModify);
                    }
                }
            }catch(Exception e){
                if(e instanceof UserStoreException)
                    throw (UserStoreException)e;
                throw new UserStoreException("Cannot modify user properties", e);
            }
        } else{
            // Creating an entry is refused in reuse mode, so with default settings an unknown user
            // id throws here.
            if(REUSE_EXISTING_ONLY)
                throw new UserStoreException("LDAP User Store is only configured to reuse your LDAP data");
            BasicAttributes battrs=new BasicAttributes();
            // These object classes are the ones that permit sn, cn and the inetOrgPerson
            // attributes. sn and cn are filled in below because the person class requires them.
            Attribute objClasses=new BasicAttribute("objectclass");
            objClasses.add("top");
            objClasses.add("person");
            objClasses.add("organizationalPerson");
            objClasses.add("inetOrgPerson");
            battrs.put(objClasses);
            // The map may carry an sn under DEFAULT_SN_KEY. Otherwise the configured default sn is
            // used.
            if(properties.get(DEFAULT_SN_KEY)==null)
                battrs.put(new BasicAttribute("sn", DEFAULT_SN));
            else
                battrs.put(new BasicAttribute("sn", properties.get(DEFAULT_SN_KEY).toString()));
            // Only non-null values are written, each serialized and stored under its mapped
            // attribute name.
            for (int i = 0; i < WASP_PROPS.length; i++) {
                Object val=properties.get(WASP_PROPS[i]);
                if(val!=null)
                    battrs.put(new BasicAttribute(wasp2LdapKey(WASP_PROPS[i]), serialize(WASP_PROPS[i], val)));
            }
            battrs.put(new BasicAttribute(USER_ID, userId));
            // cn is added only when the user-id attribute is not cn itself and no property was
            // mapped onto cn. For example, suffix "@x" and user "bob" give cn "bob@x" and DN
            // "cn=bob@x,<base>". When USER_ID is "cn", the put just above already set cn to the
            // user id.
            if (!USER_ID.equals("cn") && battrs.get("cn")==null) {
                if(DEFAULT_CN==null)
                    battrs.put(new BasicAttribute("cn", userId));
                else
                    battrs.put(new BasicAttribute("cn", new StringBuffer().append(userId).append(DEFAULT_CN).toString()));
            }
            try{
                // The DN comes from the cn just assembled, so it matches the cn stored in the
                // entry.
                String ldapName = getLDAPName(battrs);
                synchronized (contextSync){
                    try{
                        ctx.createSubcontext(ldapName, battrs);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside setUserProperties/createSubcontext ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        ctx.createSubcontext(ldapName, battrs);
                    }
                }
            } catch(Exception e){
                if(e instanceof UserStoreException)
                    throw (UserStoreException)e.fillInStackTrace();
                throw new UserStoreException("Cannot create user with specified properties", e);
            }
        }
    }
    /**
     * Sets a user property system wide. The user is created if none exists, unless the store is
     * configured to reuse existing LDAP data only. If the user exists but the store cannot properly
     * deal with it a UserStoreException will be thrown.
     */
    public void setUserProperty(String userId, String key, Object value) throws UserStoreException{
        // Unlike setUserProperties, this touches one attribute on an existing entry and leaves the
        // others alone. Any key with a registered serializer can be set.
        Attributes attrs=null;
        boolean moreMatching = false;
        try {
            String userFilter = getUserFilter(userId);
            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside setUserProperty/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, userFilter, constraints);
                }
            }
            if(results.hasMore()){
                SearchResult si = (SearchResult) results.next();
                attrs=si.getAttributes();
                moreMatching=results.hasMore();
            }
        } catch (Exception e) {
            log.error("Unable to set user property for '"+userId+"'", e);
            throw new UserStoreException("Unable to set user property for '"+userId+"'", e);
        }
        if(moreMatching)
            throw new UserStoreException("More then one user found with "+USER_ID+"="+userId);
        if(attrs==null || attrs.size()==0){
            if(REUSE_EXISTING_ONLY)
                throw new UserStoreException("LDAP User Store is only configured to reuse your LDAP data");
            BasicAttributes battrs=new BasicAttributes();
            Attribute objClasses=new BasicAttribute("objectclass");
            objClasses.add("top");
            objClasses.add("person");
            objClasses.add("organizationalPerson");
            objClasses.add("inetOrgPerson");
            battrs.put(objClasses);
            // When the key is DEFAULT_SN_KEY, the value only becomes the new entry's sn and no
            // other property is stored. A null value then throws NullPointerException from
            // toString.
            if(key.equals(DEFAULT_SN_KEY))
                battrs.put(new BasicAttribute("sn", value.toString()));
            else{
                battrs.put(new BasicAttribute("sn", DEFAULT_SN));
                // Any other key is serialized and stored under its mapped attribute name next to
                // the default sn.
                battrs.put(new BasicAttribute(wasp2LdapKey(key), serialize(key, value)));
            }
            battrs.put(new BasicAttribute(USER_ID, userId));
            // cn is added unless the key or the user-id attribute is literally "cn". The DN below
            // needs a cn, so getLDAPName fails when neither path supplies one.
            if (!key.equals("cn") && !USER_ID.equals("cn")) {
                if(DEFAULT_CN==null)
                    battrs.put(new BasicAttribute("cn", userId));
                else
                    battrs.put(new BasicAttribute("cn", new StringBuffer().append(userId).append(DEFAULT_CN).toString()));
            }
            try{
                String ldapName = getLDAPName(battrs);
                synchronized (contextSync){
                    try{
                        ctx.createSubcontext(ldapName, battrs);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside setUserProperty/createSubcontext ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        ctx.createSubcontext(ldapName, battrs);
                    }
                }
            } catch(Exception e){
                if(e instanceof UserStoreException)
                    throw (UserStoreException)e.fillInStackTrace();
                throw new UserStoreException("Cannot create user with specified properties", e);
            }
        } else{
            try{
                ModificationItem[] toModify = new ModificationItem[1];
                String ldapKey = wasp2LdapKey(key);
                Attribute attr=attrs.get(ldapKey);
                ModificationItem item = null;
                // ADD_ATTRIBUTE is used when the attribute is absent and REPLACE_ATTRIBUTE
                // otherwise, so the attribute ends up holding only the new serialized value.
                if(attr==null || attr.size()==0)
                    item = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(ldapKey, serialize(key, value)));
                else
                    item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ldapKey, serialize(key, value)));
                toModify[0]=item;
                String ldapName=getLDAPName(attrs);
                synchronized (contextSync){
                    try{
                        ctx.modifyAttributes(ldapName, toModify);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside setUserProperty/modifyAttributes ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        ctx.modifyAttributes(ldapName, toModify);
                    }
                }
            }catch(Exception e){
                if(e instanceof UserStoreException)
                    throw (UserStoreException)e.fillInStackTrace();
                throw new UserStoreException("Cannot modify user properties", e);
            }
        }
    }

    /**
     * Gets the users in the User Store. The <i>User Administration</i> has to use
     * this call in order to get all possible users.
     *
     */
    public UserIterator getUsers() {
        // LDAP_PROPS pairs with WASP_PROPS index by index, with USER_ID in the extra last slot.
        // For example [password, X509Certificate, X509CertificateChain] maps to [userPassword,
        // X509Certificate, X509CertificateChain, uid] when only password is remapped.
        try{
            String[] LDAP_PROPS=new String[WASP_PROPS.length+1];
            for(int i=0;i<WASP_PROPS.length;i++){
                String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
                LDAP_PROPS[i]=ldapKey;
            }
            LDAP_PROPS[LDAP_PROPS.length-1]=USER_ID;

            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    // The controls do not restrict the returned attributes, so each result carries
                    // all of its attributes for the iterator to pick from.
                    results = ctx.search(LDAP_SEARCHBASE, searchFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside getUsers/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, searchFilter, constraints);
                }
            }

            // The cloned name array keeps the iterator's indexes fixed even if
            // addPropertySerializer replaces WASP_PROPS later. The iterator then reads the search
            // results outside contextSync.
            return new LDAPUserIterator(results,LDAP_PROPS,(String[])WASP_PROPS.clone());
        } catch (Exception e) {
            log.error("Unable to search users", e);
            throw new UserStoreException("Unable to search users",e);
        }
    }
    /**
     * Gets the user ids in the User Store. The <i>User Administration</i> has to use
     * this call in order to get all possible users.
     *
     */
    public String[] getUserIds() {
        try{
            NamingEnumeration results = null;
            synchronized (contextSync){
                try{
                    results = ctx.search(LDAP_SEARCHBASE, searchFilter, constraints);
                } catch (javax.naming.NamingException ce)    {
                    log.warn("NamingException inside getUserIds/search ... reconnecting");
                    ctx.close();
                    ctx = new InitialLdapContext(props, null);
                    results = ctx.search(LDAP_SEARCHBASE, searchFilter, constraints);
                }
            }

                // Starts with 20 slots and doubles when full. For example, 45 ids grow the array
                // 20 to 40 to 80, and it is trimmed to 45 at the end.
                String[] retVal=new String[20];
            int i=0;
            while (results.hasMore()) {
                SearchResult si = (SearchResult) results.next();
                Attributes attrs=si.getAttributes();
                Attribute attr = attrs.get(USER_ID);
                // Entries without a user-id value are skipped, and only the first value of each is
                // returned.
                if(attr!=null && attr.size()>0){
                    if(i==retVal.length){
                        String[] newVal=new String[retVal.length*2];
                        System.arraycopy(retVal, 0, newVal, 0, retVal.length);
                        retVal=newVal;
                    }
                    retVal[i]=attr.get().toString();
                    i++;
                }
            }
            // The array is trimmed only when slots are left unused, so a full array is returned as
            // it is.
            if(i!=retVal.length){
                String[] newVal=new String[i];
                System.arraycopy(retVal, 0, newVal, 0, i);
                retVal=newVal;
            }
            return retVal;
        } catch (Exception e) {
            log.error("Unable to search users", e);
            throw new UserStoreException("Unable to search users",e);
        }
    }
    /**
     * Gets the users satisfying the given critirea in the User Store.
     * The <i>User Administration</i> has to use
     * this call in order to get all possible users.
     */
    public UserIterator getUsers(Map filter) {
        // The directory search is the same unfiltered one that getUsers() runs. The filter map is
        // applied to each result inside the iterator, not sent to the server.
        if(filter==null)
            return getUsers();
        else{
            try{
                NamingEnumeration results = null;
                synchronized (contextSync){
                    try{
                        results = ctx.search(LDAP_SEARCHBASE, searchFilter, constraints);
                    } catch (javax.naming.NamingException ce)    {
                        log.warn("NamingException inside getUsers/search ... reconnecting");
                        ctx.close();
                        ctx = new InitialLdapContext(props, null);
                        results = ctx.search(LDAP_SEARCHBASE, searchFilter, constraints);
                    }
                }
                String[] LDAP_PROPS=new String[WASP_PROPS.length+1];
                for(int i=0;i<WASP_PROPS.length;i++){
                    String ldapKey=wasp2LdapKey(WASP_PROPS[i]);
                    LDAP_PROPS[i]=ldapKey;
                }
                LDAP_PROPS[LDAP_PROPS.length-1]=USER_ID;
                return new LDAPUserIterator(results,LDAP_PROPS,(String[])WASP_PROPS.clone(),filter);
            } catch (Exception e) {
                log.error("Unable to search users", e);
                throw new UserStoreException("Unable to search users",e);
            }
        }
    }

    /**
     * The {@link UserStoreSource UserStoreSource} is not used by this store.
     *
     */
    public void setUserStoreSource(UserStoreSource source) {
    }

    /**
     * Initailizes the property serializer
     */
    public void setPropertySerializer(String propertyKey,
                                      PropertySerializer serializer
    )
    throws UserStoreException {
        // Refuses to replace an existing serializer, including the three registered by init. The
        // name is not added to WASP_PROPS, so the whole-entry loops skip it while getUserProperty,
        // setUserProperty and removeUserProperty accept it.
        if(getPropertySerializer(propertyKey)!=null)
            throw new UserStoreException("Serializer already set!");
        propertySerializers.put(propertyKey, serializer);
    }

    /**
     * Get the property serializer that converts user properties to/from bytes
     */
    public PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException {
        // Returns null for an unknown name, which serialize and deserialize turn into
        // UserStoreException.
        return (PropertySerializer)propertySerializers.get(propertyKey);
    }

    public Iterator getSupportedAttributes() {
        // The iterator is read-only, and it covers names registered by init, addPropertySerializer
        // and setPropertySerializer.
        return Collections.unmodifiableSet(propertySerializers.keySet()).iterator();
    }

    /**
     * Closes the shared context. A NamingException is logged and not rethrown.
     */
    public void destroy() {
        try {
            if(ctx != null) {
                log.debug("Destroying LDAP context...");
                ctx.close();
            }
        } catch (NamingException e) {
            log.error("Error while destroying LDAP context.", e);
        }
    }

    /**
     * Helper class to store the information about the current user
     *
     */
    private class LDAPUserEntry implements UserEntry {
        /**
         * Filled directly by LDAPUserIterator, which sets userId and adds decoded properties keyed
         * by property name. getProperties returns this map itself.
         */
        Map props=new HashMap();
        String userId = "";
        public String getUserId() {return userId;}
        public Map getProperties() {return props;}
        public Object getProperty(String key) {return props.get(key);}
        /**
         * Produces "userId:<id>" followed by one "key: value" line per property, each ending in a
         * newline.
         */
        public String toString() {
            StringBuffer retVal = new StringBuffer();
            retVal.append("userId:");
            retVal.append(userId);
            retVal.append('\n');

            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                retVal.append(entry.getKey());
                retVal.append(": ");
                retVal.append(entry.getValue());
                retVal.append('\n');
            }
            return retVal.toString();
        }
    }
    /**
     * Helper class to iterate through the LDAP database records.
     *
     */
    private class LDAPUserIterator implements UserIterator {
        /**
         * A look-ahead iterator. toRet always holds the next entry, already built, and is null
         * once the results are used up. The constructors fetch the first entry, and next() hands
         * it out and fetches the one after it, so hasNext does no directory work.
         */
        private Enumeration results;
        //the last value is the userId attribute
        private String[] LDAP_ATTRS;
        /**
         * Index i here pairs with index i of LDAP_ATTRS. LDAP_ATTRS has one extra last slot, the
         * user-id attribute, which is read separately.
         */
        private String[] WASP_ATTRS;
        //WASP property name -> expected value
        private Map filter=null;
        LDAPUserEntry toRet=null;

        /**
         * These are set only from the FILTER_STRING entry of the filter map and passed to match
         * together with pureFilterString.
         */
        boolean checkStart=false;
        boolean checkEnd=false;
        String pureFilterString=null;

        /**
         * Used by the unfiltered getUsers(). It prefetches the first entry right away, so an empty
         * result set leaves toRet null.
         */
        LDAPUserIterator(Enumeration results, String[] LDAP_ATTRS, String[] WASP_ATTRS) throws UserStoreException {
            this.LDAP_ATTRS=LDAP_ATTRS;
            this.WASP_ATTRS=WASP_ATTRS;
            this.results = results;
            this.filter=null;
            initNext();
        }
        LDAPUserIterator(Enumeration results, String[] LDAP_ATTRS, String[] WASP_ATTRS, Map filter) throws UserStoreException {
            this.LDAP_ATTRS=LDAP_ATTRS;
            this.WASP_ATTRS=WASP_ATTRS;
            this.results = results;
            this.filter=filter;

            // An empty filter map becomes null, so every search result is accepted without
            // comparison.
            if(filter.isEmpty())
                this.filter=null;
            else
                this.filter=filter;

            // FILTER_STRING is a pattern for the user id, not a property. It is removed from a
            // copy, so the caller's map stays unchanged and isAttributeMatch never looks for it. A
            // copy that ends up empty still accepts every entry.
            pureFilterString=(String)filter.get("FILTER_STRING");
            if(pureFilterString!=null){
                HashMap newFilter=new HashMap(filter);
                newFilter.remove("FILTER_STRING");
                this.filter=newFilter;
                // Worked values: "*abc" gives "abc" with checkEnd true and checkStart false,
                // "abc*" gives "abc" with checkStart true, "*abc*" sets both, "abc" sets only
                // checkStart, and "*" becomes null, so no user-id check is made.
                if(pureFilterString.startsWith("*")){
                    pureFilterString=pureFilterString.substring(1);
                    checkEnd=true;
                }
                if(pureFilterString.length()==0){
                    pureFilterString=null;
                }else
                    if(pureFilterString.endsWith("*")){
                    checkStart=true;
                    pureFilterString=pureFilterString.substring(0,pureFilterString.length()-1);
                } else
                    checkStart=!checkEnd;
            }

            // With null results no prefetch happens and toRet stays null, so the iterator is
            // empty.
            if(this.results!=null)
                initNext();
        }
        /**
         * With a filter, results are skipped until one passes both the user-id pattern and
         * isAttributeMatch. If the results run out first, the method returns with toRet still
         * null. For example, for results A, B, C where only B passes, A is dropped, B becomes
         * toRet and C waits for the next call.
         */
        private void initNext() throws UserStoreException {
            if(results.hasMoreElements()){
                SearchResult si = (SearchResult) results.nextElement();
                Attributes attrs=si.getAttributes();
                toRet=null;
                if(filter!=null){
                    do{
                        try{
                            boolean ok=true;
                            if(pureFilterString!=null){
                                // Check the filter string
                                Attribute attr = attrs.get(USER_ID);
                                // Reads the user-id attribute without a null check. The
                                // "(USER_ID=*)" search filter ensures every result has that
                                // attribute.
                                if(!match(attr.get().toString(), pureFilterString, checkStart, checkEnd))
                                    ok=false;
                            }
                            if(ok){
                                if(isAttributeMatch(attrs,filter)){
                                    toRet=new LDAPUserEntry();
                                    break;
                                }
                            }
                            if(results.hasMoreElements()){
                                si = (SearchResult) results.nextElement();
                                attrs=si.getAttributes();
                            }else
                                return;
                        }catch(NamingException ne){
                            // Only NamingException is wrapped here. Serializer errors from
                            // isAttributeMatch propagate as they are.
                            throw new UserStoreException("Unable to compare attribute values", ne);
                        }
                    }while(true);
                }else
                    toRet=new LDAPUserEntry();

                // Copies the user id and each present property. byte[] values are decoded with the
                // property's serializer, and other values are stored exactly as the directory
                // returned them.
                if(toRet!=null){
                    try{
                        Attribute attr = attrs.get(USER_ID);
                        toRet.userId=attr.get().toString();
                        for(int i=0;i<WASP_ATTRS.length;i++){
                            attr = attrs.get(LDAP_ATTRS[i]);
                            if(attr==null || attr.size()<=0)
                                continue;
                            Object value=attr.get();
                            if(value==null)
                                continue;
                            // Need to deserialize the object
                            if(value instanceof byte[])
                                toRet.props.put(WASP_ATTRS[i],deserialize(WASP_ATTRS[i],value));
                            else
                                toRet.props.put(WASP_ATTRS[i],value);
                        }
                    } catch (Exception e) {
                        // On a failure toRet is cleared first, so hasNext reports the end after
                        // the exception.
                        toRet=null;
                        log.error("Unable perform next operation", e);
                        throw new UserStoreException("Unable perform next operation",e);
                    }
                }
            }else
                toRet=null;
        }

        /**
         * Only checks the prefetched entry and never touches the directory.
         */
        public boolean hasNext() {
            try{
                return toRet!=null;
            } catch (Exception e) {
                log.error("Unable perform hasMore operation", e);
                throw new UserStoreException("Unable perform hasMore operation",e);
            }
        }
        /**
         * The entry to return is saved before prefetching. If the prefetch of the following entry
         * throws, that exception leaves this call and the saved entry is not returned.
         */
        public UserEntry next() throws NoSuchElementException{
            if(toRet==null)
                throw new NoSuchElementException();
            LDAPUserEntry retVal=toRet;
            initNext();
            return retVal;
        }
    }
}
