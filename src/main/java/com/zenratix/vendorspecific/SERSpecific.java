/*
 * Adjusts accounting and authentication requests from a SER source in place, and builds the reply
 * attribute bytes for authentication and authorization requests. doAccountingModification builds a
 * dedup key. On start records it strips URI decoration from the user, dialed and caller fields. On
 * stop records it restores those fields and the start time from the vbRunningCall table through
 * the private lookup. doAuthenticationModification trims the user name and can take the dialed
 * number from the "ser_normal_207_sip" extra attribute. getAuthenticationAuthorizationResponse
 * calls AccountingAuthenticationUtil, maps its result codes to h323-return-code attributes and
 * reports success by writing 2 into code[0].
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SERSpecific {
	static Logger logger = LoggerFactory.getLogger(SERSpecific.class);
	
	/**
	 * Mutates accDTO in place and reads neither senderIP nor extraAttributes. Status 1 and 2 get
	 * field rewrites; any other status gets only the dedup key.
	 */
	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes)
	{
        // The key joins seven fields with ';' before any rewrite below, so it reflects the values
        // as received; a null field appears as the text "null" through string concatenation.
        accDTO.uniqueCheckingStr = accDTO.Identifier + ";" + accDTO.h323_original_setup_time
                + ';' + accDTO.terminatingIPAddress + ';' + accDTO.remoteAddress + ';'
                + accDTO.dialedNumberIn + ';' + accDTO.tenorNASPort + ';'
                + accDTO.acctSessionId;
        
        switch (accDTO.acctStatusType) {
        case 1: // start record
            // userName, dialedNumberIn, callerIdIn and acctSessionId must be non-null here or
            // indexOf throws. The index > 0 test leaves a value unchanged both when '@' is absent
            // (-1) and when it is the first character; "alice@host" becomes "alice".
            int index = accDTO.userName.indexOf('@');

            if (index > 0) {
                accDTO.userName = accDTO.userName.substring(0, index);
            }

            index = accDTO.dialedNumberIn.indexOf('@');

            if (index > 0) {
                accDTO.dialedNumberIn = accDTO.dialedNumberIn.substring(0,
                        index);
            }

            // The host is removed before the scheme, so "sip:1234@gw:5060" first becomes
            // "sip:1234" and then "1234"; cutting at ':' first would keep "1234@gw".
            index = accDTO.dialedNumberIn.indexOf(':');

            if (index > 0) {
                accDTO.dialedNumberIn = accDTO.dialedNumberIn.substring(index + 1,
                        accDTO.dialedNumberIn.length());
            }

            index = accDTO.callerIdIn.indexOf('@');

            if (index > 0) {
                accDTO.callerIdIn = accDTO.callerIdIn.substring(0, index);
            }

            index = accDTO.callerIdIn.indexOf(':');

            if (index > 0) {
                accDTO.callerIdIn = accDTO.callerIdIn.substring(index + 1,
                        accDTO.callerIdIn.length());
            }

            // lastIndexOf takes the text after the final '@', so a session id "abc@def@node" gives
            // "node" as the remote address.
            index = accDTO.acctSessionId.lastIndexOf('@');

            if (index > 0) {
                accDTO.remoteAddress = accDTO.acctSessionId.substring(index + 1,
                        accDTO.acctSessionId.length());
            }
            logger.debug("SER Accounting Start request.");
            break;

        case 2: // stop record
            logger.debug("SER Accounting Stop request.");

            // The lookup also overwrites userName, dialedNumberIn and callerIdIn whenever a row
            // exists, even if its connectTime is not positive; a missing row or a failed query
            // returns -1 and leaves the call times untouched.
            long startTime = getStartTimeUserNameCallerIDDialedNumberFromActiveCall(accDTO);
            if (startTime > 0) {
                index = accDTO.acctSessionId.lastIndexOf('@');

                if (index > 0) {
                    accDTO.remoteAddress = accDTO.acctSessionId.substring(
                            index + 1, accDTO.acctSessionId.length());
                    logger.debug(accDTO.remoteAddress);
                }

                accDTO.connectTime = startTime;
                accDTO.setupTime = startTime;
                // The disconnect time is the moment this stop is processed, in milliseconds, not a
                // value carried by the request.
                accDTO.disconnectTime = System.currentTimeMillis();
            }
            break;

        default:
            break;
        }
	}
	
	/**
	 * Reads the first vbRunningCall row whose AcctSessionId matches and returns its connectTime,
	 * or -1 when no row matches or any exception occurs; errors are logged and never rethrown.
	 */
	private long getStartTimeUserNameCallerIDDialedNumberFromActiveCall(
	        AccountingRequestDTO accDTO) {
	    long startTime = -1;

	    String query = "select userName, callingStationID, incomingCallingID, calledStationID, connectTime from vbRunningCall "
	            + "where  AcctSessionId = ?";
	    Connection connection = null;
	    PreparedStatement stmt = null;

	    try {
	        connection = DatabaseManager.getInstance().getConnection();
	        stmt = connection.prepareStatement(query);
	        stmt.setString(1, accDTO.acctSessionId);
	        ResultSet r = stmt.executeQuery();

	        if (r.next()) {
	            startTime = r.getLong("connectTime");
	            accDTO.userName = r.getString("userName");

	            String callingID = r.getString("incomingCallingID");
	            accDTO.dialedNumberIn = r.getString("calledStationID");

	            // When incomingCallingID is present it is prefixed to calledStationID, e.g. "99" +
	            // "5551234" gives "995551234"; a null calledStationID would then become "99null".
	            if (callingID != null) {
	                accDTO.dialedNumberIn = callingID + accDTO.dialedNumberIn;
	            }

	            accDTO.callerIdIn = r.getString("callingStationID");
	        }

	        // On the exception path the ResultSet is not closed here; closing the statement in the
	        // finally block closes it under JDBC rules.
	        r.close();
	    } catch (Exception ex) {
	        logger.error("Failed to get Start time from Active Call table.", ex);
	    } finally {
	        // Close failures are ignored; if getConnection or prepareStatement threw, stmt is
	        // still null and the resulting NullPointerException is swallowed here.
	        try {
	            stmt.close();
	        } catch (Exception ex) {
	        }

	        try {
	            DatabaseManager.getInstance().freeConnection(connection);
	        } catch (Exception ex) {
	        }
	    }

	    return startTime;
	}
	
	/**
	 * extraAttributes must be non-null. userName loses its host part first, then the SIP URI
	 * attribute, when present, can replace dialedNumberIn.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes)
	{
        int index = accDTO.userName.indexOf('@');

        if (index > 0) {
            accDTO.userName = accDTO.userName.substring(0, index);
        }

        // Takes the user part between the scheme ':' and '@' of the SIP URI
        String ser_normal_207_sip = (String) extraAttributes.get("ser_normal_207_sip");
        
        // dialedNumberIn is replaced only if a ':' and then an '@' are both found past position 0;
        // "sip:5551234@proxy" gives "5551234", while "5551234@proxy" with no scheme leaves
        // dialedNumberIn unchanged.
        if (ser_normal_207_sip != null) {
            index = ser_normal_207_sip.indexOf(':');
            if (index > 0) {
                ser_normal_207_sip = ser_normal_207_sip.substring(index + 1);
            	index = ser_normal_207_sip.indexOf('@');
            	if (index > 0) {
            		ser_normal_207_sip = ser_normal_207_sip.substring(0, index);
            		accDTO.dialedNumberIn = ser_normal_207_sip;
            	}
            }
        }
	}
	
	/**
	 * A dialedNumberIn that is neither null, empty nor "-1" means authorization; anything else
	 * means authentication. code[0] is set to 2 only on success and is otherwise left as passed in.
	 * Returns an empty array when no case matches or an exception is caught.
	 */
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code)
	{
        /*
         * Authentication connect authorize (dialedNumberIn = '-1') Authorize
         * access request (dialedNumberIn != '-1')
         */
        logger.debug("AuthenticationAuthorization request for SER");

        // append returns a new array that replaces this one, so attributes accumulate in call
        // order; with no append the empty array is returned.
        byte[] Attributes = new byte[0];

        if ((accDTO.dialedNumberIn != null) && !accDTO.dialedNumberIn.isEmpty() && !accDTO.dialedNumberIn.equals("-1")) // authorize
        // access
        // request
        {
            logger.debug("Authorization request for SER");

            try {
                HashMap param = new HashMap();

                long actualDuration = 0;
                // callerIdIn must be non-null; the placeholder "-1" is replaced by the user name
                // as the calling id. param is filled by the utility and read on success.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(
                        accDTO.userName, accDTO.dialedNumberIn,
                        accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn, accDTO.Access_Number,
                        accDTO.remoteAddress, senderIP, param);

                logger.debug("Authorization Result:" + authorizationResult);

                // Result values not listed here add no attribute and leave code[0] as passed in.
                switch (authorizationResult) {
                case -12:
                case -2: // balance zero or negative                    
                    logger.debug("balance zero or negative");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=4");
                    break;
                case -8: // "Autherization Failed
                case -5:
                    logger.debug("Autherization Failed");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=99");
                    break;
                case -7: // pin busy
                    logger.debug("PIN BUSY");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=3");
                    break;
                case -6: // account blocked
                    logger.debug("Account Blocked");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=7");
                    break;
                case -4:// insufficient balance
                    logger.debug("insufficient balance");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=12");
                    break;
                case -3: // rate not assigned
                    logger.debug("invalid number dialed. Rate not assigned");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=21");
                    break;
                case -1: // originating client not found
                	logger.debug("Originating client not found");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=1");
                    break;
                case 1: // Authorization success

                    code[0] = 2;
                    logger.debug("Client Authorized. User Name :" + accDTO.userName);

                    // code[0] is already 2 when ACTUAL_TIME is unboxed, so if that key is absent
                    // the catch below returns an empty array while code[0] still reports success.
                    actualDuration = (Long) param.get("ACTUAL_TIME");
                    accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                    // The duration is narrowed to int, e.g. 3600L becomes 3600, and sent as a
                    // numeric attribute of type 27.
                    Attributes = AccountingAuthenticationUtil.append(false, 27, Attributes,
                            (int) actualDuration);

                    break;
                }
            } catch (Exception ex) {
                logger.error("Error in SER Authorization", ex);
            }
        } else // authentication request
        {
            logger.debug("Authentication request for SER");

            try {
                // Invalid calling id and invalid PIN both map to 2; any result other than -4, -2,
                // -1 or 1 yields 7.
                int return_code_Successfully_Verified = 0; // Success
                int return_code_cli_authentication_fail = 2; // Fail Invalid
                // Calling ID
                int return_code_invalid_pin = 2; // Invalid PIN;

                int return_code_balance_zero_negative = 4;

                int return_code_other_authentication_fail = 7; // Other authentication
                // failures

                int return_code = return_code_other_authentication_fail;

                HashMap param = new HashMap();
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(
                        accDTO.userName, accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn,
                        accDTO.remoteAddress, senderIP, param);

                switch (authenticationResult) {
                case -4:
                    return_code = return_code_invalid_pin;
                    logger.debug("invalid gateway/gatekeeper received the pin");
                    break;
                case -2:
                    return_code = return_code_balance_zero_negative;
                    logger.debug("balance zero or negative");
                    break;
                case -1:
                    return_code = return_code_cli_authentication_fail;
                    logger.debug("originating client not found");
                    break;
                case 1:
                    code[0] = 2;
                    return_code = return_code_Successfully_Verified;
                    break;
                default:
                    return_code = return_code_other_authentication_fail;
                    break;
                }

                // Branches on code[0], not on the result: case 2 follows a successful
                // authentication or a 2 passed in by the caller, and case 3 runs only when the
                // caller passed 3, since this method never writes 3.
                switch (code[0]) {
                case 2: // Authentication
                    // Success
                    double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=" + return_code);

                    logger.debug("Client Authenticated");
                    break;

                case 3: // Authentication failed
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=" + return_code);
                    logger.debug("Authentication Failed");
                    break;
                }
            } catch (Exception e) {
                // Any exception is logged and the attributes appended so far are still returned.
                logger.error("Error in Radius Service", e);
            }
        }
        
		return Attributes;
	}
	
}
