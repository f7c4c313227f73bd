/*
 * Holds one RADIUS accounting request as a mutable set of public fields. Request processing fills
 * and reads these fields directly: call-leg IDs, H.323 times and attributes, addresses, codecs,
 * and the client, rate and package references used for billing. Most String fields start as the
 * empty string. The codec, access-number, prefix and destination-code fields start as null. Many
 * IDs and all six time fields start at -1 instead of 0. clone() gives a shallow copy for handling
 * a request as a separate record.
 */
package com.zenratix.accounting;

import java.util.ArrayList;

public class AccountingRequestDTO implements Cloneable {

	public static final String EMPTY_STRING = "";
	public String terminatingIPAddress = EMPTY_STRING;
	public String switchIpAddress = EMPTY_STRING;

	public String nasPortType = EMPTY_STRING;
	public String userName = EMPTY_STRING;
	public String userPassword = EMPTY_STRING;
	public String dialedNumberIn = EMPTY_STRING;
	public String dialedNumberOut = EMPTY_STRING;
	public String callerIdIn = EMPTY_STRING;

	public int acctStatusType = 0;

	public String serviceType = EMPTY_STRING;
	public String tenorNASPort = EMPTY_STRING; // h323-incoming-Sub-Address

	public String h323GwId = EMPTY_STRING;
	// Call ID for an outbound call leg
	public String h323ConfId = EMPTY_STRING;

	// Call ID for an inbound call leg
	public String h323IncomingConfId = EMPTY_STRING;
	// call-origin
	public String h323_call_origin = EMPTY_STRING;
	public String h323_call_type = EMPTY_STRING;

	/**
	 * These start at -1, while the duration and delay fields below start at 0.
	 */
	public long setupTime = -1;
	public long connectTime = -1;
	public long disconnectTime = -1;
	public long h323_original_setup_time = -1;
	public long h323_original_connect_time = -1;
	public long h323_original_disconnect_time = -1;

	public String disconnectCause = EMPTY_STRING;
	public String h323_voice_quality = EMPTY_STRING;

	public String remoteAddress = EMPTY_STRING;

	public String acctSessionId = EMPTY_STRING;

	public long routeID = 0;
	public long sessionTime = 0;

	public long delayTime = 0;

	// PDD
	public long Post_Dial_Delay = 0;

	/**
	 * Unlike most String fields here, this one starts as null, so readers must check for null.
	 */
	public String Src_Codec;

	public String Dst_Codec;

	public byte Identifier;

	public String callID = EMPTY_STRING;

	public String Access_Number;

	public String uniqueCheckingStr;

	public boolean doNotRecordThisDTO = false;

	public String mediaIP = EMPTY_STRING;

	public boolean forwardedCallByRoute = false;

	/**
	 * Account, rate and package IDs start at -1, not 0.
	 */
	public long orgClientAccountID = -1;

	public long terClientAccountID = -1;

	// point to rate
	public long orgRateID = -1;
	public long terRateID = -1;
	public String orgDestCode;
	public String terDestCode;

	/**
	 * Starts as null; this class never creates the list.
	 */
	public ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList;
	public int terminatingPort;
	public int orgPort;

	public String incomingPrefix;

	public String terPrefix;

	public long accessNumberBuyingRateId = -1;
	public long accessNumberSellingRateId = -1;

	public long clientPackageID = -1;

	public long clientPackageHistoryID = -1;
	public long accountingRequestID = -1;

	public int callType = 0;

	// Call Overhead
	public int overheadDuration;
	public double overheadBillingAmount;
	public String seltaRaDesc = EMPTY_STRING;

	public long originalSrcIP;
	public int orgSrcPort;

	public long orgMediaIP;
	public long terMediaIP;

	/**
	 * This is the only flag that defaults to true.
	 */
	public boolean isProxyCall = true;

	@Override
	public AccountingRequestDTO clone() {
		AccountingRequestDTO acctReqDTO = null;
		try {
			acctReqDTO = (AccountingRequestDTO) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return acctReqDTO;
	}
}
