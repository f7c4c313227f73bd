/*
 * Caches quality-based LCR rows from vbRouteLCR in memory, keyed by destination ID, in one lazily
 * created instance that registers itself with RepositoryManager. reload rebuilds the map and
 * getByDestinationID reads it, both synchronized on the instance.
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
 * Title: RouteLCRRepository
 * </p>
 * <p>
 * Description: This repository holds the destination wise quality
 * based LCR information of routes.
 * </p>
 *
 */
public class RouteLCRRepository implements Repository {

	static Logger logger = LoggerFactory
			.getLogger(RouteLCRRepository.class);

	private static RouteLCRRepository routeLCRRepository = null;

	String tableName = "vbRouteLCR";
	private HashMap<Long, RouteLCRDTO> map = null;

	private RouteLCRRepository() {
		map = new HashMap<Long, RouteLCRDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	private static synchronized void createRouteLCRRepository() {
		if (routeLCRRepository == null) {
			routeLCRRepository = new RouteLCRRepository();
		}
	}

	/**
	 * A lock-free null check skips locking once the instance exists; createRouteLCRRepository
	 * rechecks under the class lock so only one instance is built.
	 */
	public static RouteLCRRepository getInstance() {
		if (routeLCRRepository == null) {
			createRouteLCRRepository();
		}
		return routeLCRRepository;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {

		String sql = "select rlDestID,rlACD,rlASR,rlActionType from vbRouteLCR ";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		// Cleared before connecting, so a failed query leaves the map empty or partly filled until
		// the next reload.
		map.clear();

		try {

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			RouteLCRDTO dto = null;
			while (resultSet.next()) {
				Long destID = resultSet.getLong(1);
				// A repeated destination reuses its DTO, so for two rows with destination 7 the
				// later row's values win.
				dto = map.get(destID);
				if (dto == null) {
					dto = new RouteLCRDTO();
				}
				dto.acd = resultSet.getShort(2);
				dto.asr = resultSet.getShort(3);
				dto.actionType = resultSet.getShort(4);
				map.put(destID, dto);
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting quality based lcr ", ex);
		} finally {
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

	@Override
	public String getTableName() {
		return this.tableName;
	}

	/**
	 * Returns null for a destination with no row.
	 */
	public synchronized RouteLCRDTO getByDestinationID(Long destID) {
		return map.get(destID);
	}

}
