/*
 * Adapts requests from this switch to the shared accounting code, rewriting the
 * AccountingRequestDTO in place and building reply attributes. Both modifications move
 * remoteAddress into terminatingIPAddress and take the new remoteAddress from
 * VENDOR_SPECIFIC_H323_GW_ADDRESS. Dialed numbers are replaced from XPGK_DST_NUMBER_IN and
 * XPGK_DST_NUMBER_OUT when those are present. The reply type is chosen by the XPGK_REQUEST_TYPE
 * attribute, not by whether a number was dialed, and success is signalled by writing 2 into
 * code[0].
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MVTSSpecific {

    static Logger logger = LoggerFactory.getLogger(MVTSSpecific.class);

    public MVTSSpecific() {
    }

    public void doAccountingModification(AccountingRequestDTO accDTO,
            String senderIP, HashMap extraAttributes) {
        // Built before any field is rewritten, and with no Identifier prefix. For example, setup
        // "t1", terminating "A", remote "B", dialed "5551000", port "p" and session "s1" give
        // "t1;A;B;5551000;p;s1".
        accDTO.uniqueCheckingStr = accDTO.h323_original_setup_time + ";" + accDTO.terminatingIPAddress + ';' + accDTO.remoteAddress + ';' + accDTO.dialedNumberIn + ';' + accDTO.tenorNASPort + ';' + accDTO.acctSessionId;
        String meraH323_gw_address = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
        String xpgk_dst_number_in = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
        String xpgk_dst_number_out = (String) extraAttributes.get("XPGK_DST_NUMBER_OUT");

        accDTO.terminatingIPAddress = accDTO.remoteAddress;
        // Unlike doAuthenticationModification, remoteAddress is overwritten even when the gateway
        // attribute is absent, which leaves it null.
        accDTO.remoteAddress = meraH323_gw_address;
        // The incoming number sets both dialed numbers first, and the outgoing one then overrides
        // only dialedNumberOut. In "5551000" with out "0015551000" gives in "5551000" and out
        // "0015551000". With out absent, both stay "5551000".
        if (xpgk_dst_number_in != null) {
            accDTO.dialedNumberIn = xpgk_dst_number_in;
            accDTO.dialedNumberOut = xpgk_dst_number_in;

        }
        if (xpgk_dst_number_out != null) {
            accDTO.dialedNumberOut = xpgk_dst_number_out;
        }
    }

    public void doAuthenticationModification(AccountingRequestDTO accDTO,
            String senderIP, HashMap extraAttributes) {
        accDTO.terminatingIPAddress = accDTO.remoteAddress;
        String remoteAddress = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
        // The gateway address replaces remoteAddress only when present. A missing attribute leaves
        // the received value in both remoteAddress and terminatingIPAddress.
        if (remoteAddress != null) {
            accDTO.remoteAddress = remoteAddress;
        }
        if (extraAttributes.get("XPGK_DST_NUMBER_IN") != null) {
            accDTO.dialedNumberIn = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
        }
    }

    /**
     * Returns an empty array and leaves code[0] untouched when XPGK_REQUEST_TYPE is absent or is
     * neither "user" nor "number". The comparison ignores case.
     */
    public byte[] getAuthenticationAuthorizationResponse(
            AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {
        String xpgk_request_type = (String) extraAttributes.get("XPGK_REQUEST_TYPE");
        byte[] Attributes = new byte[0];

        if (xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("user")) {
            HashMap param = new HashMap();
            // A caller id of "-1" is replaced by the user name, and callerIdIn must be non-null.
            // This branch has no try, so an exception from the lookup reaches the caller.
            int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName, accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn, accDTO.remoteAddress, senderIP, param);
            if (authenticationResult == 1) {
                code[0] = 2;
                logger.debug("User authenticated");
                // appendMVTS takes an extra number after the flag: 7 for both outcomes here, while
                // the authorization success case passes 9.
                Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                        7,
                        103, Attributes, "h323-return-code=0");
            } else {
                logger.debug("User denied");
                Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                        7,
                        103, Attributes, "h323-return-code=7");
            }
        } else if (xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("number")) {
            try {
                HashMap param = new HashMap();
                long actualDuration = 0;
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName, accDTO.dialedNumberIn, accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn, accDTO.Access_Number, accDTO.remoteAddress, senderIP, param);
                logger.debug("Authorization Result:" + authorizationResult);
                switch (authorizationResult) {
                    case 1:
                        code[0] = 2;
                        logger.debug("Client Authorized. User Name :" + accDTO.userName);
                        // ACTUAL_TIME must be a Long. If it is absent, unboxing throws, the catch
                        // logs it, and an empty array is returned with code[0] already set to 2.
                        // The value is sent as text, so 3600 gives "h323-credit-time=3600".
                        actualDuration = (Long) param.get("ACTUAL_TIME");
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();

                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                102, Attributes, "h323-credit-time=" + actualDuration);
                        Attributes = AccountingAuthenticationUtil.appendMVTS(true,
                                9,
                                103, Attributes, "h323-return-code=0");
                        break;
                    // The failure cases use the plain append form rather than appendMVTS, and each
                    // adds one h323-return-code attribute. A result with no case here returns an
                    // empty array.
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
            } catch (Exception e) {
                logger.error("Error in Radius Service", e);
            }
        }
        return Attributes;
    }
}
