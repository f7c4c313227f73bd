/*
 * Caches rows of vbDIDOutgoing in memory as DIDOutgoingDTO objects, indexed both by numeric ID and
 * by number string. The single instance is created lazily through getInstance and registers itself
 * with RepositoryManager when constructed. reload either reads all undeleted rows or only rows
 * modified since RepositoryManager.lastModifyTime, and patches the two maps in place rather than
 * rebuilding them. The two getters and reload are synchronized on the instance, so a caller of a
 * getter never sees a reload halfway through.
 */
package did;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class OutgoingDIDRepository implements Repository {
	Logger logger = LoggerFactory.getLogger(OutgoingDIDRepository.class);
	
	static OutgoingDIDRepository outgoingDIDRepository=null;
	/**
	 * Both maps point at the same DTO objects, so a field updated through one index is visible
	 * through the other.
	 */
	HashMap<Long,DIDOutgoingDTO> outgoingDTOByDIDID;
	HashMap<String,DIDOutgoingDTO> outgoingDTOByDIDNo;
	private OutgoingDIDRepository()
	{
		outgoingDTOByDIDID=new HashMap<Long,DIDOutgoingDTO>();
		outgoingDTOByDIDNo=new HashMap<String,DIDOutgoingDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	public static OutgoingDIDRepository getInstance()
	{
		// The synchronized helper checks again, so two threads racing here still build only one
		// instance.
		if(outgoingDIDRepository==null)
			createOutgoingDIDRepository();
			
		return outgoingDIDRepository;
	}
	private static synchronized void createOutgoingDIDRepository()
	{
		if(outgoingDIDRepository==null)
		{
			outgoingDIDRepository=new OutgoingDIDRepository();
		}
	}
	@Override
	public String getTableName()
	{
		return "vbDIDOutgoing";
	}
	@Override
	public synchronized void reload (boolean reloadAll) 
	{
		String sql = " select ogID, ogNO, ogType,ogBuyingRateID,ogIsDeleted,ogAddedBy,ogIsAssigned from vbDIDOutgoing ";
		// An incremental reload also reads deleted rows so it can drop them from the maps, while a
		// full reload filters them out in SQL.
		if(!reloadAll)
			sql=sql+" where ogLastModificationTime >= "+RepositoryManager.lastModifyTime;
		else
			sql=sql+" where ogIsDeleted=0";
		Connection cn=null;
		
		Statement stmt=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) 
			{
				long didID = rs.getLong(1);
				boolean isDeleted = rs.getBoolean(5);
				String didNo = rs.getString(2);
				// An existing DTO is reused, not replaced, so objects already handed out by the
				// getters see the new field values.
				DIDOutgoingDTO outgoingDTO = outgoingDTOByDIDID.get(didID);
				if (outgoingDTO == null)
				{
					 if(isDeleted)
						continue;
					 outgoingDTO = new DIDOutgoingDTO();
				     outgoingDTOByDIDID.put(didID, outgoingDTO);
					 outgoingDTOByDIDNo.put(didNo, outgoingDTO);
				}
				else
				{
					if (isDeleted)
					{
						outgoingDTOByDIDID.remove(didID);
						outgoingDTOByDIDNo.remove(outgoingDTO.didNo);
						continue;
					}
					// If the number changed, for example from "100" to "200", the "100" key is
					// removed and "200" now points to the same DTO.
					if (!didNo.equals(outgoingDTO.didNo))
					{
						outgoingDTOByDIDNo.remove(outgoingDTO.didNo);
						outgoingDTOByDIDNo.put(didNo, outgoingDTO);
					}
				}
				// Fields are written for new and existing rows alike; a new DTO gets its values
				// only here, after being put in both maps.
				outgoingDTO.didID = didID;
				outgoingDTO.didNo = didNo;
				outgoingDTO.didType = rs.getInt(3);
				outgoingDTO.buyingRateID = rs.getLong(4);
				outgoingDTO.addedBy = rs.getLong(6);
				outgoingDTO.isAssigned=rs.getInt(7);
				
			}
			rs.close();
			
		}
		catch(Exception ee)
		{
			logger.error("Exception at loading DID Rate Repository",ee);
		}
		finally
		{
			if(stmt!=null)
				try{stmt.close();}catch(Exception e){}
			if(cn!=null)
				try{DatabaseManager.getInstance().freeConnection(cn);}catch(Exception e){}
		}
	}
	public synchronized DIDOutgoingDTO getDIDOutgoingDTOByDidNo(String didNo){
		return outgoingDTOByDIDNo.get(didNo);
	}
	public synchronized DIDOutgoingDTO getDIDOutgoingDTOByDidID(long didID){
		return outgoingDTOByDIDID.get(didID);
	}

}
