/*
 * Caches call-rate rows from the vbCallRate table in memory, keyed by rate id, in a lazily created
 * singleton that registers itself with RepositoryManager when built. reload fetches either every
 * row or only rows changed since RepositoryManager.lastModifyTime, and loadListCallRate fetches a
 * given set of ids. Both write into the same map, updating an existing RateDTO in place or adding
 * a new one, and neither removes entries. getRate reads that map under the same instance lock, so
 * a lookup never sees a half-finished load.
 */
package rate;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class RateRepository implements Repository {
	static Logger logger = LoggerFactory.getLogger(RateRepository.class);

	// connectioncharge, first interval amount, increment unit size
	HashMap<Long, RateDTO> rateByID;

	static RateRepository rateRepository = null;

	String tableName = "vbCallRate";

	private RateRepository() {
		// Initial capacity 512 with load factor 1.0 lets the map hold 512 rates before it has to
		// resize.
		rateByID = new HashMap<Long, RateDTO>(512, 1.0f);
		// Registration runs inside the constructor, so the repository joins the manager the first
		// time getInstance is called.
		RepositoryManager.getInstance().addRepository(this, false );
	}

	public static RateRepository getInstance() {
		// The unlocked check skips synchronization once the instance exists; createRateRepository
		// checks again under the class lock so only one instance is built.
		if (rateRepository == null) {
			createRateRepository();
		}
		return rateRepository;
	}

	private synchronized static void createRateRepository() {
		if (rateRepository == null) {
			rateRepository = new RateRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration,  crIsSlotted,crTaxPercentage from vbCallRate";
		// In incremental mode only rows modified at or after lastModifyTime are fetched; cached
		// rates not returned keep their earlier values.
		if (!reloadAll)
			sql = sql + " where crLastModificationTime >=" + RepositoryManager.lastModifyTime;

		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				long rateID = resultSet.getLong(1);
				// computeIfAbsent reuses an existing DTO, so a caller already holding it sees the
				// new values; an id not seen before gets a fresh object.
				RateDTO row = rateByID.computeIfAbsent(rateID, k -> new RateDTO());
				row.m_rateID = rateID;
				row.m_connectionFee = resultSet.getDouble(2);
				row.m_firstInterval = resultSet.getInt(3);
				row.m_incrementInterval = resultSet.getInt(4);
				row.m_flatRate = resultSet.getDouble(5);
				row.m_gracePeriod = resultSet.getInt(6);
				row.m_failedCallDuration = resultSet.getInt(7);
				row.m_isSlotted = resultSet.getInt(8);
				row.taxPercentage = resultSet.getDouble(9);
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting Rates", ex);
		} finally {
			try {
				stmt.close();
			} catch (Throwable ignored) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable ignored) {
			}
		}
	}

	public synchronized void loadListCallRate(String call_rate_id_list) {
		// the id list is put into the SQL text, so only numeric id lists are accepted
		if (call_rate_id_list != null && !call_rate_id_list.matches("[0-9,\\s-]*")) {
			logger.error("Invalid call rate id list");
			return;
		}
		String sql = "select crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration,  crIsSlotted,crTaxPercentage from vbCallRate where crCallRateID in (" + call_rate_id_list + ") ";

		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				long rateID = resultSet.getLong(1);
				// Same in-place update as reload, so ids loaded here merge into the cache
				// alongside the ones reload fetched.
				RateDTO row = rateByID.computeIfAbsent(rateID, k -> new RateDTO());
				row.m_rateID = rateID;
				row.m_connectionFee = resultSet.getDouble(2);
				row.m_firstInterval = resultSet.getInt(3);
				row.m_incrementInterval = resultSet.getInt(4);
				row.m_flatRate = resultSet.getDouble(5);
				row.m_gracePeriod = resultSet.getInt(6);
				row.m_failedCallDuration = resultSet.getInt(7);
				row.m_isSlotted = resultSet.getInt(8);
				row.taxPercentage = resultSet.getDouble(9);

			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting Rates", ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Throwable ignored) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Returns null for any id that neither reload nor loadListCallRate has put in the map.
	 */
	public synchronized RateDTO getRate(long rateID) {
		return rateByID.get(rateID);
	}

	@Override
	public String getTableName() {
		return tableName;
	}

}
