/*
 * Adjusts accounting and authentication request data from Cisco network access servers and builds
 * the vendor-specific attribute bytes returned in authorization responses. The two modification
 * methods rewrite fields of the passed AccountingRequestDTO in place. They choose the rewrite by
 * the NAS type that SharedSecret reports for the sender address. The three response builders
 * follow one pattern: with a dialed number present they run authorization, otherwise
 * authentication. They then map the numeric result to an h323-return-code string and, on success,
 * set code[0] to 2 for the caller. Status-2 records from switch-type senders are kept in a static
 * map shared by every instance.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.activecall.ActiveCall;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoSpecific {
    static Logger logger = LoggerFactory.getLogger(CiscoSpecific.class);

    /**
     * Static, so it is shared by all instances of this class; keys are call IDs and values are the
     * AccountingRequestDTO objects stored for them. It is a raw map, so reads need the cast back
     * to AccountingRequestDTO, and this class only ever adds to it.
     */
    static HashMap stopMap = new HashMap();

    /**
     * Mutates accDTO in place and returns nothing, so a caller that reads the DTO afterwards sees
     * the rebuilt key and, for origination senders, the swapped addresses. The sender IP only
     * selects the NAS type through SharedSecret; extraAttributes is not read here.
     */
    public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        accDTO.uniqueCheckingStr =
                accDTO.h323_original_setup_time + ";" + accDTO.terminatingIPAddress
                + ';' + accDTO.remoteAddress + ';' + accDTO.dialedNumberIn + ';' + accDTO.tenorNASPort + ';'
                + accDTO.acctSessionId;

        // Only status types 1 and 2 (start and stop in RADIUS accounting) are touched; any other
        // status leaves the DTO as the key assignment above left it.
        switch (accDTO.acctStatusType) {
            case 1:
                // Cisco origination reports the originating and terminating addresses swapped
                switch (SharedSecret.getInstance().getNASTypeID(senderIP))
                {
                    case SharedSecret.CISCO_ORIGINATION:
                        if (!accDTO.remoteAddress.equals("-1"))
                        {
                            logger.debug("Before exchanging h323_remote_address:" + accDTO.remoteAddress);
                            logger.debug("Before exchanging NAS_IP_ADDRESS:" + accDTO.terminatingIPAddress);
                            String originatingIP = accDTO.terminatingIPAddress;
                            String terminatingIP = accDTO.remoteAddress;
                            accDTO.remoteAddress = originatingIP;
                            accDTO.terminatingIPAddress = terminatingIP;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Stop records from origination senders get the same swap as start records, so
                // start and stop for one call carry their addresses in the same fields.
                switch (SharedSecret.getInstance().getNASTypeID(senderIP))
                {
                    case SharedSecret.CISCO_ORIGINATION:
                        if (!accDTO.remoteAddress.equals("-1"))
                        {
                            logger.debug("Before exchanging h323_remote_address:" + accDTO.remoteAddress);
                            logger.debug("Before exchanging NAS_IP_ADDRESS:" + accDTO.terminatingIPAddress);
                            String originatingIP = accDTO.terminatingIPAddress;
                            String terminatingIP = accDTO.remoteAddress;
                            accDTO.remoteAddress = originatingIP;
                            accDTO.terminatingIPAddress = terminatingIP;
                        }
                        break;
                    case SharedSecret.CISCO_SWITCH:
                        // Remember the first stop record seen for each call ID
                        AccountingRequestDTO genericStopDTO = (AccountingRequestDTO) stopMap.get(accDTO.callID);
                        // Only the first DTO per callID is stored; a later one with the same
                        // callID does not replace it, and the incoming DTO itself is not modified
                        // on this path.
                        if (genericStopDTO == null)
                        {
                            stopMap.put(accDTO.callID, accDTO);
                        }
                        else if (genericStopDTO.h323_call_origin.equals("answer"))
                        {

                        }
                        break;
                    default:
                        break;

                }
                break;
            default:
                break;
        }
    }

    /**
     * For senders that SharedSecret classes as Cisco termination, userName may be copied into
     * remoteAddress; all other NAS types leave the DTO unchanged.
     */
    public void doAuthenticationModification(AccountingRequestDTO accDTO,
                                             String senderIP, HashMap extraAttributes) {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP))
        {
            case SharedSecret.CISCO_TERMINATION:
                if (AccountingAuthenticationUtil.isIPAddress(accDTO.userName))
                {
                    accDTO.remoteAddress = accDTO.userName;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Builds the attribute bytes for a terminating-side request and reports acceptance through
     * code, a one-element array used as an output parameter. code[0] is written only on success
     * (2); each failure path leaves it as the caller set it. Exceptions from the authorization or
     * authentication call, or from reading param, are caught and logged. The attributes appended
     * before the exception are then returned, with code[0] kept at 2 if the success case had
     * already set it.
     */
    public byte[] getTerAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String udpIP, HashMap extraAttributes, byte[] code)
    {

        // Starts empty, so a result matched by no case, or an exception before the first append,
        // yields a zero-length array.
        byte[] attributes = new byte[0];
        // A non-empty dialed number selects per-call authorization; a null or empty one falls
        // through to plain authentication of the client in the else branch.
        if(accDTO.dialedNumberIn != null && accDTO.dialedNumberIn.length() != 0)
        {

            try
            {

                // Filled by authorizeOriginatingClient; the success case reads the Long values
                // ACTUAL_TIME and SOUNDED_TIME from it, and unboxing throws if either is absent,
                // which the catch below absorbs.
                HashMap param = new HashMap();
                long actualDuration = 0;
                long soundedDuration = 0;

                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName,accDTO.dialedNumberIn,accDTO.callerIdIn,accDTO.Access_Number,accDTO.remoteAddress,udpIP,param);
                logger.debug("Authorization Result:"+authorizationResult);

                // Maps results to return codes: -12 and -2 to 4, -8 and -5 to 99, -7 to 3, -6 to
                // 7, -4 to 12, -3 to 21, -1 to 1, and 1 to 0. Any other value matches no case, so
                // nothing is appended and code[0] is untouched.
                switch(authorizationResult)
                {
                    case -12:
                    case -2:
                        logger.debug("balance zero or negative");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=4");
                        break;
                    case -8:
                    case -5:
                        logger.debug("Autherization Failed");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=99");
                        break;
                    case -7:
                        logger.debug("PIN BUSY");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=3");
                        break;
                    case -6:
                        logger.debug("Account Blocked");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=7");
                        break;
                    case -4:
                        logger.debug("insufficient balance");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=12");
                        break;
                    case -3:
                        logger.debug("invalid number dialed. Rate not assigned");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=21");
                        break;
                    case -1:
                        logger.debug("Originating client not found");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=1");
                        break;
                    case 1:
                    {
                        // Set first in the success case, before the map reads that can throw.
                        code[0]=2;

                        logger.debug("Client Authorized. User Name :"+accDTO.userName);
                        actualDuration = (Long)param.get("ACTUAL_TIME");
                        soundedDuration = (Long)param.get("SOUNDED_TIME");
                        // The chained assignment gives setup and connect time the same millisecond
                        // value, taken at authorization time rather than from the request.
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                        logger.debug("Active Call : Terminating quintum");
                        // Replaces the "-1" remote address with Unknown before the DTO is
                        // registered as an active call, so the stored call does not carry that
                        // literal.
                        if(accDTO.remoteAddress.equals("-1"))
                        {
                            accDTO.remoteAddress = "Unknown";
                        }
                        // Only requests whose extraAttributes lack a TERMINATION_AUTHENTICATION
                        // entry are added to ActiveCall. The braceless if governs just the next
                        // statement, so the three appends below run either way.
                        if(extraAttributes.get("TERMINATION_AUTHENTICATION") == null)
                        ActiveCall.getInstance().addActiveCall(accDTO,udpIP);
                        // Each appendMVTS call receives the array built so far and its return
                        // value replaces it, so attributes appear in call order: duration, credit
                        // time, then return code 0. Example: ACTUAL_TIME 300 and SOUNDED_TIME 360
                        // give h323-ivr-in=DURATION:300 and h323-credit-time=360.
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,attributes,"h323-ivr-in=DURATION:"+ actualDuration);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,102,attributes,"h323-credit-time="+soundedDuration);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=0");
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // Logging is the only handling here; the method still returns normally with the
                // array built so far.
                logger.error("Error in Radius Service",e);
            }
        }
        else
        {
            try
            {
                int h323_return_code = 7;
                HashMap param = new HashMap();
                // Authentication takes no dialed or access number; it receives userName, caller
                // ID, remote address and the UDP source address, and the success case reads
                // CREDIT_AMOUNT from param.
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName,accDTO.callerIdIn,accDTO.remoteAddress,udpIP,param);
                // Results -4 and -1 both give return code 2, -2 gives 4, 1 gives 0 and anything
                // else 7. The initial 7 is always overwritten because every path, default
                // included, assigns it. Unlike authorization, an unmatched result still produces a
                // return code attribute.
                switch(authenticationResult)
                {
                    case -4:
                        h323_return_code = 2;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        logger.debug("invalid gateway/gatekeeper received the pin");
                        break;
                    case -2:
                        h323_return_code = 4;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        logger.debug("balance zero or negative");
                        break;
                    case -1:
                        h323_return_code = 2;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        logger.debug("originating client not found");
                        break;
                    case 1:
                        h323_return_code = 0;
                        code[0]=2;
                        double creditAmount = (Double)param.get("CREDIT_AMOUNT");
                        // Two fixed decimals: 12.5 is sent as h323-credit-amount=12.50 and 3.456
                        // as 3.46. The language and currency values that follow are fixed strings,
                        // not taken from the account.
                        DecimalFormat df = new DecimalFormat("0.00");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,101,attributes,"h323-credit-amount="+df.format(creditAmount));
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,107,attributes,"h323-preferred-lang=En");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,110,attributes,"h323-currency=USD");
                        logger.debug("Client Authenticated");
                        break;
                    default:
                        h323_return_code = 7;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        break;
                }
            }
            catch (Exception e)
            {
                logger.error("Error in Radius Service",e);
            }
        }

        return attributes;

    }

    /**
     * Performs the same steps as getTerAuthenticationAuthorizationResponse: the same attribute
     * strings, active-call registration and code[0] updates. For the same input and the same
     * ActiveCall and authorization state, the two therefore give the same result.
     */
    public byte[] getRouterAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String udpIP, HashMap extraAttributes, byte[] code)
    {

        byte[] attributes = new byte[0];
        if(accDTO.dialedNumberIn != null && accDTO.dialedNumberIn.length() != 0)
        {

            try
            {

                HashMap param = new HashMap();
                long actualDuration = 0;
                long soundedDuration = 0;

                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName,accDTO.dialedNumberIn,accDTO.callerIdIn,accDTO.Access_Number,accDTO.remoteAddress,udpIP,param);
                logger.debug("Authorization Result:"+authorizationResult);

                switch(authorizationResult)
                {
                    case -12:
                    case -2:
                        logger.debug("balance zero or negative");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=4");
                        break;
                    case -8:
                    case -5:
                        logger.debug("Autherization Failed");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=99");
                        break;
                    case -7:
                        logger.debug("PIN BUSY");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=3");
                        break;
                    case -6:
                        logger.debug("Account Blocked");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=7");
                        break;
                    case -4:
                        logger.debug("insufficient balance");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=12");
                        break;
                    case -3:
                        logger.debug("invalid number dialed. Rate not assigned");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=21");
                        break;
                    case -1:
                        logger.debug("Originating client not found");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=1");
                        break;
                    case 1:
                    {
                        code[0]=2;

                        logger.debug("Client Authorized. User Name :"+accDTO.userName);
                        actualDuration = (Long)param.get("ACTUAL_TIME");
                        soundedDuration = (Long)param.get("SOUNDED_TIME");
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                        logger.debug("Active Call : Terminating quintum");
                        if(accDTO.remoteAddress.equals("-1"))
                        {
                            accDTO.remoteAddress = "Unknown";
                        }
                       // Same braceless guard as in the terminating builder: it covers only
                       // addActiveCall.
                       if(extraAttributes.get("TERMINATION_AUTHENTICATION") == null)
                        ActiveCall.getInstance().addActiveCall(accDTO,udpIP);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,attributes,"h323-ivr-in=DURATION:"+ actualDuration);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,102,attributes,"h323-credit-time="+soundedDuration);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=0");
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Error in Radius Service",e);
            }
        }
        else
        {
            try
            {
                int h323_return_code = 7;
                HashMap param = new HashMap();
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName,accDTO.callerIdIn,accDTO.remoteAddress,udpIP,param);
                switch(authenticationResult)
                {
                    case -4:
                        h323_return_code = 2;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        logger.debug("invalid gateway/gatekeeper received the pin");
                        break;
                    case -2:
                        h323_return_code = 4;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        logger.debug("balance zero or negative");
                        break;
                    case -1:
                        h323_return_code = 2;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        logger.debug("originating client not found");
                        break;
                    case 1:
                        h323_return_code = 0;
                        code[0]=2;
                        double creditAmount = (Double)param.get("CREDIT_AMOUNT");
                        DecimalFormat df = new DecimalFormat("0.00");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,101,attributes,"h323-credit-amount="+df.format(creditAmount));
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,107,attributes,"h323-preferred-lang=En");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,110,attributes,"h323-currency=USD");
                        logger.debug("Client Authenticated");
                        break;
                    default:
                        h323_return_code = 7;
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                        break;
                }
            }
            catch (Exception e)
            {
                logger.error("Error in Radius Service",e);
            }
        }

        return attributes;

    }

    /**
     * Origination-side builder, differing from the other two in three ways. On authorization
     * success it also sends the credit amount and moves the NAS address into remoteAddress. It
     * does not register an active call. In the authentication branch it chooses which attributes
     * to append from code[0] after the switch rather than inside each case.
     */
    public byte[] getOrgAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String udpIP, HashMap extraAttributes,byte[] code)
    {
        byte[] attributes = new byte[0];
        if(accDTO.dialedNumberIn != null && accDTO.dialedNumberIn.length() != 0)
        {
            try
            {
                HashMap param = new HashMap();
                long actualDuration = 0;
                long soundedDuration = 0;
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName,accDTO.dialedNumberIn,accDTO.callerIdIn,accDTO.Access_Number,accDTO.remoteAddress,udpIP,param);
                logger.debug("Authorization Result:"+authorizationResult);
                switch(authorizationResult)
                {
                    case -12:
                    case -2:
                        logger.debug("balance zero or negative");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=4");
                        break;
                    case -8:
                    case -5:
                        logger.debug("Autherization Failed");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=99");
                        break;
                    case -7:
                        logger.debug("PIN BUSY");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=3");
                        break;
                    case -6:
                        logger.debug("Account Blocked");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=7");
                        break;
                    case -4:
                        logger.debug("Insufficient balance");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=12");
                        break;
                    case -3:
                        logger.debug("Invalid number dialed. Rate not assigned");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=21");
                        break;
                    case -1:
                        logger.debug("Originating client not found");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=1");
                        break;
                    case 1:
                    {
                        code[0]=2;
                        logger.debug("Client Authorized. User Name :"+accDTO.userName);
                        actualDuration = (Long)param.get("ACTUAL_TIME");
                        soundedDuration = (Long)param.get("SOUNDED_TIME");
                        accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
                        accDTO.remoteAddress = accDTO.terminatingIPAddress;
                        accDTO.terminatingIPAddress = "Unknown";
                        // CREDIT_AMOUNT is unboxed from a Double after the address rewrite, so if
                        // it is absent the exception arrives with the DTO already changed and no
                        // attribute appended.
                        double creditAmount = (Double)param.get("CREDIT_AMOUNT");
                        DecimalFormat df = new DecimalFormat("0.00");
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,101,attributes,"h323-credit-amount="+df.format(creditAmount));
                        logger.debug(""+df.format(creditAmount));
                        // Credit amount precedes duration, credit time and return code in the
                        // output order.
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,attributes,"h323-ivr-in=DURATION:"+ actualDuration);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,102,attributes,"h323-credit-time="+soundedDuration);
                        attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code=0");
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Error in Radius Service",e);
            }
        }
        else
        {
            try
            {
                int h323_return_code = 7;
                HashMap param = new HashMap();
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName,accDTO.callerIdIn,accDTO.remoteAddress,udpIP,param);
                // Only sets h323_return_code here, with the same mapping as the other builders: -4
                // and -1 to 2, -2 to 4, 1 to 0, otherwise 7. Success also sets code[0] to 2 so the
                // check below picks the accept attributes.
                switch(authenticationResult)
                {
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
                    case 1:
                        code[0]=2;
                        h323_return_code = 0;
                        break;
                    default:
                        h323_return_code = 7;
                        break;
                }
                // Attributes are only added for an accept (2) or a reject (3) response code
                if(code[0] == 2)
                {
                    double creditAmount = (Double)param.get("CREDIT_AMOUNT");
                    DecimalFormat df = new DecimalFormat("0.00");
                    logger.debug(""+df.format(creditAmount));
                    attributes = AccountingAuthenticationUtil.appendMVTS(true,9,101,attributes,"h323-credit-amount="+df.format(creditAmount));
                    attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                    attributes = AccountingAuthenticationUtil.appendMVTS(true,9,107,attributes,"h323-preferred-lang=En");
                    attributes = AccountingAuthenticationUtil.appendMVTS(true,9,110,attributes,"h323-currency=USD");
                    logger.debug("Client Authenticated");
                }
                else if(code[0] == 3)
                {
                    attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,attributes,"h323-return-code="+h323_return_code);
                    logger.debug("Authentication Failed");
                }
            }
            catch (Exception e)
            {
                logger.error("Error in Radius Service",e);
            }
        }
        return attributes;
    }


}
