/*
 * Dispatches authentication and authorization handling to a per-vendor helper, chosen by the NAS
 * type that SharedSecret reports for the sender's IP address. doModification lets the chosen
 * helper adjust the request DTO and extra attributes. getAuthenticationAuthorizationResponse asks
 * a helper to build the reply bytes. Every call creates a fresh helper object, so this class keeps
 * no state between requests. Each method looks up the NAS type on its own, so a caller that uses
 * both repeats the lookup.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorSpecificAuthenticationAndAuthorization {

    static Logger logger = LoggerFactory.getLogger(VendorSpecificAuthenticationAndAuthorization.class);

    /**
     * NAS types with no case here, such as QUINTUM_CMS, fall through the switch and leave accDTO
     * and extraAttributes untouched.
     */
    public static void doModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {

            // Termination and origination share one modification entry point; the response method
            // below splits them.
            case SharedSecret.QUINTUM_TERMINATION:
            case SharedSecret.QUINTUM_ORIGINATION:
                QuintumSpecific quintum = new QuintumSpecific();
                quintum.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;

            case SharedSecret.GNUGK:
                GnuGKSpecific gnugk = new GnuGKSpecific();
                gnugk.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;

            // All three Cisco types use the same modification entry point, unlike the response
            // method, which picks a Ter, Org or Router variant.
            case SharedSecret.CISCO_TERMINATION:
            case SharedSecret.CISCO_ORIGINATION:
            case SharedSecret.CISCO_SWITCH:
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                ciscoSpecific.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;

            // SVI is handled by the MVTS helper here, while VendorSpecificRouting sends SVI to a
            // separate SVISpecific helper.
            case SharedSecret.SVI:
            case SharedSecret.MVTS:
                MVTSSpecific mvts = new MVTSSpecific();
                mvts.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;

            case SharedSecret.SER:
                SERSpecific ser = new SERSpecific();
                ser.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.ITELSWITCH_PLUS:
                AsteriskSpecific asterisk = new AsteriskSpecific();
                asterisk.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.SIPSP:
                SIPSPSpecific sipsp = new SIPSPSpecific();
                sipsp.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.NEXTONE:
                NexToneSpecific nextone = new NexToneSpecific();
                nextone.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.SMS_SERVER:
                SmsServerSpecific smsServer = new SmsServerSpecific();
                smsServer.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
        }
    }

    /**
     * Returns whatever byte array the vendor helper builds, with code forwarded to that helper;
     * exceptions thrown by the helper propagate to the caller.
     */
    public static byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) throws Exception {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            // Each Quintum NAS type, including CMS, which has no modification case, calls its own
            // builder on a new QuintumSpecific.
            case SharedSecret.QUINTUM_TERMINATION:
                QuintumSpecific quintumTer = new QuintumSpecific();
                return quintumTer.getTerAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.QUINTUM_ORIGINATION:
                QuintumSpecific quintumOrg = new QuintumSpecific();
                return quintumOrg.getOrgAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.QUINTUM_CMS:
                QuintumSpecific quintumCMS = new QuintumSpecific();
                return quintumCMS.getCMSAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.GNUGK:
                GnuGKSpecific gnugk = new GnuGKSpecific();
                return gnugk.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            // Example: a sender whose NAS type is CISCO_SWITCH reaches
            // getRouterAuthenticationAuthorizationResponse, not the Ter or Org builder.
            case SharedSecret.CISCO_TERMINATION:
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                return ciscoSpecific.getTerAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.CISCO_ORIGINATION:
                CiscoSpecific ciscoSpecific2 = new CiscoSpecific();
                return ciscoSpecific2.getOrgAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.CISCO_SWITCH:
                CiscoSpecific ciscoSpecific3 = new CiscoSpecific();
                return ciscoSpecific3.getRouterAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            // As in doModification, SVI and MVTS share the MVTS builder.
            case SharedSecret.SVI:
            case SharedSecret.MVTS:
                MVTSSpecific mvts = new MVTSSpecific();
                return mvts.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.SER:
                SERSpecific ser = new SERSpecific();
                return ser.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);

            case SharedSecret.ITELSWITCH_PLUS:
                AsteriskSpecific asterisk = new AsteriskSpecific();
                return asterisk.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            // SIPSP, NEXTONE and SMS_SERVER each map to one helper class that serves both methods.
            case SharedSecret.SIPSP:
                SIPSPSpecific sipsp = new SIPSPSpecific();
                return sipsp.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            case SharedSecret.NEXTONE:
                NexToneSpecific nextone = new NexToneSpecific();
                return nextone.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            case SharedSecret.SMS_SERVER:
                SmsServerSpecific smsServer = new SmsServerSpecific();
                return smsServer.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
        }
        // Reached when the NAS type matches no case; callers get null instead of a response array
        // and must check for it.
        return null;
    }
}
