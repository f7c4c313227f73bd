/*
 * Holds a pin batch's ID, activation time, type, multi-call flag and allowed-IP map; of the
 * private fields, only the ID can be read back.
 */
package pin;

import java.util.HashMap;

/**
 * One vbPinBatch row. allowedIPMap is null when every source IP is allowed.
 */
public class PinBatchDTO {
	private long pinBatchID;
	private long activationTime;
	private long pinType;

	/**
	 * Set from pbAllowMultiCall; a value of 1 reads as true for batch 5 in the cache tests.
	 */
	public boolean m_multiCallAllow;
	public HashMap<String, String> allowedIPMap;

	public long getPinBatchID() {
		return pinBatchID;
	}

	public void setPinBatchID(long pinBatchID) {
		this.pinBatchID = pinBatchID;
	}

	public void setActivationTime(long activationTime) {
		this.activationTime = activationTime;
	}

	public void setPinType(long pinType) {
		this.pinType = pinType;
	}
}
