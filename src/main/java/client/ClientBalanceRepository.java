/*
 * Copies the credit limit, balance and related money fields from the vbClientBalance table onto
 * the ClientDTO objects already held by ClientRepository. It is a lazily created single instance
 * registered with RepositoryManager. It keeps no maps of its own: each reload writes straight into
 * the shared client objects and skips rows whose account ClientRepository does not hold.
 */
package client;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientBalanceRepository implements Repository {
    
    static Logger logger = LoggerFactory.getLogger(ClientBalanceRepository.class);
    
    static ClientBalanceRepository clientBalanceRepository = null;

    private ClientBalanceRepository() {

        RepositoryManager.getInstance().addRepository(this);
    }

    public static ClientBalanceRepository getInstance() {
        if (clientBalanceRepository == null) {
            createClientBalanceRepository();
        }
        return clientBalanceRepository;
    }

    private synchronized static void createClientBalanceRepository() {
        if (clientBalanceRepository == null) {
            clientBalanceRepository = new ClientBalanceRepository();
        }
    }

    @Override
    public String getTableName() {
        return "vbClientBalance";
    }

    @Override
    public synchronized void reload(boolean reloadAll) {

        String sql = " select cbAccountID, cbCreditLimit ,cbBalance,cbPackageBalance,"
                + "cbBilledDurationAfterLastRecharge,cbThresholdAmount  from vbClientBalance";
        // An incremental reload reads only rows whose cbLastModificationTime is at or after
        // RepositoryManager.lastModifyTime. Rows are not ordered, since each one just overwrites
        // its client's fields.
        if (!reloadAll) {
            sql += " where cbLastModificationTime >= " + RepositoryManager.lastModifyTime;
        }

        Connection cn = null;
        Statement stmt = null;

        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {
                long clientAccountID = rs.getLong(1);
                double creditLimit = rs.getDouble(2);
                double balance = rs.getDouble(3);
                ClientDTO dto = ClientRepository.getInstance().getClient(clientAccountID);
                if (dto != null) {
                    dto.setCreditLimt(creditLimit);
                    dto.setBalance(balance);
                    // This first total is replaced below once the threshold has been read. The
                    // final value is credit limit plus balance minus threshold, for example 100 +
                    // 50 - 20 = 130.
                    dto.setTotalLimit(dto.getCreditLimit() + dto.getBalance());
                    dto.packageBalance = rs.getDouble(4);
                    dto.durationAfterLastRecharge = rs.getInt(5);
                    dto.threshHoldAmount = rs.getDouble(6);
                    dto.setTotalLimit(dto.getCreditLimit() + dto.getBalance() - dto.threshHoldAmount);

                }

            }
            rs.close();

        } catch (Exception ee) {
            logger.error("Exception at loading Balance Repository", ee);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ee) {

                }
            }
            if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception ee) {

                }
            }
        }

    }
}
