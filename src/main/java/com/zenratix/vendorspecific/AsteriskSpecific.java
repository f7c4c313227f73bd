/*
 * Reshapes request data and builds reply attributes for requests whose log lines name Asterisk.
 * The two modification methods rewrite the passed AccountingRequestDTO in place, keeping only the
 * text after the first '@' in remoteAddress, and the accounting variant also assembles
 * uniqueCheckingStr from several DTO fields. getAuthenticationAuthorizationResponse picks
 * authorization or authentication from the dialed number, calls AccountingAuthenticationUtil, and
 * turns its integer result into attribute bytes through AccountingAuthenticationUtil.append. It
 * reports acceptance through the caller's one-element code array. The class holds no instance
 * state, so calls share only the DTO and array they are given.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskSpecific {

    static Logger logger = LoggerFactory.getLogger(AsteriskSpecific.class);

    public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        if (accDTO.remoteAddress != null) {
            int index = accDTO.remoteAddress.indexOf('@');
            if (index >= 0) {
                accDTO.remoteAddress = accDTO.remoteAddress.substring(index + 1);
            }
        }

        // Must run after the stripping above so the key holds the stripped address. The
        // parenthesized sum is evaluated before any string joining, and no ';' separates it from
        // terminatingIPAddress, so those two parts run together. Any null field among the joined
        // parts appears as the text "null".
        accDTO.uniqueCheckingStr = (accDTO.h323_original_setup_time + 59L) + accDTO.terminatingIPAddress + ';'
                + accDTO.remoteAddress + ';'
                + accDTO.dialedNumberIn + ';'
                + accDTO.tenorNASPort + ';'
                + accDTO.acctSessionId ;
    }

    /**
     * Only the '@' stripping of doAccountingModification; no uniqueCheckingStr is built for
     * authentication requests.
     */
    public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        if (accDTO.remoteAddress != null) {
            int index = accDTO.remoteAddress.indexOf('@');
            if (index >= 0) {
                accDTO.remoteAddress = accDTO.remoteAddress.substring(index + 1);
            }
        }
    }

    /**
     * Returns the attribute bytes for the reply and sets code[0] to 2 only on success. On any
     * other outcome code[0] keeps the caller's value. A dialed number that is present, not empty and not "-1"
     * selects authorization; otherwise this runs authentication.
     */
    public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {
        logger.debug("AuthenticationAuthorization request for Asterisk");
        // Starts empty and grows with each append call. An outcome that appends nothing, or an
        // exception, returns this zero-length array.
        byte[] Attributes = new byte[0];
        // The null check comes before isEmpty so a null number cannot throw here. A number of "-1"
        // counts as no dialed number, so both "-1" and "" go to authentication.
        if ((accDTO.dialedNumberIn != null) && !accDTO.dialedNumberIn.isEmpty() && (!accDTO.dialedNumberIn.equals("-1"))) {
            logger.debug("Authorization request for Asterisk");
            try {
                HashMap param = new HashMap();
                long actualDuration = 0;
                // A callerIdIn of "-1" is replaced by userName. A null callerIdIn makes equals
                // throw, and the catch below logs it, returning empty attributes with code[0]
                // unchanged. param is filled by this call and read only on success.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(
                        accDTO.userName,
                        accDTO.dialedNumberIn,
                        accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn,
                        accDTO.Access_Number,
                        accDTO.remoteAddress,
                        senderIP,
                        param);
                logger.debug("Authorization Result:" + authorizationResult);
                // Results not listed here add no attribute and leave code[0] untouched.
                switch (authorizationResult) {
                    case 1:
                        // PIN Valid
                        code[0] = 2; // Accept
                        logger.debug("Client Authorized. User Name :" + accDTO.userName);
                        actualDuration = (Long) param.get("ACTUAL_TIME");

                        double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                        // Always two decimals, so 12.5 becomes "12.50" and 3.456 becomes "3.46".
                        DecimalFormat df = new DecimalFormat("0.00");
                        // Both fields get the same current time in milliseconds.
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                        Attributes = AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount=" + df.format(creditAmount));
                        Attributes = AccountingAuthenticationUtil.append(true, 102, Attributes, "h323-credit-time=" + actualDuration);
                        break;

                    case -1:
                        // Authorization Result: Invalid Client
                        logger.debug("Originating client not found");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
                        break;

                    case -2:
                        // Authorization Result : Amount zero or negative
                        logger.debug("balance zero or negative");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
                        break;

                    case -3:
                        // Authorization Result : Invalid Number. Rate not assigned
                        logger.debug("invalid number dialed. Rate not assigned");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
                        break;

                    case -4:
                        // insufficient balance
                        logger.debug("insufficient balance");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
                        break;

                    // -8 and -5 share return code 99.
                    case -8:
                    case -5:

                        // Authorization result: Authorization Failed
                        logger.debug("Autherization Failed");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
                        break;

                    case -6:
                        // Authorization result: Account Blocked
                        logger.debug("Account Blocked");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
                        break;

                    case -7:
                        // Authorization result: PIN busy
                        logger.debug("PIN BUSY");
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
                        break;
                }
            } catch (Exception ex) {
                logger.error("Error in Asterisk Authorization", ex);
            }
        } else {
            logger.debug("Authentication request for Asterisk");
            try {
                // Every branch of the next switch, default included, reassigns this, so the
                // starting 7 never reaches the reply.
                int h323_return_code = 7;
                // These codes will be used by client to display reason of failure at client end.

                HashMap param = new HashMap();
                // Unlike authorization, no dialed number or access number is passed here.
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(
                        accDTO.userName,
                        accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn,
                        accDTO.remoteAddress,
                        senderIP,
                        param);

                switch (authenticationResult) {
                    case 1:
                        // PIN Valid
                        code[0] = 2; // Accept
                        h323_return_code = 0;
                        break;

                    case -1:
                        // Authentication Result: Invalid Client
                        h323_return_code = 2;
                        logger.debug("originating client not found");
                        break;

                    case -2:
                        // Authentication Result : Amount zero or negative
                        h323_return_code = 4;
                        logger.debug("balance zero or negative");
                        break;

                    // -4 reports the same code 2 as -1.
                    case -4:
                        // Authentication Result: PIN received by an unknown gateway/gatekeeper
                        h323_return_code = 2;
                        logger.debug("invalid gateway/gatekeeper received the pin");
                        break;

                    default:
                        h323_return_code = 7;
                        break;
                }

                // Attributes are chosen by code[0], not by the result. Success has set it to 2.
                // Failure attributes are added only when the caller passed 3 in code[0], since
                // this method never writes 3, and with any other caller value a failure returns no
                // attributes. For example, result -2 with code[0]=3 gives only
                // "h323-return-code=4".
                switch (code[0]) {
                    case 2:
                        double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                        DecimalFormat df = new DecimalFormat("0.00");
                        Attributes = AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount=" + df.format(creditAmount));
                        // On this path h323_return_code is always 0.
                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
                        Attributes = AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
                        // Language and currency are fixed and are not taken from param.
                        Attributes = AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");
                        logger.debug("Client Authenticated");
                        break;

                    case 3:

                        Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
                        logger.debug("Authentication Failed");
                        break;

                }// end of switch(code)
            }// end of try 
            catch (Exception e) {
                // Catches the same kinds of failure as the authorization branch, such as a missing
                // CREDIT_AMOUNT, so code[0] may already be 2 when this runs.
                logger.error("Error in Radius Service", e);
            }
        }// end of else (authentication)
        // code[0] is the only signal of success, and this array may be empty even when it is 2.
        return Attributes;
    }

}
