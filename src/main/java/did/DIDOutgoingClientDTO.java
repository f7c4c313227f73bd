/*
 * Public fields, one per column; the constant below names the only status value given a meaning
 * here.
 */
package did;

/**
 * An outgoing DID assigned to a client (a vbDIDOutgoingClient row).
 */
public class DIDOutgoingClientDTO {
	/**
	 * The ogcStatus value of an enabled assignment.
	 */
	public static final int STATUS_ENABLED = 1;

	public long outgoingclienttableID;
	public long didID;
	public long clientID;
	public String assignedNumber;
	public int status;
	public long rateID;
}
