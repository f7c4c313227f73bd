/*
 * Holds one route's settings as a mutable record. Most fields are public and read or written
 * directly, and a subset also has getter and setter pairs over the same fields, so both paths see
 * one value. No method checks what it stores, and toString renders a fixed subset of fields.
 */
package callroute;

import java.util.HashMap;

public class RouteDTO {

	/**
	 * Values meant for routeGatewayType; nothing in this class makes the field hold one of them.
	 */
	public static final int ROUTE_GATEWAY_TYPE_GATEWAY = 1;
	public static final int ROUTE_GATEWAY_TYPE_PIN = 2;

	public long m_routeID;
	public long m_accountID;
	public int m_switchIPID;

	public long m_destinationID;
	public double m_quality_index;

	public int priority;
	public long m_capacity;
	public long m_terminatingGWID;

	public int m_terminatingPort;
	public int m_routingProtocolID;
	public String m_prefix;

	public long m_routeStatus;
	public int m_stripDigits;

	public int isTimeBased;

	public int stopRetry;
	public boolean setRandomCallerID;
	public double terRate;

	/**
	 * Stays 0, matching neither constant, until assigned.
	 */
	public int routeGatewayType; // 1= Gateway, 2= PIN

	public int callerIdMinLength;
	public int callerIdMaxLength;

	public String callerIDPrefix;
	public String[] incomingCallerIDPrefixes;

	public boolean lcrEnabled;

	public boolean llrEnabled;

	public short routingType;

	/**
	 * Field initializers declared below the constructor still run before its body, so a new
	 * instance already has enabledPortability 0, terRateID -1, rtpProxyEnabled 1 and
	 * callerIDtranslationEnable 2.
	 */
	public RouteDTO() {
		m_prefix = null;
	}

	public int enabledPortability = 0;
	public long terRateID = -1;
	public String terDestCodeByRate;

	public int rtpProxyEnabled = 1;

	/**
	 * Both maps start null and nothing here creates them, so readers must check for null before
	 * use.
	 */
	public HashMap<String, String> callerIDReplacementPrefixByIncomingPrefix;

	public HashMap<String, String> orgPrefixMap;

	public int callerIDtranslationEnable=2;

	public void setRouteID(long p_routeID) {
		m_routeID = p_routeID;
	}

	public long getRouteID() {
		return m_routeID;
	}

	public void setStripDigits(int p_stripDigits) {
		m_stripDigits = p_stripDigits;
	}

	/**
	 * Widens the stored int to long, so a stored 3 comes back as 3L.
	 */
	public long getStripDigits() {
		return m_stripDigits;
	}

	public void setAccountID(long p_AccountID) {
		m_accountID = p_AccountID;
	}

	public long getAccountID() {
		return m_accountID;
	}

	public void setSwitchIPID(int p_switchIpID) {
		m_switchIPID = p_switchIpID;
	}

	public int getSwitchIPID() {
		return m_switchIPID;
	}

	public void setDestinationID(long p_DestinationID) {
		m_destinationID = p_DestinationID;
	}

	public long getDestinationID() {
		return m_destinationID;
	}

	public void setCapacity(long p_capacity) {
		m_capacity = p_capacity;
	}

	public long getCapacity() {
		return m_capacity;
	}

	public void setTerminatingGWID(long p_terminatingGWID) {
		m_terminatingGWID = p_terminatingGWID;
	}

	public long getTerminatingGWID() {
		return m_terminatingGWID;
	}

	public void setTerminatingPort(int p_terminatingPort) {
		m_terminatingPort = p_terminatingPort;
	}

	public int getTerminatingPort() {
		return m_terminatingPort;
	}

	public void setRoutingProtocolID(int p_routingProtocolID) {
		m_routingProtocolID = p_routingProtocolID;
	}

	public int getRoutingProtocolID() {
		return m_routingProtocolID;
	}

	public void setPrefix(String p_prefix) {
		m_prefix = p_prefix;
	}

	public String getPrefix() {
		return m_prefix;
	}

	public void setRouteStatus(long p_routingStatus) {
		m_routeStatus = p_routingStatus;
	}

	public long getRouteStatus() {
		return m_routeStatus;
	}

	@Override
	public String toString() {

		// Each field is written after a leading newline, so the text starts and ends with a line
		// break. Fields such as priority, lcrEnabled and the caller-ID settings are not included.
		StringBuffer out = new StringBuffer();

		out.append("\nm_routeID: " + m_routeID);
		out.append("\nm_accountID: " + m_accountID);
		out.append("\nm_switchIpID: " + m_switchIPID);
		out.append("\nm_destinationID: " + m_destinationID);
		out.append("\nm_priority: " + m_quality_index);
		out.append("\nm_capacity: " + m_capacity);
		out.append("\nm_terminatingGWID: " + m_terminatingGWID);
		out.append("\nm_terminatingPort: " + m_terminatingPort);
		out.append("\nm_routingProtocolID: " + m_routingProtocolID);
		out.append("\nm_prefix: " + m_prefix);
		out.append("\nm_routingStatus: " + m_routeStatus);
		out.append("\n");

		return out.toString();
	}
}
