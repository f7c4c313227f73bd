/*
 * Keeps every vbSpeedDialInfo row in memory as a map from "accountID;speedDialCode" to phone
 * number, rebuilt in full by each reload and read by getSpeedDialNumberByClientAndDialCode; both
 * lock the shared instance.
 */
package speeddial;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class SpeedDialRepository implements Repository{
	 
	static Logger logger=LoggerFactory.getLogger(SpeedDialRepository.class);
	/**
	 * Public and static, yet created in the private constructor, so it is null until getInstance
	 * has run once.
	 */
	public static HashMap<String,String> speedDialInfoMap;
	static SpeedDialRepository speedDialRepository=null;
	String tableName="vbSpeedDialInfo";
	
	private SpeedDialRepository()
	{
		speedDialInfoMap= new HashMap<String, String>();
		RepositoryManager.getInstance().addRepository(this);
		
	}
	
	public static SpeedDialRepository getInstance()
	{
		if(speedDialRepository==null)
			createSpeedDialRepository();
		
		return speedDialRepository;
	}
	
	private synchronized static void createSpeedDialRepository()
	{
		if(speedDialRepository==null)
		{
			speedDialRepository= new SpeedDialRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select sdAccountID, sdNumber,sdPhoneNumber  from vbSpeedDialInfo";
		Connection connection=null;
		Statement stmt=null;
		ResultSet resultSet=null;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			
		
			resultSet = stmt.executeQuery(sql);
			
			// Cleared only after the query returns, so a failed query keeps the old entries, while
			// a failure during row reading leaves the map partly filled.
			speedDialInfoMap.clear();
			
			while(resultSet.next())
			{
				long accountID = resultSet.getLong(1);
				String speedDialCode = resultSet.getString(2);
				String speedDialPhoneNumber = resultSet.getString(3);
				
				// key format: accountID;speedDialCode
				speedDialInfoMap.put(accountID+";"+speedDialCode, speedDialPhoneNumber);
			}
			resultSet.close();
		}
		catch(Exception ex)
		{
			logger.error("Error while getting speed dial information",ex);
		}
		finally
		{
			try
			{
				// If getConnection failed, stmt is null; the Throwable catch absorbs that so the
				// connection step still runs.
				stmt.close();
			}catch (Throwable e) {}
			try
			{
				if(connection!=null)
					DatabaseManager.getInstance().freeConnection(connection);

			}catch (Throwable e) {}
			
			
		}
		
	}
	public synchronized String getSpeedDialNumberByClientAndDialCode(long accountID,String speedDialCode) {
		// Example: account 42 with code "5" gives key "42;5"; an unknown pair returns null.
		String key=accountID+";"+speedDialCode;
		return speedDialInfoMap.get(key);
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	

}
