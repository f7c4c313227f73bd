/*
 * Holds fully qualified class names for the database manager and accounting DAO implementations as
 * public static strings.
 */
package util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImplConstants {
	static Logger logger = LoggerFactory.getLogger(ImplConstants.class);
	public static String dbManager = "com.solnetro.db.manager.DBManagerImpl";
	public static String accountingDao = "com.zenratix.accounting.AccountingDAOImplementation";

	
}
