/*
 * A mutable record of one PIN row, filled in place by PinRepository.reload and shared through both
 * of its maps.
 */
package pin;

public class PinDTO {
	public static final int PIN_STATUS_ACTIVE= 1;
	public static final int PIN_STATUS_DISABLE= 2;
	
	public String pinNO;
	public String pinSerialNO;
	public long pinBatchID;
	public long pinActivationTime;
	public long pinFirstUseTime;
	public long pinExpirationTime;
	public long pinLastRegistrationTime;
	/**
	 * Starts at 0, so a new entry gets its fields filled unless the row's own modification time is
	 * also 0.
	 */
	public long pinLastModificationTime=0;
	public long pinAccountID;
	public boolean isDummy;
	public int lastRegSwitchID;
	public String onlineStatus;
	public String note;
	
	public String pinLastLocation = "";
	
}
