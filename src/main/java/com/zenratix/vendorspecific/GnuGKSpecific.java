/*
 * Adapts requests from this gatekeeper to the shared accounting code and builds its replies. The
 * accounting and authentication modifications rewrite the AccountingRequestDTO in place:
 * remoteAddress moves into terminatingIPAddress, and the new remoteAddress comes from the
 * NORMAL_EIGHT extra attribute. getAuthenticationAuthorizationResponse treats a request with no
 * dialed number as authentication and one with a dialed number as authorization. It reports
 * success by writing 2 into code[0] and returns encoded reply attributes. Each successful
 * authorization is kept in the static authorizedMap under userName + dialedNumberIn. A later
 * accounting record with the same key reads it to restore the caller id, and a status type 2
 * record removes it.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GnuGKSpecific {

    static Logger logger = LoggerFactory.getLogger(GnuGKSpecific.class);
    // Authorized requests keyed by user name + dialed number
    static HashMap authorizedMap = new HashMap();

    public GnuGKSpecific() {
    }

    /**
     * Rewrites an accounting record in place. userName must be non-null, because equals is called
     * on it below.
     */
    public void doAccountingModification(AccountingRequestDTO accDTO,
            String senderIP, HashMap extraAttributes) {
        // The key is built from the fields as received, before the address swap below. For
        // example, Identifier "gk1", setup "t1", terminating "A", remote "B", dialed "5551000",
        // port "p" and session "s1" give "gk1;t1;A;B;5551000;p;s1". A null field appears as
        // "null".
        accDTO.uniqueCheckingStr = accDTO.Identifier + ";" + accDTO.h323_original_setup_time + ';' + accDTO.terminatingIPAddress + ';' + accDTO.remoteAddress + ';' + accDTO.dialedNumberIn + ';'
                + accDTO.tenorNASPort + ';' + accDTO.acctSessionId;

        // The received remoteAddress must be copied into terminatingIPAddress before the next line
        // overwrites it, or that value would be lost.
        accDTO.terminatingIPAddress = accDTO.remoteAddress;
        // When NORMAL_EIGHT is absent, remoteAddress becomes null. The cast throws if the map
        // holds a non-String under that key.
        accDTO.remoteAddress = (String) extraAttributes.get("NORMAL_EIGHT");

        // Only records whose user name equals their caller id are matched against a stored
        // authorization. userName "1234" with callerIdIn "1234" triggers the lookup; callerIdIn
        // "5559" leaves the record as it is.
        if (accDTO.userName.equals(accDTO.callerIdIn)) {
            modifyFromAuthorizationMessage(accDTO);
        }
    }

    /**
     * Applies the same address swap as accounting, but builds no uniqueCheckingStr and does no
     * caller id lookup.
     */
    public void doAuthenticationModification(AccountingRequestDTO accDTO,
            String senderIP, HashMap extraAttributes) {
        accDTO.terminatingIPAddress = accDTO.remoteAddress;
        accDTO.remoteAddress = (String) extraAttributes.get("NORMAL_EIGHT");
    }

    /**
     * An empty dialedNumberIn selects authentication. code[0] is set to 2 only on success and
     * otherwise keeps the caller's value. The returned bytes are empty when nothing was appended
     * or when an exception was caught.
     */
    public byte[] getAuthenticationAuthorizationResponse(
            AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {
        logger.debug("AuthenticationAuthorization request for gnugk");
        byte[] Attributes = new byte[0];
        if (accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0) {
            logger.debug("Authentication request for gnugk");
            try {
                // The result maps to a return code: 1 gives 0, -4 and -1 give 2, -2 gives 4, and
                // anything else gives 7.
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
                // Dispatches on code[0], not on the result. 2 means the switch above accepted the
                // client, 3 can only be the caller's value, and any other value returns no
                // attributes.
                switch (code[0]) {
                    case 2:
                        // CREDIT_AMOUNT must be a Double in param. If it is missing, unboxing
                        // throws, the catch logs it, and an empty array is returned with code[0]
                        // already set to 2. The amount is formatted with two decimals, so 12.5
                        // becomes "12.50".
                        double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                        DecimalFormat df = new DecimalFormat("0.00");

                        // Each append takes the bytes built so far, and its result replaces them.
                        // The attributes therefore go out in the order written here.
                        Attributes = AccountingAuthenticationUtil.append(true,
                                101, Attributes,
                                "h323-credit-amount=" + df.format(creditAmount));

                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=" + h323_return_code);

                        Attributes = AccountingAuthenticationUtil.append(true,
                                107, Attributes,
                                "h323-preferred-lang=En");

                        Attributes = AccountingAuthenticationUtil.append(true,
                                110, Attributes,
                                "h323-currency=USD");

                        logger.debug("Client Authenticated");
                        break;

                    case 3:
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=" + h323_return_code);
                        logger.debug("Authentication Failed");
                        break;

                }

            } catch (Exception e) {
                logger.error("Error in Radius Service", e);
            }
        } else {
            logger.debug("Authorization request for gnugk");
            try {
                HashMap param = new HashMap();
                long actualDuration = 0;
                // param receives ACTUAL_TIME when authorization succeeds.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName, accDTO.dialedNumberIn, accDTO.callerIdIn, accDTO.Access_Number, accDTO.remoteAddress, senderIP, param);
                logger.debug("Authorization Result:" + authorizationResult);
                // Each failure result adds one h323-return-code attribute and leaves code[0]
                // unchanged. A result with no case here, such as 0, returns an empty array.
                switch (authorizationResult) {
                    case 1:
                        code[0] = 2;
                        logger.debug("Client Authorized. User Name :" + accDTO.userName);
                        // ACTUAL_TIME must be a Long. It is narrowed to int for the attribute
                        // below, so a value above Integer.MAX_VALUE wraps.
                        actualDuration = (Long) param.get("ACTUAL_TIME");
                        // setupTime and connectTime both get the authorization time in
                        // milliseconds. This DTO object is what gets stored in authorizedMap.
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                        Attributes = AccountingAuthenticationUtil.append(false,
                                27, Attributes,
                                (int) actualDuration);
                        // The key is a plain concatenation: userName "1234" and dialed number
                        // "5551000" give "12345551000". A later authorization with the same key
                        // replaces the stored entry.
                        String key = accDTO.userName + accDTO.dialedNumberIn;
                        authorizedMap.put(key, accDTO);
                        break;
                    case -1:
                        logger.debug("Originating client not found");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=1");
                        break;
                    case -3:
                        logger.debug("invalid number dialed. Rate not assigned");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=21");
                        break;
                    case -4:
                        logger.debug("insufficient balance");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=12");
                        break;
                    case -6:
                        logger.debug("Account Blocked");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=7");
                        break;
                    case -7:
                        logger.debug("PIN BUSY");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=3");
                        break;
                    case -8:
                    case -5:
                        logger.debug("Autherization Failed");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=99");
                        break;
                    case -12:
                    case -2:
                        logger.debug("balance zero or negative");
                        Attributes = AccountingAuthenticationUtil.append(true,
                                103, Attributes,
                                "h323-return-code=4");
                        break;

                }
            } catch (Exception ex) {
                logger.error("Error in GnuGK Authorization", ex);
            }

        }
        return Attributes;
    }

    // Takes the caller id from the matching authorized request; drops it on stop
    private void modifyFromAuthorizationMessage(AccountingRequestDTO accDTO) {
        // Rebuilds the key used at authorization, from this accounting record's own userName and
        // dialedNumberIn.
        String key = accDTO.userName + accDTO.dialedNumberIn;
        AccountingRequestDTO authorizedDTO = (AccountingRequestDTO) authorizedMap.get(key);
        // The caller id is copied only when the stored entry has both fields and its caller id
        // differs from its user name. Otherwise callerIdIn stays equal to userName.
        if (authorizedDTO != null && authorizedDTO.userName != null && authorizedDTO.callerIdIn != null && !(authorizedDTO.userName.equals(authorizedDTO.callerIdIn))) {
            accDTO.callerIdIn = authorizedDTO.callerIdIn;
        }
        // Status type 2 removes the entry. Any other status leaves it in place for later records
        // with the same key.
        switch (accDTO.acctStatusType) {
            case 2:
                authorizedMap.remove(key);

        }

    }
}
