/*
 * Keeps an in-memory index of caller ID codes from the vbCallerID table, as one shared instance
 * that registers itself with RepositoryManager so it can be reloaded. reload reads rows in
 * ascending ID order and applies each one as an add or a removal to three maps: code to account,
 * account to its codes, and leading character to codes. Every lookup is synchronized on the same
 * instance as reload, so a lookup waits while a reload is running.
 */
package client;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class CallerIDRepository implements Repository {

    static Logger logger = LoggerFactory.getLogger(CallerIDRepository.class);

    /**
     * Maps a code to the one account that owns it. A later live row for the same code replaces the
     * account.
     */
    private final HashMap<String, Long> accountIDByCallerID;
    /**
     * Holds each account's live codes in the order they were first added. getLastCallerID reads
     * the final entry.
     */
    private final HashMap<Long, ArrayList<String>> callerIDByAccountID;
    /**
     * Keyed by the first character of a code, or by the whole code when it is shorter than two
     * characters. A key stays here even after its set becomes empty.
     */
    private final HashMap<String, Set<String>> callerIDByPrefix;

    //singleTon stuff
    static CallerIDRepository callerIDRepository = null;

    String tableName = "vbCallerID";

    private CallerIDRepository() {
        accountIDByCallerID = new HashMap<>();
        callerIDByAccountID = new HashMap<>();
        callerIDByPrefix = new HashMap<>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Creates the instance on first use. The creation method checks for null again under the class
     * lock, so two first calls that race still build only one instance.
     */
    public static CallerIDRepository getInstance() {
        if (callerIDRepository == null) {
            createCallerIDRepository();
        }
        return callerIDRepository;
    }

    private synchronized static void createCallerIDRepository() {
        if (callerIDRepository == null) {
            callerIDRepository = new CallerIDRepository();
        }
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        String sql = "select ciAccountID, ciCallerIDCode,ciIsDeleted from " + tableName;

        // An incremental reload fetches only the rows changed since
        // RepositoryManager.lastModifyTime, deleted rows included. A full reload reads every row,
        // deleted ones too. Neither clears the maps first.
        if (!reloadAll) {
            sql += " where ciLastModificationTime >=" + RepositoryManager.lastModifyTime;
        }

        // Ascending ID order means a later row for the same code wins, and it fixes the order in
        // which codes are appended to each account's list.
        sql += " order by ciCallerIDID asc";

        String callingIDCode;
        String prefix;
        long accountID;
        boolean isDeleted;

        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);
            while (resultSet.next()) {
                accountID = resultSet.getLong(1);
                callingIDCode = resultSet.getString(2);
                isDeleted = resultSet.getBoolean(3);

                // Example: code 8801712 gives prefix 8, code 5 gives prefix 5, and an empty code
                // gives the empty prefix.
                if (callingIDCode.length() >= 2) {
                    prefix = callingIDCode.substring(0, 1);
                } else {
                    prefix = callingIDCode;
                }
                // The set is created even for a deleted row, so a removal can leave an empty set
                // behind.
                Set<String> list = callerIDByPrefix.computeIfAbsent(prefix, k -> new HashSet<String>());

                if (!isDeleted) {
                    list.add(callingIDCode);
                } else {
                    list.remove(callingIDCode);
                }

                ArrayList<String> byAccountIDList = callerIDByAccountID.computeIfAbsent(accountID, k -> new ArrayList<String>());
                // The contains check keeps duplicates out when the same live row arrives again in
                // a later incremental reload.
                if (!isDeleted && !byAccountIDList.contains(callingIDCode)) {
                    byAccountIDList.add(callingIDCode);
                }
                if (isDeleted) {
                    byAccountIDList.remove(callingIDCode);
                    // This removes the code from the reverse map whichever account it currently
                    // points to.
                    accountIDByCallerID.remove(callingIDCode);
                } else {
                    accountIDByCallerID.put(callingIDCode, accountID);
                }

            }
            resultSet.close();
        } catch (Exception ex) {
            logger.error("Error while getting caller ID", ex);
        } finally {
            // stmt is still null if getConnection or createStatement failed. The resulting
            // exception is swallowed so that freeConnection below still runs.
            try {
                stmt.close();
            } catch (Throwable t) {
                //throwable since making sure connection freed at all cost
            }

            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Throwable t) {
                //throwable since making sure connection freed at all cost
            }
        }

    }

    /**
     * Needs an exact match on the full code. Returns -1 when the code has no live owner.
     */
    public synchronized long getAccountID(String callingID) {
        Long accountID = accountIDByCallerID.get(callingID);
        if (accountID == null) {
            return -1;
        } else {
            return accountID;
        }
    }

    /**
     * Returns the live code appended most recently for the account, or null when it has none left.
     */
    public synchronized String getLastCallerID(Long accountID) {
        ArrayList<String> callerIDList = callerIDByAccountID.get(accountID);
        String callerID = null;
        if (callerIDList != null && !callerIDList.isEmpty()) {
            callerID = callerIDList.get(callerIDList.size() - 1);
        }

        return callerID;
    }

    /**
     * Returns the repository's own list rather than a copy, or null for an unknown account, so
     * changes made by the caller alter the stored data.
     */
    public synchronized ArrayList<String> getCallerIDList(Long accountID) {
        return callerIDByAccountID.get(accountID);
    }

    /**
     * Returns a copy of the set as a list in no fixed order, or null if the prefix was never seen.
     * A set that has been emptied gives an empty list.
     */
    public synchronized ArrayList<String> getCallerIDByPrefix(String prefix) {
        if (callerIDByPrefix.get(prefix) != null) {
            return new ArrayList<String>(callerIDByPrefix.get(prefix));
        }

        return null;

    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
