/*
 * Loads vbPrefixBasedRoute rows into a map from route ID to that route's allowed originating
 * prefixes, and answers whether a route may take a call with a given prefix. Only rows whose route
 * ID RouteRepository knows are kept, so that repository must be loaded first. Reload and lookups
 * are synchronized on the single instance.
 */
package callroute;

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

public class PrefixBasedRouteReposity implements Repository{
	Logger logger=LoggerFactory.getLogger(PrefixBasedRouteReposity.class);
	static PrefixBasedRouteReposity prefixBasedRouteRepo=null;
	private String t_Name="vbPrefixBasedRoute";
	/**
	 * A route with several rows gets one list holding each prefix in result order; duplicate rows
	 * repeat the prefix.
	 */
	HashMap<Long,ArrayList<String>> orgPrefixListByRouteID=new HashMap<Long, ArrayList<String>>();
	private PrefixBasedRouteReposity()
	{
		RepositoryManager.getInstance().addRepository(this);
	}
	public static PrefixBasedRouteReposity getInstance()
	{
		if(prefixBasedRouteRepo==null)
		{
			PrefixBasedRouteReposity.createPrefixBasedRouteRepository();
		}
		return prefixBasedRouteRepo;
	}
	private synchronized static void createPrefixBasedRouteRepository()
	{
		if(prefixBasedRouteRepo==null)
		{
			prefixBasedRouteRepo=new PrefixBasedRouteReposity();
		}
	}
	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql=" select pbRouteID, pbRouteOrgPrefix   from vbPrefixBasedRoute";
		Connection cn=null;
		Statement stmt=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			// Every row is read in both modes, so the map is rebuilt from scratch.
			orgPrefixListByRouteID.clear();
			// Clearing after the query succeeds keeps the previous map if connecting or querying
			// throws; an error inside the loop leaves only the rows read so far.
			while(rs.next())
			{
				long routeID=rs.getLong(1);
				String prefix=rs.getString(2);
				RouteDTO routeDTO=RouteRepository.getInstance().getRouteDTOByID(routeID);
				if(routeDTO!=null)
				{
					ArrayList<String> list = orgPrefixListByRouteID
						    .computeIfAbsent(routeID, k -> new ArrayList<String>());
					list.add(prefix);
				}
			}
			rs.close();
		}
		catch(Exception ee)
		{
			logger.error("Exception at loading Route caller ID Repository",ee);
		}
		finally
		{
			if(stmt!=null)
			{
				try
				{
					stmt.close();
				}catch(Exception ee) {}
			}
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}catch(Exception ee) {}
			}
		}		
	}
	
	/**
	 * Returns the stored list itself, or null for a route with no rows; changing the returned list
	 * changes later checks.
	 */
	public synchronized ArrayList<String> getRoutePrefixList(long routeID)
	{
		return orgPrefixListByRouteID.get(routeID);
	}
	
	public synchronized boolean isRouteValidForPrefix(long routeID, String incomingPrefix)
	{
		ArrayList<String> prefixList=orgPrefixListByRouteID.get(routeID);
		// A route with no prefix rows is unrestricted.
		if(prefixList==null || prefixList.size()==0)
			return true;
		
		for(int i=0;i<prefixList.size();i++)
		{
			// Matching is exact and case-sensitive: "880" does not match "8801", and a null
			// incomingPrefix matches nothing.
			if(prefixList.get(i).equals(incomingPrefix))
			{
				return true;
			}
		}
		
		return false;
	}
}
