/*
 * Caches each reseller partition's SIP server name by partition ID and uses it to find the SIP
 * server for a PIN. The lookup goes from PinRepository to the PIN's account, then through
 * ClientRepository up to the top-level account, and finally to this map. Both reload and the
 * lookup lock the single instance, so a lookup never sees a reload half applied.
 */
package partition;

import client.ClientDTO;
import client.ClientRepository;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinDTO;
import pin.PinRepository;

import repository.Repository;
import repository.RepositoryManager;

public class PartitionRepository implements Repository {
	
	static Logger logger = LoggerFactory.getLogger(PartitionRepository.class);
	
	/**
	 * Maps partition ID to SIP server name. It is empty until reload runs, and only reload changes
	 * it.
	 */
	HashMap<Long,String> partitionSipServerNameById= null;
	
	private static PartitionRepository partitionRepository=null;
    String tableName= "vbPartitionManagement";
	
	private PartitionRepository() {
		partitionSipServerNameById= new HashMap <Long,String>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * The synchronized helper checks for null a second time, so two callers racing here still
	 * create only one instance. The constructor registers that instance with RepositoryManager.
	 */
	public static PartitionRepository getInstance(){
		
		if(partitionRepository==null){
			createPartitionRepository();
		}
		return partitionRepository;
	}
	
	private static synchronized void createPartitionRepository(){
		
		if(partitionRepository==null){
			partitionRepository = new PartitionRepository();
		}
		
	}
	/**
	 * Returns null when the PIN is unknown, when the top-level account is not a reseller, or when
	 * its partition ID is -1. Example: a PIN on account 12, whose parent is 5, whose parent is -1.
	 * The loop stops at account 5, and account 5's partition ID selects the name.
	 */
	public synchronized String getPartitionServerNameByPinNo(String pinNo){
		String ret= null;
		
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(pinNo);
		if(pinDTO==null){
			return ret;
		}
		
		ClientDTO currentClient= ClientRepository.getInstance().getClient(pinDTO.pinAccountID);

		// walk up to the top-level parent account
		while (currentClient.getParentAccountNo()!=-1){
			currentClient= ClientRepository.getInstance().getClient(currentClient.getParentAccountNo());
		}
		
	
		if(currentClient.getCustomerTypeID()==ClientDTO.CUSTOMER_TYPE_RESELLER && currentClient.m_ResPartitionID!=-1){
			// current client belongs to a partition
			ret= partitionSipServerNameById.get(currentClient.m_ResPartitionID);
		}
		
		return ret;
	}
    
    @Override
	public synchronized void reload(boolean reloadAll) {
		// Only reseller partitions are read. A full reload reads live rows only. A delta reload
		// reads rows changed since RepositoryManager.lastModifyTime, including deleted ones, so
		// they can be removed.
		String sql = "select pmID,pmSipServerName,pmIsDeleted from vbPartitionManagement where pmisPTypeReseller=1 ";
		if(!reloadAll)
			sql +=" and  pmLastModificationTime>="+RepositoryManager.lastModifyTime;
		else
		{
			sql +=" and  pmIsDeleted=0";
		}
		
		Connection connection = null;
		Statement stmt = null;

		try {
			long pmID;
			String sipServerName;
			boolean isDeleted;
			
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				pmID=resultSet.getLong(1);
				sipServerName= resultSet.getString(2);
				isDeleted= resultSet.getBoolean(3);
				// Neither kind of reload clears the map. Deleted rows remove their ID and other
				// rows add or overwrite their name, so each pass patches the existing entries.
				if(isDeleted){
					partitionSipServerNameById.remove(pmID);
				}else{
					partitionSipServerNameById.put(pmID,sipServerName);
				}
			}

			resultSet.close();
			
		} catch (Exception ex) {
			// Errors are logged and not rethrown. Rows applied before the failure stay in the map.
			logger.error("Error while getting partitions", ex);
		} finally {
			
			// Each close has its own try, so a failing statement close still returns the
			// connection to DatabaseManager.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}

			try {
				if (connection != null)
					DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception e) {
			}
		}	
	
	}
	
	public String getTableName(){
		return tableName;
	}
}
