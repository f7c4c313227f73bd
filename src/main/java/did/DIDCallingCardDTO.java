/*
 * Holds one access number's settings. The id, number, IVR flags and allowed IPs are private behind
 * accessors, while the rate, file, language and owner fields are public.
 */
package did;

import java.util.ArrayList;

/**
 * An access number (a vbDIDCallingCard row) with the IPs allowed to call it.
 */
public class DIDCallingCardDTO {
	private long didCallingCardID;
	private String didCallingCardNumber;
	/**
	 * The three IVR flags, the registration flag and didType have setters but no getters, so this
	 * class lets them be written but not read.
	 */
	private boolean minutesIVR;
	private boolean balanceIVR;
	private boolean aniAutoRegistration;
	private boolean pinAndDestinationIVR;
	private int didType;
	/**
	 * Final and created empty, so it is never null. The getter hands out this same list, so
	 * changes made through it change this object.
	 */
	private final ArrayList<String> didAllowedIPs = new ArrayList<String>();

	public long buyingRateID;
	public long sellingRateID;
	public String welcomeFileName;
	public long callbackFirstlegRatePlanID;
	public byte m_language;
	public long addedBy;
	public long resellerAccountID;

	public long getDIDCallingCardID() {
		return didCallingCardID;
	}

	public void setDIDCallingCardID(long didCallingCardID) {
		this.didCallingCardID = didCallingCardID;
	}

	public String getDIDCallingCardNumber() {
		return didCallingCardNumber;
	}

	public void setDIDCallingCardNumber(String didCallingCardNumber) {
		this.didCallingCardNumber = didCallingCardNumber;
	}

	public void setMinutesIVR(boolean minutesIVR) {
		this.minutesIVR = minutesIVR;
	}

	public void setBalanceIVR(boolean balanceIVR) {
		this.balanceIVR = balanceIVR;
	}

	public void setANIAutoRegistration(boolean aniAutoRegistration) {
		this.aniAutoRegistration = aniAutoRegistration;
	}

	public void setPinAndDestinationIVR(boolean pinAndDestinationIVR) {
		this.pinAndDestinationIVR = pinAndDestinationIVR;
	}

	public void setDidType(int didType) {
		this.didType = didType;
	}

	public ArrayList<String> getDIDAllowedIPs() {
		return didAllowedIPs;
	}
}
