/*
 * Resolves a dialed number to the account that owns its longest matching calling ID code, using
 * maps loaded from the vbCallingID table. reload applies each row as an add or a removal to three
 * maps: account to originating codes, account to terminating codes, and code to owning accounts.
 * It also tracks the longest code it has seen. getAccountID tries prefixes of the dialed number
 * from that length downward and writes the match into the caller's map under the four key
 * constants. Rows whose account ClientRepository does not know at reload time are dropped.
 */
package client;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class CallingIDRepository implements Repository {

    static Logger logger = LoggerFactory.getLogger(CallingIDRepository.class);

    /**
     * Keys that getAccountID writes into the param map. The two account values are Long, the code
     * is a String and the count is a Long.
     */
    public final static String ACCOUNT_ID_ORG = "ACCOUNT_ID_ORG";
    public final static String ACCOUNT_ID_TER = "ACCOUNT_ID_TER";
    public final static String CALLING_ID_CODE = "CALLING_ID_CODE";
    public final static String CALLING_ID_COUNT = "CALLING_ID_COUNT";

    /**
     * Length of the longest code read by any reload. It only grows, so deleted codes still decide
     * how long the first prefix tried is.
     */
    private int m_maxCallingIDLength = 0;

    /**
     * Originating codes per account, filled only from rows whose type is PREFIX_TYPE_ORIGINATING.
     */
    private final HashMap<Long, ArrayList<String>> callingIDByAccountID = new HashMap<Long, ArrayList<String>>();
    /**
     * Accounts per code. An emptied list is removed, so every list left here holds at least one
     * account.
     */
    private final HashMap<String, ArrayList<Long>> accountIDByCallingID;
    /**
     * Terminating codes per account, filled only from rows whose type is PREFIX_TYPE_TERMINATING.
     */
    private final HashMap<Long, ArrayList<String>> callingIDByTerminatingAccountID = new HashMap<Long, ArrayList<String>>();

    //singleTon stuff
    static CallingIDRepository callingIDRepository = null;

    private CallingIDRepository() {
        accountIDByCallingID = new HashMap<String, ArrayList<Long>>();
        RepositoryManager.getInstance().addRepository(this);
    }

    public static CallingIDRepository getInstance() {
        if (callingIDRepository == null) {
            createCallingIDRepository();
        }
        return callingIDRepository;
    }

    private synchronized static void createCallingIDRepository() {
        if (callingIDRepository == null) {
            callingIDRepository = new CallingIDRepository();
        }
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        String sql = "select ciAccountID, ciCallingIDCode,ciIsDeleted,ciCallingIDType from vbCallingID";

        // A full reload reads only live rows. An incremental reload reads every row changed since
        // RepositoryManager.lastModifyTime, deleted ones included. Neither clears the maps first.
        if (reloadAll) {
            sql += " where ciIsDeleted=0 ";

        } else {
            sql += " where ciLastModificationTime >=" + RepositoryManager.lastModifyTime;
        }

        sql += " order by ciCallingIDID asc";
        
        String callingIDCode;
        long accountID;
        boolean isDeleted;
        int callingIDType;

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
                callingIDType = resultSet.getInt(4);

                if (callingIDCode.length() > m_maxCallingIDLength) {
                    m_maxCallingIDLength = callingIDCode.length();
                }

                // When the account has no client, both of that account's code lists are dropped.
                // The whole account list for this code is dropped too, not just this account's
                // entry, and the row is skipped.
                ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
                if (clientDTO == null) {
                    callingIDByAccountID.remove(accountID);
                    callingIDByTerminatingAccountID.remove(accountID);
                    accountIDByCallingID.remove(callingIDCode);
                    continue;
                }
                if (isDeleted) {
                    // A row of any other type changes neither per-account map but still updates
                    // the code-to-accounts map below.
                    if(callingIDType == ClientDTO.PREFIX_TYPE_ORIGINATING){
                        ArrayList<String> byAccountIDList = callingIDByAccountID.get(accountID);
                        if(byAccountIDList != null){
                            byAccountIDList.remove(callingIDCode);
                        }
                    }
                    else if(callingIDType == ClientDTO.PREFIX_TYPE_TERMINATING){
                        ArrayList<String> byTerminatingAccountIDList = callingIDByTerminatingAccountID.get(accountID);
                        if(byTerminatingAccountIDList !=null){
                            byTerminatingAccountIDList.remove(callingIDCode);
                        }
                    }
                    ArrayList<Long> list = accountIDByCallingID.get(callingIDCode);
                    if (list != null) {
                        // accountID is a long, which cannot narrow to int, so it is boxed and
                        // removed by value rather than by index. Declaring it as int would change
                        // which overload is called.
                        list.remove(accountID);
                        if (list.isEmpty()) {
                            accountIDByCallingID.remove(callingIDCode);
                        }
                    }
                } else {

                    if(callingIDType == ClientDTO.PREFIX_TYPE_ORIGINATING){
                        ArrayList<String> byAccountIDList = callingIDByAccountID.computeIfAbsent(accountID, k -> new ArrayList<String>());
                        // The contains check stops duplicates when a live row is read again by a
                        // later reload.
                        if (!byAccountIDList.contains(callingIDCode)) {
                            byAccountIDList.add(callingIDCode);
                        }
                    }
                    if(callingIDType == ClientDTO.PREFIX_TYPE_TERMINATING){
                        ArrayList<String> byTerminatingAccountIDList = callingIDByTerminatingAccountID.computeIfAbsent(accountID, k -> new ArrayList<String>());
                        if(!byTerminatingAccountIDList.contains(callingIDCode)){
                            byTerminatingAccountIDList.add(callingIDCode);
                        }
                    }
                    

                    // A code can list several accounts, but getAccountID resolves only codes that
                    // have exactly one.
                    ArrayList<Long> accountIDList = accountIDByCallingID.computeIfAbsent(callingIDCode, k -> new ArrayList<Long>());
                    if (!accountIDList.contains(accountID)) {
                        accountIDList.add(accountID);
                    }
                }
            }
            resultSet.close();
        } catch (Exception ex) {
            logger.error("Error while getting calling ID", ex);
        } finally {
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

    public synchronized ArrayList<String> getOrgBothCallingIDList(long accountID) {
        return callingIDByAccountID.get(accountID);
    }

    public synchronized ArrayList<String> getTerBothCallingIDList(long terminatingAccountID) {
        return callingIDByTerminatingAccountID.get(terminatingAccountID);
    }

    /**
     * Example: with a longest code of 4 and the dialed number 88017, the prefixes 8801, 880, 88
     * and 8 are tried in turn and the first single-owner match wins. A number shorter than 4
     * starts at its own length. Returns false for a null or empty number, when nothing matches, or
     * when param is null.
     */
    public synchronized boolean getAccountID(String dialedNumber, HashMap param) {

        if (dialedNumber == null) {
            return false;
        } else if (dialedNumber.isEmpty()) {
            return false;
        }

        int startPoint = m_maxCallingIDLength;

        if (m_maxCallingIDLength > dialedNumber.length()) {
            startPoint = dialedNumber.length();
        }

        String callingIDCode;
        for (int i = startPoint; i > 0; i--) {

            callingIDCode = dialedNumber.substring(0, i);
            ArrayList<Long> accountIDList = accountIDByCallingID.get(callingIDCode);
            // a calling ID shared by several accounts is not resolved
            if (accountIDList != null && accountIDList.size() <= 1) {
                // Emptied lists are removed during reload, so the list here holds exactly one
                // element, get(0) finds it, and count is always 1.
                Long accountID = accountIDList.get(0);
                if (accountID != null) {
                    long count = accountIDList.size();

                    if (param != null) {

                        // An owner missing from ClientRepository makes the search go on to the
                        // next shorter prefix.
                        ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
                        if (clientDTO == null) {
                            continue;
                        }

                        int customerType = clientDTO.getCustomerTypeID();

                        // A reseller or unknown type writes neither account key, yet the code and
                        // count are still stored and true is returned.
                        switch (customerType) {
                            case ClientDTO.CUSTOMER_TYPE_ORIGINATING:
                                param.put(ACCOUNT_ID_ORG, accountID);
                                break;
                            case ClientDTO.CUSTOMER_TYPE_TERMINATING:
                                param.put(ACCOUNT_ID_TER, accountID);
                                break;
                            case ClientDTO.CUSTOMER_TYPE_BOTH:
                                param.put(ACCOUNT_ID_ORG, accountID);
                                param.put(ACCOUNT_ID_TER, accountID);
                                break;
                            default:
                                break;
                        }

                        param.put(CALLING_ID_CODE, callingIDCode);
                        param.put(CALLING_ID_COUNT, count);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String getTableName() {
        return "vbCallingID";
    }

}
