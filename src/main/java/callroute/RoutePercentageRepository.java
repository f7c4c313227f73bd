/*
 * Caches a percentage per route ID from vbRoutePercentage. The single instance is built lazily and
 * registered with RepositoryManager, refilled by reload and read by getPercentageByRouteID, both
 * synchronized on it.
 */
package callroute;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class RoutePercentageRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(RoutePercentageRepository.class);
	private HashMap<Long, Integer> routePercentageMap;

	private static RoutePercentageRepository routePercentageRepository = null;
	String tableName = "vbRoutePercentage";

	private RoutePercentageRepository() {
		routePercentageMap = new HashMap<Long, Integer>();
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * Checks without locking, then createRoutePercentageRepository checks again under the class
	 * lock so two racing callers still get one instance.
	 */
	public static RoutePercentageRepository getInstance() {
		if (routePercentageRepository == null) {
			createRoutePercentageRepository();
		}
		return routePercentageRepository;
	}

	private static synchronized void createRoutePercentageRepository() {
		if (routePercentageRepository == null) {
			routePercentageRepository = new RoutePercentageRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {

		String sql = "select rpcRouteID,rpcPercentage  from vbRoutePercentage ";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		// Cleared before connecting, so a failed load leaves the map empty or partly filled until
		// the next reload.
		routePercentageMap.clear();

		try {

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);

			while (resultSet.next()) {
				Long routeID = resultSet.getLong(1);
				// A SQL NULL percentage reads as 0 through getInt, and a route listed twice keeps
				// the later row's value.
				Integer percentage = resultSet.getInt(2);
				routePercentageMap.put(routeID, percentage);
			}
			resultSet.close();

		} catch (Exception ex) {
			logger.error("Error while getting route percentage", ex);
		} finally {
			// Errors on close are ignored so freeConnection below still runs.
			try {
				stmt.close();
			} catch (Throwable e) {

			}
			try {

				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable e) {

			}
		}
	}

	public synchronized Integer getPercentageByRouteID(long id) {

		// Returns null when the route has no row.
		return routePercentageMap.get(id);
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

}
