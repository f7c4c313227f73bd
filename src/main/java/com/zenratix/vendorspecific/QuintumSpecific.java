/*
 * Rewrites incoming RADIUS request data and builds reply attributes according to the NAS type that
 * SharedSecret returns for the sender IP: QUINTUM_ORIGINATION, QUINTUM_CMS or QUINTUM_TERMINATION.
 * doAccountingModification and doAuthenticationModification edit the AccountingRequestDTO in
 * place, filling or swapping its remote and terminating address fields and, for termination, its
 * dialed number. The three response builders then either authenticate (no dialed number) or
 * authorize (dialed number) through AccountingAuthenticationUtil, map its integer result to an
 * h323-return-code string, and concatenate attributes into a byte array with append. Success is
 * signalled by writing 2 into code[0], and failure results leave code[0] as the caller passed it.
 * doAuthenticationModification can put a TERMINATION_AUTHENTICATION marker in extraAttributes that
 * the termination builder reads, so it has to run first on the same map.
 */
package com.zenratix.vendorspecific;

import client.ClientDTO;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.activecall.ActiveCall;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no state of their own; each call works on the passed DTO, map and code array and
 * on the shared instances returned by SharedSecret.getInstance() and ActiveCall.getInstance().
 */
public class QuintumSpecific {
	
	static Logger logger = LoggerFactory.getLogger(QuintumSpecific.class);

