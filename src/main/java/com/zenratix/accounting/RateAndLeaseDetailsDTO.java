/*
 * Three public fields, one per column, with no checks.
 */
package com.zenratix.accounting;

/**
 * A rate leased to a call: the rate, its destination code and the account it was leased for.
 */
public class RateAndLeaseDetailsDTO {
	public long m_rateID;
	public String m_DestCode;
	public long m_accountID;
}
