/*
 * At class load it reads systemType and licenseKey from config/keys.cfg and exits the JVM unless
 * systemType equals SYSTEM_TYPE_KEY and the native library file exists. With the library loaded,
 * initValues evaluates the key through native method a and stores status and expireDate. getStatus
 * serves the cached status, re-reading the config when the last read is over a minute old and
 * re-evaluating only when the key text changed.
 */
package util;

import com.zenratix.utils.RadiusConfigurationConstants;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyProcessor {

	static String STATUS = "status";
	static String EXPIRATION_TIME = "expirationTime";
	static String REASON = "reason";

	static String configFileName = "config/keys.cfg";

	static String fileName = "loader.so";
	static Logger logger = LoggerFactory.getLogger("key");

	static int status = 0;
	public static String key=null;

	public static long expireDate = 0;
	public static long lastReadTime = 0;
	static SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Default before the config is read; while it equals SYSTEM_TYPE_SERVER, getStatus returns 1
	 * with no checks.
	 */
	public static int systemType = RadiusConfigurationConstants.SYSTEM_TYPE_SERVER;

	// Native license check; returns a map with status, expirationTime and reason
	public static native Map<String, String> a(String licenseKey);

	static {
		File file = null;
		try {
			try {
				readTypeAndValue();

				logger.debug("Got sys type :{}",systemType);
				if (systemType == RadiusConfigurationConstants.SYSTEM_TYPE_KEY) {
					file = new File(fileName);
					if (file.exists()) {
						Runtime.getRuntime().load(file.getAbsolutePath());
					} else {
						logger.error("did not found  file {}  .....exiting the system", fileName);
						System.exit(0);
					}

					initValues();
				}
				else
				{
					System.exit(0);
				}
			} catch (Exception ee) {
				logger.error("Exception at loading file ",ee);
			}
		} catch (Exception ex) {
			logger.error("error while  loading lib file", ex);
		}

	}

	private static void initValues() {

		// Reset first so a failed call or unparsable status leaves 0, the case that logs a reason
		// below.
		status = 0;
		try {
			Map<String, String> licenseMap = a(key);
			status = Integer.parseInt(licenseMap.get(STATUS));

			logger.debug("status : {}", status);

			String expireDateStr = licenseMap.get(EXPIRATION_TIME);
			if (expireDateStr != null) {
				// expireDate keeps its previous value when the map has no expiration time, and is
				// used as epoch milliseconds for the Date below.
				expireDate = Long.parseLong(expireDateStr);
			}

			logger.debug("expire date: {}", expireDateStr);

			if (status == 0) {
				String reason = licenseMap.get(REASON);
				logger.warn("reason: {}", reason);
				
				if(expireDate>0)
				{
					Date date = new Date(expireDate);
					String dateText = df2.format(date);
					logger.warn("  Key Expired at:{} ", dateText);
				}
			}
		} catch (Exception ex) {
			logger.error("could not read keys file  properly ", ex);
		}
	}

	public static int getStatus() {

		if (systemType == RadiusConfigurationConstants.SYSTEM_TYPE_SERVER) {
			return 1;
		}
		long currentTime = System.currentTimeMillis();

		// re-read the config file at most once a minute
		if ((currentTime - lastReadTime) < (1000 * 60)) {
			return status;
		}

		// Example: a call 30 seconds after the last read returns the cached status; one 65 seconds
		// after re-reads the file and calls initValues only if the key changed.
		boolean isChanged = readTypeAndValue();
		if (isChanged) {
			initValues();
		}

		return status;
	}

	private static boolean readTypeAndValue() {

		FileInputStream fin = null;
		boolean isChanged = false;
		try {
			File configFile = new File(configFileName);
			if (configFile.exists()) {

				Properties prop = new Properties();

				fin = new FileInputStream(configFileName);
				prop.load(fin);
				// If systemType or licenseKey is absent, trim throws, the empty catch swallows it
				// and lastReadTime stays unchanged, so getStatus re-reads on every call.
				String value = prop.getProperty("systemType").trim();

				if (!value.isEmpty()) {
					try {
						systemType = Integer.parseInt(value);
					} catch (Exception ex) {

					}
				}

				String lk = prop.getProperty("licenseKey").trim();

				// The first read always counts as a change; later reads compare
				// case-insensitively, so a key differing only in case neither replaces key nor
				// triggers initValues.
				if(key==null || key.isEmpty())
				{
					key=lk;
					isChanged=true;
				}
				
				if (!lk.equalsIgnoreCase(key)) {
					isChanged = true;
					key = lk;
				}

				if (isChanged) {
					logger.debug("changed key is {}", key);
				}
				prop.clear();
				fin.close();
				lastReadTime = System.currentTimeMillis();
			} else {

				systemType = 0;
				logger.error("Config file {} does not exists......exiting ", configFileName);
				System.exit(0);
			}
		} catch (Exception ex) {

		}

		return isChanged;
	}

}
