/*
 * Caches time-slot rates from vbSlot, grouped by call rate id, in a lazily created singleton that
 * registers with RepositoryManager. reload clears the map and rebuilds it from every non-deleted
 * row, ordered by slDay descending, so each per-rate list keeps that order.
 * getSlottedDTOListByRateID reads the map under the same instance lock as reload.
 */
package rate;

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

public class SlottedRateRepository implements Repository {

	private String tableName = "vbSlot";

	@Override
	public String getTableName() {
		return tableName;
	}

	static SlottedRateRepository slottedRateRepository = null;
	HashMap<Long, ArrayList<SlotDTO>> slotDTOByRateID = null; // local repository
	static Logger logger = LoggerFactory.getLogger(SlottedRateRepository.class);

	private SlottedRateRepository() {
		slotDTOByRateID = new HashMap<Long, ArrayList<SlotDTO>>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static SlottedRateRepository getInstance() {
		// Unlocked first check; createSlottedRateRepository repeats it under the class lock so
		// only one instance is created.
		if (slottedRateRepository == null) {
			createSlottedRateRepository();
		}
		return slottedRateRepository;
	}

	private synchronized static void createSlottedRateRepository() {
		if (slottedRateRepository == null) {
			slottedRateRepository = new SlottedRateRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		// reloadAll is not consulted, so every reload reads the whole table.
		String sql = "select slCallRateID,slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slIsDeleted=0 order by slDay desc";
		Connection cn = null;
		Statement stmt = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			// The map is cleared before the query runs, so if the query fails it stays empty until
			// a later reload succeeds.
			slotDTOByRateID.clear();

			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				SlotDTO dto = new SlotDTO();
				dto.m_rateID = rs.getLong(1);
				dto.m_slotDay = rs.getInt(2);
				dto.m_slotStartHour = rs.getInt(3);
				dto.m_slotStartMin = rs.getInt(4);
				dto.m_slotEndHour = rs.getInt(5);
				dto.m_slotEndMin = rs.getInt(6);
				dto.m_slotRate = rs.getDouble(7);
				dto.m_slotFirstInterval = rs.getInt(8);
				dto.m_slotIncrementInterval = rs.getInt(9);

				// The first row for a rate id creates its list and later rows append, so rows for
				// one rate stay in query order, highest slDay first.
				ArrayList<SlotDTO> list = slotDTOByRateID.get(dto.m_rateID);
				if (list == null) {
					list = new ArrayList<SlotDTO>();
					slotDTOByRateID.put(dto.m_rateID, list);
				}
				list.add(dto);
			}
			rs.close();

		} catch (Exception ex) {
			logger.error("Exception at loading slotted Repository", ex);
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
				}
			if (cn != null)
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
		}
	}

	public synchronized ArrayList<SlotDTO> getSlottedDTOListByRateID(long rateID) {
		// Returns null for a rate with no non-deleted slots; the list handed back is the one
		// stored in the map, so changes to it alter the cache.
		return slotDTOByRateID.get(rateID);
	}

}
