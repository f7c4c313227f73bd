/*
 * Fills in a missing remote address on Dialogic IMG accounting requests from the sender's address;
 * authentication requests pass unchanged.
 */
package com.zenratix.vendorspecific;

import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogicIMGSpecific {
	static Logger logger = LoggerFactory.getLogger(DialogicIMGSpecific.class);
	
	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
		logger.debug("Going to check originating ip for IMG");

		if(accDTO.remoteAddress == null || accDTO.remoteAddress.length()==0){
			logger.debug("Current h323_remote_address is "+accDTO.remoteAddress+" new h323_remote_address is "+senderIP);
			accDTO.remoteAddress = senderIP;
		}
	}
	
	// No authentication adjustments for this vendor
	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
		
	}
}
