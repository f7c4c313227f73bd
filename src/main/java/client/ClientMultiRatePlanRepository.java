/*
 * Caches rate plan IDs from the vbClientMultiRatePlan table in one map keyed by account ID and a
 * matching string, and answers lookups by switch IP or by prefix. The single instance is built
 * lazily on the first getInstance call and registers itself with RepositoryManager at that point.
 * reload either rereads the whole table or only the rows changed since the shared lastModifyTime.
 * Deleted rows are removed from the map and all other rows are inserted or overwritten. reload and
 * the lookup synchronize on the same instance, so a lookup never sees a reload half-applied.
 */
package client;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientMultiRatePlanRepository implements Repository 
{
	Logger logger = LoggerFactory.getLogger(ClientMultiRatePlanRepository.class);
    String tableName="vbClientMultiRatePlan";

	static  ClientMultiRatePlanRepository clientMultiRatePlanRepository =null;
	/**
	 * Keys are the decimal account ID, a semicolon, then the matching string. For example, account
	 * 42 with matching string "880" gives "42;880". Values are rate plan IDs.
	 */
	HashMap<String, Long> ratePlanIDByclientIdAndMatchingString = null;
	
	private ClientMultiRatePlanRepository()
	{
		ratePlanIDByclientIdAndMatchingString = new HashMap<String, Long>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	public static ClientMultiRatePlanRepository getInstance()
	{
		if (clientMultiRatePlanRepository == null)
		{
			createClientMultiRatePlanRepository();
		}
		return clientMultiRatePlanRepository;
	}
	 
	/**
	 * The second null check runs under the class lock, so two threads that both saw null in
	 * getInstance still create only one instance.
	 */
	private synchronized static void createClientMultiRatePlanRepository() 
	{
		if (clientMultiRatePlanRepository == null)
		{
			clientMultiRatePlanRepository = new ClientMultiRatePlanRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql=" select cmrpRatePlanID,cmrpAccountID,cmrpMatchingString, cmrpIsDeleted   from vbClientMultiRatePlan";
		// A full reload also returns deleted rows. Removing a key that is absent does nothing, so
		// those rows cost nothing.
		if(!reloadAll)
		{
			sql+=" where cmrpLastModificationTime >= "+RepositoryManager.lastModifyTime;
		}
		
		Connection cn=null;
		Statement stmt=null;
		
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				long ratePlanID = rs.getLong(1);
				long clientId = rs.getLong(2);
				String matchingString = rs.getString(3);
				boolean isDeleted = rs.getBoolean(4);
				
				// The key must be built exactly as the lookup builds it. A null matching string
				// becomes the text "null" through string concatenation.
				String key = ""+clientId+";"+matchingString;
				if(isDeleted)
				{
					ratePlanIDByclientIdAndMatchingString.remove(key);
				}else
				{
					ratePlanIDByclientIdAndMatchingString.put(key, ratePlanID);
				}
			}
			rs.close();	
			
		}catch(Exception ee)
		{
			// The error is logged and swallowed, and rows applied before the failure stay in the
			// map.
			logger.error("Exception at loading Balance Repository", ee);
		}finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			} catch (Exception ee)
			{
			}
			try
			{
				if (cn != null)
					DatabaseManager.getInstance().freeConnection(cn);
			} catch (Exception ee)
			{
			}
		}
	}
	
	/**
	 * Looks up the rate plan by switch IP first, then by prefix.
	 * 
	 * @param accountID
	 * @param prefix
	 * @param switchIp
	 * @return the matching rate plan ID, or -1 if none matches
	 */
	public synchronized long getPrefixOrSwitchIPBasedRatePlanID(long accountID, String prefix,String switchIp)
	{
		long ratePlanID=-1;
		
		String key = ""+ accountID +";"+ switchIp;
		Long ratePlanIDobj =ratePlanIDByclientIdAndMatchingString.get(key);
		if(ratePlanIDobj !=null)
		{
			ratePlanID = ratePlanIDobj;
			return ratePlanID;
		}
		
		key = ""+ accountID +";"+ prefix;
		ratePlanIDobj = ratePlanIDByclientIdAndMatchingString.get(key);
		if(ratePlanIDobj !=null)
		{
			ratePlanID = ratePlanIDobj;
			return ratePlanID;
		}
		// Reached only when neither key is present, so the result is -1.
		return ratePlanID;
	}

	@Override
	public String getTableName() {

		return tableName ;
	}

}
