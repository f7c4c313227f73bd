/*
 * Carries one call rate's connection fee, intervals, flat rate, grace period, failed-call duration
 * and tax. The getters return the fields unchanged, and m_rateID, m_connectionFee and
 * taxPercentage are read only as fields.
 */
package rate;

/**
 * One vbCallRate row. The getters read the public fields.
 */
public class RateDTO {
	public long m_rateID;
	public double m_connectionFee;
	public int m_firstInterval;
	public int m_incrementInterval;
	public double m_flatRate;
	public int m_gracePeriod;
	public int m_failedCallDuration;
	/**
	 * 2 is a flat rate; any other value is priced from vbSlot.
	 */
	public int m_isSlotted;
	public double taxPercentage;

	public int getIsSlotted() {
		return m_isSlotted;
	}

	public int getFailedCallDuration() {
		return m_failedCallDuration;
	}

	public int getGracePeriod() {
		return m_gracePeriod;
	}

	public int getFirstInterval() {
		return m_firstInterval;
	}

	public int getIncrementInterval() {
		return m_incrementInterval;
	}

	public double getFlatRate() {
		return m_flatRate;
	}
}
