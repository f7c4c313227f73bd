/*
 * Adapts requests from this vendor to the shared accounting code. Accounting records have
 * acctSessionId replaced by h323IncomingConfId. Authentication requests take either remoteAddress
 * or userName from the PortaBilling_UserName attribute. getAuthenticationAuthorizationResponse
 * treats an empty dialed number as authentication and any other as authorization, and writes 2
 * into code[0] on success. Every reply attribute is built with appendMVTS and 9. A successful
 * authorization also moves terminatingIPAddress into remoteAddress, the reverse of the swap the
 * other handlers make.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexToneSpecific {

    static Logger logger = LoggerFactory.getLogger(NexToneSpecific.class);

    public NexToneSpecific() {
    }

    public void doAccountingModification(AccountingRequestDTO accDTO,
            String senderIP, HashMap extraAttributes) {
        // Only the session id changes here. Address and dialed number fields stay as received, and
        // no uniqueCheckingStr is built.
        accDTO.acctSessionId = accDTO.h323IncomingConfId;
    }

    public void doAuthenticationModification(AccountingRequestDTO accDTO,
            String senderIP, HashMap extraAttributes) {
        // The cast throws if the map holds a non-String under this key. A null value leaves accDTO
        // unchanged.
        String portaBilling_Username = (String) extraAttributes.get("PortaBilling_UserName");
        logger.debug("doAuthenticationModification:" + portaBilling_Username);
        if (portaBilling_Username != null) {
            // A value that isIPAddress accepts becomes remoteAddress, and any other value becomes
            // userName. The attribute therefore overrides exactly one of the two fields.
            if (AccountingAuthenticationUtil.isIPAddress(portaBilling_Username)) {
                accDTO.remoteAddress = portaBilling_Username;
                logger.debug("Set to accDTO.h323_remote_address:" + portaBilling_Username);

            } else {
                accDTO.userName = portaBilling_Username;
            }
        }
    }

    public byte[] getAuthenticationAuthorizationResponse(
            AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {
        byte[] Attributes = new byte[0];
        // A null or empty dialedNumberIn selects authentication: "" authenticates, while "5551000"
        // authorizes.
        if (accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0) {
            try {
                // The result maps to a return code: 1 gives 0, -4 and -1 give 2, -2 gives 4, and
                // anything else gives 7.
                int h323_return_code = 7;
                HashMap param = new HashMap();
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName,
                        accDTO.callerIdIn,
                        accDTO.remoteAddress,
                        senderIP,
                        param);
                switch (authenticationResult) {
                    case 1:
                        code[0] = 2;
                        h323_return_code = 0;
                        break;
                    case -4:
                        h323_return_code = 2;
                        logger.debug("invalid gateway/gatekeeper received the pin");
                        break;
                    case -2:
                        h323_return_code = 4;
                        logger.debug("balance zero or negative");
                        break;
                    case -1:
                        h323_return_code = 2;
                        logger.debug("originating client not found");
                        break;
                    default:
                        h323_return_code = 7;
                        break;
                }
                // Dispatches on code[0]: 2 means success above, and 3 can only be the caller's
                // value. Any other value returns no attributes even though a return code was
                // computed.
                switch (code[0]) {
                    case 2:
                        // CREDIT_AMOUNT must be a Double. It is formatted with two decimals, so
                        // 7.1 is sent as "h323-credit-amount=7.10". If it is missing, the catch
                        // returns an empty array with code[0] already set to 2.
                        double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                        DecimalFormat df = new DecimalFormat("0.00");
                        logger.debug(df.format(creditAmount));
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                101,
                                Attributes,
                                "h323-credit-amount=" + df.format(creditAmount));
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=" + h323_return_code);
                        logger.debug("Client Authenticated");

                        break;
                    case 3:
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=" + h323_return_code);
                        logger.debug("Authentication Failed");
                        break;
                }
            } catch (Exception e) {
                logger.error("Error in Radius Service", e);
            }
        } else {
            try {
                HashMap param = new HashMap();
                long actualDuration = 0, soundedDuration = 0;
                // Authorization gets the record as received. The address rewrite in the success
                // case happens only after this call returns.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName,
                        accDTO.dialedNumberIn,
                        accDTO.callerIdIn,
                        accDTO.Access_Number,
                        accDTO.remoteAddress,
                        senderIP,
                        param);
                logger.debug("Authorization Result:" + authorizationResult);
                switch (authorizationResult) {
                    case 1:
                        code[0] = 2;
                        logger.debug("Client Authorized. User Name :" + accDTO.userName);
                        // ACTUAL_TIME, SOUNDED_TIME and CREDIT_AMOUNT must all be present with
                        // these types. Otherwise unboxing throws and the catch returns an empty
                        // array after code[0] was set to 2.
                        actualDuration = (Long) param.get("ACTUAL_TIME");
                        soundedDuration = (Long) param.get("SOUNDED_TIME");
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                        // The terminating address becomes the remote address, and
                        // terminatingIPAddress is set to the literal "Unknown". The order matters:
                        // reversing these two lines would copy "Unknown" into remoteAddress.
                        accDTO.remoteAddress = accDTO.terminatingIPAddress;
                        accDTO.terminatingIPAddress = "Unknown";
                        // The credit amount is only logged. The reply carries just the credit time
                        // and a zero return code.
                        double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                        DecimalFormat df = new DecimalFormat("0.00");
                        logger.debug(df.format(creditAmount));
                        // The credit time sent is SOUNDED_TIME, so 1800 gives
                        // "h323-credit-time=1800".
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                102, Attributes,
                                "h323-credit-time=" + soundedDuration);
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=0");
                        break;
                    // Each failure adds one h323-return-code attribute through appendMVTS: -8 and
                    // -5 give 99, -7 gives 3, -6 gives 7, -4 gives 12, -12 and -2 give 4, -1 gives
                    // 1, and -3 gives 21. Unlisted results return an empty array.
                    case -8:
                    case -5:
                        logger.debug("Autherization Failed");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=99");
                        break;
                    case -7:
                        logger.debug("PIN BUSY");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=3");
                        break;
                    case -6:
                        logger.debug("Account Blocked");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=7");
                        break;
                    case -4:
                        logger.debug("Insufficient balance");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=12");
                        break;
                    case -12:
                    case -2:
                        logger.debug("balance zero or negative");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=4");
                        break;
                    case -1:
                        logger.debug("Originating client not found");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=1");
                        break;
                    case -3:
                        logger.debug("Invalid number dialed. Rate not assigned");
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes,
                                "h323-return-code=21");
                        break;
                }
            } catch (Exception e) {
                logger.error("Error in Radius Service", e);
            }
        }
        return Attributes;
    }
}
