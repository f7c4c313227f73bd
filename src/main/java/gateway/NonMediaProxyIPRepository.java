/*
 * Holds the set of IPs listed in vbNonProxyIp and answers whether a given IP is in it. Every
 * reload ignores reloadAll, clears the set once the query has run, and refills it from all rows.
 * The single instance is created lazily through getInstance and registers itself with
 * RepositoryManager.
 */
package gateway;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class NonMediaProxyIPRepository implements Repository {
	
	
	static Logger logger = LoggerFactory.getLogger (NonMediaProxyIPRepository.class);
	
	private  HashMap<String,String> nonProxyIpByIP;
	
	private static NonMediaProxyIPRepository nonMediaProxyIPRepository=null;
	
	String tableName="vbNonProxyIp";
	
	
	@Override
	public String getTableName() {
		return tableName;
	}
	private NonMediaProxyIPRepository()
	{
		// Initial capacity 10 with load factor 1.0, so the table fills to its capacity before
		// resizing.
		nonProxyIpByIP=new HashMap<String,String>(10, 1.0f);
		RepositoryManager.getInstance().addRepository(this);
	}
	public static NonMediaProxyIPRepository getInstance()
	{
		if(nonMediaProxyIPRepository==null)
			createNonMediaProxyIPRepository();
		return nonMediaProxyIPRepository;
	}
	private static synchronized void createNonMediaProxyIPRepository()
	{
		if(nonMediaProxyIPRepository==null)
		{
			nonMediaProxyIPRepository=new NonMediaProxyIPRepository();
		}
	}
	
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql = "select IP  from vbNonProxyIp ";
		Connection connection=null;
		Statement stmt=null;ResultSet resultSet=null;
		
		try
		{
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);
			// Cleared only after executeQuery succeeded, so a failed query keeps the previous set.
			nonProxyIpByIP.clear();
			while(resultSet.next())
			{
				String ip=resultSet.getString(1);
				// Key and value are the same string, so the map serves as a set, and a repeated IP
				// is stored once.
				nonProxyIpByIP.put(ip,ip);
			}
			resultSet.close();
			
		}catch(Exception ex)
		{
			logger.error("Error while getting all Ip",ex);
		}finally
		{
			try{stmt.close();}catch(Throwable e){}
			try{DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable e){}
		}
	}
	public synchronized boolean  getProxyMediaStatusByIP(String ip)
	{
		// True exactly when the IP was read from the table; an IP missing from the table, or a
		// null IP, gives false, because a NULL IP row stores a null value too.
		return nonProxyIpByIP.get(ip)!=null;	
	}
}
