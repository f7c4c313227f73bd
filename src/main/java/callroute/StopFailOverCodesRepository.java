/*
 * Keeps the set of cause codes read from vbStopFailOverCodes so a caller can ask whether a code is
 * listed. One lazily built instance registers with RepositoryManager; reload refills the map and
 * getStopFailOverStatusByCode queries it, both synchronized.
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

public class StopFailOverCodesRepository implements Repository {
	static Logger logger = LoggerFactory
			.getLogger(StopFailOverCodesRepository.class);

	private static StopFailOverCodesRepository stopFailOverCodesRepository;
	/**
	 * Used as a set: each code maps to itself and only key presence is checked.
	 */
	private HashMap<Integer, Integer> stopFailOverStatusByCode;

	String tableName = "vbStopFailOverCodes";

	private StopFailOverCodesRepository() {
		stopFailOverStatusByCode = new HashMap<Integer, Integer>(10, 1);

		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * Unlocked null check, then a locked recheck in createStopFailOverCodesRepository so only one
	 * instance is built.
	 */
	public static StopFailOverCodesRepository getInstance() {
		if (stopFailOverCodesRepository == null) {
			createStopFailOverCodesRepository();
		}
		return stopFailOverCodesRepository;
	}

	private static synchronized void createStopFailOverCodesRepository() {
		if (stopFailOverCodesRepository == null) {
			stopFailOverCodesRepository = new StopFailOverCodesRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {

		String sql = "select sfcCode from vbStopFailOverCodes ";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			resultSet = stmt.executeQuery(sql);

			// Cleared only after the query succeeds, so a failed connection or query keeps the
			// previous codes, while a failure mid-read leaves a partial set.
			stopFailOverStatusByCode.clear();
			int causeCode;

			while (resultSet.next()) {

				causeCode = resultSet.getInt(1);
				stopFailOverStatusByCode.put(causeCode, causeCode);
			}
		} catch (Exception ex) {
			logger.error("Error while getting all Ip", ex);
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

	/**
	 * Returns true only when some row held this exact code; duplicates make no difference.
	 */
	public synchronized boolean getStopFailOverStatusByCode(int code) {
		return stopFailOverStatusByCode.containsKey(code);
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

}
