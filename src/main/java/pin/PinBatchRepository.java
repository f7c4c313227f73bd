/*
 * Caches PIN batch settings by batch ID: activation time, type, whether multiple calls are
 * allowed, and an optional list of allowed source IPs. reload updates PinBatchDTO objects in
 * place, so references callers already hold see the new values. getPinBatch and isIpAllowed read
 * the cache under the same lock.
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

public class PinBatchRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(PinBatchRepository.class);
	/**
	 * Keys are batch IDs. A batch leaves the map only when a delta reload returns it as deleted,
	 * because a full reload does not clear the map.
	 */
	HashMap<Long,PinBatchDTO> pinBatchByID;	
	static PinBatchRepository pinBatchRepository=null;
    String tableName= "vbPinBatch";
    
    private PinBatchRepository(){
    	pinBatchByID = new HashMap<Long,PinBatchDTO>(256,1.0f);
    	RepositoryManager.getInstance().addRepository(this);
    }
    
	public static PinBatchRepository getInstance(){
		
		if(pinBatchRepository==null){
			createPinBatchRepository();
		}
		return pinBatchRepository;
	}

	private static synchronized void createPinBatchRepository(){
		
		if(pinBatchRepository==null){
			pinBatchRepository = new PinBatchRepository();
		}
		
	}

	@Override
	public synchronized void reload(boolean reloadAll) {		
		Statement stmt= null; 
		Connection connection=null;
		try {
			String sql="select pbID, pbActivationTime, pbType, pbAllowMultiCall,pbIsDeleted,pbAllowedSrcIPs from vbPinBatch";
			// A full reload reads live batches only. A delta reload reads every batch changed
			// since RepositoryManager.lastModifyTime, deleted ones included.
			if(!reloadAll)
				sql +=" where pbLastModificationTime >="+RepositoryManager.lastModifyTime;
			else
				sql +=" where pbIsDeleted =0";
			
			connection=DatabaseManager.getInstance().getConnection();
			stmt= connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			
			while(resultSet.next()){
				long pinBatchID= resultSet.getLong("pbID");
				boolean isDeleted= resultSet.getBoolean("pbIsDeleted");
				// An unknown batch flagged deleted is skipped. An unknown live batch gets a new
				// DTO. A known batch flagged deleted is removed. A known live batch is overwritten
				// in place.
				PinBatchDTO row= pinBatchByID.get(pinBatchID);
				
				if(row==null){
					if(isDeleted)
						continue;
					row = new PinBatchDTO();
					pinBatchByID.put(pinBatchID, row);
				}else if(isDeleted){
					pinBatchByID.remove(pinBatchID);
					continue;
				}
				
				row.setPinBatchID(pinBatchID);
				row.setActivationTime(resultSet.getLong("pbActivationTime"));
				row.setPinType(resultSet.getLong("pbType"));
				row.m_multiCallAllow=resultSet.getInt("pbAllowMultiCall")==1;
				
				String ips= resultSet.getString(6); 
				if(ips!=null && ips.trim().length()>0){
					if(row.allowedIPMap==null)
						row.allowedIPMap= new HashMap<String,String>();
					else
						row.allowedIPMap.clear();
					// The parts are not trimmed, so a stray space becomes part of the stored
					// address.
					String[] iplist= ips.split(";");
					for(int i=0;i<iplist.length; i++)
						row.allowedIPMap.put(iplist[i], iplist[i]);
				}else
					row.allowedIPMap=null;
			}
			resultSet.close();

		}catch(Exception ex){
			logger.error("Error while getting all pin Batch", ex);			
		}finally{
			if(stmt!=null){
				try{ stmt.close(); }catch(Exception e) {}
			}

			if(connection!=null){
				try{ DatabaseManager.getInstance().freeConnection(connection); }catch(Exception e){}
			}
		}		
	}

	public synchronized PinBatchDTO getPinBatch(long id){
		return pinBatchByID.get(id);
	}
	public String getTableName(){
		return tableName;
	}
	
	/**
	 * Returns true when the batch has no IP list. Otherwise the IP must equal one stored entry
	 * exactly.
	 */
	public synchronized boolean isIpAllowed(long batchId, String ip){
		PinBatchDTO dto=pinBatchByID.get(batchId);
		if(dto.allowedIPMap==null){
			return true;
		}
		return dto.allowedIPMap.containsKey(ip);
	}
}
