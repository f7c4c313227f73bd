/*
 * Plain holder of the row ID, effective date and rate ID.
 */
package rateplan;

/**
 * A rate of a destination in a rate plan, valid from its effective date.
 */
public class DestinationRatePlanDTO {
	public long drpID;
	public long effectiveDate;
	public long rateID;
}
