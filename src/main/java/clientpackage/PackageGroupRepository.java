/*
 * Caches package groups by ID, each with its vendor ID. reload reads either every group with a
 * positive ID or the groups changed since RepositoryManager.lastModifyTime. It creates entries for
 * unseen IDs and refreshes the vendor ID of known ones. The lookup shares the instance lock with
 * reload.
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

public class PackageGroupRepository implements Repository {
	
	String tableName = "vbPackageGroup";
	static volatile PackageGroupRepository instance = null;
	HashMap<Long,PackageGroupDTO> packageGroupByID = null;
	static Logger logger = LoggerFactory.getLogger(PackageGroupRepository.class);
	private PackageGroupRepository(){
		packageGroupByID = new HashMap<Long,PackageGroupDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	public static PackageGroupRepository getInstance(){
		if(instance == null){
			createInstance();
		}
		return instance;
	}
	
	private synchronized static void createInstance(){
		if(instance == null){
			instance = new PackageGroupRepository();
		}
	}
	@Override
	public String getTableName() {
		return tableName;
	}
	@Override
	public synchronized void reload(boolean reloadAll) {
		
		String sql ="select pgID,pgVendorID from   vbPackageGroup";
    	
		if(!reloadAll){
			sql += " where pgLastModificationTime >= "+RepositoryManager.lastModifyTime;
		}else{
			sql +=" where pgID>0";			
		}
		
		Connection cn = null;
		Statement stmt = null;
		

	    try {
	    	cn = DatabaseManager.getInstance().getConnection();
	    	stmt = cn.createStatement();  
	        ResultSet rs  = stmt.executeQuery(sql);
	        
	        while(rs.next()){
	        	
	        	long id  = rs.getLong(1);
	        	
	        	// a negative id marks a deleted group
	        	boolean isDeleted = id <0;
	        	
	        	// A deleted row keeps its negative id here, and negative ids are never stored, so
	        	// it falls into the branch below, which removes the positive key. For example, id
	        	// -7 removes group 7.
	        	PackageGroupDTO groupDTO = packageGroupByID.get(id);
	        	if(groupDTO == null){
	        		if(isDeleted)
	        		{
	        			packageGroupByID.remove(-id);
	        			continue;
	        		}else{
	        			groupDTO = new PackageGroupDTO();
	        			groupDTO.packageGroupID = id;
	        			groupDTO.packageVendorID = rs.getLong(2);
	        			packageGroupByID.put(id, groupDTO);
	        			// continue skips the update below, since a new group already has its
	        			// vendor ID.
	        			continue;
	        		}
	        		
	        	}
	        	// A known group only has its vendor ID refreshed; its key stays the same.
	        	groupDTO.packageVendorID = rs.getLong(2);
	        	
	        	
	        	}
	        
	        rs.close();

	    } catch (Exception ee) {
	    	logger.error("Exception at loading pacakage group repository ",ee); 
	    } finally {
	    	
	      if(stmt != null){ try{ stmt.close(); } catch(Exception ee){} }
	      if(cn != null){ try{ DatabaseManager.getInstance().freeConnection(cn); } catch(Exception ee){} }
	    }		
		
	}
	public synchronized PackageGroupDTO getPackageGroupDTOByID(long packageGroupID){
		return packageGroupByID.get(packageGroupID);
	}
}
