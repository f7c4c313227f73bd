/*
 * Copies each route's portability status from the vbPortabilityRoute table onto the matching
 * RouteDTO held by RouteRepository, so that repository must already hold the routes when reload
 * runs. Rows for unknown route IDs are skipped, and routes without a row keep whatever value they
 * had.
 */
package callroute;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class PortabilityRouteRepository implements Repository{
	Logger logger=LoggerFactory.getLogger(PortabilityRouteRepository.class);
	static PortabilityRouteRepository portabilityRouteRepo=null;
	private String t_Name="vbPortabilityRoute";

	private PortabilityRouteRepository()
	{
		// Registers with RepositoryManager once, when the single instance is first built.
		RepositoryManager.getInstance().addRepository(this);
	}
	public static PortabilityRouteRepository getInstance()
	{
		if(portabilityRouteRepo==null)
		{
			PortabilityRouteRepository.createPortabilityRouteRepository();
		}
		return portabilityRouteRepo;
	}
	private synchronized static void createPortabilityRouteRepository()
	{
		if(portabilityRouteRepo==null)
		{
			portabilityRouteRepo=new PortabilityRouteRepository();
		}
	}
	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql=" select prRouteStatus, prRouteID   from vbPortabilityRoute";
		Connection cn=null;
		Statement stmt=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				long routeID=rs.getLong(2);
				int portabilityStatus=rs.getInt(1);
				RouteDTO routeDTO=RouteRepository.getInstance().getRouteDTOByID(routeID);
				if(routeDTO!=null)
				{
					routeDTO.enabledPortability=portabilityStatus;
				}
			}
			rs.close();
		}
		catch(Exception ee)
		{
			// An exception ends the loop, leaving the routes read so far updated and the rest
			// unchanged.
			logger.error("Exception at loading portability route repository",ee);
		}
		finally
		{
			// The statement is closed before the connection goes back to DatabaseManager; errors
			// from either step are swallowed.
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
