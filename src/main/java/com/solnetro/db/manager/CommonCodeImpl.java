/*
 * Forwards every CommonCode operation to the manager that DatabaseManager.getInstance() returns,
 * looking it up afresh each time. A reload or close through either class therefore acts on the
 * same pool.
 */
package com.solnetro.db.manager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * CommonCode.getInstance() makes a new one on every call, so it holds no pool of its own and hands
 * each call to the DBManagerImpl of DatabaseManager.
 */
public class CommonCodeImpl extends CommonCode {

    public CommonCodeImpl() {
    }

    /**
     * DatabaseManager.getInstance() must return a DBManagerImpl, or this cast throws
     * ClassCastException.
     */
    private DBManagerImpl manager() {
        return (DBManagerImpl) DatabaseManager.getInstance();
    }

    @Override
    protected void reload(String filePath) throws Exception {
        manager().reload(filePath);
    }

    /**
     * The pool opens connections on demand and needs no background work.
     */
    @Override
    public void run() {
    }

    @Override
    public Connection getConnection() throws SQLException {
        return manager().getConnection();
    }

    @Override
    public void freeConnection(Connection connection) {
        manager().freeConnection(connection);
    }

    @Override
    public long getNextSequenceId(String seqName) throws Exception {
        return manager().getNextSequenceId(seqName);
    }

    @Override
    public String getDatabaseURL() {
        return manager().getDatabaseURL();
    }

    /**
     * finalized closes only the idle connections; connections lent out stay open with their
     * borrowers.
     */
    @Override
    public void closeAllConnections() {
        manager().finalized();
    }

    @Override
    public long getNextSequenceIdUnbuffered(String seqName) throws Exception {
        // Same call as the buffered one, because DBManagerImpl keeps no id buffer.
        return manager().getNextSequenceId(seqName);
    }

    @Override
    public void executeFile(String filePath) throws Exception {
        manager().executeFile(filePath);
    }

    @Override
    protected void finalized() {
        manager().finalized();
    }
}
