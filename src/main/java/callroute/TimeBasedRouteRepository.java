/*
 * Groups time slots from vbRouteTimeSlot by route ID so a route's day and hour-minute windows come
 * back in one call. The single instance is built lazily and registers with RepositoryManager;
 * reload rebuilds the grouping and getTimeSlotDTOListByRouteID reads it, both synchronized on the
 * instance.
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

public class TimeBasedRouteRepository implements Repository {

	private String tableName = "vbRouteTimeSlot";

	static TimeBasedRouteRepository timeBasedRouteRepository = null;

	HashMap<Long, ArrayList<RouteSlotDTO>> timeSlotByRouteID = null;

	static Logger logger = LoggerFactory.getLogger(TimeBasedRouteRepository.class);

	@Override
	public String getTableName() {
		return tableName;
	}

	private TimeBasedRouteRepository() {

		timeSlotByRouteID = new HashMap<Long, ArrayList<RouteSlotDTO>>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static TimeBasedRouteRepository getInstance() {

		if (timeBasedRouteRepository == null) {

			createTimeBasedRouteRepository();
		}

		return timeBasedRouteRepository;
	}

	private static synchronized void createTimeBasedRouteRepository() {

		if (timeBasedRouteRepository == null) {

			timeBasedRouteRepository = new TimeBasedRouteRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {

        // Sorting by day descending makes each route's list run from the highest day value down;
        // rows sharing a day come in no set order.
        String sql = "select rtsRouteID,rtsDay, rtsFromHH,rtsFromMM,rtsToHH,rtsToMM from vbRouteTimeSlot  order by rtsDay desc";
		Connection cn = null;
		Statement stmt = null;

		try {

			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();

			// Cleared after the query has run, so if the query fails, the map keeps its slots
			// until the next reload.
			ResultSet rs = stmt.executeQuery(sql);
			timeSlotByRouteID.clear();
			while (rs.next()) {
				RouteSlotDTO dto = new RouteSlotDTO();
				dto.m_routeID = rs.getLong(1);
				dto.m_slotDay = rs.getInt(2);
				dto.m_slotStartHour = rs.getInt(3);
				dto.m_slotStartMin = rs.getInt(4);
				dto.m_slotEndHour = rs.getInt(5);
				dto.m_slotEndMin = rs.getInt(6);

				// The first row for a route creates and stores its list and later rows append, so
				// three rows for route 12 give one list of three slots.
				ArrayList<RouteSlotDTO> list = timeSlotByRouteID.get(dto.m_routeID);

				if (list == null) {
					list = new ArrayList<RouteSlotDTO>();
					timeSlotByRouteID.put(dto.m_routeID, list);
				}

				list.add(dto);
			}
			rs.close();

		} catch (Exception ex) {

			logger.error("Exception at loading Time slot Repository for Route ", ex);

		} finally {
			// Each resource is released only if it was obtained, and close errors are ignored so
			// the connection is still freed.
			if (stmt != null) { 
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the map's own list, not a copy, or null when the route has no slots.
	 */
	public synchronized ArrayList<RouteSlotDTO> getTimeSlotDTOListByRouteID(long routeID) {

		return timeSlotByRouteID.get(routeID);
	}
}
