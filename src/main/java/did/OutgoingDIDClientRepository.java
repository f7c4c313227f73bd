/*
 * Caches outgoing DID client assignments from vbDIDOutgoingClient by row ID, and indexes each one
 * by its DID's type from OutgoingDIDRepository: type 0 DIDs keep a list per DID, others one entry
 * per "didID;accountID" key. A full reload reads live rows only and does not clear the maps; an
 * incremental one reads rows changed since lastModifyTime and purges deleted ones from every
 * index. Entries are updated in place but indexed only when first created.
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

public class OutgoingDIDClientRepository implements Repository {

	Logger logger = LoggerFactory.getLogger(OutgoingDIDClientRepository.class);
	

	static OutgoingDIDClientRepository outgoingDIDClientRepository = null;
	
	HashMap<Long,DIDOutgoingClientDTO> outgoingDIDClientDTOByID = new HashMap<Long,DIDOutgoingClientDTO>();
	HashMap<Long, ArrayList<DIDOutgoingClientDTO>> forwardNumberMapbyDidID = new HashMap<Long,ArrayList<DIDOutgoingClientDTO>>();
	HashMap<String, DIDOutgoingClientDTO> multiplexMapByDidAndClientID = new HashMap<String,DIDOutgoingClientDTO>();
	
	private OutgoingDIDClientRepository()
	{
		RepositoryManager.getInstance().addRepository(this);		
	}
	
	public static OutgoingDIDClientRepository getInstance()
	{
		if(outgoingDIDClientRepository==null)
		{
			createOutgoingDIDClientRepository();
		}
		return outgoingDIDClientRepository;
	}
	
    private static synchronized void createOutgoingDIDClientRepository()
    {
		if (outgoingDIDClientRepository == null) 
		{
			outgoingDIDClientRepository = new OutgoingDIDClientRepository();
		}
    }
	
	@Override
	public String getTableName() {
		return "vbDIDOutgoingClient";
	}
	
	@Override
	public synchronized void reload( boolean reloadAll ) {
		long outgoingClientDIDID;
		long didID;
		long accountID;
		boolean isDeleted;
		DIDOutgoingClientDTO outgoingClientDTO;
		DIDOutgoingDTO dto;
		String sql = " select ogcID, ogcDIDID, ogcAccountID,ogcAssignedNumber,ogcStatus,ogcRateID,ogcIsDeleted from vbDIDOutgoingClient ";
		if(!reloadAll){
			sql=sql + " where ogcLastModificationTime >= " + RepositoryManager.lastModifyTime ;
		} else {
			sql += " where ogcIsDeleted=0";
		}
		Connection cn = null;
		Statement stmt=null;
		ResultSet rs=null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			
			while(rs.next()){
				outgoingClientDIDID = rs.getLong(1);
				didID = rs.getLong(2);
				accountID = rs.getLong(3);
				isDeleted = rs.getBoolean(7);
				
				outgoingClientDTO= outgoingDIDClientDTOByID.get(outgoingClientDIDID);
				// The entry is removed wherever it was placed, since a later change of its DID or
				// account does not move it and the cached didID and clientID then differ from the
				// keys it was indexed under.
				if(isDeleted){
					if(outgoingClientDTO!=null){
						outgoingDIDClientDTOByID.remove(outgoingClientDIDID);
						for(ArrayList<DIDOutgoingClientDTO> list : forwardNumberMapbyDidID.values()){
							list.remove(outgoingClientDTO);
						}
						forwardNumberMapbyDidID.values().removeIf(ArrayList::isEmpty);
						// Removing from the map's values drops the first mapping that holds this
						// DTO.
						multiplexMapByDidAndClientID.values().remove(outgoingClientDTO);
					}
					continue;
				}
				if(outgoingClientDTO==null ){
					outgoingClientDTO = new DIDOutgoingClientDTO();
					outgoingDIDClientDTOByID.put(outgoingClientDIDID,outgoingClientDTO);
					// If OutgoingDIDRepository does not know this DID yet, the entry is cached by
					// ID but lands in neither index, and later reloads will not add it.
					dto = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidID(didID);
					if(dto!=null){
						// didType 0 is forwarding, anything else is keyed by DID and client
						if(dto.didType==0){
							ArrayList<DIDOutgoingClientDTO> list = forwardNumberMapbyDidID.computeIfAbsent(didID, k->new ArrayList<DIDOutgoingClientDTO>());
							list.add(outgoingClientDTO);
						} else{
							// The key format must match getDIDOutgoingDTOByDidAndClientID; DID 12
							// and account 34 give "12;34".
							multiplexMapByDidAndClientID.put(didID +";"+accountID, outgoingClientDTO);
						}
					}
				}
				
				outgoingClientDTO.outgoingclienttableID=outgoingClientDIDID;
				outgoingClientDTO.didID = didID;
				outgoingClientDTO.clientID = accountID;
				outgoingClientDTO.assignedNumber = rs.getString(4);
				outgoingClientDTO.status=rs.getInt(5);
				outgoingClientDTO.rateID=rs.getLong(6);
				
			}
			rs.close();
			
		}catch (Exception ee){
			logger.error("Exception at loading DID Rate Repository",ee);
		} finally {
			if(stmt!=null){
				try { stmt.close(); } catch (Exception e) { }
			}
			if(cn!=null){
				try { DatabaseManager.getInstance().freeConnection(cn); } catch (Exception e) { }
			}
		}
		
	}
	
	/**
	 * Returns the list held in the map itself, or null when the DID has no forwarding clients.
	 */
	public synchronized ArrayList<DIDOutgoingClientDTO> getDIDOutgoingDTOByDidID(long didID){
		return forwardNumberMapbyDidID.get(didID);
	}
	
	public synchronized DIDOutgoingClientDTO getDIDOutgoingDTOByDidAndClientID(long didId,long clientID){
		String key = didId +";" + clientID; 
		return multiplexMapByDidAndClientID.get(key);
	}
}
