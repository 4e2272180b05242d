/*
 * Runs IniFileReader.main end to end and checks the .properties files it leaves in /tmp. Each test
 * builds a product folder in a temporary directory, writes or deletes /tmp/setup.ini, and runs
 * main with a fixed installer file, application folder and "1" as arguments. The real /tmp is
 * state shared by every test: run deletes the seven output files before each call, and
 * removeSetupIni deletes setup.ini after each test. System.out is pointed at a buffer while main
 * runs, so its messages can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs IniFileReader.main as a user does, on a product folder made here and a /tmp/setup.ini
 * written here (and removed after), then reads the files it writes to /tmp/.
 */
public class IniFileReaderTest {

	/**
	 * Output names without the ".properties" suffix; run deletes each one first, so an assertion
	 * can only pass on a file the latest call wrote.
	 */
	private static final String[] OUTPUTS = {"admin-license-prefs", "user-license-prefs",
			"deployment", "admin", "installer", "upgrade", "loc"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fixed absolute path rather than one in tmp, so it is the only isolation between tests
	 * besides the deletes.
	 */
	private final File setupIni = new File("/tmp/setup.ini");

	@After
	public void removeSetupIni() {
		// delete simply returns false when the file is already gone, as after run(null, ...).
		setupIni.delete();
	}

	/** A product folder whose res/ holds the given files, as name and content pairs. */
	private String product(String name, String... files) throws IOException {
		// mkdirs creates the product folder and res together; with no files given, res stays
		// empty, which the tests use to reach main's "not present" paths.
		File res = new File(tmp.getRoot(), name + "/res");
		res.mkdirs();
		// files alternates name and content, so an odd count throws at files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(new File(res, files[i]).toPath(), files[i + 1]);
		}
		// Returns the product folder, e.g. tmp/Prod, not res; main takes this folder as its first
		// argument.
		return res.getParent();
	}

