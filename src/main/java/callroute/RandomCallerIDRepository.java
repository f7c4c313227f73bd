/*
 * Copies caller-ID settings from vbRouteCallerID onto the RouteDTOs already held by
 * RouteRepository: minimum and maximum length, the caller-ID start prefix, and the allowed
 * incoming caller-ID prefixes. Rows for unknown route IDs are skipped, and nothing is cached in
 * this class.
 */
package callroute;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class RandomCallerIDRepository implements Repository{
	Logger logger=LoggerFactory.getLogger(RandomCallerIDRepository.class);
	static RandomCallerIDRepository randomCallerIDRepo=null;
	private String t_Name="vbRouteCallerID";

	private RandomCallerIDRepository()
	{
		RepositoryManager.getInstance().addRepository(this);
	}
	public static RandomCallerIDRepository getInstance()
	{
		if(randomCallerIDRepo==null)
		{
			RandomCallerIDRepository.createRandomCallerIDRepository();
		}
		return randomCallerIDRepo;
	}
	private synchronized static void createRandomCallerIDRepository()
	{
		if(randomCallerIDRepo==null)
		{
			randomCallerIDRepo=new RandomCallerIDRepository();
		}
	}
	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		// Columns are read by position, so this select order (route ID, min length, start prefix,
		// incoming prefixes, max length) must stay in step with the getInt and getString indexes
		// below.
		String sql=" select rcID, rcMinCallerIdLength ,rcCallerIdStartPrefix,rcIncomingCallerIDStartPrefixes,rcMaxCallerIdLength   from vbRouteCallerID";
		Connection cn=null;
		Statement stmt=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				long routeID=rs.getLong(1);
				int length=rs.getInt(2);
				String prefix=rs.getString(3);
				RouteDTO routeDTO=RouteRepository.getInstance().getRouteDTOByID(routeID);
				if(routeDTO!=null)
				{
					routeDTO.callerIdMinLength=length;
					routeDTO.callerIdMaxLength=rs.getInt(5);
					routeDTO.callerIDPrefix=prefix; 
					String prefixes=rs.getString(4);
					// A null or blank column leaves the route's existing incomingCallerIDPrefixes
					// array in place.
					if(prefixes!=null)
					{
						prefixes=prefixes.trim();
						if(prefixes.length()>0)
						{
							// StringTokenizer treats each '|' as a delimiter and skips empty
							// tokens, so "880||881" and "880|881" both give {"880","881"};
							// countTokens sizes the array before the tokens are read.
							StringTokenizer stk=new StringTokenizer(prefixes, "||");
							int countTokens=stk.countTokens();
							routeDTO.incomingCallerIDPrefixes=new String[countTokens];
							int i=0;
							while(stk.hasMoreTokens())
							{
								routeDTO.incomingCallerIDPrefixes[i++]=stk.nextToken();
							}
						}
					}
				}
			}
			rs.close();
		}
		catch(Exception ee)
		{
			// An exception ends the load with only the earlier rows applied.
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

}
