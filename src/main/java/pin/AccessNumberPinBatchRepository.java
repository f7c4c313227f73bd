/*
 * Holds every pairing of PIN batch and access number, read from vbAccessNumberPinBatch joined to
 * vbDIDCallingCard, and answers whether a given pair exists. reload rebuilds the whole set on
 * every call, whatever reloadAll says. reload and checkAccessNumberValidity both lock the single
 * instance, so a check never sees the set half rebuilt.
 */
package pin;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class AccessNumberPinBatchRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(AccessNumberPinBatchRepository.class);
	/**
	 * Only the presence of a key matters to callers. The value just repeats the access number.
	 */
	HashMap<String,String> accessNumberByBatchIDAndAccessNumber; // Key is batchID;accessNumber	
	static AccessNumberPinBatchRepository accessNumberPinBatchRepository=null;
    String tableName= "vbAccessNumberPinBatch";
    
    private AccessNumberPinBatchRepository(){
    	// With a load factor of 1.0, the table grows only once the entry count passes its
    	// capacity.
    	accessNumberByBatchIDAndAccessNumber = new HashMap<String,String>(100,1.0f);
    	RepositoryManager.getInstance().addRepository(this);
    }
    
	public static AccessNumberPinBatchRepository getInstance(){
		
		if(accessNumberPinBatchRepository==null){
			createAccessNumberPinBatchRepository();
		}
		return accessNumberPinBatchRepository;
	}

	private static synchronized void createAccessNumberPinBatchRepository(){
		
		if(accessNumberPinBatchRepository==null){
			accessNumberPinBatchRepository = new AccessNumberPinBatchRepository();
		}
		
	}

	@Override
	public synchronized void reload(boolean reloadAll) {		
		Connection connection = null;
		Statement stmt = null;
		
		try {
			connection= DatabaseManager.getInstance().getConnection();
			stmt= connection.createStatement();
			// The map is cleared before the query runs. If the query or a row read fails, the map
			// stays empty or partly filled until the next successful reload.
			accessNumberByBatchIDAndAccessNumber.clear();
			String querygw= "select anpbPinBatchID,dccNumber from vbAccessNumberPinBatch, vbDIDCallingCard where dccID = anpbAccessNumberID";
			ResultSet resultSet = stmt.executeQuery(querygw);
			while(resultSet.next()){
				long batchID=resultSet.getLong(1);
				String accessNumber = resultSet.getString(2);
				// Example: batch 7 with access number 5551234 is stored under the key "7;5551234".
				accessNumberByBatchIDAndAccessNumber.put(batchID+";"+accessNumber, accessNumber);				
			}
			resultSet.close();
		}catch(Exception ex){
			logger.error("Error while getting all AccessNumber Pin Batch ID", ex);			
		}finally{
			
			if(stmt!=null){
				try{ stmt.close(); }catch(Exception e) {}
			}

			if(connection!=null){
				try{ DatabaseManager.getInstance().freeConnection(connection); }catch(Exception e){}
			}
			
		}		
	}

	/**
	 * The caller must build the key exactly as reload does, as batchID, a semicolon, then the
	 * number. A string with different spacing or formatting gives false.
	 */
	public synchronized boolean checkAccessNumberValidity(String Key){
		
		String listEntity = accessNumberByBatchIDAndAccessNumber.get(Key);
		
		return (listEntity!=null);
	}
	public String getTableName(){
		return tableName;
	}
}
