/*
 * Keeps a stack of idle JDBC connections behind one lock and lends them out. getConnection pops
 * until it finds a live connection or opens a fresh one; freeConnection resets auto-commit and
 * pushes the connection back. reload swaps the settings and empties the stack. getNextSequenceId
 * and executeFile borrow a connection and return it in a finally block. A lent-out connection
 * belongs to its caller until freed.
 */
package com.solnetro.db.manager;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of auto-commit connections to the database named in config/database.cfg. A caller never
 * waits: when no free connection is left a new one is opened, so a thread that takes a second
 * connection while it holds one cannot deadlock.
 */
public class DBManagerImpl extends DatabaseManager {

    static Logger logger = LoggerFactory.getLogger(DBManagerImpl.class);

    /**
     * A relative path, so it is looked up from the process's working directory.
     */
    public static final String CONFIG_FILE = "config/database.cfg";

    private String url;
    private String user;
    private String password;
    /**
     * ArrayDeque is not thread-safe; every push and pop happens while holding the lock on this.
     */
    private final ArrayDeque<Connection> freeConnections = new ArrayDeque<Connection>();

    public DBManagerImpl() {
        try {
            // A failed read is only logged, so the manager is still built, with url, user and
            // password left unset.
            reload(CONFIG_FILE);
        } catch (Exception e) {
            logger.error("Could not read {}", CONFIG_FILE, e);
        }
    }

    /**
     * Reads url, user and password from the settings file and drops the free connections.
     */
    synchronized void reload(String filePath) throws Exception {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(filePath)) {
            prop.load(in);
        }
        url = prop.getProperty("url").trim();
        // user and password default to empty when absent; url has no default.
        user = prop.getProperty("user", "").trim();
        password = prop.getProperty("password", "").trim();
        // Emptying the stack makes later getConnection calls open with the new settings.
        // Connections lent out before the reload are not touched here, and they rejoin the stack
        // when freed.
        finalized();
    }

    @Override
    public Connection getConnection() throws SQLException {
        synchronized (this) {
            while (!freeConnections.isEmpty()) {
                Connection connection = freeConnections.pop();
                // Waits up to two seconds for the check. A dead connection is closed and the next
                // one tried, so a stale idle connection is never handed out.
                if (connection.isValid(2)) {
                    return connection;
                }
                closeQuietly(connection);
            }
        }
        // Opened outside the lock, so a slow connect does not hold up threads that are freeing or
        // taking connections.
        Connection connection = DriverManager.getConnection(url, user, password);
        connection.setAutoCommit(true);
        return connection;
    }

    @Override
    public void freeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            // A connection the borrower already closed is dropped rather than pooled.
            if (connection.isClosed()) {
                return;
            }
            // Undoes any setAutoCommit(false) left by the borrower, so the next borrower starts in
            // auto-commit; if even this fails, the connection is discarded.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            closeQuietly(connection);
            return;
        }
        synchronized (this) {
            // push and getConnection's pop work on the same end, so the most recently freed
            // connection is reused first.
            freeConnections.push(connection);
        }
    }

    /**
     * Hands out the next id of the named sequence from vbSequencer. The increment and the read
     * happen in one statement on one connection, so concurrent callers never get the same id. A
     * missing row is added.
     */
    @Override
    public long getNextSequenceId(String seqName) throws Exception {
        Connection connection = getConnection();
        try {
            // LAST_INSERT_ID(expr) stores the new value for this connection, and the select below
            // reads it back; that is why both run on one connection. Example: table_LastID 41
            // becomes 42, and 42 is returned.
            PreparedStatement update = connection.prepareStatement(
                    "update vbSequencer set table_LastID = LAST_INSERT_ID(table_LastID + 1) where table_name = ?");
            update.setString(1, seqName);
            if (update.executeUpdate() == 0) {
                // Zero rows updated means the sequence has no row yet. insert ignore leaves alone
                // a row another thread just added, and the repeated update then hands out 1 from
                // the 0 seeded here.
                PreparedStatement insert = connection.prepareStatement(
                        "insert ignore into vbSequencer (table_name, table_LastID) values (?, 0)");
                insert.setString(1, seqName);
                insert.executeUpdate();
                insert.close();
                update.executeUpdate();
            }
            update.close();
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("select LAST_INSERT_ID()");
            rs.next();
            long id = rs.getLong(1);
            stmt.close();
            return id;
        } finally {
            // The connection goes back to the pool whether the id was read or an exception was
            // thrown.
            freeConnection(connection);
        }
    }

    @Override
    public String getDatabaseURL() {
        return url;
    }

    /**
     * Closes the free connections.
     */
    @Override
    protected synchronized void finalized() {
        while (!freeConnections.isEmpty()) {
            closeQuietly(freeConnections.pop());
        }
    }

    /**
     * Runs the statements of an SQL file, each ended by a semicolon at the end of a line.
     */
    @Override
    public void executeFile(String filePath) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(filePath)), "UTF-8");
        Connection connection = getConnection();
        try (Statement stmt = connection.createStatement()) {
            // Splits only at a semicolon followed by optional spaces and then a line break or the
            // end of the text, so a semicolon inside a line stays in its statement. Example:
            // "create table a (x int);\n-- seed\ninsert into a values (1);" gives "create table a
            // (x int)" and "-- seed\ninsert into a values (1)".
            for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                // A piece made only of -- comment lines and blanks is skipped; a piece with SQL is
                // sent whole, its comments included.
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    stmt.execute(sql);
                }
            }
        } finally {
            freeConnection(connection);
        }
    }

    /**
     * Errors are ignored because the connection is being discarded either way.
     */
    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
        }
    }
}
