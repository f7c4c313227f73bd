/*
 * Keeps, per account ID, the friends-and-family numbers read from vbFNFDetails, and answers
 * whether a dialed number belongs to an account. Each account's numbers are held in a HashMap
 * whose keys and values are the same string. With reloadAll the query reads only undeleted rows;
 * otherwise it reads rows modified since RepositoryManager.lastModifyTime, deleted ones included,
 * and adds or removes single numbers. Maps are never cleared, so each row only adds or removes one
 * number.
 */
package fnf;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class FNFRepository implements Repository {
	static Logger logger = LoggerFactory.getLogger (FNFRepository.class);
	/**
	 * Static, yet assigned in the constructor, so it is null until getInstance has run once.
	 */
	public static HashMap<Long, HashMap<String, String>> fnfNumberMapByAccountID;
	
	static FNFRepository fnfRepository=null;
	
	String tableName="vbFNFDetails";
	
	@Override
	public String getTableName() {
		return tableName;
	}
	private FNFRepository()
	{
		fnfNumberMapByAccountID=new HashMap<Long, HashMap<String,String>>();
		RepositoryManager.getInstance().addRepository(this);
	}
	public static FNFRepository getInstance()
	{
		if(fnfRepository==null)
			createFNFRepository();	
		return fnfRepository;
	}
	
	private static synchronized void createFNFRepository()
	{
		if(fnfRepository==null)
		{
			fnfRepository=new FNFRepository();
		}
	}
	
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql=null;
		
		if(reloadAll)
			sql = "select  fnfNumber, fnfIsDeleted, fnfAccountID from vbFNFDetails  where fnfIsDeleted=0";
		else
			sql = "select  fnfNumber, fnfIsDeleted, fnfAccountID from vbFNFDetails  where fnfModificationTime>="+RepositoryManager.lastModifyTime;
		Connection connection=null;
		Statement stmt=null;ResultSet resultSet=null;
		
		try
		{
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);
			
			while(resultSet.next())
			{
				String fnfNumber = resultSet.getString(1);
				boolean isDeleted = resultSet.getBoolean(2);
				long accountID=resultSet.getLong(3);
				
				HashMap<String, String> fnfNumberMap = fnfNumberMapByAccountID.get(accountID);
				// An account without a set gets one only for a live row; a deleted row for an
				// unknown account is simply skipped.
				if(fnfNumberMap == null){
				    if(isDeleted)
						continue;
					fnfNumberMap = new HashMap<String, String>();
					fnfNumberMap.put(fnfNumber, fnfNumber);
					fnfNumberMapByAccountID.put(accountID, fnfNumberMap);
				}else{
					if(isDeleted){
						fnfNumberMap.remove(fnfNumber);
						// Removing an account's last number drops the account entry, so this path
						// leaves no empty sets behind.
						if(fnfNumberMap.size()==0){
						    fnfNumberMapByAccountID.remove(accountID);
						}
						continue;
					}
					fnfNumberMap.put(fnfNumber, fnfNumber);
				}
			}
			resultSet.close();
			
		}catch(Exception ex)
		{
			logger.error("Error while getting forward information",ex);
		}finally
		{
			try{stmt.close();}catch(Throwable e){}
			try{if(connection!=null)DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable e){}
		}
	}
	/**
	 * Returns false both for an unknown account and for a number not in its set. Matching is exact
	 * string equality, so the same number written with and without a leading plus sign counts as
	 * two different keys.
	 */
	public synchronized boolean isFNFNumberForClient(long accountID,String dialedNumber){
		boolean isFNF=false;
		HashMap<String, String> fnfMap=fnfNumberMapByAccountID.get(accountID);
		
		if(fnfMap!=null){
			isFNF=fnfMap.containsKey(dialedNumber);
		}
		return isFNF;
	}

}
