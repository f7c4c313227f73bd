/*
 * Caches destinations from vbDestination in memory, indexed by numeric ID and by code, and finds
 * the longest cached code that starts a dialed number. A single lazily created instance registers
 * itself with RepositoryManager when constructed. reload either rebuilds the maps from live rows
 * or applies rows changed since RepositoryManager.lastModifyTime. The maximum code length it
 * records bounds the prefix search. Reload and both lookups synchronize on the instance.
 */
package destination;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class DestinationRepository implements Repository{

	static Logger logger = LoggerFactory.getLogger(DestinationRepository.class);
	
	
	/**
	 * Never reset, so it holds the longest code read by any reload since construction, including
	 * codes later dropped.
	 */
	private int m_maxDestinationCodeLength ;
	
	public int getMaxDestinationCodeLength() {
		return m_maxDestinationCodeLength;
	}

	/**
	 * Both maps hold the same DTO objects, so an update through one is seen through the other.
	 */
	HashMap<Long,DestinationDTO> destinationByID;
	HashMap<String,DestinationDTO> destinationByCode;
	
	
	
	private static DestinationRepository destinationRepository = null;
	String tableName = "vbDestination"; 
	
	private DestinationRepository()
	{
		m_maxDestinationCodeLength=0;
		destinationByID =  new HashMap<>();
		destinationByCode =  new HashMap<>();
		RepositoryManager.getInstance().addRepository(this);		

	}	
	
	/**
	 * The unlocked null check is repeated inside the synchronized creator, so two threads racing
	 * past it still construct one instance.
	 */
	public static DestinationRepository getInstance()
	{
		if(destinationRepository==null)
		{
			createDestinationRepository();
		}
		return destinationRepository;
	}
	
    private static synchronized void createDestinationRepository()
    {
		if (destinationRepository == null) 
		{
            destinationRepository = new DestinationRepository();
		}
    }

	@Override
	public synchronized void reload(boolean reloadAll) {
		long destinationID=0;
		String destCode=null;
		boolean isDeleted=false;
		DestinationDTO row;
		String sql = "select dtDestID,dtDestCode,dtIsDeleted,dtDestName  from vbDestination ";
		// A full reload reads only live rows, and the maps keep only what it reads. Otherwise it
		// reads rows changed since RepositoryManager.lastModifyTime, which may include deleted ones.
		if(reloadAll){
			sql=sql +" where dtIsDeleted=0 ";
		}else{
			sql=sql + " where dtLastModificationTime >=" + RepositoryManager.lastModifyTime;
		}
		
		Connection connection = null;
		Statement stmt=null;
		ResultSet resultSet =null;
		try {			
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			if(reloadAll){
				destinationByID.clear();
				destinationByCode.clear();
			}

			while (resultSet.next()) {
				destinationID=resultSet.getLong(1);
				destCode=resultSet.getString(2);
				isDeleted=resultSet.getBoolean(3);
				
				// Rows are matched to the cache by ID; a deleted row with no cached entry is
				// simply skipped.
				row =destinationByID.get(destinationID);
				
				if(row==null){
					if(isDeleted){
						continue;
					}
					row = new DestinationDTO();
				}else{
					if(isDeleted){
						destinationByID.remove(destinationID);
						destinationByCode.remove(destCode);
						continue;
					}else{
						// When a cached destination's code changes, the old code key is dropped so
						// lookups by the old code stop finding it.
						if( ! destCode.equals(row.m_destinationCode))
						{
							destinationByCode.remove(row.m_destinationCode);
							destinationByCode.put(destCode, row);
						}
					}
				}
				
				row.setDestinationID(destinationID);
				row.m_destinationCode=destCode;
				row.m_destinationName=resultSet.getString(4);
				
				// For an existing row these puts replace the entry with the same object; for a new
				// row they add it.
				destinationByID.put(destinationID, row);
				destinationByCode.put(destCode, row);
				
				// Example: cached max 3, row code "8801" raises it to 4.
				if(row.m_destinationCode.length()> m_maxDestinationCodeLength){
					m_maxDestinationCodeLength=row.m_destinationCode.length();
				}
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting all destination",ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {}
		}
		
	}
	public synchronized DestinationDTO getDestination(long id){		
		return destinationByID.get(id);
	}
	
	public synchronized DestinationDTO getDestination(String destinationCode){		
		return destinationByCode.get(destinationCode);
	}
	
	// Longest known destination code that prefixes the dialed number
	public synchronized String getDestCodeForDialedNumber(String dialedNumber)
	{
		String destCode;
		DestinationDTO destDTO;
		// Tries prefixes from the longest possible down to one character. With max length 4,
		// dialed "8801712" and codes "880" and "88", "8801" misses and "880" is returned. An empty
		// dialed number skips the loop and yields null.
		int startPoint=getMaxDestinationCodeLength();
		if(startPoint > dialedNumber.length())
		{
			startPoint = dialedNumber.length();
		}
		for (int i = startPoint; i > 0; --i)
		{
			destCode=dialedNumber.substring(0, i);
			destDTO= destinationByCode.get(destCode);
			if(destDTO != null)
			{
				return destCode;
			}
		}
		return null;
	}
	
	@Override
	public String getTableName() {		
		return tableName;
	}
}
