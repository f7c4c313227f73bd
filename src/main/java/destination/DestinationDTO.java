/*
 * Only the id has a setter; code and name are assigned directly.
 */
package destination;

/**
 * One vbDestination row.
 */
public class DestinationDTO {
	public long m_destinationID;
	public String m_destinationCode;
	public String m_destinationName;

	public void setDestinationID(long destinationID) {
		m_destinationID = destinationID;
	}
}
