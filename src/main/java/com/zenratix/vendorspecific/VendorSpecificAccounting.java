/*
 * Maps the NAS type id that SharedSecret holds for the sender's IP to a vendor handler. It then
 * calls that handler's doAccountingModification with the request, the sender IP and the extra
 * attributes. The class keeps no state of its own.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each accounting request to a per-vendor handler, chosen by the NAS type id registered for
 * the sender's IP address.
 */
public class VendorSpecificAccounting {

    static Logger logger = LoggerFactory.getLogger(VendorSpecificAccounting.class);

    /**
     * Lets the handler adjust accDTO in place. A type id with no case here leaves it untouched. A
     * new handler is built on every call, so no state carries over between requests.
     */
    public static void doModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        // The type is looked up per request, from the sender IP alone. extraAttributes is a raw
        // HashMap passed through unchanged; what it holds is up to each handler.
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            // The three Quintum types fall through to one handler, so this switch makes no
            // distinction between them.
            case SharedSecret.QUINTUM_TERMINATION:
            case SharedSecret.QUINTUM_ORIGINATION:
            case SharedSecret.QUINTUM_CMS:
                QuintumSpecific quintum = new QuintumSpecific();
                quintum.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.GNUGK:
                GnuGKSpecific gnugk = new GnuGKSpecific();
                gnugk.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            // Cisco termination, origination and switch likewise fall through to one handler.
            case SharedSecret.CISCO_TERMINATION:
            case SharedSecret.CISCO_ORIGINATION:
            case SharedSecret.CISCO_SWITCH:
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                ciscoSpecific.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.SVI:
                SVISpecific svi = new SVISpecific();
                svi.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.MVTS:
                MVTSSpecific mvts = new MVTSSpecific();
                mvts.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.SER:
                SERSpecific ser = new SERSpecific();
                ser.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            // ITELSWITCH_PLUS is handled by AsteriskSpecific.
            case SharedSecret.ITELSWITCH_PLUS:
                AsteriskSpecific asterisk = new AsteriskSpecific();
                asterisk.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.SIPSP:
                SIPSPSpecific sipsp = new SIPSPSpecific();
                sipsp.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.NEXTONE:
                NexToneSpecific nextone = new NexToneSpecific();
                nextone.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case SharedSecret.DIALOGIC_IMG:
                DialogicIMGSpecific dialogic = new DialogicIMGSpecific();
                dialogic.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            // A new vendor needs its own case here, and each case label must be a compile-time
            // constant of SharedSecret for the switch to compile.
            case SharedSecret.SMS_SERVER:
                SmsServerSpecific smsServer = new SmsServerSpecific();
                smsServer.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
        }
    }
}
