/*
 * Handles external routing for SVI senders only, keyed on the NAS type that SharedSecret reports
 * for the sender IP. doModification lets SVISpecific adjust the request, and getRoutingResponse
 * asks it for the reply bytes; other NAS types are left unchanged.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorSpecificRouting {

    static Logger logger = LoggerFactory.getLogger(VendorSpecificRouting.class);

    public static void doModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            case SharedSecret.SVI:
                SVISpecific svi = new SVISpecific();
                svi.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;

        }
    }

    public static byte[] getRoutingResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) throws Exception {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            case SharedSecret.SVI:
                SVISpecific svi = new SVISpecific();
                return svi.getExternalRoutingResponse(accDTO, senderIP, extraAttributes, code);
        }
        // Any NAS type other than SVI gets null, so callers must treat null as no routing reply.
        return null;
    }


}
