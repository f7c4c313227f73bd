/*
 * Maps each DID number to the client account IDs assigned to it, and each account to a DID number,
 * from a join of vbDIDClient with vbDID. reload ignores reloadAll and always rebuilds both maps
 * from the full join. A single lazy instance is registered with RepositoryManager.
 */
package did;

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

public class DIDRepository implements Repository{
	static Logger logger = LoggerFactory.getLogger(DIDRepository.class);
	
	HashMap<String, ArrayList<Long>> targetClientAccountIDListByDID; 
	HashMap<Long, String> didNoByAccountID;
	
	private static DIDRepository didRepository = null;
	
	String tableName ="vbDID"; 
	private DIDRepository(){
		targetClientAccountIDListByDID = new HashMap<>();
		didNoByAccountID =  new HashMap<>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	public static DIDRepository getInstance(){
		if(didRepository==null){
			createDIDRepository();
		}
		return didRepository;
	}
	
	private static synchronized void createDIDRepository(){
		if(didRepository==null){
			didRepository = new DIDRepository();
		}
	}
	
	@Override
	public synchronized void reload(boolean reloadAll) {
		
		String sql = "select dcAccountID, didNO from vbDIDClient, vbDID where dcDIDID = DIDID ";
		
		Connection connection = null;
		Statement stmt=null;
		ResultSet resultSet =null;
		
		try {			
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			
			// The maps are cleared only after the query succeeds; a failure while reading rows
			// leaves them partly filled.
			targetClientAccountIDListByDID.clear();
			didNoByAccountID.clear();
			
			while (resultSet.next()) {
				long accountID=resultSet.getLong(1);
				String didNO = resultSet.getString(2);
				
				// An account with several DIDs keeps only the last one read, while each DID lists
				// all its accounts. Rows (7,"100"), (7,"200"), (9,"100") give account 7 → "200",
				// account 9 → "100", and "100" → [7, 9].
				didNoByAccountID.put(accountID, didNO);
				
				ArrayList<Long> targetClientAccountIDList =targetClientAccountIDListByDID.computeIfAbsent(didNO, k -> new ArrayList<>());
				targetClientAccountIDList.add(accountID);
				
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting all DID",ex);
			System.out.println(ex.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {}
		}		
	}
	
	/**
	 * Returns the list held in the map itself, or null for an unknown DID.
	 */
	public synchronized ArrayList<Long> getTargetClientAccountIDListByDIDNO(String didNO){
		return targetClientAccountIDListByDID.get(didNO);
	}
	
	public synchronized String getDIDNOByAccountID(long accountID) {
		return didNoByAccountID.get(accountID);
	}

	@Override
	public String getTableName() {		
		return tableName;
	}
}
