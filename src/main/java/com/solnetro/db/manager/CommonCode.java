/*
 * Abstract API for a database helper covering connections, sequence ids, script execution, reload
 * and shutdown, whose concrete class is loaded at run time through a Classloader named
 * "DatabaseManager" version "1.3.2". The loaded Class is cached after the first successful lookup,
 * and getInstance builds a new object from it on every call.
 */
package com.solnetro.db.manager;

import com.zenratix.utils.RadiusConfigurationConstants;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Classloader;

import util.KeyProcessor;

public abstract class CommonCode {

    /**
     * Set once by the first successful load and then reused; stays null if loading throws, so a
     * later call tries again.
     */
    private static Class<?> loadedClass = null;

    public static synchronized CommonCode getInstance() {
        try {
            if (loadedClass == null) {

                ClassLoader loader =
                        new Classloader("DatabaseManager", "1.3.2");

                if (KeyProcessor.systemType == RadiusConfigurationConstants.SYSTEM_TYPE_KEY) {
                    loadedClass = loader.loadClass(CommonCodeImpl.class.getCanonicalName());
                } else {

                    loadedClass = loader.loadClass("com.solnetro.db.manager.CommonCodeImpl");
                }
            }
            // A new object is created on every call, so callers do not share instance state, and
            // any checked reflection failure is rethrown as a RuntimeException.
            return (CommonCode) loadedClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void reload(String filePath) throws Exception;

    public abstract void run();

    public abstract Connection getConnection() throws SQLException;

    public abstract void freeConnection(Connection connection);

    public abstract long getNextSequenceId(String seqName) throws Exception;

    public abstract String getDatabaseURL();

    public abstract void closeAllConnections();

    public abstract long getNextSequenceIdUnbuffered(String seqName) throws Exception;

    public abstract void executeFile(String filePath) throws Exception;

    protected abstract void finalized();
}
