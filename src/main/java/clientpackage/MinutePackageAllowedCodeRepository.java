/*
 * Caches the destination IDs each package allows, grouped by package ID. reload reads either every
 * mapping with a positive ID or the mappings changed since RepositoryManager.lastModifyTime,
 * oldest change first. Each row is applied as an add, or as a removal when its ID is negative. The
 * getter returns a copy under the same lock that reload holds while it changes the lists.
 */
package clientpackage;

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

public class MinutePackageAllowedCodeRepository implements Repository {
	
	Logger logger = LoggerFactory.getLogger(MinutePackageAllowedCodeRepository.class);
	 static volatile MinutePackageAllowedCodeRepository minutePackageAllowedCodeRepository = null;
    private String t_Name = "vbMinPackAllowedDestination";
    /**
     * No empty list is kept: a removal that empties a list also drops its package key, so a
     * missing key means the package has no destinations.
     */
    HashMap<Long,ArrayList<Long>> allowedDestIDListByPackageID = null;
    private MinutePackageAllowedCodeRepository(){
    	allowedDestIDListByPackageID = new HashMap<Long,ArrayList<Long>>();
        RepositoryManager.getInstance().addRepository(this);
    }
    
    public static MinutePackageAllowedCodeRepository getInstance(){
        if (minutePackageAllowedCodeRepository == null) {
        	createMinutePackageAllowedCodeRepository();
        }
        return minutePackageAllowedCodeRepository;
    }
    private synchronized static void createMinutePackageAllowedCodeRepository(){
        if (minutePackageAllowedCodeRepository == null) {
        	minutePackageAllowedCodeRepository = new MinutePackageAllowedCodeRepository();
        }
    }
    @Override
    public String getTableName() {
       return t_Name;
    }
    
    @Override
    public synchronized void reload(boolean reloadAll) {
    	
    	
    	String sql = " SELECT mpaID, mpaPackageID, mpaDestID "
    			+ " FROM vbMinPackAllowedDestination";
    	

    	if(reloadAll){
    		sql += " where mpaID >0";
    	}else{
    		// Sorting incremental rows by modification time ascending applies the changes in the
    		// order they were made, so the last change to a mapping decides its state.
    		sql += " where mpaLastModificationTime >= "+RepositoryManager.lastModifyTime+" order by mpaLastModificationTime asc";
    	}
    	
        Connection cn = null;
        Statement stmt = null;

        try {
        	cn = DatabaseManager.getInstance().getConnection();
        	stmt = cn.createStatement();  
            ResultSet rs  = stmt.executeQuery(sql);
            
            while(rs.next()){
            	
            	long mapID             = rs.getLong(1);
            	long packageID         = rs.getLong(2);
            	long destID            = rs.getLong(3);
                // A full reload filters on mpaID > 0, so only incremental reloads see deleted
                // mappings.
                boolean isDeleted  = mapID <0;
                
            	    
                ArrayList<Long> destIDList = allowedDestIDListByPackageID.get(packageID);
                
                if(isDeleted){// deleted
                	if(destIDList != null){
                		// destID is boxed to Long here, so this calls remove(Object) and drops the
                		// matching value, not the element at that index.
                		destIDList.remove(destID);
                		if(destIDList.size() ==0){
                			allowedDestIDListByPackageID.remove(packageID);
                		}
                	}

            		continue;
                	
                }
                
                if(destIDList == null){
                	destIDList = new ArrayList<Long>();
                	allowedDestIDListByPackageID.put(packageID, destIDList);
                }
                // The contains check stores each destination at most once per package, so reading
                // an unchanged row again does not duplicate it.
                if(!destIDList.contains(destID)){
                	destIDList.add(destID);
                }
              		
            
        
            }
            rs.close();

        } catch (Exception ee) {
        	logger.error("Exception at loading Minute  Package destination Repository",ee); 
        } finally {
        	
          if(stmt != null){ try{ stmt.close(); } catch(Exception ee){} }
          if(cn != null){ try{ DatabaseManager.getInstance().freeConnection(cn); } catch(Exception ee){} }
        }
    }
    
    /**
     * Returns a copy of the cached list, so a reload cannot change it under the caller, or null
     * when the package has no destinations.
     */
    public synchronized ArrayList<Long> getAllowedDestinationListByPackageID(long packageID){
    	ArrayList<Long> list = allowedDestIDListByPackageID.get(packageID);
    	return list == null ? null : new ArrayList<Long>(list);
    }
}
