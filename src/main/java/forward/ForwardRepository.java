/*
 * Holds the forwarding number for each account, read from rows of vbForward whose frStatus is 1.
 * Unlike the incremental repositories, reload ignores reloadAll and rebuilds the whole map on
 * every call. The single instance is created through getInstance and registers itself with
 * RepositoryManager.
 */
package forward;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ForwardRepository implements Repository 
{
	static Logger logger = LoggerFactory.getLogger (ForwardRepository.class);
	public static  HashMap<Long, String> forwardInfoMap;
	
	static ForwardRepository forwardRepository=null;
	
	String tableName="vbForward";
	

	@Override
	public String getTableName() {
	return tableName;
	}
	private ForwardRepository()
	{
		forwardInfoMap=new HashMap<Long, String>();
		RepositoryManager.getInstance().addRepository(this);
	}
	public static ForwardRepository getInstance()
	{
		if(forwardRepository==null)
			createForwardRepository();	
		return forwardRepository;
	}
	
	private static synchronized void createForwardRepository()
	{
		if(forwardRepository==null)
		{
			forwardRepository=new ForwardRepository();
		}
	}
	
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql = "select frAccountID, frNumber  from vbForward where frStatus=1";
		Connection connection=null;
		Statement stmt=null;ResultSet resultSet=null;
		
		try
		{
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);
			// Cleared only after the query has succeeded, so a failed connection or query leaves
			// the previous map intact.
			forwardInfoMap.clear();
			while(resultSet.next())
			{
				long accountID=resultSet.getLong(1);
				String forwardNumber=resultSet.getString(2);
				// If an account has several active rows, the row read last wins, because put
				// overwrites the earlier number.
				forwardInfoMap.put(accountID, forwardNumber);
			}
			resultSet.close();
			
		}catch(Exception ex)
		{
			logger.error("Error while getting forward information",ex);
		}finally
		{
			try{if(stmt!=null)stmt.close();}catch(Throwable e){}
			try{if(connection!=null)DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable e){}
		}
	}
	/**
	 * Returns null for an account with no active forward.
	 */
	public synchronized String getForwardedNumberForClient(long accountID){
		return forwardInfoMap.get(accountID);
	}

}
