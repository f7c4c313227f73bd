/*
 * Public fields only; cost is a double, with no unit fixed here.
 */
package did;

/**
 * One vbDIDRate row: 2 is a connection fee, 3 a per-minute add-on.
 */
public class DidRateDTO {
	public long id;
	public int rateType;
	public double cost;
}
