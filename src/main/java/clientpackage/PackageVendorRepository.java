/*
 * Keeps an in-memory two-way mapping between vendor IDs and client account IDs, read from the
 * vendor-details table. The single instance registers with RepositoryManager when built, and
 * reload merges rows into the two maps. Reload can be incremental, from
 * RepositoryManager.lastModifyTime, or full. A negative vendor ID in a row marks the deletion of
 * the vendor with the matching positive ID. Reload and lookup share the instance lock, so a lookup
 * never sees the two maps half updated.
 */
package clientpackage;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class PackageVendorRepository implements Repository {

	String tableName = "vbVendorDetails";
	static PackageVendorRepository instance = null;
	HashMap<Long, Long> vendorIDByClientID = null;
	HashMap<Long, Long> clientIDByVendorID = null;
	static Logger logger = LoggerFactory.getLogger(PackageVendorRepository.class);

	private PackageVendorRepository() {
		vendorIDByClientID = new HashMap<>();
		clientIDByVendorID = new HashMap<>();

		RepositoryManager.getInstance().addRepository(this);
	}

	public static PackageVendorRepository getInstance() {
		if (instance == null)
			createInstance();
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null)
			instance = new PackageVendorRepository();
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The maps are never cleared here; each row is merged into the entries already held. A full
	 * load reads only rows with a positive ID, so it skips deletion markers.
	 */
	public synchronized void reload(boolean reloadAll) {

		String sql = "select vendorID,vendorClientID from   vbVendorDetails";

		if (reloadAll == false) {
			sql += " where vendorLastModificationTime >= " + RepositoryManager.lastModifyTime;
		} else {
			sql += " where vendorID>0";
		}

		Connection cn = null;
		Statement stmt = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				long id = rs.getLong(1);
				boolean isDeleted = false;
				// The live entry for a deleted row is stored under the positive ID, so a row with
				// ID -7 removes vendor 7 and its client.
				if (id < 0) {
					isDeleted = true;
				}
				long vendorClientAccountID = rs.getLong(2);

				Long accountID = clientIDByVendorID.get(id);
				if (accountID == null) {
					if (isDeleted == true) {
						accountID = clientIDByVendorID.get(-id);
						if (accountID != null) {
							clientIDByVendorID.remove(-id);
							vendorIDByClientID.remove(accountID);
						}
					} else {
						clientIDByVendorID.put(id, vendorClientAccountID);
						vendorIDByClientID.put(vendorClientAccountID, id);
					}

				} else {
					// The old reverse entry is dropped first so the old client no longer points at
					// this vendor. For example, if vendor 7 moves from client 100 to client 200,
					// then 100 is removed and 7→200 and 200→7 are stored.
					long oldAccountID = accountID;
					if (oldAccountID != vendorClientAccountID) {
						vendorIDByClientID.remove(oldAccountID);
						clientIDByVendorID.put(id, vendorClientAccountID);
						vendorIDByClientID.put(vendorClientAccountID, id);

					}
				}

			}
			rs.close();
		} catch (Exception ee) {
			logger.error("Exception at loading vendor specific user information", ee);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}
		}

	}

	public synchronized long getVendorIDByClientID(long clientAccountID) {
		// Returns -1 when the client account has no vendor mapped.
		long vendorID = -1;
		Long vendorIDobj = vendorIDByClientID.get(clientAccountID);
		if (vendorIDobj != null) {
			vendorID = vendorIDobj;
		}
		return vendorID;
	}

}
