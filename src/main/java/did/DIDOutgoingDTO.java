/*
 * Public fields, one per column, with no checks.
 */
package did;

/**
 * One vbDIDOutgoing row.
 */
public class DIDOutgoingDTO {
	public long didID;
	public String didNo;
	public int didType;
	public long buyingRateID;
	public long addedBy;
	public int isAssigned;
}