	/** Writes setup.ini (none when null), runs the program and returns what it printed. */
	private String run(String setup, String productDir) throws IOException {
		if (setup == null) {
			setupIni.delete();
		} else {
			Files.writeString(setupIni.toPath(), setup);
		}
		for (String name : OUTPUTS) {
			new File("/tmp/" + name + ".properties").delete();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush ensures everything main prints lands in the buffer before it is read; the
		// finally block restores the real stream even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// The space in the installer path lets tests check encoding: "/inst/setup file.bin"
			// must come out as "%2Finst%2Fsetup+file.bin".
			IniFileReader.main(new String[] {productDir, "/inst/setup file.bin", "/Apps", "1"});
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static Properties written(String name) throws IOException {
		Properties written = new Properties();
		// Properties.load unescapes keys, so a file line "\#_License.Number=555" is read back
		// under the key "#_License.Number".
		try (FileInputStream in = new FileInputStream("/tmp/" + name + ".properties")) {
			written.load(in);
		}
		return written;
	}

	/**
	 * Reads the text unparsed for files whose whole content is asserted exactly, such as
	 * "admin.upgrade.enable=1" with no header line or trailing newline.
	 */
	private static String raw(String name) throws IOException {
		return Files.readString(new File("/tmp/" + name + ".properties").toPath());
	}

	@Test
	public void adminLicensePrefsTakeSetupIniOverTheExistingFile() throws IOException {
		// Each key is taken from setup.ini when present: server.1 and the number come from the
		// ini, while server.2 survives from the existing file.
		run("ALLOW_AUTO_SW_UPDATE=NO\nPOINT_TO_LICENSE_SERVER=NO\nACTIVATE=yes\n"
				+ "LICENSE_SERVER_1=ini1\nLICENSE_NUMBER=111\n",
				product("Prod", "admin-license-prefs.properties",
						"license.server.1=old1\nlicense.server.2=old2\nlicense.number=444\n"));
		Properties admin = written("admin-license-prefs");
		assertEquals("ini1", admin.getProperty("license.server.1"));
		assertEquals("old2", admin.getProperty("license.server.2"));
		assertEquals("111", admin.getProperty("license.number"));
		assertEquals("false", admin.getProperty("allow.server.config"));
		assertEquals("true", admin.getProperty("activate.config.item"));
		assertEquals("false", admin.getProperty("allow.auto.upgrade"));
		assertEquals("0", admin.getProperty("license.vendor"));
	}

	@Test
	public void casTeProductTakesLicenseNumberTwo() throws IOException {
		// A product folder named with "CAS-TE" makes LICENSE_NUMBER_2 win over LICENSE_NUMBER in
		// both admin prefs and deployment.
		run("LICENSE_NUMBER=111\nLICENSE_NUMBER_2=222\n", product("ProdCAS-TE"));
		assertEquals("222", written("admin-license-prefs").getProperty("license.number"));
		assertEquals("222", written("deployment").getProperty("#_License.Number"));
	}

	@Test
	public void valuesMissingFromBothFallBackToTheDefault() throws IOException {
		// The value "maybe" still leaves allow.subscription.warning at "true", and keys absent
		// from both sources take the defaults 600 and 14.
		run("LICENSE_EXPIRATION_WARNING=maybe\n",
				product("Prod", "admin-license-prefs.properties", "license.number=444\n"));
		Properties admin = written("admin-license-prefs");
		assertEquals("600", admin.getProperty("activation.time.limit"));
		assertEquals("14", admin.getProperty("max.days.borrow.license"));
		assertEquals("true", admin.getProperty("activate.config.item"));
		assertEquals("true", admin.getProperty("allow.subscription.warning"));
	}

	@Test
	public void userLicensePrefsEncodeLogDirAndResetTrialFlags() throws IOException {
		run("LOGDIR=/var/log my\n", product("Prod", "user-license-prefs.properties",
				"license.server=oldu\nfirst.trial=false\nsubscription.warned.already=true\n"));
		Properties user = written("user-license-prefs");
		assertEquals("%2Fvar%2Flog+my", user.getProperty("activation.log.location"));
		assertEquals("oldu", user.getProperty("license.server"));
		// The trial flags are reset whatever the existing file says, while license.server carries
		// over unchanged.
		assertEquals("true", user.getProperty("first.trial"));
		assertEquals("false", user.getProperty("subscription.warned.already"));
	}

	@Test
	public void defaultLogDirInAnyCaseIsWrittenAsDefault() throws IOException {
		// Mixed-case "dEfAuLt" is written as "Default" rather than URL-encoded, in both user prefs
		// and installer.
		run("LOGDIR=dEfAuLt\n", product("Prod"));
		assertEquals("Default", written("user-license-prefs").getProperty("activation.log.location"));
		assertEquals("Default", written("installer").getProperty("activation.log.location"));
	}

	@Test
	public void deploymentTakesTheLicenseNumber() throws IOException {
		run("LICENSE_NUMBER=111\n", product("Prod"));
		assertEquals("111", written("deployment").getProperty("#_License.Number"));
	}

	@Test
	public void adminPropertiesEncodeDatabasePath() throws IOException {
		run("DATABASE_PATH=/db/my data\nPREFERRED_HOSTS=h1,h2\n", product("Prod"));
		Properties admin = written("admin");
		assertEquals("%2Fdb%2Fmy+data", admin.getProperty("database.path"));
		assertEquals("h1,h2", admin.getProperty("preferred.hosts"));
		// Without DATABASE_PATH in setup.ini, the existing path is kept.
		run("PREFERRED_HOSTS=h1\n", product("Old", "admin.properties", "database.path=%2Fold\n"));
		assertEquals("%2Fold", written("admin").getProperty("database.path"));
	}

	@Test
	public void installerPropertiesEncodeArgumentsAndDirectories() throws IOException {
		run("LICENSE_CONF=conf1\nDEPLOYLOGDIR=/var/deploy\n", product("Prod"));
		Properties installer = written("installer");
		assertEquals("%2Finst%2Fsetup+file.bin", installer.getProperty("installer.file"));
		assertEquals("%2FApps", installer.getProperty("application.path"));
		// The diagnostic location is the application path plus "/TI-Diagnostics.app", encoded as
		// one string.
		assertEquals("%2FApps%2FTI-Diagnostics.app", installer.getProperty("diagnostic.location"));
		assertEquals("conf1", installer.getProperty("license.conf"));
		assertEquals("%2Fvar%2Fdeploy", installer.getProperty("deploy.log.dir"));
	}

	@Test
	public void upgradeSwitchFollowsAllowAutoUpgrade() throws IOException {
		// One product folder serves all four runs, so its existing allow.auto.upgrade=false is
		// seen each time.
		String prod = product("Prod", "admin-license-prefs.properties", "allow.auto.upgrade=false\n");
		run("ALLOW_AUTO_SW_UPDATE=YES\n", prod);
		assertEquals("admin.upgrade.enable=1", raw("upgrade"));
		run("ALLOW_AUTO_SW_UPDATE=NO\n", prod);
		assertEquals("admin.upgrade.enable=0", raw("upgrade"));
		// Without the key in setup.ini, the existing file's value decides.
		run("LOGDIR=Default\n", prod);
		assertEquals("false", written("admin-license-prefs").getProperty("allow.auto.upgrade"));
		assertEquals("admin.upgrade.enable=0", raw("upgrade"));
		// So it does without setup.ini.
		run(null, prod);
		assertEquals("false", written("admin-license-prefs").getProperty("allow.auto.upgrade"));
		assertEquals("admin.upgrade.enable=0", raw("upgrade"));
	}

	@Test
	public void localeIsTheDefaultLanguage() throws IOException {
		Locale before = Locale.getDefault();
		// Restored in finally so a failure in main cannot leave other tests running under the
		// French locale.
		Locale.setDefault(Locale.FRANCE);
		try {
			run("", product("Prod"));
		} finally {
			Locale.setDefault(before);
		}
		// Only the language code is written: "fr", not "fr_FR".
		assertEquals("locale=fr", raw("loc"));
	}

	@Test
	public void withoutSetupIniTheExistingValuesCarryOver() throws IOException {
		// The backslash escapes "#", which would otherwise start a comment line in a properties
		// file.
		String printed = run(null, product("Prod",
				"admin-license-prefs.properties", "license.server.1=old1\nlicense.number=444\n",
				"deployment.properties", "\\#_License.Number=555\n"));
		assertTrue(printed.contains("setup.ini not present, loading defaults"));
		Properties admin = written("admin-license-prefs");
		assertEquals("old1", admin.getProperty("license.server.1"));
		assertEquals("444", admin.getProperty("license.number"));
		assertEquals("555", written("deployment").getProperty("#_License.Number"));
	}

	@Test
	public void missingResFilesAreReportedAndDefaultsWritten() throws IOException {
		String printed = run("LICENSE_NUMBER=111\n", product("Prod"));
		// Message texts exactly as main prints them, including "admin. properties" with its space.
		for (String message : new String[] {"admin. properties", "user.properties",
				"deployment.properties", "Admin.prefs", "installer.properties"}) {
			assertTrue(printed.contains(message + " not present*********"));
		}
		Properties user = written("user-license-prefs");
		// With no res files at all, user prefs get the defaults 30, YES and 14.
		assertEquals("30", user.getProperty("subscription.warning.days"));
		assertEquals("YES", user.getProperty("allow.license.borrow"));
		assertEquals("14", user.getProperty("max.days.borrow.license"));
	}
}
