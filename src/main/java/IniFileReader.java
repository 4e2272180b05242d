/*
 * Merges license and installer settings from an optional /tmp/setup.ini with the property files
 * already under a product directory, then writes fresh property files to /tmp. main builds the
 * input paths from args[0] and calls readIni, which fills the first group of fields. It then calls
 * readProp, which fills the second group from five files. Each write method then combines an ini
 * field with its file counterpart through setProp or setPropYesNo. The call order matters: readIni
 * sets setupIniExist, which every merge checks, and writeAdminProps sets upgrade, which
 * writeUpgradeProperties reads.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class IniFileReader {

	/**
	 * Values taken from setup.ini. If setup.ini loads, readIni overwrites each field with
	 * getProperty, so a key missing from the file leaves its field null rather than at the default
	 * shown here.
	 */
	String logDir = "Default";
	String licenseNumber = "";
	String allowUpgrade = "YES";
	String pointLicSer = "YES";
	String licExp = "YES";
	String licSer = "";
	String licSer1 = "";
	String licSer2 = "";
	String licSer3 = "";
	String daysWarn = "30";
	String activate = "YES";
	String actTimeLmt = "600";
	String allowBorrow = "YES";
	String borrowLicense = "14";
	String License_Number = "";
	String httpproxyserver = "";
	String httpproxyport = "80";
	String licenseNumber2 = "";
	String dataBasePath = "";
	String prefHost = "";
	String licConf = "";
	
	/**
	 * Set by writeAdminProps to match the allow.auto.upgrade value it writes, and read by
	 * writeUpgradeProperties.
	 */
	Boolean upgrade = true;
	/**
	 * Values taken from the existing property files by readProp. A file that loads but lacks a key
	 * leaves that field null, and setProp then lets the ini value decide.
	 */
	String proxyport = "" ; 
	String proxyserver = "" ;
	String licnum = ""; 
	String borrowlic = "14";
	String allicborrow = "YES";
	String actTml = "600";
	String activ = "YES";
	String daysWarnLic = "30";
	String licenServ3 = "";
	String licenServ2 = "";
	String licenServ1 = "";
	String licExpWar = "YES";
	String pointLicServ = "YES";
	String allowUpgd = "YES";
	String lgdir = "Default";
	String licenServ = "";
	String daysBefLicExp= "30";
	String licNumber= "";
	String licNumber2= "";
	String dataBasePth= "";
	String prefHosts= "";
	String licConfig = "";
	String actLogLoc = "Default";
	String deployLogDir = "";
	
	/**
	 * Becomes true only once setup.ini has loaded. Without it, no ini value can override a
	 * non-null file value.
	 */
	Boolean setupIniExist = false;

	/**
	 * Arguments: args[0] is the product directory (also used as the product name), args[1] is the
	 * installer file, args[2] is the application path and args[3] goes to readIni. With fewer than
	 * four arguments, an exception is thrown before any file is read or written.
	 */
	public static void main(String[] args) throws IOException {
		String pathSetupIni = "/tmp/setup.ini";	
		String outputDir = "/tmp/";	
		String productName = args[0];
		// productName is the whole directory path, so the later CAS-TE check tests the end of that
		// path.
		String pathPropAdmin = args[0] + "/res/admin-license-prefs.properties";
		String pathPropUser =  args[0] + "/res/user-license-prefs.properties";
		String pathPropDeploy =  args[0] + "/res/deployment.properties";
		String pathPropAdminPref =  args[0] + "/res/admin.properties";
		String pathPropInstaller =  args[0] + "/res/installer.properties";
		
		IniFileReader inif = new IniFileReader();
		
		// Must run before any write, because the merge helpers depend on setupIniExist.
		inif.readIni(pathSetupIni,args[3]);
		inif.readProp(pathPropAdmin, pathPropUser, pathPropDeploy,
				pathPropAdminPref, pathPropInstaller);
		inif.writeAdminProps(outputDir,productName);
		inif.writeUserProps(outputDir);
		inif.writeDeploymentProperties(outputDir,productName);
		inif.writeAdminPrefsProperties(outputDir);
		
		inif.writeInstallerProperties(outputDir,args[1],args[2]);
		
		// Must follow writeAdminProps, which decides the upgrade flag written here.
		inif.writeUpgradeProperties(outputDir);
		inif.writeLocaleProperties(outputDir);
	}

	private void readIni(String filePath,String selectedLicense) {
		
		// Any failure, including a missing file, lands in the catch below. The fields then keep
		// their declared defaults and setupIniExist stays false.
		try (FileInputStream in = new FileInputStream(filePath)) {
			Properties setupIni = new Properties();
			setupIni.load(in);
			
			setupIniExist = true;
			allowUpgrade = setupIni.getProperty("ALLOW_AUTO_SW_UPDATE");
			pointLicSer = setupIni.getProperty("POINT_TO_LICENSE_SERVER");
			licSer1 = setupIni.getProperty("LICENSE_SERVER_1");
			licSer2 = setupIni.getProperty("LICENSE_SERVER_2");
			licSer3 = setupIni.getProperty("LICENSE_SERVER_3");
			activate  =	setupIni.getProperty("ACTIVATE");
			actTimeLmt =  setupIni.getProperty("ACTIVATION_TIME_LIMIT");
			allowBorrow =  setupIni.getProperty("ALLOW_LICENSE_BORROW");
			borrowLicense =  setupIni.getProperty("MAX_DAYS_TO_BORROW_LICENSE");
			License_Number = setupIni.getProperty("LICENSE_NUMBER");
			licenseNumber2 = setupIni.getProperty("LICENSE_NUMBER_2");
			
			httpproxyserver = setupIni.getProperty("USE_HTTP_PROXY_SERVER");
			httpproxyport =  setupIni.getProperty("USE_HTTP_PROXY_PORT");
			// licSer also reads LICENSE_SERVER_1, so when the ini value wins, the user file's
			// license.server matches the first admin server.
			licSer = setupIni.getProperty("LICENSE_SERVER_1");
			licExp = setupIni.getProperty("LICENSE_EXPIRATION_WARNING");
			logDir = setupIni.getProperty("LOGDIR");
			daysWarn = setupIni.getProperty("DAYS_TO_WARN_BEFORE_LICENSE_EXPIRATION");
			// Both licenseNumber and License_Number read LICENSE_NUMBER. The first feeds
			// deployment.properties and the second feeds admin-license-prefs.properties.
			licenseNumber = setupIni.getProperty("LICENSE_NUMBER");
			dataBasePath = setupIni.getProperty("DATABASE_PATH");
			prefHost = setupIni.getProperty("PREFERRED_HOSTS");
			licConf = setupIni.getProperty("LICENSE_CONF");
			try{
				// getProperty returns null for an absent key rather than throwing, so deployLogDir
				// can become null here. writeInstallerProperties handles that case.
				deployLogDir = setupIni.getProperty("DEPLOYLOGDIR");
			}catch(Exception e){
				deployLogDir = "";
			}
		} catch (Exception ex) {
			System.out.println("setup.ini not present, loading defaults");
		}
	}

	/**
	 * Each of the five files is loaded in its own try, so one missing file leaves only its own
	 * fields at their defaults. The user file is read after the admin file and replaces licExpWar,
	 * allicborrow and borrowlic whenever it loads, even with null.
	 */
	private void readProp(String pathPropAdmin,String pathPropUser,
			String pathPropDeploy,String pathPropAdminPref,String pathPropInstaller) {
		
		try (FileInputStream in = new FileInputStream(pathPropAdmin)) {
			Properties prop = new Properties();
			
			prop.load(in);
			
			proxyport = prop.getProperty("http.proxy.port");	
			proxyserver = prop.getProperty("http.proxy.server");
			licnum = prop.getProperty("license.number");
			licNumber2 = prop.getProperty("license.number.2");
			borrowlic = prop.getProperty("max.days.borrow.license");
			allicborrow = prop.getProperty("allow.license.borrow");
			actTml = prop.getProperty("activation.time.limit");
			activ = prop.getProperty("activate.config.item");
			daysWarnLic = prop.getProperty("subscription.warning.days");
			licenServ3 = prop.getProperty("license.server.3");
			licenServ2 = prop.getProperty("license.server.2");
			licenServ1 = prop.getProperty("license.server.1");
			licExpWar = prop.getProperty("allow.subscription.warning");
			pointLicServ = prop.getProperty("allow.server.config");
			allowUpgd = prop.getProperty("allow.auto.upgrade");
		} catch (Exception ex) {
			System.out.println("admin. properties not present*********");
		}
		try (FileInputStream in = new FileInputStream(pathPropUser)) {
			Properties propUser = new Properties();
			propUser.load(in);
			lgdir = propUser.getProperty("activation.log.location");
			licExpWar = propUser.getProperty("allow.subscription.warning");
			licenServ = propUser.getProperty("license.server");
			daysBefLicExp = propUser.getProperty("subscription.warning.days");
			allicborrow = propUser.getProperty("allow.license.borrow");
			borrowlic = propUser.getProperty("max.days.borrow.license");
		} catch (Exception ex) {
			System.out.println("user.properties not present*********");
		}

		try (FileInputStream in = new FileInputStream(pathPropDeploy)) {
			Properties propDeploy = new Properties();
			propDeploy.load(in);
			licNumber = propDeploy.getProperty("#_License.Number");
		} catch (Exception ex) {
			System.out.println("deployment.properties not present*********");
		}

		try (FileInputStream in = new FileInputStream(pathPropAdminPref)) {
			Properties propAdminPrefs = new Properties();
			propAdminPrefs.load(in);
			dataBasePth = propAdminPrefs.getProperty("database.path");
			prefHosts = propAdminPrefs.getProperty("preferred.hosts");
		} catch (Exception ex) {
			System.out.println("Admin.prefs not present*********");
		}

		try (FileInputStream in = new FileInputStream(pathPropInstaller)) {
			Properties propInstaller = new Properties();
			propInstaller.load(in);
			licConfig = propInstaller.getProperty("license.conf");
			actLogLoc = propInstaller.getProperty("activation.log.location");
		} catch (Exception ex) {
			System.out.println("installer.properties not present*********");
		}

	}

	// The setup.ini value wins when present; otherwise the existing property file value is kept.
	private void setProp(Properties pri, String iniFileProp,
			String propFileProp, String property, String defValue){
		try {
			// Cases: setup.ini loaded with "10" and file "5" gives "10"; ini absent and file "5"
			// gives "5". When the file value is null, the ini value is used even if it is null. In
			// that case setProperty throws and the catch writes defValue.
			if ((iniFileProp != null && setupIniExist) || (propFileProp == null)) {
				pri.setProperty(property, iniFileProp);
			} else {
				pri.setProperty(property, propFileProp);
			}
		} catch (Exception e) {
			pri.setProperty(property, defValue);
		}
	}
	
	/**
	 * Maps ini YES/NO, in any case, to "true"/"false", and any other ini text to defValue. A file
	 * value is copied unchanged. If both values are null, equalsIgnoreCase throws and defValue is
	 * written.
	 */
	private void setPropYesNo(Properties pri, String iniFileProp,
			String propFileProp, String property, String defValue){
		try {
			if ((iniFileProp != null && setupIniExist) || (propFileProp == null)) {
				if(iniFileProp.equalsIgnoreCase("YES")){
					pri.setProperty(property, "true");
				}
				else if(iniFileProp.equalsIgnoreCase ("NO")){
					pri.setProperty(property, "false");
				}
				else {
					pri.setProperty(property, defValue);
				}
			} else {
				pri.setProperty(property, propFileProp);
			}
		} catch (Exception e) {
			pri.setProperty(property, defValue);
		}
	}
	
	private void writeAdminProps(String filePath,String productName) {
		try {
			Properties pri = new Properties();
			try{
				// As in setProp, the existing value decides when setup.ini is absent or lacks the
				// key. If both values are null, the exception path yields true.
				if((allowUpgrade == null || !setupIniExist) && (allowUpgd != null) ){
					pri.setProperty("allow.auto.upgrade", allowUpgd);
					// Any file value other than "false" counts as enabled, both in the flag and
					// for writeUpgradeProperties.
					if(allowUpgd.equalsIgnoreCase("false")){
						upgrade = false;
					}
					else{
						upgrade = true;
					}
				}
				else if(allowUpgrade.equalsIgnoreCase("YES")){
					pri.setProperty("allow.auto.upgrade", "true");
					upgrade = true;
				}
				else if(allowUpgrade.equalsIgnoreCase("NO")){
					pri.setProperty("allow.auto.upgrade", "false");
					upgrade = false;
				}
				else{
					pri.setProperty("allow.auto.upgrade", "true");
					upgrade = true;
				}
			}catch(Exception e){
				pri.setProperty("allow.auto.upgrade", "true");
				upgrade = true;
			}
			setPropYesNo(pri, pointLicSer, pointLicServ,
					"allow.server.config", "true");
			setPropYesNo(pri, licExp, licExpWar,
					"allow.subscription.warning", "true");
			setProp(pri, licSer1, licenServ1, "license.server.1", "");
			setProp(pri, licSer2, licenServ2, "license.server.2", "");
			setProp(pri, licSer3, licenServ3, "license.server.3", "");
			// Always written as "0", whatever the inputs.
			pri.setProperty("license.vendor", "0");
			setProp(pri, daysWarn, daysWarnLic,
					"subscription.warning.days", "30");
			setPropYesNo(pri, activate, activ,
					"activate.config.item", "true");
			setProp(pri, actTimeLmt, actTml, "activation.time.limit", "600");
			
			// Borrowing stays as YES/NO text rather than being converted through setPropYesNo. Its
			// default is "YES".
			setProp(pri, allowBorrow, allicborrow, "allow.license.borrow",
					"YES");
			setProp(pri, borrowLicense, borrowlic,
					"max.days.borrow.license", "14");
			setProp(pri, httpproxyserver, proxyserver,
					"http.proxy.server", "");
			setProp(pri, httpproxyport, proxyport, "http.proxy.port", "80");
			// For a CAS-TE product, license.number comes from the second license number pair
			// (LICENSE_NUMBER_2 / license.number.2).
			if(productName.endsWith("CAS-TE")){
				setProp(pri, licenseNumber2, licNumber2, "license.number", "");
				} else{
				setProp(pri, License_Number, licnum, "license.number", "");
			}
			// The directory is joined by plain concatenation, so filePath must end with a
			// separator, as main's "/tmp/" does.
			try (FileOutputStream out = new FileOutputStream(filePath + "admin-license-prefs.properties")) {
				pri.store(out, null);
			}
			System.out.println("Admin properties file created...");
			
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}
	}

	private void writeUserProps(String filePath) {
		try {
			Properties pri = new Properties();
			
			try{
				// The ini LOGDIR wins under the same rule as setProp. "DEFAULT" in any case is
				// written as "Default". Any other path is URL-encoded, for example "/var/log x"
				// becomes "%2Fvar%2Flog+x".
				if ((logDir != null && setupIniExist) ||  (lgdir == null) ) {
	
					if (logDir.equalsIgnoreCase("DEFAULT")) {
						pri.setProperty("activation.log.location", "Default");
					} else if (logDir.equals(null)) {
						pri.setProperty("activation.log.location", "Default");
					} else {
						pri.setProperty("activation.log.location",
								java.net.URLEncoder.encode(logDir, "UTF-8"));
					}
				} else {
					pri.setProperty("activation.log.location", lgdir);
				}
			}catch(Exception e){
				// Also reached when both logDir and lgdir are null, because
				// logDir.equalsIgnoreCase then throws.
				pri.setProperty("activation.log.location", "Default");
			}
			setPropYesNo(pri, licExp, licExpWar,
					"allow.subscription.warning", "true");
			// first.trial and subscription.warned.already are always written as fresh values, not
			// copied from the old file.
			pri.setProperty("first.trial", "true");
			setProp(pri, licSer, licenServ, "license.server", "");
			pri.setProperty("subscription.warned.already", "false");
			// The user file's warning days fall back to the value read from the user file
			// (daysBefLicExp), not the admin one.
			setProp(pri, daysWarn, daysBefLicExp,
					"subscription.warning.days", "30");
			setProp(pri, allowBorrow, allicborrow, "allow.license.borrow",
					"YES");
			setProp(pri, borrowLicense, borrowlic,
					"max.days.borrow.license", "14");
			try (FileOutputStream out = new FileOutputStream(filePath + "user-license-prefs.properties")) {
				pri.store(out, null);
			}
			
			System.out.println("User properties file created...");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}
	}
	
	private void writeDeploymentProperties(String filePath,String productName) {
		try {
			Properties pri = new Properties();
			// Uses the same CAS-TE selection as writeAdminProps, but the non-CAS-TE file value
			// comes from deployment.properties.
			if(productName.endsWith("CAS-TE")){
				setProp(pri, licenseNumber2, licNumber2, "#_License.Number", "");
			} else{
				setProp(pri, licenseNumber, licNumber, "#_License.Number", "");
			}
			try (FileOutputStream out = new FileOutputStream(filePath + "deployment.properties")) {
				pri.store(out, null);
			}
			System.out.println("Deployment properties file created...");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}
	}

	private void writeAdminPrefsProperties(String filePath) {
		try {
			Properties pri = new Properties();
			// URLEncoder.encode throws on null, so only a present path is encoded; a null one lets
			// setProp keep the file value.
			if(dataBasePath != null){
				
				// Replaces the field with its encoded form, so a second call would encode it
				// again. For example, "C:\db" becomes "C%3A%5Cdb". preferred.hosts is not encoded.
				dataBasePath = java.net.URLEncoder.encode(dataBasePath, "UTF-8");
			}
			setProp(pri, dataBasePath, dataBasePth, "database.path", "");
			setProp(pri, prefHost, prefHosts, "preferred.hosts", "");
			try (FileOutputStream out = new FileOutputStream(filePath + "admin.properties")) {
				pri.store(out, null);
			}
			System.out.println("admin-prefs properties file created...");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}

	}

	private void writeInstallerProperties(String filePath, String installerFile, String appliPath) {
		try {
			Properties pri = new Properties();
			setProp(pri, licConf, licConfig, "license.conf", "");
			// Both argument paths are URL-encoded before storing, as is the log location below.
			pri.setProperty("installer.file",java.net.URLEncoder.encode(installerFile, "UTF-8"));
			pri.setProperty("application.path", java.net.URLEncoder.encode(appliPath, "UTF-8"));
			try{
				if ((logDir != null && setupIniExist) || (actLogLoc == null)) {
					if (logDir.equalsIgnoreCase("DEFAULT")) {
						pri.setProperty("activation.log.location", "Default");
					} else if (logDir.equals(null)) {
						pri.setProperty("activation.log.location", "Default");
					} else {
						pri.setProperty("activation.log.location",java.net.URLEncoder.encode(logDir, "UTF-8"));
					}
				} else {
					pri.setProperty("activation.log.location", actLogLoc);
				}
			}catch(Exception e){
				pri.setProperty("activation.log.location", "Default");
			}
			// The suffix is appended before encoding, so "/App" becomes
			// "%2FApp%2FTI-Diagnostics.app".
			pri.setProperty("diagnostic.location",java.net.URLEncoder.encode(appliPath+"/TI-Diagnostics.app", "UTF-8"));
			// Null when setup.ini loaded without DEPLOYLOGDIR. The field stays "" when setup.ini
			// is absent, and both cases write an empty value.
			if(deployLogDir == null){
				pri.setProperty("deploy.log.dir","");
			}
			else{
				pri.setProperty("deploy.log.dir",java.net.URLEncoder.encode(deployLogDir, "UTF-8"));
			}
			try (FileOutputStream out = new FileOutputStream(filePath + "installer.properties")) {
				pri.store(out, null);
			}
			System.out.println("installer.properties file created...");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}

	}
	
	private void writeUpgradeProperties(String filePath) {
		FileOutputStream outputFile = null;
		try {
			// Written as raw bytes of a single line with no trailing newline, rather than through
			// Properties.store.
			outputFile = new FileOutputStream(filePath + "upgrade.properties");
			String property = "admin.upgrade.enable=";
			// Stays true if writeAdminProps never reached the point of setting it.
			if(upgrade){
				property += "1";
			}
			else{
				property += "0";
			}
			outputFile.write(property.getBytes());
		} catch (Exception e) {
			System.out.println("Error in upgrade.properties - write");
			e.printStackTrace();
		}
		finally{
			// The stream is closed only if it opened. The "created" message follows any successful
			// close, even after a failed write.
			if(outputFile!=null){
				try {
					outputFile.close();
					System.out.println("upgrade.properties file created...");
				} catch (IOException e) {
					System.out.println("Error in upgrade.properties - close");
					e.printStackTrace();
				}
			}
		}
	}
	
	
	private void writeLocaleProperties(String filePath) {
		FileOutputStream outputFile = null;
		try {
			outputFile = new FileOutputStream(filePath + "loc.properties");
			String lang = "locale=";			
			// Records only the language code of the JVM default locale, for example "en", not the
			// country.
			lang += java.util.Locale.getDefault().getLanguage();
			outputFile.write(lang.getBytes());
		} catch (Exception e) {
			System.out.println("Error in loc.properties - write");
			e.printStackTrace();
		}
		finally{
			if(outputFile!=null){
				try {
					outputFile.close();
					System.out.println("loc.properties file created...");
				} catch (IOException e) {
					System.out.println("Error in loc.properties - close");
					e.printStackTrace();
				}
			}
		}
	}
}
