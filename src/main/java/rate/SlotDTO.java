/*
 * The day plus start and end hour and minute bound the slot, and m_rateID ties it to its rate's
 * list of slots.
 */
package rate;

/**
 * A time slot of a slotted rate (a vbSlot row) with its own rate and intervals.
 */
public class SlotDTO {
	public long m_rateID;
	public int m_slotDay;
	public int m_slotStartHour;
	public int m_slotStartMin;
	public int m_slotEndHour;
	public int m_slotEndMin;
	public double m_slotRate;
	public int m_slotFirstInterval;
	public int m_slotIncrementInterval;
}
