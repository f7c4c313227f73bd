/*
 * Caches package definitions by package ID. A full reload reads only packages not marked deleted.
 * An incremental reload reads packages changed since RepositoryManager.lastModifyTime and uses the
 * deleted flag to drop cached entries. Lookups and reloads are synchronized on the single
 * instance, so they never run at the same time.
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

public class PackageRepository implements Repository {

	Logger logger = LoggerFactory.getLogger(PackageRepository.class);
	 static PackageRepository packageRepository = null;
   private String t_Name = "vbPackage";
   HashMap<Long,PackageDTO> packageDTOByID = new HashMap<Long,PackageDTO>();
   
   private PackageRepository(){
   	packageDTOByID = new HashMap<Long,PackageDTO>();
       RepositoryManager.getInstance().addRepository(this);
   }
   
   public static PackageRepository getInstance(){
       if (packageRepository == null) {
       	createPackageRepository();
       }
       return packageRepository;
   }
   private synchronized static void createPackageRepository(){
       if (packageRepository == null) {
    	   packageRepository = new PackageRepository();
       }
   }
   @Override
   public String getTableName() {
      return t_Name;
   }
   /**
    * Returns the shared cached object rather than a copy, so later reloads change its fields in
    * place.
    */
   public synchronized PackageDTO getPackageDTOByID(long packageID){
		return packageDTOByID.get(packageID);
	}
   @Override
   public synchronized void reload(boolean reloadAll) {
   	Connection connection = null;
   	Statement stmt = null;
   	ResultSet resultSet = null;
   	try {
    	// Columns are read by position below, so the order of this list must be kept.
    	String sql = "select pkgID,pkgValue,pkgRegAmount,pkgPeriod,pkgStartDate,pkgEndDate,pkgStatus,pkgIsDeleted,pkgRatePlanID,pkgActivationShortCode,pkgGroupID,pkgNumberOfAllowedPhoneNumber,pkgType,pkgName,pkgMin,pkgRoutingPrefix,pkgGroupID from vbPackage";
    	if(reloadAll)
    	{
    		sql += " where pkgIsDeleted=0";
    	}else {
    		sql += " where pkgLastModificationTime>=" + RepositoryManager.lastModifyTime;		
    	}
    	connection = DatabaseManager.getInstance().getConnection();
	  	stmt = connection.createStatement();  
	  	resultSet = stmt.executeQuery(sql);
	  	PackageDTO row = null;
	  	boolean isDeleted = false;
	  	
	  	while(resultSet.next()) {
	  		// On a full reload this flag is always false, because of the pkgIsDeleted=0 filter.
	  		isDeleted = resultSet.getBoolean(8);
	  		long packageID = resultSet.getLong(1);
	  		row = packageDTOByID.get(packageID);
	  		// An unknown package that is already deleted is skipped. A known one is removed from
	  		// the map, but its fields are still copied below, so anyone holding that object sees
	  		// m_isDeleted set.
	  		if(row == null) {
	  			if(isDeleted) continue;
	  			row = new PackageDTO();
	  			packageDTOByID.put(packageID,row);
	  		} else {
	  			if(isDeleted) {
	  				packageDTOByID.remove(packageID);
	  			}
	  		}
	  		// Every field is overwritten from the row, so a changed package is fully replaced on
	  		// an incremental reload.
	  		row.packageID = resultSet.getLong(1);
	  		row.packageValue = resultSet.getDouble(2);
	  		row.packageRegValue = resultSet.getDouble(3);
	  		row.packagePeriod = resultSet.getInt(4);
	  		row.packageActivationTime = resultSet.getLong(5);
	  		row.packageDeActivationTime = resultSet.getLong(6);
	  		row.packageStatus = resultSet.getInt(7);
	  		row.m_isDeleted = resultSet.getBoolean(8);
	  		row.packageRatePlanID = resultSet.getLong(9);
	  		row.packageActivationCode = resultSet.getInt(10);
	  		row.packageGroupID = resultSet.getLong(11);
	  		row.noOfAllowedPhoneNumber = resultSet.getInt(12);
	  		row.packageType = resultSet.getInt(13);
	  		row.packageName = resultSet.getString(14);
	  		row.packageMin = resultSet.getInt(15);
	  		row.packageRoutingPrefix = resultSet.getString(16);
	  		
	  	}
	  	resultSet.close(); 
	  	stmt.close();
  	} catch(Exception ex) {
  		logger.error("Error while getting Package information",ex);
  	} finally {
  		// The statement is closed here even if the loop failed, and the connection is returned to
  		// the database manager; any Throwable from either is ignored.
  		try{stmt.close();}catch(Throwable t){}
		try{DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable t){}
  	}
   }
}
