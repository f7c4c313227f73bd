/*
 * Slot bounds are kept as separate day, hour and minute fields, tied to one route by m_routeID.
 */
package callroute;

/**
 * A time slot in which a time-based route may be used.
 */
public class RouteSlotDTO {
	public long m_routeID;
	public int m_slotDay;
	public int m_slotStartHour;
	public int m_slotStartMin;
	public int m_slotEndHour;
	public int m_slotEndMin;
}
