/*
 * Prepares SIPSP accounting requests and builds reply attribute bytes for SIPSP authentication and
 * authorization requests. doAccountingModification records a dedup key and then swaps the remote
 * and terminating addresses, while doAuthenticationModification only logs.
 * getAuthenticationAuthorizationResponse calls AccountingAuthenticationUtil and returns credit
 * time plus a return code on authorization success, or credit amount, return code, language and
 * currency on authentication success, writing 2 into code[0] on success. A static map keyed by
 * user name plus dialed number is read by modifyFromAuthorizationMessage to copy a stored caller
 * id, and its entry is dropped on stop records.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SIPSPSpecific {
	static Logger logger = LoggerFactory.getLogger(SIPSPSpecific.class);
	/**
	 * Static, so every instance shares it; keys are userName concatenated with dialedNumberIn and
	 * values are AccountingRequestDTO objects.
	 */
	static HashMap authorizedMap = new HashMap();
	
	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes)
	{
        // The key is built before the swap below, so remoteAddress and terminatingIPAddress appear
        // in their received positions.
        accDTO.uniqueCheckingStr = accDTO.Identifier + ";" + accDTO.h323_original_setup_time
                + ';' + accDTO.terminatingIPAddress + ';' + accDTO.remoteAddress + ';'
                + accDTO.dialedNumberIn + ';' + accDTO.tenorNASPort + ';'
                + accDTO.acctSessionId;
        
        logger.debug("Accounting Modification for SIPSP");

        // Swap the remote and terminating addresses
        String terminatingIP = accDTO.remoteAddress;
        // Both values are held in locals before either field is written; a remote A and
        // terminating B become remote B and terminating A.
        String nasIP = accDTO.terminatingIPAddress;
        
        accDTO.terminatingIPAddress = terminatingIP;
        accDTO.remoteAddress = nasIP;
	}
	
	/**
	 * Leaves accDTO unchanged; the request passes through apart from the log line.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes)
	{
        logger.debug("Authentication Modification for SIPSP");
	}
	
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code)
	{
        /*
         * Authentication connect authorize (dialedNumberIn = '-1') Authorize
         * access request (dialedNumberIn != '-1')
         */
        byte[] Attributes = new byte[0];

        // A dialedNumberIn that is neither null, empty nor "-1" means authorization; anything else
        // means authentication. code[0] becomes 2 only on success.
        if ((accDTO.dialedNumberIn != null) && !accDTO.dialedNumberIn.isEmpty() && !accDTO.dialedNumberIn.equals("-1")) // authorize
        // access
        // request
        {
            try {
                HashMap param = new HashMap();

                long actualDuration = 0;
                long soundedDuration = 0;
                // callerIdIn must be non-null; "-1" is replaced by the user name as the calling
                // id, and param is filled by the utility.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(
                        accDTO.userName, accDTO.dialedNumberIn, accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn, accDTO.Access_Number,
                        accDTO.remoteAddress, senderIP, param);

                logger.debug("Authorization Result:" + authorizationResult);

                // Result values not listed here append nothing and leave code[0] as passed in.
                switch (authorizationResult) {
                case -12:
                case -2: // balance zero or negative
                    logger.debug("balance zero or negative");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=4");
                    break;
                case -8: // "Autherization Failed"
                case -5:
                    logger.debug("Autherization Failed");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,"h323-return-code=99");
                            
                    break;
                 case -7: //pin busy
                     logger.debug("PIN BUSY");
                     Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,"h323-return-code=3");
                             
                     break;
                case -6: //account blocked
                     logger.debug("Account Blocked");
                     Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,"h323-return-code=7");
                             
                     break;
                case -4://insufficient balance
                    logger.debug("insufficient balance");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,"h323-return-code=12");
                            
                    break;
                case -3: // rate not assigned
                    logger.debug("invalid number dialed. Rate not assigned");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,"h323-return-code=21");
                            
                    break;
                case -1: // originating client not found
                    logger.debug("Originating client not found");
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,"h323-return-code=1");
                            
                    break;
                case 1: // Authorization success

                    // code[0] is set before SOUNDED_TIME is unboxed, so a missing value makes the
                    // catch below return an empty array while code[0] still reports success.
                    code[0] = 2;
                    logger.debug("Client Authorized. User Name :" + accDTO.userName);
                    soundedDuration = (Long) param.get("SOUNDED_TIME");
                    accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                    // A success reply carries two attributes in this order: type 102 with the
                    // credit time as decimal text, e.g. 300 gives "h323-credit-time=300", then
                    // type 103 with return code 0.
                    Attributes = AccountingAuthenticationUtil.append(true, 102, Attributes,
                            "h323-credit-time=" + soundedDuration);
                            
                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=0");
                    break;
                }
            } catch (Exception e) {
                logger.error("Error in Radius Service", e);
            }
        } else // authentication request
        {
            try {
                // Invalid calling id and invalid PIN share code 2; any result other than -4, -2,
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
                        accDTO.userName, accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn, accDTO.remoteAddress,
                        senderIP, param);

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
                }

                // The success branch follows a successful authentication or a 2 passed in by the
                // caller; the failure branch runs only when the caller passed 3. A credit amount
                // of 12.5 is sent as "h323-credit-amount=12.5", and 10 as "10.0" through Double
                // concatenation; attributes go out as types 101, 103, 107 and 110 in that order.
                if (code[0] == 2) {
                    double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                    Attributes = AccountingAuthenticationUtil.append(true, 101, Attributes,
                            "h323-credit-amount=" + creditAmount);

                    Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=" + return_code);
                    Attributes = AccountingAuthenticationUtil.append(true, 107, Attributes,
                    "h323-preferred-lang=En");
                    Attributes = AccountingAuthenticationUtil.append(true, 110, Attributes,
                    "h323-currency=USD");
                    logger.debug("Client Authenticated");

                } else if (code[0] == 3) {
                	Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes,
                            "h323-return-code=" + return_code);
                	logger.debug("Authentication Failed");
                }
            } catch (Exception e) {
                logger.error("Error in Radius Service", e);
            }
        }
        
		return Attributes;
	}
	
	/**
	 * Looks up the stored request by user name plus dialed number, e.g. "alice" + "5551234" gives
	 * "alice5551234". Its callerIdIn is copied only when the stored user name and caller id are
	 * both non-null and differ, so a caller id that merely repeats the user name is not copied. A
	 * stop record removes the entry, so later lookups with that key find nothing.
	 */
	private void modifyFromAuthorizationMessage(AccountingRequestDTO accDTO)
	{
        String key = accDTO.userName + accDTO.dialedNumberIn;
        AccountingRequestDTO authorizedDTO = (AccountingRequestDTO)authorizedMap.get(key);

        if (authorizedDTO != null && authorizedDTO.userName != null && authorizedDTO.callerIdIn != null&& !authorizedDTO.userName.equals(authorizedDTO.callerIdIn))
        {            
        	accDTO.callerIdIn = authorizedDTO.callerIdIn;        	
        }

        switch (accDTO.acctStatusType) {
        case 2: // stop record
        	authorizedMap.remove(key);
        	break;
        }
	}
}
