/*
 * Holds every pairing of PIN batch and gateway IP, read from vbGatewayPinBatch joined to
 * vbSharedSecret, and answers whether a given pair exists. reload rebuilds the whole set on every
 * call, whatever reloadAll says. reload and checkGateway lock the single instance, so a check
 * never sees a half-built set.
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

public class GatewayPinBatchRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(GatewayPinBatchRepository.class);
	/**
	 * Only the presence of a key matters to callers. The value repeats the IP.
	 */
	HashMap<String,String> gatewayIPByBatchIDAndIP; // Key is batchID;IP	
	static GatewayPinBatchRepository gatewayPinBatchRepository=null;
    String tableName= "vbGatewayPinBatch";
    
    private GatewayPinBatchRepository(){
    	gatewayIPByBatchIDAndIP = new HashMap<String,String>(100,1.0f);
    	RepositoryManager.getInstance().addRepository(this);
    }
    
	public static GatewayPinBatchRepository getInstance(){
		
		if(gatewayPinBatchRepository==null){
			createGatewayPinBatchRepository();
		}
		return gatewayPinBatchRepository;
	}

	private static synchronized void createGatewayPinBatchRepository(){
		
		if(gatewayPinBatchRepository==null){
			gatewayPinBatchRepository = new GatewayPinBatchRepository();
		}
		
	}

	@Override
	public synchronized void reload(boolean reloadAll) {		
		Connection connection = null;
		Statement stmt = null;
		
		try {
			connection= DatabaseManager.getInstance().getConnection();
			stmt= connection.createStatement();
			// Clearing happens before the query, so a failed query leaves no gateway pairs until
			// the next successful reload.
			gatewayIPByBatchIDAndIP.clear();
			// The join links each batch's gpbGatewayID to the id in vbSharedSecret and takes that
			// row's ip.
			String querygw= "select gpbPinBatchID, ip from vbGatewayPinBatch, vbSharedSecret where gpbGatewayID = id";
			ResultSet resultSet = stmt.executeQuery(querygw);
			while(resultSet.next()){
				long batchID=resultSet.getLong(1);
				String ip = resultSet.getString(2);
				gatewayIPByBatchIDAndIP.put(batchID+";"+ip, ip);				
			}
			resultSet.close();
		}catch(Exception ex){
			logger.error("Error while getting all gatewayPinBatchID", ex);			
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
	 * Succeeds only when the key's batch ID and IP text match a stored pair exactly.
	 */
	public synchronized boolean checkGateway(String Key){
		
		String listEntity = gatewayIPByBatchIDAndIP.get(Key);
		
		return (listEntity!=null);
	}
	public String getTableName(){
		return tableName;
	}
}
