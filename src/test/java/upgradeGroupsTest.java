/*
 * Drives upgradeGroups.main end to end, as a user would. Each test starts an in-memory LDAP server
 * on a free loopback port, loaded with a schema and groups from LDIF files. It then builds a home
 * directory whose connection properties point at that port and runs main with System.out and
 * System.err captured, before checking the printed text and the server's entries and schema.
 * startServer must run before home, because home reads the listening port; the server field is
 * shared with the @After hook, which shuts it down after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * Runs upgradeGroups.main as its users do, against the UnboundID in-memory directory server loaded
 * with the stand-in schema and groups in stubs/, and a home made from stubs/itim-home.
 */
public class upgradeGroupsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null in tests that never start a server, which is why stopServer checks it first.
	 */
	private InMemoryDirectoryServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.shutDown(true);
		}//endif
	}//endstopServer

	private void startServer(SSLContext ssl) throws Exception {
		// Every entry in groups.ldif must sit under this base DN, or the import fails.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=com");
		config.setSchema(Schema.getSchema("stubs/schema.ldif"));
		config.addAdditionalBindCredentials("cn=root", "secret");
		// With this off, entries carry only the attributes written by the LDIF and the tool, so
		// attribute checks see nothing extra.
		config.setGenerateOperationalAttributes(false);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system choose a free port; home() reads the actual port back through
		// getListenPort.
		config.setListenerConfigs(ssl == null ? InMemoryListenerConfig.createLDAPConfig("ldap", local, 0, null)
				: InMemoryListenerConfig.createLDAPSConfig("ldaps", local, 0, ssl.getServerSocketFactory(), ssl.getSocketFactory()));
		server = new InMemoryDirectoryServer(config);
		// The true argument clears any existing entries before the import.
		server.importFromLDIF(true, "stubs/groups.ldif");
		server.startListening();
	}//endstartServer

	/**
	 * copies the sample home, pointed at the test server, with extra connection settings appended
	 */
	private String home(String scheme, String extra) throws Exception {
		// Creates home/data; the method returns the parent, home, which is passed to main as
		// ITIM_HOME.
		Path data = tmp.newFolder("home", "data").toPath();
		Path sample = Path.of("stubs/itim-home/data");
		String connection = Files.readString(sample.resolve("enRoleLDAPConnection.properties"))
				.replace("ldap://127.0.0.1:3389", scheme + "://127.0.0.1:" + server.getListenPort());
		// extra goes after the file's last character, so callers begin it with a newline, as
		// verificationOverSsl does.
		Files.writeString(data.resolve("enRoleLDAPConnection.properties"), connection + extra);
		Files.copy(sample.resolve("enRole.properties"), data.resolve("enRole.properties"));
		// EncryptionManager.decrypt reads this JVM-wide property as its hex key to decrypt the
		// credential in the properties file; it is never cleared between tests.
		System.setProperty("itim.encryption.key", "a5017fff9eb9d87730255c63c9dd62f0");
		return data.getParent().toString();
	}//endhome

	private String run(String... args) {
		// The originals are restored in finally even if main throws; the exception still
		// propagates, and the captured text is then lost.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before toString reads it.
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			upgradeGroups.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}//endtry
		return buffer.toString();
	}//endrun

	private ObjectClassDefinition objectClass(String name) throws Exception {
		return server.getSchema().getObjectClass(name);
	}//endobjectClass

	private void assertGroupsUnchanged() throws Exception {
		assertNotNull(server.getEntry("erglobalid=1001,ou=groups,dc=com"));
		assertNotNull(server.getEntry("erglobalid=2001,ou=groups,dc=com"));
		// Comparing as lists checks the exact names and their order, not just membership.
		assertEquals(Arrays.asList("erLdapGroupName"), Arrays.asList(objectClass("erLdapGroupAccount").getRequiredAttributes()));
	}//endassertGroupsUnchanged

	@Test
	public void usageWithFewerThanTwoArguments() {
		// One argument is below the two required, so main prints only its version and usage; no
		// server is needed.
		String out = run("home");
		assertTrue(out, out.contains("Version 5.1.8"));
		assertTrue(out, out.contains("Usage:  java upgradeGroups <ITIM_HOME> <options> [update]"));
	}//endusageWithFewerThanTwoArguments

	@Test
	public void verificationBindsWithEncryptedCredentialAndChangesNothing() throws Exception {
		startServer(null);
		// Without "update" the tool only binds and verifies. assertGroupsUnchanged then shows that
		// no entry was renamed and the schema was not altered.
		String out = run(home("ldap", ""), "LDAP");
		assertTrue(out, out.contains("CLASSPATH:"));
		assertTrue(out, out.contains("Verification OK"));
		assertGroupsUnchanged();
	}//endverificationBindsWithEncryptedCredentialAndChangesNothing

	@Test
	public void ldapUpdateRenamesGroupsAndReshapesClass() throws Exception {
		startServer(null);
		// Adds a third group whose erLdapGroupName is a single RDN, next to the two multi-RDN
		// groups from the LDIF.
		server.add("dn: erglobalid=1003,ou=groups,dc=com", "objectClass: erLdapGroupAccount", "erglobalid: 1003",
				"erLdapGroupName: cn=staff");
		String out = run(home("ldap", ""), "LDAP", "update");
		assertTrue(out, out.contains("Upgrade OK"));
		// Each row pairs the expected new RDN value with the expected erLdapGroupRDN. For example,
		// the added group with erLdapGroupName cn=staff must end up at erldapservicegroup=staff
		// with erLdapGroupRDN cn=staff.
		String[][] groups = { { "admins", "cn=admins,ou=groups" }, { "users", "cn=users,ou=groups" }, { "staff", "cn=staff" } };
		for (String[] group : groups) {
			Entry entry = server.getEntry("erldapservicegroup=" + group[0] + ",ou=groups,dc=com");
			assertNotNull(group[0], entry);
			assertEquals(group[1], entry.getAttributeValue("erLdapGroupRDN"));
			assertFalse(entry.hasAttribute("erLdapGroupName"));
		}//endfor
		// The old DN must be gone, so the group was renamed rather than copied.
		assertNull(server.getEntry("erglobalid=1001,ou=groups,dc=com"));
		assertNotNull(server.getSchema().getAttributeType("erLdapServiceGroup"));
		ObjectClassDefinition oc = objectClass("erLdapGroupAccount");
		assertEquals(Arrays.asList("erLdapServiceGroup"), Arrays.asList(oc.getRequiredAttributes()));
		assertFalse(Arrays.asList(oc.getOptionalAttributes()).contains("erLdapGroupName"));
	}//endldapUpdateRenamesGroupsAndReshapesClass

	@Test
	public void adUpdateRenamesGroupsAndMovesDescription() throws Exception {
		startServer(null);
		String out = run(home("ldap", ""), "AD", "update");
		assertTrue(out, out.contains("Upgrade OK"));
		Entry sales = server.getEntry("eradgroupsamaccountname=Sales_EU,ou=groups,dc=com");
		assertNotNull(sales);
		// The CN keeps its comma, while the new RDN uses the erADGroupSamAccountName value.
		assertEquals("Sales,EU", sales.getAttributeValue("erADGroupCN"));
		assertEquals("Sales staff in Europe", sales.getAttributeValue("erADGroupDescription"));
		assertFalse(sales.hasAttribute("description"));
		assertNotNull(server.getEntry("eradgroupsamaccountname=Admins,ou=groups,dc=com"));
		assertNull(server.getEntry("erglobalid=2001,ou=groups,dc=com"));
		assertEquals(Arrays.asList("erADGroupSamAccountName"), Arrays.asList(objectClass("erADGroup").getRequiredAttributes()));
	}//endadUpdateRenamesGroupsAndMovesDescription

	@Test
	public void groupThatCannotBeRenamedIsKept() throws Exception {
		startServer(null);
		// Each added group is one the tool is expected to refuse. The loop requires the refusal
		// message, no "Upgrade OK", and all three entries of the class still present.
		server.add("dn: erglobalid=1003,ou=groups,dc=com", "objectClass: erLdapGroupAccount", "erglobalid: 1003",
				"erLdapGroupName: cn=admins,ou=other");
		server.add("dn: erglobalid=2003,ou=groups,dc=com", "objectClass: erADGroup", "erglobalid: 2003",
				"erADGroupCN: Sales/EU", "erADGroupDN: CN=Sales/EU,DC=example,DC=com", "erADGroupGUID: 6f1c2a40-0003");
		String home = home("ldap", "");
		for (String type : new String[] { "erLdapGroupAccount", "erADGroup" }) {
			String out = run(home, type.startsWith("erAD") ? "AD" : "LDAP", "update");
			assertTrue(out, out.contains("Unable to modify group"));
			assertFalse(out, out.contains("Upgrade OK"));
			// ONE scope counts only the direct children of ou=groups.
			assertEquals(3, server.search("ou=groups,dc=com", SearchScope.ONE, "(objectClass=" + type + ")").getEntryCount());
		}//endfor
	}//endgroupThatCannotBeRenamedIsKept

	@Test
	public void verificationOverSsl() throws Exception {
		File keyStore = new File(tmp.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
				.inheritIO().start();
		// A non-zero exit stops the test before the missing keystore is used.
		assertEquals(0, keytool.waitFor());
		// Built with the JDK alone: the default SSL context must stay unset until the tool sets the
		// trust store.
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers are enough here, because the server only presents its own key.
		context.init(keys.getKeyManagers(), null, null);
		startServer(context);
		// The trust store settings are appended to the connection properties, so the tool itself
		// must apply them for the handshake to trust the self-signed key.
		String out = run(home("ldaps", "\njava.naming.security.protocol=ssl\njavax.net.ssl.trustStore=" + keyStore
				+ "\njavax.net.ssl.trustStorePassword=changeit\n"), "LDAP");
		assertTrue(out, out.contains("Verification OK"));
	}//endverificationOverSsl

	@Test
	public void errorsLeaveTheDirectoryUnchanged() throws Exception {
		startServer(null);
		String out = run(tmp.newFolder("empty").getPath(), "LDAP", "update");
		assertTrue(out, out.contains("Unable to load properties"));

		String home = home("ldap", "");
		Path data = Path.of(home, "data");
		// Overwrites the file with only the root setting, so building the directory context fails
		// and the groups must stay untouched.
		Files.writeString(data.resolve("enRole.properties"), "enrole.ldapserver.root=dc=com\n");
		out = run(home, "LDAP", "update");
		assertTrue(out, out.contains("Unable to create Directory Context"));
		assertFalse(out, out.contains("Upgrade OK"));
		assertGroupsUnchanged();
	}//enderrorsLeaveTheDirectoryUnchanged

	@Test
	public void secondUpdateWarnsAndStillSucceeds() throws Exception {
		startServer(null);
		String home = home("ldap", "");
		// The first run's output is discarded; the second run must warn that the attribute type
		// already exists and still succeed.
		run(home, "LDAP", "update");
		String out = run(home, "LDAP", "update");
		assertTrue(out, out.contains("warning: unable to create attribute:  erLdapServiceGroup (attribute may already exist)"));
		assertTrue(out, out.contains("Upgrade OK"));
		// Checks that the rename done by the first run is still in place.
		assertNotNull(server.getEntry("erldapservicegroup=admins,ou=groups,dc=com"));
	}//endsecondUpdateWarnsAndStillSucceeds
}
