/*
 * Caches ACD and ASR per destination from vbRouteQuality, scaling the stored integers down by 100.
 * The single instance is created lazily, registers with RepositoryManager, and is refilled by
 * reload and read by getByDestID, both synchronized on it.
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

/**
 * <p>
 * Title: RouteQualityRepository
 * </p>
 * <p>
 * Description: This repository holds the destination wise quality
 * information of routes.
 * </p>
 * 
 */
public class RouteQualityRepository implements Repository {

	String tableName = "vbRouteQuality";
	static Logger logger = LoggerFactory
			.getLogger(RouteQualityRepository.class);
	private static RouteQualityRepository quality_repository = null;
	private HashMap<Long, RouteQualityDTO> map = null;

	private RouteQualityRepository() {
		map = new HashMap<Long, RouteQualityDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	private static synchronized void createRouteQualityRepository() {
		if (quality_repository == null) {
			quality_repository = new RouteQualityRepository();
		}
	}

	/**
	 * A lock-free null check, then a locked recheck in createRouteQualityRepository, so concurrent
	 * first calls build one instance.
	 */
	public static RouteQualityRepository getInstanceOf() {
		if (quality_repository == null) {
			createRouteQualityRepository();
		}
		return quality_repository;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select rqDestID,rqACD,rqASR from vbRouteQuality ";
		Connection conn = null;
		Statement stmt = null;
		ResultSet result_set = null;
		// Emptied before the query, so a database failure leaves no entries or only those read
		// before the error.
		map.clear();
		RouteQualityDTO dto = null;
		try {
			conn = DatabaseManager.getInstance().getConnection();
			stmt = conn.createStatement();
			result_set = stmt.executeQuery(sql);
			while (result_set.next()) {
				Long id = result_set.getLong(1);
				// A fresh DTO per row, so a repeated destination ID replaces the earlier entry.
				dto = new RouteQualityDTO();
				// Dividing by 100.00 is done in double, so a stored 4550 becomes 45.5 and 7
				// becomes 0.07.
				dto.rqACD = result_set.getInt(2) / 100.00;
				dto.rqASR = result_set.getInt(3) / 100.00;
				map.put(id, dto);
			}
			result_set.close();
		} catch (Exception ex) {
			logger.error("Exception thrown while reading table " + tableName,
					ex);
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
			try {
				// Only handed back when a connection was obtained.
				if (conn != null) {
					DatabaseManager.getInstance().freeConnection(conn);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when the destination has no row.
	 */
	public synchronized RouteQualityDTO getByDestID(long dest_id) {
		return map.get(dest_id);
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}
}
