/*
 * Caches DID rates (ID, type, cost) from vbDIDRate by ID. A full reload reads every row; otherwise
 * only rows changed since RepositoryManager.lastModifyTime are read. Entries are updated in place
 * and never removed, so rows gone from the table stay cached after a full reload. A single lazy
 * instance is registered with RepositoryManager.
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

public class DIDRateRepository implements Repository{

	Logger logger = LoggerFactory.getLogger(DIDRateRepository.class);
	
	static DIDRateRepository didRateRepository = null;

	HashMap<Long,DidRateDTO> rateDTOByID = null;

	private DIDRateRepository()
	{
		rateDTOByID = new HashMap<Long,DidRateDTO>();
		RepositoryManager.getInstance().addRepository(this);		
	}	
	
	public static DIDRateRepository getInstance()
	{
		if(didRateRepository==null)
		{
			createDIDRateRepository();
		}
		return didRateRepository;
	}
	
    private static synchronized void createDIDRateRepository()
    {
		if (didRateRepository == null) 
		{
            didRateRepository = new DIDRateRepository();
		}
    }
    
	@Override
	public String getTableName() {
		return "vbDIDRate";
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		long rateID;
		String sql = " select drID, drType, drCost from vbDIDRate ";
		if(!reloadAll){
			// lastModifyTime is joined into the SQL as its string form.
			sql=sql + " where drLastModificationTime >= " + RepositoryManager.lastModifyTime ;
		}
		Connection cn = null;
		Statement stmt=null;
		ResultSet rs=null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			
			while(rs.next()){
				rateID = rs.getLong(1);
				// An existing DTO is reused, so callers holding it see the new type and cost after
				// reload.
				DidRateDTO didRateDTO = rateDTOByID.computeIfAbsent(rateID, k -> new DidRateDTO());
				didRateDTO.id=rateID;
				didRateDTO.rateType=rs.getInt(2);
				didRateDTO.cost=rs.getDouble(3);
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
	 * Returns null for an ID no reload has read.
	 */
	public synchronized DidRateDTO getDIDRateByID(long rateID){
		return rateDTOByID.get(rateID);
	}
	
}
