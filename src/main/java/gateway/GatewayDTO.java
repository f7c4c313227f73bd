/*
 * Mixes private fields that have setters only with public m_ fields that also have accessors.
 */
package gateway;

/**
 * One vbGtway row. The accessors read and write the public fields.
 */
public class GatewayDTO {
	/**
	 * gatewayID, the user name and the password can only be set, since no getters are defined for
	 * them.
	 */
	private long gatewayID;
	private String gatewayUserName;
	private String gatewayUserPassword;

	public String m_gatewayIP;
	public int m_gatewayPort;
	public int m_gatewayTypeID;
	/**
	 * Has a getter but no setter, so it is assigned directly.
	 */
	public long m_accountID;

	public void setGatewayID(long gatewayID) {
		this.gatewayID = gatewayID;
	}

	public String getGatewayIP() {
		return m_gatewayIP;
	}

	public void setGatewayIP(String gatewayIP) {
		m_gatewayIP = gatewayIP;
	}

	public int getGatewayTypeID() {
		return m_gatewayTypeID;
	}

	public void setGatewayTypeID(int gatewayTypeID) {
		m_gatewayTypeID = gatewayTypeID;
	}

	public long getAccountID() {
		return m_accountID;
	}

	public void setGatewayUserName(String gatewayUserName) {
		this.gatewayUserName = gatewayUserName;
	}

	public void setGatewayUserPassword(String gatewayUserPassword) {
		this.gatewayUserPassword = gatewayUserPassword;
	}
}