	/**
	 * Only status types 1 and 2 are handled; any other status returns with the DTO unchanged. For
	 * status 2, uniqueCheckingStr is set whatever the sender type, while the address rewrites
	 * apply only to QUINTUM_ORIGINATION and QUINTUM_CMS senders.
	 */
	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
		switch(accDTO.acctStatusType) {
		case 1:
			if(SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.QUINTUM_ORIGINATION) {
				//If the incoming address is absent, move the terminating address
				//into the remote slot.
				
				if(accDTO.remoteAddress.length() == 0) {
					//The incoming address is in terminating address slot
					//not in the remote slot
					accDTO.remoteAddress = accDTO.terminatingIPAddress;
					accDTO.terminatingIPAddress = "Unknown";
				}
			} else if(SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.QUINTUM_CMS) {
				if(accDTO.remoteAddress.length() == 0) {
					//The incoming address is in terminating address slot
					//not in the remote slot
					accDTO.remoteAddress = accDTO.terminatingIPAddress;
					accDTO.terminatingIPAddress = "Unknown";
				}
			}
			break;
		case 2:
			accDTO.uniqueCheckingStr = accDTO.h323_original_setup_time + ";" +
					accDTO.terminatingIPAddress + ';' +
					accDTO.remoteAddress + ';' +
					accDTO.dialedNumberIn + ';' +
					accDTO.tenorNASPort + ';' +
					accDTO.acctSessionId;
			// A leg whose origin is "answer" and whose type is "VoIP" is flagged not to record.
			// Every other combination is treated as the originating leg and, if it has a remote
			// address, has its remote and terminating addresses exchanged.
			if(SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.QUINTUM_ORIGINATION) {
				//The Quintum gateway has the H323_call_origin attribute. If it is answer (terminating)
				// then ignore it.
				
				if(accDTO.h323_call_origin.equals("answer") && accDTO.h323_call_type.equals("VoIP")) {
					//This is terminating leg. Don't record it
					accDTO.doNotRecordThisDTO = true;
					logger.debug("Found Terminating Record for an originating quintum gateway. Ignoring this packet");
				} else {
					//This is originating leg and should be recorded.
					
						logger.debug("H323RemoteAddr before chainging with NASIP:" + accDTO.remoteAddress);
					
					if(accDTO.remoteAddress != null && accDTO.remoteAddress.length() != 0) {
						//Swap the h323 remote address with the NAS IP address
						logger.debug("Changing h323RemoteAddress with NASIPAddress");
						String ip = accDTO.terminatingIPAddress;
						accDTO.terminatingIPAddress = accDTO.remoteAddress;
						accDTO.remoteAddress = ip;
					}
				}
			} else if(SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.QUINTUM_CMS) {
				logger.debug("AccountingModification for CMS");
				logger.debug("accDTO.h323_call_origin:" + accDTO.h323_call_origin);
				logger.debug("accDTO.h323_remote_address:" + accDTO.remoteAddress);
				logger.debug("accDTO.NAS_IP_Address:" + accDTO.terminatingIPAddress);				
				if(accDTO.h323_call_origin != null && accDTO.h323_call_origin.equals("originate")) {
					//Switch between h323Remote and Call Origin Address.
					
					if(accDTO.remoteAddress.length() == 0) {
						//No remote address: move the NAS address into the remote slot
						accDTO.remoteAddress = accDTO.terminatingIPAddress;
						accDTO.terminatingIPAddress = "0.0.0.0";
					} else {
						//Switch Addresses
						String ip = accDTO.terminatingIPAddress;
						accDTO.terminatingIPAddress = accDTO.remoteAddress;
						accDTO.remoteAddress = ip;
					}					
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only a QUINTUM_TERMINATION sender is changed, and every other NAS type returns untouched.
	 * The dialed number and marker set here decide which path
	 * getTerAuthenticationAuthorizationResponse takes later on the same DTO and map.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {		
		int nasTypeID = SharedSecret.getInstance().getNASTypeID(senderIP);
		switch(nasTypeID) {
		case SharedSecret.QUINTUM_TERMINATION:
			//1. If username is IPAddress then it should be replaced with the ipaddress
			//   keep the old username too.
			//2. That for termination authentication the incoming tokens should be
			//   copied to the outgoing token.
			
			if(AccountingAuthenticationUtil.isIPAddress(accDTO.userName)) {
				//Put the user name into the IP Address Filed of the accDTO.
				accDTO.remoteAddress = accDTO.userName;
			}
			
			//Find if the incoming token is set. Then set dialed number in for further processing
			String h323_ivr_out_Accesscode = (String) extraAttributes.get("quintumAX_h323_ivr_out_ACCESSCODE");
			// The access code is used only when no dialed number came in, so an existing dialed
			// number wins, and a null access code changes nothing. Filling dialedNumberIn sends
			// the later response into its authorization branch. The TERMINATION_AUTHENTICATION
			// entry tells that branch not to add an active call.
			if(h323_ivr_out_Accesscode != null && (accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0)) {
				accDTO.dialedNumberIn = h323_ivr_out_Accesscode;
				extraAttributes.put("TERMINATION_AUTHENTICATION", "TERMINATION_AUTHENTICATION");
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the reply for a QUINTUM_TERMINATION sender. With no dialed number it authenticates by
	 * user name, caller ID and remote address; otherwise it authorizes the dialed number. It
	 * returns the concatenated attributes, which may be empty, and writes 2 into code[0] only on
	 * success.
	 */
	public byte[] getTerAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, 
			HashMap extraAttributes, byte[] code) {
		byte[] Attributes = new byte[0];
		if(accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0) {
			try {
				// Starts at 7, and every listed case overwrites it, so 7 reaches the reply only
				// through default, e.g. result -3 or 0.
				int h323_return_code = 7; //default error message is return code 7
				HashMap param = new HashMap();
				int authenticationResult = 
					AccountingAuthenticationUtil.authenticateOriginatingClient(
							accDTO.userName,
							accDTO.callerIdIn,
							accDTO.remoteAddress,
							senderIP,
							param);
				// Results -1 and -4 both become return code 2, and -2 becomes 4. Each failure
				// reply holds only attribute 103 and leaves code[0] unchanged.
				switch (authenticationResult) {
				case -1:
					h323_return_code = 2;
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					logger.debug("originating client not found");
					break;
				case -2:
					h323_return_code = 4;
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					logger.debug("balance zero or negative");
					break;
				case -4:
					h323_return_code = 2;
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;
				case 1: //Authenticated
				{
					// RADIUS code 2 is Access-Accept. It is set once the attributes are in, so
					// if CREDIT_AMOUNT is missing or not a Double, the exception is logged below and
					// the caller's reject goes out.
					h323_return_code = 0;
					// Unboxes the Double found in param under CREDIT_AMOUNT. The "0.00" pattern
					// prints two decimals, e.g. 5.0 as "5.00" and 3.456 as "3.46".
					double creditAmount = (Double)param.get("CREDIT_AMOUNT");
					DecimalFormat df = new DecimalFormat("0.00");
					// The success reply carries the credit amount, return code 0, language and
					// currency, in that order; this path sends no billing model.
					Attributes = AccountingAuthenticationUtil.append(true,101, Attributes,
							"h323-credit-amount=" + df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true,107, Attributes,
							"h323-preferred-lang=En");
					Attributes = AccountingAuthenticationUtil.append(true,110, Attributes,
							"h323-currency=USD");
					code[0] = 2;//Authentication Response
					logger.debug("Client Authenticated");
					break;
				}
				default:
					h323_return_code = 7;
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
				}
				
			} catch (Exception ex) {
				// Any exception, including a failed cast or unboxing of a param value, is only
				// logged. Because code[0] is written after the last append, it stays as passed,
				// and the attributes built so far are returned.
				logger.error("Error in Radius Service",ex);
			}
				
			
		} else {
			//User has dialed number so perform Authorization
			try {				
				int authorizationResult = 0;
				HashMap param = new HashMap();
				long actualDuration = 0;
				long soundedDuration = 0; 				
				
				// On result 1 the code reads ACTUAL_TIME and SOUNDED_TIME from param as Long
				// values, expecting this call to have put them there.
				authorizationResult = 
					AccountingAuthenticationUtil.authorizeOriginatingClient(
							accDTO.userName,
							accDTO.dialedNumberIn,
							accDTO.callerIdIn,
							accDTO.Access_Number,
							accDTO.remoteAddress,
							senderIP,
							param);
				
				logger.debug("Authorization Result:" + authorizationResult);
				// Failure mapping: -1 gives 1, -2 and -12 give 4, -3 gives 21, -4 gives 12, -5 and
				// -8 give 99, -6 gives 7, -7 gives 3. Each failure adds one attribute and leaves
				// code[0] untouched, and any unlisted result, such as 0, returns an empty array.
				switch (authorizationResult) {
				case -1:  
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=1");
					break;
				case -2:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=4");
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned"); 
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=21");
					break;
				case -4:  
					logger.debug("insufficient balance");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=12");
					break;
				case -5:  
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=99");
					break;
				case -6:  
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=7");
					break;
				case -7:  
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=3");
					break;
				case -8:  
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=99");
					break;
				case -12:  
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=4");
					break;
				case 1: //Authorized
					// Set once the call is registered and the attributes are in. A missing or
					// non-Long ACTUAL_TIME or SOUNDED_TIME, or a failing addActiveCall, leaves the
					// caller's reject.
					logger.debug("Client Authorized. User Name :" + accDTO.userName);
					
					actualDuration = (Long)param.get("ACTUAL_TIME");
					soundedDuration = (Long)param.get("SOUNDED_TIME");
					
					//Create an active call
					accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
					//With the terminating quintum system there is no way to check the remote address
					//hence this information is being over written.
					logger.debug("Active Call : Terminating quintum");
					// Unlike the origination and CMS builders, this keeps the terminating address
					// and only replaces an empty remote address with "Unknown". The line above
					// gives setupTime and connectTime the same current milliseconds.
					if(accDTO.remoteAddress.length() == 0) {
						accDTO.remoteAddress = "Unknown";
					}
					// Requests whose dialed number came from the access code, marked by
					// doAuthenticationModification, are answered without adding an active call.
					// Other requests are added with the DTO as modified above, so the time and
					// address changes must come first.
					if(extraAttributes.get("TERMINATION_AUTHENTICATION") == null) {
						ActiveCall.getInstance().addActiveCall(accDTO, senderIP);
					}					
					
					// Attribute 1 carries ACTUAL_TIME and attribute 102 carries SOUNDED_TIME. For
					// example, 300 and 360 give "h323-ivr-in=DURATION:300" and
					// "h323-credit-time=360".
					Attributes = AccountingAuthenticationUtil.append(true,1, Attributes,
							"h323-ivr-in=DURATION:" + actualDuration);
					Attributes = AccountingAuthenticationUtil.append(true,102, Attributes,
							"h323-credit-time=" + soundedDuration);
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,					
							"h323-return-code=0");
					code[0] = 2;//Authorization Respose
				}
			} catch(Exception ex) {
				// code[0] is set only after the last append, so an exception here never leaves the
				// success code. Attributes may be partial or empty, and accDTO may already hold
				// the new times and addresses.
				logger.error("Error in Radius Service",ex);
			}	
		}
		
		return Attributes;
	}
	
	/**
	 * Builds the reply for a QUINTUM_ORIGINATION sender with the same split and result codes as
	 * the termination builder. It adds a billing model on authentication success. On authorization
	 * success it always moves the terminating address into remoteAddress and adds an active call,
	 * without any marker check.
	 */
	public byte[] getOrgAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, 
			HashMap extraAttributes, byte[] code) {
		byte[] Attributes = new byte[0];
		if(accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0) {
			try {
				int h323_return_code = 7; //default error message is return code 7
				HashMap param = new HashMap();
				int authenticationResult = 
					AccountingAuthenticationUtil.authenticateOriginatingClient(
							accDTO.userName,
							accDTO.callerIdIn,
							accDTO.remoteAddress,
							senderIP,
							param);
				// Here the switch only picks the return code and marks success in code[0]; the
				// block below then chooses the attributes from code[0].
				switch (authenticationResult) {
				case -1:
					h323_return_code = 2;					
					logger.debug("originating client not found");
					break;
				case -2:
					h323_return_code = 4;					
					logger.debug("balance zero or negative");
					break;
				case -4:
					h323_return_code = 2;					
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;
				case 1: //Authenticated
					code[0] = 2;//Authentication Response
					h323_return_code = 0;
					break;
				default:
					h323_return_code = 7;
				}
					
				// The reply depends on code[0] after the switch: 2 builds the full set, a
				// caller-supplied 3 adds only the return code, and any other value returns an
				// empty array.
				if(code[0] == 2) {
					double creditAmount = (Double)param.get("CREDIT_AMOUNT");
					long accountID = (Long)param.get("ACCOUNT_ID");
					int paymentType = AccountingAuthenticationUtil.getPaymentTypeFromAccountID(accountID);
					// The billing model is 0 for postpaid accounts and 1 for every other payment
					// type found for ACCOUNT_ID, so a postpaid account sends
					// "h323-billing-model=0".
					int quintumPaymentType = 1;
					if(paymentType == ClientDTO.PAYMENT_TYPE_POSTPAID) {
						quintumPaymentType = 0;
					}					
					DecimalFormat df = new DecimalFormat("0.00");
					Attributes = AccountingAuthenticationUtil.append(true,101, Attributes,
							"h323-credit-amount=" + df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true,107, Attributes,
							"h323-preferred-lang=En");
					Attributes = AccountingAuthenticationUtil.append(true,109, Attributes,
							"h323-billing-model=" + quintumPaymentType);
					Attributes = AccountingAuthenticationUtil.append(true,110, Attributes,
							"h323-currency=USD");
					logger.debug("Client Authenticated");
				} else if (code[0] == 3) { 
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					logger.debug("Authentication Failed");
				}
				
			} catch (Exception ex) {
				logger.error("Error in Radius Service",ex);
			}
				
			
		} else {
			//User has dialed number so perform Authorization
			try {				
				int authorizationResult = 0;
				HashMap param = new HashMap();
				long actualDuration = 0;
				long soundedDuration = 0; 				
				
				authorizationResult = 
					AccountingAuthenticationUtil.authorizeOriginatingClient(
							accDTO.userName,
							accDTO.dialedNumberIn,
							accDTO.callerIdIn,
							accDTO.Access_Number,
							accDTO.remoteAddress,
							senderIP,
							param);
				
				logger.debug("Authorization Result:" + authorizationResult);
				switch (authorizationResult) {
				case -1:  
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=1");
					break;
				case -2:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=4");
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned"); 
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=21");
					break;
				case -4:  
					logger.debug("insufficient balance");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=12");
					break;
				case -5:  
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=99");
					break;
				case -6:  
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=7");
					break;
				case -7:  
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=3");
					break;
				case -8:  
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=99");
					break;
				case -12:  
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=4");
					break;
				case 1: //Authorized
					logger.debug("Client Authorized. User Name :" + accDTO.userName);
					
					actualDuration = (Long)param.get("ACTUAL_TIME");
					soundedDuration = (Long)param.get("SOUNDED_TIME");
					
					//Create an active call
					accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
					//The incoming address is in the terminating address slot
					accDTO.remoteAddress = accDTO.terminatingIPAddress;
					accDTO.terminatingIPAddress = "Unknown";
					ActiveCall.getInstance().addActiveCall(accDTO, senderIP);
					Attributes = AccountingAuthenticationUtil.append(true,1, Attributes,
							"h323-ivr-in=DURATION:" + actualDuration);
					Attributes = AccountingAuthenticationUtil.append(true,102, Attributes,
							"h323-credit-time=" + soundedDuration);
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,					
							"h323-return-code=0");
					code[0] = 2;//Authorization Respose
				}
			} catch(Exception ex) {
				logger.error("Error in Radius Service",ex);
			}	
		}
		
		return Attributes;
	}
	/**
	 * Builds the reply for a QUINTUM_CMS sender step for step like the origination builder. The
	 * difference is that authentication success sends no billing model and reads no ACCOUNT_ID
	 * from param.
	 */
	public byte[] getCMSAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, 
			HashMap extraAttributes, byte[] code) {
		byte[] Attributes = new byte[0];
		if(accDTO.dialedNumberIn == null || accDTO.dialedNumberIn.length() == 0) {
			try {
				int h323_return_code = 7; //default error message is return code 7
				HashMap param = new HashMap();
				int authenticationResult = 
					AccountingAuthenticationUtil.authenticateOriginatingClient(
							accDTO.userName,
							accDTO.callerIdIn,
							accDTO.remoteAddress,
							senderIP,
							param);
				switch (authenticationResult) {
				case -1:
					h323_return_code = 2;					
					logger.debug("originating client not found");
					break;
				case -2:
					h323_return_code = 4;					
					logger.debug("balance zero or negative");
					break;
				case -4:
					h323_return_code = 2;					
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;
				case 1: //Authenticated
					code[0] = 2;//Authentication Response
					h323_return_code = 0;
					break;
				default:
					h323_return_code = 7;
				}
					
				// Success sends credit amount, return code, language and currency; a
				// caller-supplied 3 yields only the return code.
				if(code[0] == 2) {
					double creditAmount = (Double)param.get("CREDIT_AMOUNT");					
					DecimalFormat df = new DecimalFormat("0.00");
					Attributes = AccountingAuthenticationUtil.append(true,101, Attributes,
							"h323-credit-amount=" + df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true,107, Attributes,
							"h323-preferred-lang=En");
					Attributes = AccountingAuthenticationUtil.append(true,110, Attributes,
							"h323-currency=USD");
					logger.debug("Client Authenticated");
				} else if (code[0] == 3) { 
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,
							"h323-return-code=" + h323_return_code);
					logger.debug("Authentication Failed");
				}
				
			} catch (Exception ex) {
				logger.error("Error in Radius Service",ex);
			}
				
			
		} else {
			//User has dialed number so perform Authorization
			try {				
				int authorizationResult = 0;
				HashMap param = new HashMap();
				long actualDuration = 0;
				long soundedDuration = 0; 				
				
				authorizationResult = 
					AccountingAuthenticationUtil.authorizeOriginatingClient(
							accDTO.userName,
							accDTO.dialedNumberIn,
							accDTO.callerIdIn,
							accDTO.Access_Number,
							accDTO.remoteAddress,
							senderIP,
							param);
				
				logger.debug("Authorization Result:" + authorizationResult);
				switch (authorizationResult) {
				case -1:  
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=1");
					break;
				case -2:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=4");
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned"); 
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=21");
					break;
				case -4:  
					logger.debug("insufficient balance");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=12");
					break;
				case -5:  
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=99");
					break;
				case -6:  
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=7");
					break;
				case -7:  
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=3");
					break;
				case -8:  
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=99");
					break;
				case -12:  
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, 
							"h323-return-code=4");
					break;
				case 1: //Authorized
					logger.debug("Client Authorized. User Name :" + accDTO.userName);
					
					actualDuration = (Long)param.get("ACTUAL_TIME");
					soundedDuration = (Long)param.get("SOUNDED_TIME");
					
					//Create an active call
					accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
					//The incoming address is in the terminating address slot
					accDTO.remoteAddress = accDTO.terminatingIPAddress;
					accDTO.terminatingIPAddress = "Unknown";
					// The active call is added with the rewritten addresses and new times, so the
					// assignments above must stay before this call.
					ActiveCall.getInstance().addActiveCall(accDTO, senderIP);
					Attributes = AccountingAuthenticationUtil.append(true,1, Attributes,
							"h323-ivr-in=DURATION:" + actualDuration);
					Attributes = AccountingAuthenticationUtil.append(true,102, Attributes,
							"h323-credit-time=" + soundedDuration);
					Attributes = AccountingAuthenticationUtil.append(true,103, Attributes,					
							"h323-return-code=0");
					code[0] = 2;//Authorization Respose
				}
			} catch(Exception ex) {
				logger.error("Error in Radius Service",ex);
			}	
		}
		
		// Empty when nothing was appended, e.g. an unlisted authorization result or an exception
		// before the first append.
		return Attributes;
	}
	
	
}
