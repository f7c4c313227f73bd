/*
 * Caches vendor-specific usernames and passwords for client accounts, read from the
 * changed-user-info table. Each cached DTO is held under its row ID and under a composite key
 * "vendorID;clientAccountID". The DTO is one shared object in both maps, so reload updates it in
 * place and both views stay in step. Registration with RepositoryManager, incremental and full
 * reload, and negative-ID deletion markers work the same way as in the vendor ID repository.
 * Reload and lookup share the instance lock.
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

public class VendorSpecificUserInfoRepository implements Repository {

	String tableName = "vbChangedUserInfo";
	static VendorSpecificUserInfoRepository instance = null;
	HashMap<String, VendorSpecificUserInfoDTO> vendorSpecificUserInfoByVendorAndClientID = null;
	HashMap<Long, VendorSpecificUserInfoDTO> specificVendorUserInfoDTOByID = null;

	static Logger logger = LoggerFactory.getLogger(VendorSpecificUserInfoRepository.class);

	private VendorSpecificUserInfoRepository() {
		vendorSpecificUserInfoByVendorAndClientID = new HashMap<>();
		specificVendorUserInfoDTOByID = new HashMap<>();

		RepositoryManager.getInstance().addRepository(this);
	}

	public static VendorSpecificUserInfoRepository getInstance() {
		if (instance == null)
			createInstance();
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null)
			instance = new VendorSpecificUserInfoRepository();
	}

	public String getTableName() {
		return tableName;
	}

	public synchronized void reload(boolean reloadAll) {

		String sql = "select cuiID,cuiClientAccountID,cuiUsername,cuiPassword,cuiVendorID from   vbChangedUserInfo";
		if (reloadAll == false) {
			sql += " where cuiLastModificationTime >= " + RepositoryManager.lastModifyTime;
		} else {
			sql += " where cuiID>0 ";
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
				if (id < 0) {
					isDeleted = true;
				}
				long accountID = rs.getLong(2);

				long vendorID = rs.getLong(5);

				VendorSpecificUserInfoDTO dto = specificVendorUserInfoDTOByID.get(id);
				if (dto == null) {
					if (isDeleted == true) {
						// A deletion marker whose positive ID is not cached is ignored.
						dto = specificVendorUserInfoDTOByID.get(-id);
						if (dto != null) {
							// vendorUserID of the cached DTO equals -id, so this removes the
							// positive-ID entry.
							specificVendorUserInfoDTOByID.remove(dto.vendorUserID);
							String key = dto.vendorID + ";" + dto.orgClientAccountID;
							vendorSpecificUserInfoByVendorAndClientID.remove(key);
						}
						// Skips the field update below, so a deletion marker never adds an entry
						// back under the composite key.
						continue;
					} else {
						// The empty DTO is registered under its ID now; its fields are filled
						// below.
						dto = new VendorSpecificUserInfoDTO();
						specificVendorUserInfoDTOByID.put(id, dto);
					}
				} else {
					// remove the old key if vendor or account changed
					if (dto.vendorID != vendorID || dto.orgClientAccountID != accountID) {
						// The old key must be built before the fields are overwritten below. For
						// example, a DTO keyed "3;50" that moves to vendor 4 is removed as "3;50"
						// and then stored as "4;50".
						String key = dto.vendorID + ";" + dto.orgClientAccountID;
						vendorSpecificUserInfoByVendorAndClientID.remove(key);
					}
				}
				// Fields are overwritten in place, so the entry under the row ID needs no new put.
				dto.vendorUserID = id;
				dto.orgClientAccountID = accountID;
				dto.userName = rs.getString(3);
				dto.userPassword = rs.getString(4);
				dto.vendorID = vendorID;
				// Add to vendor specific hashmap
				String key = dto.vendorID + ";" + dto.orgClientAccountID;
				vendorSpecificUserInfoByVendorAndClientID.put(key, dto);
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

	public synchronized VendorSpecificUserInfoDTO getVendorSpecificDTOByClientAndVendorID(long vendorID, long clientAccountID) {
		// The key has the same "vendor;account" form as in reload, with the vendor ID first.
		// Vendor 4 and client 50 give "4;50". Returns null when nothing is cached.
		String key = vendorID + ";" + clientAccountID;
		return vendorSpecificUserInfoByVendorAndClientID.get(key);
	}
}
