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
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            case 1:
            case 2:
            case 12:
                QuintumSpecific quintum = new QuintumSpecific();
                quintum.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 3:
                GnuGKSpecific gnugk = new GnuGKSpecific();
                gnugk.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 4:
            case 10:
            case 11:
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                ciscoSpecific.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 5:
                SVISpecific svi = new SVISpecific();
                svi.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 6:
                MVTSSpecific mvts = new MVTSSpecific();
                mvts.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 7:
                SERSpecific ser = new SERSpecific();
                ser.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 8:
                AsteriskSpecific asterisk = new AsteriskSpecific();
                asterisk.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 9:
                SIPSPSpecific sipsp = new SIPSPSpecific();
                sipsp.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 13:
                NexToneSpecific nextone = new NexToneSpecific();
                nextone.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 14:
                DialogicIMGSpecific dialogic = new DialogicIMGSpecific();
                dialogic.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            case 15:
                SmsServerSpecific smsServer = new SmsServerSpecific();
                smsServer.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
        }
    }
}
