/*
 * Upgrades group entries and their schema in an LDAP directory, using connection settings read
 * from two properties files under a home directory given on the command line. Without the trailing
 * update argument the run only opens a connection as a check and stops. With it, one of two
 * migrations runs, for LDAP groups or for AD groups. Each migration adds new attribute definitions
 * and loosens the group object class so both old and new attributes are allowed. It then rewrites
 * and renames every matching entry by deleting and recreating it, and tightens the object class
 * again. Schema edits open their own connection through the same setup code, which reloads the
 * static root and SSL settings.
 */
import com.ibm.itim.util.EncryptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class upgradeGroups {
	
    /**
     * Printed in the banner at the start of every run, before the arguments are checked.
     */
    private static final String VERSION = "5.1.8";
    
    private static final String UPDATE = "update";
    
    private static final String CLASS_DEFINITION = "ClassDefinition";
	
    /**
     * Holds the two schema keys MUST and MAY that updateObjectClass visits on every class edit;
     * HashSet order is unspecified, but the edits for each key are independent of the other.
     */
    private static final HashSet<String> mustMay = new HashSet<String>();
    
    private static final String ADD = "add";
    
    private static final String REMOVE = "remove";
    
    private static final String MUST = "MUST";
    
    private static final String MAY = "MAY";
	
    /**
     * Both file names are resolved inside the data/ folder below the home directory, e.g.
     * /opt/home/data/enRole.properties.
     */
    private static final String ENROLE_LDAP_PROPERTIES = "enRoleLDAPConnection.properties";	
    
	private static final String ENROLE_PROPERTIES = "enRole.properties";
	
    private static final String OBJECTCLASSES = "objectclasses";
    
    private static final String DEFAULT_SCHEMA_DN = "cn=schema";
	
    /**
     * Attribute read from the context's own entry to find the schema entry DN; getSchemaDN falls
     * back to cn=schema when it is absent.
     */
    private static String SCHEMA_SUBENTRY = "subschemasubentry";
	
    private static final String ITIM_DATA_PATH = "data/";
    
    private static final String AD = "AD";
    
    private static final String LDAP = "LDAP";
	
    /**
     * These property keys are the same strings as the standard JNDI environment keys;
     * createDirContext reads each from the connection properties file and copies it under the
     * matching Context constant.
     */
    public static final String ENROLELDAPCONNECTION_URL = "java.naming.provider.url";

    public static final String ENROLELDAPCONNECTION_SECURITY_PRINCIPAL = "java.naming.security.principal";

    public static final String ENROLELDAPCONNECTION_SECURITY_CREDENTIALS = "java.naming.security.credentials";

    public static final String ENROLELDAPCONNECTION_DIR_DRIVER_KEY = "java.naming.factory.initial";

    public static final String ENROLELDAPCONNECTION_SECURITY_PROTOCOL = "java.naming.security.protocol";
	
    /**
     * A value of true, in any case, in enRole.properties means the stored credential is decrypted
     * before use; an absent or any other value leaves it as stored.
     */
    private static final String LDAP_PASSWORD_ENCRYPT_FLAG = "enrole.password.ldap.encrypted";
	
    /**
     * Names the property holding the search base for group entries, which is also the suffix
     * appended to each search result name to build a full DN.
     */
    private static final String LDAP_ROOT = "enrole.ldapserver.root";
    
    /**
     * Kept after main so updateObjectClass can open a fresh connection with the same settings.
     */
    private static String itim_home = "";
    
	/**
	 * Set by each createDirContext call from the connection properties; copied into JVM-wide
	 * system properties only when the protocol is ssl.
	 */
	private static String strSSLTrustStore;

	private static String strSSLTrustStorePassword;

	private static String strSSLKeyStore;

	private static String strSSLKeyStorePassword;
	
	/**
	 * Overwritten on every createDirContext call, including the ones made for schema edits.
	 */
	private static String ldapRootValue;
	
	/**
	 * True only when the last argument is update, in any case; otherwise the run stops after the
	 * connection check.
	 */
	private static boolean doUpdate = false;
	
	static {
		mustMay.add(MUST);
		mustMay.add(MAY);
	}
	
	/**
	 * entry point for running of main()
	 * @param args (ITIM_HOME, AD or LDAP, and optionally update)
	 */
	public static void main(String args[]) {		
		// Any exception from setup or migration is caught at the end, so main prints it and
		// returns normally instead of propagating it.
		try {
			boolean updateAD = false;
			boolean updateLDAP = false;
			System.out.println("\nVersion " + VERSION + "\n");
			// Two arguments are the minimum: the home directory and one option; update is optional
			// and counts only as the last argument.
			if (args.length < 2) {
				System.out.println("\nUsage:  java upgradeGroups <ITIM_HOME> <options> [update]" +
						"\n\twhere <options> are " + AD + " or " + LDAP + 
						"\n\tsupply the 'update' parameter to commit LDAP changes.\n");
				return;
			} //endif
							
			// Example: home LDAP update gives doUpdate true, while home update LDAP gives false
			// because only the last argument is checked.
			doUpdate = args[args.length -1].equalsIgnoreCase(UPDATE);
			
			if (!doUpdate) {
				// The classpath is shown only in check mode, before any connection is tried.
				System.out.println("\nCLASSPATH:  " + System.getProperty("java.class.path"));
			} //endif
			
			// Options are matched anywhere in the argument list, case-insensitively; once a flag
			// is set it stays set for the rest of the loop.
			for (String arg : args) {
				updateAD = updateAD ? updateAD : arg.equalsIgnoreCase(AD);
				updateLDAP = updateLDAP ? updateLDAP : arg.equalsIgnoreCase(LDAP);
			} //endfor
			itim_home = args[0];
			DirContext dirContext = null;
			try {
				// Opening the context is the whole verification step: a missing file or a bad
				// connection setting fails here with a wrapped message.
				dirContext = createDirContext(itim_home);
			} catch (IOException ioe) {
				throw new Exception("\n*** Unable to load properties\n", ioe);
			} catch (NamingException ne) {
				throw new Exception("\n*** Unable to create Directory Context\n", ne);
			}//endtry		
			
			if (!doUpdate) {
				System.out.println("\n*** Verification OK. Rerun the tool with the " +
						"'update' parameter to commit changes\n");
			} else if (updateLDAP) {
				updateLDAPGroupProfile(dirContext);
			} else if (updateAD) {
				updateADGroupProfile(dirContext);
			}//endif
				
			dirContext.close();
			if (doUpdate) {
				System.out.println("\n*** Upgrade OK. You can import the 5.1 profile now.\n");
			}//endif
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}//endtry
	}//endmain
   
    /**
     * creates dircontext from itim_home directory
     */
	private static DirContext createDirContext(String itim_home) throws IOException, NamingException {
		// Adds a separator when the path lacks one, so /opt/home and /opt/home/ both become
		// /opt/home/data/.
		if (!itim_home.endsWith("\\") && ! itim_home.endsWith("/")) {
			itim_home += "/";
		}//endif
		
		itim_home += ITIM_DATA_PATH;
		
        Properties ldapConnectionProperties = new Properties();
        Properties enroleProperties = new Properties();

        // try-with-resources closes each stream; a missing file throws IOException, which main
        // reports as a properties error.
        try (FileInputStream in = new FileInputStream(new File(itim_home + ENROLE_LDAP_PROPERTIES))) {
        	ldapConnectionProperties.load(in);
        }//endtry

        try (FileInputStream in = new FileInputStream(new File(itim_home + ENROLE_PROPERTIES))) {
        	enroleProperties.load(in);
        }//endtry
		
        ldapRootValue = enroleProperties.getProperty( LDAP_ROOT );
        String ldapPasswordEncryptedString = enroleProperties.getProperty(LDAP_PASSWORD_ENCRYPT_FLAG);
        boolean ldapPasswordEncrypted = ldapPasswordEncryptedString == null ? false : Boolean.valueOf(ldapPasswordEncryptedString).booleanValue();
		
        String ldapCredential = ldapConnectionProperties.getProperty(ENROLELDAPCONNECTION_SECURITY_CREDENTIALS);
        
        // Decryption happens only when the flag is set; otherwise the credential property is used
        // exactly as read.
        ldapCredential = ldapPasswordEncrypted ? EncryptionManager.getInstance().decrypt(ldapCredential) : ldapCredential;

        // Hashtable rejects null values, so the factory, principal, credential and URL properties
        // must all be present or put throws NullPointerException.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapConnectionProperties.getProperty(ENROLELDAPCONNECTION_DIR_DRIVER_KEY));
        env.put(Context.SECURITY_PRINCIPAL, ldapConnectionProperties.getProperty(ENROLELDAPCONNECTION_SECURITY_PRINCIPAL));
        env.put(Context.SECURITY_CREDENTIALS, ldapCredential);

        env.put(Context.PROVIDER_URL, ldapConnectionProperties.getProperty(ENROLELDAPCONNECTION_URL));

        strSSLTrustStore = ldapConnectionProperties.getProperty("javax.net.ssl.trustStore");
        strSSLTrustStorePassword = ldapConnectionProperties.getProperty("javax.net.ssl.trustStorePassword");
        strSSLKeyStore = ldapConnectionProperties.getProperty("javax.net.ssl.keyStore");
        strSSLKeyStorePassword = ldapConnectionProperties.getProperty("javax.net.ssl.keyStorePassword");
        String securityProtocol = ldapConnectionProperties.getProperty(ENROLELDAPCONNECTION_SECURITY_PROTOCOL);
        // Only the value ssl, in any case, turns SSL on; the store settings become system
        // properties before InitialDirContext is built below.
        if (securityProtocol != null) {
	        if (securityProtocol.equalsIgnoreCase("ssl")) {
	        	env.put(Context.SECURITY_PROTOCOL, securityProtocol);
	        	initializeSSLProperties();
	        }//endif	        	
        }//endif        
        
        return new InitialDirContext(env);
	}//endcreateDirContext

    /**
     * update LDAP groups
     */
	private static void updateLDAPGroupProfile(DirContext dirContext) throws Exception {
        /**
		*	create attribute (erLdapServiceGroup)
		*/
		Attributes attrs = new BasicAttributes(true);
		// Schema definition for the new attribute; createAttribute only warns if it cannot be
		// created, so a rerun continues past this point.
		attrs.put("NUMERICOID", "1.3.6.1.4.1.6054.3.139.2.22");
		attrs.put("NAME", "erLdapServiceGroup");
		attrs.put("DESC", "Group name used when creating a group");
		attrs.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
		attrs.put("SINGLE-VALUE", "TRUE");
	
		createAttribute(dirContext, "erLdapServiceGroup", attrs);
		
        // First schema pass: erLdapGroupName leaves MUST and enters MAY together with the new
        // attribute, so entries can be recreated carrying either one during the migration.
        String ldapGroupObjectClassName = "erLdapGroupAccount";
        HashMap<String, ArrayList<String>> mustMods = new HashMap<String, ArrayList<String>>();
        ArrayList<String> mods = new ArrayList<String>();
        mods.add("erLdapGroupName");
        mustMods.put(REMOVE, mods);

        HashMap<String, ArrayList<String>> mayMods = new HashMap<String, ArrayList<String>>();
        mods = new ArrayList<String>();
        mods.add("erLdapGroupName");
        mods.add("erLdapServiceGroup");
        mayMods.put(ADD, mods);

        updateObjectClass(ldapGroupObjectClassName, mustMods, mayMods);
                
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // Subtree search under the configured root; each result name is relative to that base,
        // which is why the root is appended below.
        NamingEnumeration<SearchResult> results = dirContext.search(ldapRootValue, "(objectclass=" + ldapGroupObjectClassName + ")", searchControls);
        while(results.hasMore()) {
            SearchResult searchResult = results.next();
            Attributes attributes = searchResult.getAttributes();
            // The unmodified copy is what gets recreated under the old name if the renamed entry
            // cannot be created.
            Attributes oldAttributes = (Attributes) attributes.clone();
            Attribute att = attributes.get("erLdapGroupName");
            if (att != null){
                String currValue = att.get().toString();
                // Takes the text between the first "=" and the first ",", or the end when there is
                // no ",". For example, "cn=admins,ou=groups" and "cn=admins" give "admins".
                int end = currValue.indexOf(",");
                String newValue = currValue.substring(currValue.indexOf("=")+1,
                                                      end < 0 ? currValue.length() : end);
                Attribute newAtt = new BasicAttribute("erLdapServiceGroup", newValue);
                attributes.put(newAtt);

                // erLdapGroupRDN is replaced by the full old erLdapGroupName value, e.g.
                // cn=admins,ou=groups.
                newAtt = new BasicAttribute("erLdapGroupRDN", currValue);
                attributes.remove("erLdapGroupRDN");
                attributes.put(newAtt);

                // The old attribute is dropped so the recreated entry no longer carries it before
                // the second schema pass takes it out of the class.
                attributes.remove("erLdapGroupName");
            } //endif

              // Construct new name  
            String name = searchResult.getName();
            name += "," + ldapRootValue;
            String newName = "erldapservicegroup=" +
                             attributes.get("erLdapServiceGroup").get().toString();
            // Everything from the first comma on is kept, so only the leading RDN changes:
            // cn=admins,ou=groups under root o=corp, with service group admins, becomes
            // erldapservicegroup=admins,ou=groups,o=corp.
            newName += name.substring(name.indexOf(","), name.length());
            
            // The old entry is deleted before the renamed one is created, and is created again if
            // that fails. Any failure is rethrown, so the run stops at the first group that cannot
            // be moved.
            try {
            	dirContext.destroySubcontext(name);
            	try {
            		dirContext.createSubcontext(newName, attributes);
            	} catch (NamingException ce) {
            		dirContext.createSubcontext(name, oldAttributes);
            		throw ce;
            	}//endtry
            } catch (Exception ne) {
            	System.out.println("Unable to modify group:  " + name);
            	throw ne;
            }//endtry
        } //endwhile

        // Second schema pass, run after every entry is moved: erLdapServiceGroup becomes required
        // and is taken out of MAY along with erLdapGroupName, leaving erLdapGroupName in neither
        // list.
        mustMods = new HashMap<String, ArrayList<String>>();
        mods = new ArrayList<String>();
        mods.add("erLdapServiceGroup");
        mustMods.put(ADD, mods);

        mayMods = new HashMap<String, ArrayList<String>>();
        mods = new ArrayList<String>();
        mods.add("erLdapGroupName");
        mods.add("erLdapServiceGroup");
        mayMods.put(REMOVE, mods);

        updateObjectClass(ldapGroupObjectClassName, mustMods, mayMods);
	}//endupdateLDAPGroupProfile
	
    /**
     * update AD groups
     */
	private static void updateADGroupProfile(DirContext dirContext) throws Exception {
        /**
		*	create attributes (erADGroupSamAccountName & erADGroupDescription)
		*/
		Attributes attrs = new BasicAttributes(true);
		// Two new attribute definitions are added the same way as for LDAP groups; a failure for
		// either only prints a warning.
		attrs.put("NUMERICOID", "1.3.6.1.4.1.6054.3.125.2.151");
		attrs.put("NAME", "erADGroupSamAccountName");
		attrs.put("DESC", "Unique ID used by AD");
		attrs.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
		attrs.put("SINGLE-VALUE", "TRUE");
	
		createAttribute(dirContext, "erADGroupSamAccountName", attrs);
		
		attrs = new BasicAttributes(true);
		attrs.put("NUMERICOID", "1.3.6.1.4.1.6054.3.125.2.158");
		attrs.put("NAME", "erADGroupDescription");
		attrs.put("DESC", "Group Description");
		attrs.put("SYNTAX", "1.3.6.1.4.1.1466.115.121.1.15");
		attrs.put("SINGLE-VALUE", "TRUE");
	
		createAttribute(dirContext, "erADGroupDescription", attrs);			
				
        // First pass moves the three old required attributes into MAY and adds the two new ones
        // there, so entries stay valid while they are rewritten.
        String adGroupObjectClassName = "erADGroup";
        HashMap<String, ArrayList<String>> mustMods = new HashMap<String, ArrayList<String>>();
        ArrayList<String> mods = new ArrayList<String>();
        mods.add("erADGroupCN");
        mods.add("erADGroupDN");
        mods.add("erADGroupGUID");
        mustMods.put(REMOVE, mods);

        HashMap<String, ArrayList<String>> mayMods = new HashMap<String, ArrayList<String>>();
        mods = new ArrayList<String>();
        mods.add("erADGroupCN");
        mods.add("erADGroupDN");
        mods.add("erADGroupGUID");
        mods.add("erADGroupSamAccountName");
        mods.add("erADGroupDescription");
        mayMods.put(ADD, mods);

        updateObjectClass(adGroupObjectClassName, mustMods, mayMods);
                
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = dirContext.search(ldapRootValue, "(objectclass=" + adGroupObjectClassName + ")", searchControls);
        
        // Maps each old attribute to the new one filled from it; HashMap order does not matter
        // since the two pairs touch different attributes.
        HashMap<String, String> oldNewAttrMap = new HashMap<String, String>();
        oldNewAttrMap.put("erADGroupCN", "erADGroupSamAccountName");
        oldNewAttrMap.put("description", "erADGroupDescription");
        
        while(results.hasMore()) {
            SearchResult searchResult = results.next();
            Attributes attributes = searchResult.getAttributes();
            Attributes oldAttributes = (Attributes) attributes.clone();
            
            for (String attName : oldNewAttrMap.keySet()) {

            	Attribute att = attributes.get(attName);
                
            	if (att != null){
            		Attribute newAtt = null;
            		// The account name is the group CN with each listed character turned into an
            		// underscore, e.g. Sales/EU,Team becomes Sales_EU_Team.
            		if (oldNewAttrMap.get(attName).equalsIgnoreCase("erADGroupSamAccountName")) {
            			String replacement = "_";
            			/* / \ [ ] : ; | = , + * ? < > */
            			String regex = "/|\\\\|\\[|\\]|:|;|\\||=|,|\\+|\\*|\\?|<|>";

            			String value = att.get().toString();
            			//Replace all bad characters in the value
            			value = value.replaceAll(regex, replacement);
                    
            			newAtt = new BasicAttribute(oldNewAttrMap.get(attName), value);
            		} else {
            			// The description is copied as is; get() returns a single value, so only
            			// that one value reaches the new attribute.
            			newAtt = new BasicAttribute(oldNewAttrMap.get(attName), att.get());
            		}
            		// put replaces any attribute with the same id already in the set, so a rerun
            		// overwrites an earlier value.
            		attributes.put(newAtt);
                
                	// Only description is removed afterwards; erADGroupCN stays on the recreated
                	// entry.
                	if (attName.equalsIgnoreCase("description")) {
                		attributes.remove(attName);
                	}
	            } //endif
            } //endfor
            
              // Construct new name  
            String name = searchResult.getName();
            name += "," + ldapRootValue;
            String newName = "eradgroupsamaccountname=" +
                             attributes.get("erADGroupSamAccountName").get().toString();
            // As with LDAP groups, only the leading RDN changes: cn=Sales,ou=groups,o=corp with
            // account name Sales becomes eradgroupsamaccountname=Sales,ou=groups,o=corp.
            newName += name.substring(name.indexOf(","), name.length());
            
            // Same delete, create and restore order as for LDAP groups; the first group that
            // cannot be moved ends the run.
            try {
            	dirContext.destroySubcontext(name);
            	try {
            		dirContext.createSubcontext(newName, attributes);
            	} catch (NamingException ce) {
            		dirContext.createSubcontext(name, oldAttributes);
            		throw ce;
            	}//endtry
            } catch (Exception ne) {
            	System.out.println("Unable to modify group:  " + name);
            	throw ne;
            }//endtry
        } //endwhile

        // Second pass makes the account name required and removes it and description from MAY;
        // erADGroupCN, erADGroupDN, erADGroupGUID and erADGroupDescription remain optional.
        mustMods = new HashMap<String, ArrayList<String>>();
        mods = new ArrayList<String>();
        mods.add("erADGroupSamAccountName");
        mustMods.put(ADD, mods);

        mayMods = new HashMap<String, ArrayList<String>>();
        mods = new ArrayList<String>();
        mods.add("description");
        mods.add("erADGroupSamAccountName");
        mayMods.put(REMOVE, mods);

        updateObjectClass(adGroupObjectClassName, mustMods, mayMods);
	}//endupdateADGroupProfile
	
	
    /**
     * creates an attribute definition in the schema; only warns if it cannot be created
     * @param dirContext
     * @param name
     * @param attributes
     */
    private static void createAttribute(DirContext dirContext, String name, Attributes attributes) {
    	try {
    		// Definitions go to the AttributeDefinition branch of the schema tree; any
    		// NamingException, not only a duplicate, is turned into a warning and the run goes on.
    		DirContext schema = (DirContext)dirContext.getSchema("").lookup("AttributeDefinition");
    		schema.createSubcontext(name, attributes);
    		schema.close();
    	} catch (NamingException ne) {
    		System.out.println("warning: unable to create attribute:  " + name +
    				" (attribute may already exist) ... continue");
    	}//endtry
    }//endcreateAttribute

    /**
     * 
     * @param objectclass
     * @param mustMods
     * @param mayMods
     * @throws NamingException
     * @throws IOException
     */
    private static void updateObjectClass(String objectclass, HashMap<String, ArrayList<String>> mustMods, HashMap<String, ArrayList<String>> mayMods) throws NamingException, IOException {
    	// Opens its own connection, which reruns createDirContext and reloads the properties, and
    	// closes it in the finally block.
    	DirContext dirContext = createDirContext(itim_home);
        DirContext schemaContext = (DirContext) dirContext.getSchema("").lookup(CLASS_DEFINITION);	

        Attributes attrs = schemaContext.getAttributes(objectclass);

        // The copy is rebuilt value by value into a case-sensitive set, so the edits below leave
        // the looked-up set untouched and MUST and MAY are found by exact id.
        Attributes newAttrs = new BasicAttributes();

        NamingEnumeration<? extends Attribute> attrsIter  = attrs.getAll();
        while(attrsIter.hasMore()) {
            Attribute attr = attrsIter.next();
            Attribute newAttr = new BasicAttribute(attr.getID());
            NamingEnumeration<?> values = attr.getAll();
            while(values.hasMore()) {
                newAttr.add(values.next());
            }
            newAttrs.put(newAttr);
        }

        HashMap<String, HashMap<String, ArrayList<String>>> mustMayMap = new HashMap<String, HashMap<String, ArrayList<String>>>(); 
        mustMayMap.put(MUST, mustMods);
        mustMayMap.put(MAY, mayMods);
        
        // Removals run before additions, and a list left empty is dropped from the class. Example:
        // MUST {erLdapGroupName, cn} with remove erLdapGroupName gives {cn}; MAY {x} with the two
        // additions gives {x, erLdapGroupName, erLdapServiceGroup}.
        for (String attrName : mustMay) {
            Attribute currAttr = newAttrs.get(attrName);
            // A missing list is created empty so additions have somewhere to go; if nothing is
            // added it is removed again below.
            currAttr = currAttr == null ? new BasicAttribute(attrName) : currAttr;
            newAttrs.put(currAttr);

            HashMap<String, ArrayList<String>> currModMap = mustMayMap.get(attrName);
            if (currModMap.containsKey(REMOVE)) {
                ArrayList<String> removals = currModMap.get(REMOVE);
                for(String remAttr : removals) { 
                    currAttr.remove(remAttr);
                } //endfor
            } //endif

            if (currModMap.containsKey(ADD)) { 
                ArrayList<String> additions = currModMap.get(ADD);
                for(String addAttr : additions) {                
                    currAttr.add(addAttr);
                } //endfor
            } //endif

            if (currAttr.size() == 0) {
                newAttrs.remove(currAttr.getID());
            } //endif
        } //endfor
        
        // The class is replaced by deleting and recreating its definition; if either step throws,
        // modifyObjectClass writes the whole definition instead, and finally still closes both
        // contexts after that fallback returns.
        try {
        	schemaContext.destroySubcontext(objectclass);
        	schemaContext.createSubcontext(objectclass, newAttrs);
        } catch (NamingException ne) {
        	/*
        	 * Unable to modify object class using destroySubcontext/createSubContext method.
        	 * Will use 'modification' via attributes modifications
        	 */
        	modifyObjectClass(dirContext, objectclass, newAttrs);
        	return;
        } finally {
        	schemaContext.close();
        	dirContext.close();
        }//endtry       
    }//endupdateObjectClass

	/**
	 * 
	 * @param dirContext
	 * @param objectclass
	 * @param attrs
	 * @throws NamingException
	 */
	private static void modifyObjectClass(DirContext dirContext, String objectclass, Attributes attrs) throws NamingException {
		// The edited class is turned into one definition string and sent as a replace of the
		// objectclasses attribute on the schema entry found by getSchemaDN.
		String ldif = OCattr2LdifStr(attrs);
		Attribute newAtt = new BasicAttribute(OBJECTCLASSES, ldif);
		BasicAttributes mods = new BasicAttributes();
		mods.put(newAtt);
		String schemaDN = getSchemaDN(dirContext);
		dirContext.modifyAttributes(schemaDN, DirContext.REPLACE_ATTRIBUTE, mods);		
	}//endmodifyObjectClass
	
	/**
	 * 
	 * @param attrs
	 * @return
	 * @throws NamingException
	 */
	private static String OCattr2LdifStr(Attributes attrs) throws NamingException {
        Attribute attr;
        String mayStr = "";
        // MAY is read first but appended last, after MUST and any other keys.
        attr = attrs.get(MAY);
        if (attr != null) {
            mayStr = getAttributeValues(attr);
        } //endif
        
        // First, get the attributes of ObjectClass,
        // Construct the string in LDIF format
        // Start with Object IDs
        attr = attrs.get("NUMERICOID");
        // NUMERICOID and NAME must be present, or the next call fails on null; only the first
        // value of each single-valued key is used.
        String oid = (String)attr.get(0);
        StringBuffer ldifStr = new StringBuffer("( " + oid);
        attr = attrs.get("NAME");
        ldifStr.append(" NAME '" + attr.get(0) + "'");
        attr = attrs.get("DESC");
        if (attr != null)
            ldifStr.append(" DESC '" + attr.get(0) + "'");
        attr = attrs.get("SUP");
        if (attr != null) 
            ldifStr.append(" SUP " + attr.get(0));
        attr = attrs.get("STRUCTURAL");
        if (attr != null) 
            ldifStr.append(" STRUCTURAL");
        attr = attrs.get("AUXILIARY");
        if (attr != null) 
            ldifStr.append(" AUXILIARY");
        // Iterate through the ids of the attributes of the object class
        Enumeration<String> ids = attrs.getIDs();
        // Example: oid 1.2.3, NAME grp, SUP top, STRUCTURAL, MUST {cn}, MAY {a, b} gives ( 1.2.3
        // NAME 'grp' SUP top STRUCTURAL MUST ( cn ) MAY ( a $ b ) ).
        while (ids.hasMoreElements()) {
            String id = ids.nextElement();
            if (!(id.equals("NUMERICOID") 
                  || id.equals("NAME") 
                  || id.equals("DESC") 
                  || id.equals("SUP")
                  || id.equals("STRUCTURAL") 
                  || id.equals("AUXILIARY")
                  || id.equals(MAY))) {
				
                // MUST and NOT are written as parenthesized lists and left out when empty; any
                // other key is quoted after cutting the id and ": " prefix from the attribute's
                // toString text, so X-ORIGIN: user becomes X-ORIGIN 'user'.
                if (id.equals(MUST) || id.equals("NOT")) {
                    attr = attrs.get(id);
                    String tmpStr = getAttributeValues(attr);
                    if (!tmpStr.equals("")) 
                        ldifStr.append(" " + id + " ( " + tmpStr + " )");
                } else 
                    ldifStr.append(" " + id + " '" + attrs.get(id).toString().substring(id.length() + 2) + "'");
            } //endif
        } //endwhile
        if (!mayStr.equals("")) 
            ldifStr.append(" MAY ( " + mayStr + " )");
        ldifStr.append(" )");

        return ldifStr.toString();
    }//endOCattr2LdifStr

	private static String getAttributeValues(Attribute attr) {
        String value = "";
        try {
            // Joins values with " $ ", the list separator of schema definitions, e.g. a, b, c
            // gives a $ b $ c; no values or a NamingException give an empty string, which callers
            // treat as an empty list.
            NamingEnumeration<?> values = attr.getAll();
            StringBuffer sb = new StringBuffer();
            while (values.hasMore()) {
                String v = values.next().toString();
                sb.append(v);
                if (values.hasMore()) 
                    sb.append(" $ ");
            }
            value = sb.toString();
        } catch (NamingException e) {}

        return value;
    }//endgetAttributeValues

    
	private static String getSchemaDN(DirContext ctx) throws NamingException 
	{
		String dn = DEFAULT_SCHEMA_DN;
		// Reads the entry the context is bound to; its subschemasubentry value, when present and
		// not null, replaces the cn=schema default.
		Attributes attributes = ctx.getAttributes("");
		Attribute schemaAttr = attributes.get(SCHEMA_SUBENTRY);
		if (schemaAttr != null) 
		{
			Object obj = schemaAttr.get();
			if (obj != null) 
			{	
				dn = obj.toString();        
			}
		}
		return dn;   
	}
	
    /**
     * Copies only non-null, non-empty store settings into JVM-wide system properties, so they also
     * apply to later connections in this process, including those opened for schema edits.
     */
    private static void initializeSSLProperties(){
         // Configure the SSL connection properties
		if ( ( strSSLTrustStore != null) && ( strSSLTrustStore.length() > 0 ) )
	           System.setProperty("javax.net.ssl.trustStore", strSSLTrustStore);

		if ( ( strSSLTrustStorePassword != null) && ( strSSLTrustStorePassword.length() > 0 ) )
	           System.setProperty("javax.net.ssl.trustStorePassword", strSSLTrustStorePassword);

		if ( ( strSSLKeyStore != null) && ( strSSLKeyStore.length() > 0 ) )
	           System.setProperty("javax.net.ssl.keyStore", strSSLKeyStore);

		if ( ( strSSLKeyStorePassword != null) && ( strSSLKeyStorePassword.length() > 0 ) )
	           System.setProperty("javax.net.ssl.keyStorePassword", strSSLKeyStorePassword);
    }//endinitializeSSLProperties
}
