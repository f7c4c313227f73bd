/*
 * Lazily creates one process-wide database manager that exposes connections, sequence ids, the
 * database URL and script execution. getInstance reads the volatile field without locking and
 * enters the synchronized creator only while it is still null. The creator either constructs
 * DBManagerImpl directly or loads the class named by ImplConstants.dbManager through a Classloader
 * tagged with APPLICATION_NAME and VERSION.
 */
package com.solnetro.db.manager;

import com.zenratix.utils.RadiusConfigurationConstants;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Classloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ImplConstants;
import util.KeyProcessor;

public abstract class DatabaseManager {

    static Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

    public static final String APPLICATION_NAME = "DatabaseManager";
    public static final String VERSION = "1.3.2";

    /**
     * volatile so that a thread seeing a non-null value in the unlocked check also sees the fully
     * constructed object.
     */
    private static volatile DatabaseManager instance = null;

    public static DatabaseManager getInstance() {
        if (instance == null) {
            createDatabaseManager();
        }
        // May return null when the reflective load failed, so callers must handle that case.
        return instance;
    }

    /**
     * Rechecks instance under the lock, so concurrent callers create it only once.
     */
    private static synchronized void createDatabaseManager() {
        if (instance == null) {
            if (KeyProcessor.systemType == RadiusConfigurationConstants.SYSTEM_TYPE_KEY) {
                instance = new DBManagerImpl();
                return;
            }

            // A failure is logged and leaves instance null, so the next call tries again
            try {

                ClassLoader loader = new Classloader(APPLICATION_NAME, VERSION);
                Class managerClass = loader.loadClass(ImplConstants.dbManager);
                instance = (DatabaseManager) managerClass.newInstance();
            } catch (Exception e) {
                logger.error("Could not load {}", ImplConstants.dbManager, e);
            }
        }
    }

    public abstract Connection getConnection() throws SQLException;

    public abstract void freeConnection(Connection connection);

    public abstract long getNextSequenceId(String seqName) throws Exception;

    public abstract String getDatabaseURL();

    protected abstract void finalized();

    public abstract void executeFile(String filePath) throws Exception;
}
