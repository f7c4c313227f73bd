/*
 * Adapts requests from an SMS server so that SMS traffic is rated under dialed numbers prefixed
 * with "SMS". The two modification methods rewrite the AccountingRequestDTO.
 * getAuthenticationAuthorizationResponse then authenticates when there is no dialed number and
 * authorizes otherwise, setting code[0] to 2 on success. Each successful authorization is stored
 * in the static authorizedMap, which all instances share.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsServerSpecific {

	static Logger logger = LoggerFactory.getLogger(SmsServerSpecific.class);
	/**
	 * Keyed by user name joined directly to the prefixed dialed number, with no separator; a later
	 * success with the same key replaces the stored request.
	 */
	static HashMap authorizedMap = new HashMap();

	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {

		// Built before the sender IP and the "SMS" prefix are applied, so it reflects the request
		// as received.
		accDTO.uniqueCheckingStr = accDTO.Identifier + ";" + accDTO.h323_original_setup_time + ';' + accDTO.terminatingIPAddress + ';' + accDTO.remoteAddress + ';' + accDTO.dialedNumberIn + ';'
				+ accDTO.tenorNASPort + ';' + accDTO.acctSessionId;

		// Accounting takes the sender's address as the terminating address, whereas authentication
		// takes the request's remote address.
		accDTO.terminatingIPAddress = senderIP;
		accDTO.dialedNumberIn = "SMS" + accDTO.dialedNumberIn;

	}

	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
		accDTO.terminatingIPAddress = accDTO.remoteAddress;

		// A null or empty number stays as it is so the response treats the request as authentication.
		if (accDTO.dialedNumberIn != null && !accDTO.dialedNumberIn.isEmpty())
			accDTO.dialedNumberIn = "SMS" + accDTO.dialedNumberIn;
	}

	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {

		logger.debug("AuthenticationAuthorization request for SMS Server");

		byte[] Attributes = new byte[0];

		// After doAuthenticationModification, any non-empty number starts with "SMS" and takes the
		// authorization branch.
		if (accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0) {
			logger.debug("Authentication request for SMS Server");

			try {
				// Stays 7 for any authentication result not listed below.
				int h323_return_code = 7;

				HashMap param = new HashMap();
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName, accDTO.callerIdIn, accDTO.remoteAddress, senderIP, param);

				switch (authenticationResult) {
				case 1:
					code[0] = 2;
					h323_return_code = 0;

					break;
				case -4:
					h323_return_code = 2;
					logger.debug("invalid gateway/gatekeeper received the pin");

					break;
				case -1:
					h323_return_code = 2;
					logger.debug("originating client not found");
					break;
				case -2:
					h323_return_code = 4;
					logger.debug("balance zero or negative");

					break;
				default:
					h323_return_code = 7;
					break;
				}

				// Reads code[0] as set above or as passed in by the caller: 2 adds credit, return
				// code, language and currency; 3 adds only the return code; any other value adds
				// nothing.
				switch (code[0]) {
				case 2:

					// CREDIT_AMOUNT must be a Double in param; it is formatted to two decimals, so
					// 12.5 becomes "12.50".
					double creditAmount = (Double) param.get("CREDIT_AMOUNT");
					DecimalFormat df = new DecimalFormat("0.00");

					Attributes = AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount=" + df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
					Attributes = AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");

					logger.debug("Client Authenticated");
					break;

				case 3:
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
					logger.debug("Authentication Failed");

					break;

				default:
					break;

				}

			} // try
			catch (Exception e) {
				logger.error("Error in Radius Service", e);
			} // Catch
		} // if
		else {
			logger.debug("Authorization request for SMS Server");
			try {
				HashMap param = new HashMap();
				long actualDuration = 0;
				// Unlike the other vendor class, the caller id is passed as received, with no "-1"
				// substitution.
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName, accDTO.dialedNumberIn, accDTO.callerIdIn, accDTO.Access_Number,
						accDTO.remoteAddress, senderIP, param);

				logger.debug("Authorization Result:" + authorizationResult);

				switch (authorizationResult) {
				case 1:

					code[0] = 2;

					logger.debug("Client Authorized. User Name :" + accDTO.userName);

					actualDuration = (Long) param.get("ACTUAL_TIME");

					accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();

					// On success the only attribute is the allowed duration, truncated to an int
					// and appended with the first flag false; no return code is added.
					Attributes = AccountingAuthenticationUtil.append(false, 27, Attributes, (int) actualDuration);

					String key = accDTO.userName + accDTO.dialedNumberIn;
					authorizedMap.put(key, accDTO);
					break;

				case -1:
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
					break;
				case -4:
					logger.debug("insufficient balance");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
					break;
				case -6:
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
					break;
				case -7:
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
					break;
				case -12:
				case -2:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
					break;
				case -8:
				case -5:
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
					break;

				default:
					break;

				} // switch
			} // try
			catch (Exception ex) {
				logger.error("Error in SMS Server Authorization", ex);
			} // Catch
		} // else

		return Attributes;
	}

}
