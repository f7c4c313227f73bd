/*
 * Handles one RADIUS Accounting-Request datagram and returns the Accounting-Response to send, or
 * null when the request is dropped or processing fails. It reads the 20-byte header, checks the
 * request authenticator with the shared secret, then walks the attributes, including
 * vendor-specific sub-attributes, into an AccountingRequestDTO plus a few loose values. Call times
 * are then shifted onto this server's clock, and VendorSpecificAccounting may adjust the DTO.
 * After that, the NAS type and Acct-Status-Type decide whether data goes to the start/stop pairing
 * tables, the AccountingDAO or ActiveCall. Every reply built here has code 5, length 20 and no
 * attributes.
 */
package com.zenratix.accounting;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.zenratix.utils.RadiusMessageLogger;
import com.zenratix.vendorspecific.NexToneThread;
import com.zenratix.vendorspecific.VendorSpecificAccounting;
import com.solnetro.db.manager.DatabaseManager;

import java.net.DatagramPacket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusAccountingRequestProcessor {
	static Logger logger = LoggerFactory.getLogger(RadiusAccountingRequestProcessor.class);
	
	/**
	 * Shared DAO singleton; only the generic (non-NexTone/IMG) stop path writes CDRs through it.
	 */
	AccountingDAO dao = AccountingDAO.getInstance();
	
	/**
	 * Returns null when the header is too short or the authenticator fails. It also returns null
	 * when the status type is not handled, or when an exception is caught by either outer catch,
	 * because packet is then never assigned.
	 */
	@SuppressWarnings("null")
	public DatagramPacket processAccountingRequest(DatagramPacket requestPacket, String senderIP, String sharedSecret) throws Exception	{

		
        // Dumps the raw request only when the debug configuration value is exactly "1".
        if (RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.DEBUG_ENABLE).equals("1")) {
            RadiusMessageLogger.log(requestPacket, senderIP, sharedSecret);
            logger.debug("After log Packets");
        }
		
        // The reply goes back to the same source port, with senderIP as the address.
        int port = requestPacket.getPort();
		byte[] Attributes;	
		byte Code;
		
		// These locals are not stored in the DTO; they only reach VendorSpecificAccounting through
		// the extraAttributes map.
		String gnugkEight = null; 
		String meraH323_gw_address = null;
		String xpgk_dst_number_in = null;
		String xpgk_dst_number_out = null; 
		
		// Parsing indexes the backing buffer from 0 and trusts the header Length, not the datagram
		// length, to find the end.
		byte[] data = requestPacket.getData();

		int datai = 0;	//data index
		int attributeType;
		int attributeLength;
		AccountingRequestDTO accDTO = new AccountingRequestDTO();
		
		String nextone_PortaBilling_username = null;
		/*Parsing Header*/
		
		//Code
		Code = data[datai++];

//		Identifier	
		accDTO.Identifier = data[datai++];

//		Length
		int Length = data[datai++] & 0xff;
		// Length is big-endian over bytes 2 and 3, for example 0x00 0x26 gives 38.
		Length = ((Length << 8) | (data[datai++] & 0xff));
		
//		Authenticator
		byte[] Authenticator = new byte[16];
		// Bytes 4 to 19 hold the request authenticator, so after this loop datai is 20.
		for ( int i = 0; i < Authenticator.length; i++)
		{
			Authenticator[i] = data[datai++];
		}
				
		// 20 is the fixed header size; anything shorter cannot be a valid request.
		if (Length < 20)	return null;
		
		// Verification runs before any attribute is parsed, so unauthenticated packets never reach
		// the DTO or the database.
		if (!isValidRequestAuthenticator(data, Length, Authenticator, sharedSecret)) {
			logger.debug("Discarding accounting request with invalid request authenticator from:" + senderIP);
			return null;
		}
		
		//after 20 bytes, Attributes
		int VSAttributeType;
		int VSAttributeLength;
		byte[] attributeValue;
		String attributeStr;
		int equalIndex;			
		int colonIndex;		
	
		byte[] vendorID;
		
		// Each attribute is a type byte, a length byte counting those two header bytes, and length
		// minus 2 value bytes; the loop stops once datai reaches Length.
		while ( datai < Length){
			
			attributeType = data[datai++] & 0xff; 
			attributeLength = data[datai++] & 0xff; 
			
			//selecting vendor-specific attribute
			if (attributeType == 26) 
			{	
					// Vendor-specific layout is 4 vendor-ID bytes, then a sub-type byte, then a
					// sub-length byte. The switch below dispatches on the sub-type alone and never
					// reads the vendor ID.
					vendorID = new byte[4];
					for ( int i = 0; i < vendorID.length; i++)
					{
						vendorID[i] = data[datai++];
					}
					
					VSAttributeType = data[datai++] & 0xff;
					VSAttributeLength = data[datai++] & 0xff;
					
					// The sub-length includes its own two header bytes, so a sub-length of 10
					// yields 8 value bytes. The cursor moves by these bytes, not by the outer
					// attributeLength.
					attributeValue = new byte[VSAttributeLength -2];
					for ( int i = 0; i < attributeValue.length; i++)
					{
						attributeValue[i] = data[datai++];				
					}
					//<--------------------------------------Vendor-Specific Attribute----------------------------------->
					switch (VSAttributeType) {
											
					case	1:{
						
						attributeStr = new String(attributeValue);
						// For example, "h323-ivr-out=ACCESSCODE:1234" becomes "ACCESSCODE:1234",
						// and Access_Number is then "1234".
						if (attributeStr.startsWith("h323-ivr-out")){
							logger.debug(attributeStr);
							attributeStr =attributeStr.substring(attributeStr.indexOf('=')+1);
							logger.debug(attributeStr);
							if (attributeStr.startsWith("ACCESSCODE:")){
								accDTO.Access_Number = attributeStr.substring(attributeStr.indexOf(':')+1);
								logger.debug("accDTO.AccessNumber:"+accDTO.Access_Number);
							}
							else if (attributeStr.startsWith("PortaBilling_UserName:")){
								 nextone_PortaBilling_username = attributeStr.substring(attributeStr.indexOf(':')+1);
								 logger.debug("Found Portabilling_username:" +nextone_PortaBilling_username);
							}
						}
						else if(attributeStr.startsWith("h323-incoming-conf-id")){
							
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							accDTO.h323IncomingConfId = attributeStr;
							
						}
						
						else if(attributeStr.startsWith("h323-gw-address") || attributeStr.startsWith("remote-media-address=")){
							
							equalIndex = attributeStr.indexOf('=');		
							colonIndex = attributeStr.indexOf(':');		
							if (colonIndex >= 0) //strip the port
								meraH323_gw_address = attributeStr.substring(equalIndex+1, colonIndex);
							
							else
								meraH323_gw_address = attributeStr.substring(equalIndex+1);
								
						}
						
						else if(attributeStr.startsWith("xpgk-src-codec")){
							
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							accDTO.Src_Codec = attributeStr;
						
						}
						
						else if(attributeStr.startsWith("xpgk-dst-codec")){
							
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							accDTO.Dst_Codec = attributeStr;
						}
						
						else if(attributeStr.startsWith("xpgk-pdd-time")){
							
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							// The post-dial delay arrives either as hh:mm:ss.fff, converted to
							// milliseconds, or as a plain number taken as it is; a non-numeric
							// plain value throws NumberFormatException.
							if(attributeStr.indexOf(':') >= 0)
								accDTO.Post_Dial_Delay = getMVTSProPDDToMilli(attributeStr);
							else	
								accDTO.Post_Dial_Delay = Long.parseLong(attributeStr); 						
						}
						
						else if (attributeStr.startsWith("xpgk-dst-number-in=")){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							xpgk_dst_number_in = attributeStr;
						}
						
						else if (attributeStr.startsWith("xpgk-dst-number-out=")){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							xpgk_dst_number_out = attributeStr;
						}
						
						else if(attributeStr.startsWith("call-id=")){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							accDTO.callID = attributeStr;
						}
						
						else if( attributeStr.startsWith("gw-rxd-cdn=")  ){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							// This writes the same variable as xpgk-dst-number-in, so whichever
							// attribute comes later in the packet wins; the same holds for
							// gw-final-xlated-cdn below.
							xpgk_dst_number_in = attributeStr; 
						}
						
						else if( attributeStr.startsWith("gw-final-xlated-cdn=")  ){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							xpgk_dst_number_out = attributeStr; 

						}
						
							
						break;
					}
					case	2: {
						accDTO.tenorNASPort = new String(attributeValue);
						break;
					}
					case	23: {
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-remote-address")){
							equalIndex = attributeStr.indexOf('=');		
							colonIndex = attributeStr.indexOf(':');
							
							if (colonIndex >= 0)
								accDTO.remoteAddress = attributeStr.substring(equalIndex+1, colonIndex);									
							else
								accDTO.remoteAddress = attributeStr.substring(equalIndex+1);
						}
						break;
					}
					case 24: {
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-conf-id")){
							accDTO.h323ConfId = attributeStr.substring(attributeStr.indexOf('=')+1);
						}
						break;
					}
					case	25:{
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-setup-time")){
							// Times with the h323 prefix go through getDateInMS. Dialogic IMG
							// sends the bare value without the name, so those packets use the
							// separate Dialogic parser.
							accDTO.h323_original_setup_time = AccountingAuthenticationUtil.getDateInMS(attributeStr.substring(attributeStr.indexOf('=')+1));
						}
						else if (SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.DIALOGIC_IMG){
							//DialogicIMG
							accDTO.h323_original_setup_time = AccountingAuthenticationUtil.getDialogicIMGDateInMS(attributeStr);
						}
						break;
					}
					case	26: {
						attributeStr = new String(attributeValue);
						// Only "originate" and "answer" are compared later, both in the skip check
						// and in the NexTone/IMG branch.
						if (attributeStr.startsWith("h323-call-origin"))
							accDTO.h323_call_origin = attributeStr.substring(attributeStr.indexOf('=')+1);
						else if (SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.DIALOGIC_IMG)
							accDTO.h323_call_origin = attributeStr; //DialogicIMG Sends originate or answer without attributeType 
						break;
					}
					case	27: {
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-call-type"))
							accDTO.h323_call_type = attributeStr.substring(attributeStr.indexOf('=')+1);
						break;
					}
					case	28: {
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-connect-time")){
							accDTO.h323_original_connect_time = AccountingAuthenticationUtil.getDateInMS(attributeStr.substring(attributeStr.indexOf('=')+1));
						}
						//DialogicIMG Sends no attributeType
						else if (SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.DIALOGIC_IMG){
							accDTO.h323_original_connect_time = AccountingAuthenticationUtil.getDialogicIMGDateInMS(attributeStr);
						}
						break;
					}
					case	29:{
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-disconnect-time")){
							accDTO.h323_original_disconnect_time = AccountingAuthenticationUtil.getDateInMS(attributeStr.substring(attributeStr.indexOf('=')+1));
						}
						//DialogicIMG Sends no attributeType
						else if (SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.DIALOGIC_IMG){
							accDTO.h323_original_disconnect_time = AccountingAuthenticationUtil.getDialogicIMGDateInMS(attributeStr);
						}
						break;
					}
					case	30:{
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-disconnect-cause"))
							accDTO.disconnectCause = attributeStr.substring(attributeStr.indexOf('=')+1);
						//DialogicIMG : no attribute type
						else if (SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.DIALOGIC_IMG)
							accDTO.disconnectCause = attributeStr;
						break;
					}
					case	31: {
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-voice-quality"))
							accDTO.h323_voice_quality = attributeStr.substring(attributeStr.indexOf('=')+1);
						break;
					}
					case	33: {
						attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-gw-id"))
							accDTO.h323GwId = attributeStr.substring(attributeStr.indexOf('=')+1);
						break;
					}
					
					case 144: {
						attributeStr = new String(attributeValue);
						//remote address lies between the first and the last colon
						int firstColon = attributeStr.indexOf(':');
						int lastColon = attributeStr.lastIndexOf(':');
						if (firstColon != -1 && lastColon != -1 && firstColon + 1 < lastColon)
							accDTO.remoteAddress = attributeStr.substring(firstColon + 1, lastColon);
						break;
					}
					
					// Sub-types 23, 144 and 230 all write remoteAddress, so the last one in the
					// packet wins. Likewise 231 and standard attribute 4 both write
					// terminatingIPAddress.
					case 230: {
						attributeStr = new String(attributeValue);
						accDTO.remoteAddress = attributeStr;
						logger.debug("Got Org Address:"+accDTO.remoteAddress);
						break;
					}
					
					case 231: {
						attributeStr = new String(attributeValue);
						accDTO.terminatingIPAddress = attributeStr;
						logger.debug("Got TerAddress:"+accDTO.terminatingIPAddress);
						break;
					}
					
					default:{
						break;
					}
				}
			}
			else // <-------------Normal Attribute-------------------->
			{
				// Standard attributes take their value size straight from attributeLength minus
				// the two header bytes.
				attributeValue = new byte[attributeLength - 2];
				for ( int i = 0; i < attributeValue.length; i++)
				{
					attributeValue[i] = data[datai++];			
				}				
				
				switch (attributeType) {
				case 6: {
					accDTO.serviceType = new String(attributeValue);
					break;
				}
				case 1: {
					accDTO.userName = new String(attributeValue);
					break;
				}
				case 4: {
					accDTO.terminatingIPAddress = AccountingAuthenticationUtil.convertToIPAddress(attributeValue);
					break;
				}
				case 61: {
					accDTO.nasPortType = new String(attributeValue);					
					break;
				}
				case 40: {
					// The status type is what later picks the path: 1 start, 2 stop, 3 interim
					// update, 7 accounting on, 8 accounting off.
					accDTO.acctStatusType = (int)AccountingAuthenticationUtil.convertToInt(attributeValue);
					break;
				}
				case 41: { 
					accDTO.delayTime = AccountingAuthenticationUtil.convertToInt(attributeValue);
					break;
				}
				case 42:{ 
					accDTO.routeID = AccountingAuthenticationUtil.convertToInt(attributeValue);
					break;
				}
				case 44: {
					accDTO.acctSessionId = new String(attributeValue);
					break;
				}
				case 46: {
					accDTO.sessionTime = AccountingAuthenticationUtil.convertToInt(attributeValue);
					break;
				}
				case 30: {
					// A single called number fills both the incoming and outgoing fields.
					accDTO.dialedNumberOut = accDTO.dialedNumberIn = new String(attributeValue);
					
					break;
				}
				case 31: {
					accDTO.callerIdIn = new String(attributeValue);
					
					break;
				}
				case 8: {
					// This value is kept out of the DTO and passed on only under the NORMAL_EIGHT
					// key.
					gnugkEight = AccountingAuthenticationUtil.convertToIPAddress(attributeValue);
					break;
				}
				default:
				{
					break;
				}
				}// end Attribute switch				
			}	
		}
		logger.debug("Request is from MVTS:"+ (SharedSecret.getInstance().getNASTypeID(senderIP) == SharedSecret.MVTS));
		logger.debug("H323-call-origin:"+accDTO.h323_call_origin+":");
		
		// Both the skip check and the later branch key off the NAS type registered for the sender
		// IP.
		int nasTypeID = SharedSecret.getInstance().getNASTypeID(senderIP);
	    if(nasTypeID == SharedSecret.MVTS || nasTypeID == SharedSecret.QUINTUM_CMS){
	    	//skip the processing of this packet for originate (value 1) or answer (value 2) legs as configured
	    	String skipOriginate = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.DISCARD_MVTSPRO_h323_call_origin_MESSAGE);
	    	logger.debug("Value of mvts pro skip h323-call-origin configuration:"+skipOriginate+":");
	    	// With configuration value "1", originate legs are dropped; with "2", answer legs are
	    	// dropped. A dropped leg still gets a reply, so the NAS stops resending, but nothing
	    	// is recorded and the times are not adjusted.
	    	if(skipOriginate != null && accDTO.h323_call_origin != null && ((skipOriginate.equals("1") && accDTO.h323_call_origin.equals("originate")) || (skipOriginate.equals("2") && accDTO.h323_call_origin.equals("answer")))){
	    		logger.debug("Skipping the processing of this packet with Radius Configuration Value:"+skipOriginate+":"+" and h323_call_origine:"+accDTO.h323_call_origin+":");
	    		Attributes = new byte[0];
				// The response authenticator is computed from code 5, the request identifier,
				// length 20, the request authenticator, empty attributes and the secret bytes,
				// matching the 20-byte packet built next.
				byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
				DatagramPacket packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
				
				return packet;
	    	}
	    }
	    
		//else continue the process of the packet

		modifyTimes(accDTO);
		
		// Keys must match what VendorSpecificAccounting reads; values are null when the matching
		// attribute was absent.
		HashMap extraAttributes = new HashMap();
		extraAttributes.put("NORMAL_EIGHT", gnugkEight);
		extraAttributes.put("VENDOR_SPECIFIC_H323_GW_ADDRESS", meraH323_gw_address);
		extraAttributes.put("XPGK_DST_NUMBER_IN", xpgk_dst_number_in);
		extraAttributes.put("XPGK_DST_NUMBER_OUT", xpgk_dst_number_out);
		extraAttributes.put("PortaBilling_UserName", nextone_PortaBilling_username);
		//Do  Modifications, if any
		VendorSpecificAccounting.doModification(accDTO, senderIP, extraAttributes);
		
		DatagramPacket packet = null;
		// A flagged DTO is acknowledged without touching ActiveCall, the pairing tables or the
		// DAO.
		if(accDTO.doNotRecordThisDTO){
			
			Attributes = new byte[0];
			byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
			packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
			return packet;
			
		}
		
		int nasID = SharedSecret.getInstance().getNASTypeID(senderIP);
		// NexTone and Dialogic IMG report each call as separate originate and answer legs, joined
		// here through the vbStartAnswerRequest table on sessionID.
		if (nasID == SharedSecret.NEXTONE || nasID == SharedSecret.DIALOGIC_IMG){
			NexToneThread.getInstance();
			
			try{
				switch(accDTO.acctStatusType){
				case 1:{
					logger.debug("Accounting Start request for NexTone/IMG.");
					// If no call-origin attribute arrived, this equals call throws
					// NullPointerException. The outer catch logs it and the method returns null.
					if (accDTO.h323_call_origin.equals("answer")) {
						// The answer-leg start is stored so that the matching originate-leg start
						// can pick up its originating address.
						String sql = "insert into vbStartAnswerRequest (requestID, orgIPAddress, nasIPAddress, userName, callingStationID, calledStationIDIn, calledStationIDOut, sessionID,setupTime) values(?,?,?,?,?,?,?,?,?)";
						Connection connection = null;
						PreparedStatement preparedStatement = null;
						try{
							connection = DatabaseManager.getInstance().getConnection();
							preparedStatement = connection.prepareStatement(sql);
							
							preparedStatement.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbStartAnswerRequest"));
							preparedStatement.setLong(2, IPConvert.stringToLong(accDTO.remoteAddress));
							preparedStatement.setLong(3, IPConvert.stringToLong(senderIP));
							preparedStatement.setString(4, accDTO.userName);
							preparedStatement.setString(5, accDTO.callerIdIn);
							preparedStatement.setString(6, accDTO.dialedNumberIn);
							preparedStatement.setString(7, accDTO.dialedNumberOut);
							preparedStatement.setString(8, accDTO.acctSessionId);
							preparedStatement.setLong(9, accDTO.setupTime);
							
							preparedStatement.execute();
							
						}
						catch(Exception ex){
							logger.error("Error while inserting in vbStopOriginateRequest", ex);
						}
						finally{
							try { if (preparedStatement != null) preparedStatement.close(); } catch (Throwable ignore) {}
							try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection); } catch (Throwable ignore) {}
						}
					}
					
					else if(accDTO.h323_call_origin.equals("originate")){
						// On the originate leg, the remote end is the terminating side.
						// remoteAddress is then overwritten with the stored answer leg's origin.
						accDTO.terminatingIPAddress = accDTO.remoteAddress;
						String sql = "select orgIPAddress,userName,calledStationIDIn from vbStartAnswerRequest where sessionID= ?";
						Connection connection = null;
						ResultSet rs = null;
						PreparedStatement preparedStatement = null;
						try{
							connection = DatabaseManager.getInstance().getConnection();
							preparedStatement = connection.prepareStatement(sql);
							preparedStatement.setString(1, accDTO.acctSessionId);
							rs = preparedStatement.executeQuery();
							// With several matching rows the last one wins; with none,
							// remoteAddress keeps the terminating address.
							while (rs.next())
							{
								accDTO.remoteAddress = IPConvert.longToString(rs.getLong("orgIPAddress")); 
							}
							
							rs.close();
							preparedStatement.close();
							// This removes the matched row plus stale rows set up at least an hour
							// before this call. For example, setupTime 10,000,000 deletes rows at
							// or below 6,400,000.
							sql = "delete from vbStartAnswerRequest where " +
									" sessionID=?"+
									" or setupTime <=?";
							preparedStatement = connection.prepareStatement(sql);
							preparedStatement.setString(1, accDTO.acctSessionId);
							preparedStatement.setLong(2, accDTO.setupTime-3600000L);
							preparedStatement.execute();
							
						}
						catch(Exception ex){
							logger.error("Error while deleting in vbStartAnswerRequest", ex);
						}
						finally{
							try { if (rs != null) rs.close(); if (preparedStatement != null) preparedStatement.close(); } catch (Throwable ignore) {}
							try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection); } catch (Throwable ignore) {}
						}
						// The active call is added even if the lookup or delete failed, since that
						// catch only logs.
						ActiveCall activeCall = ActiveCall.getInstance();
						activeCall.addActiveCall(accDTO, senderIP);
					}
										
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
				
					
					break;}
				
				case 2:{
					logger.debug("Accounting Stop request for NexTone/IMG.");
					if (accDTO.h323_call_origin.equals("originate")) {
						String sql = "insert into vbStopOriginateRequest (requestID, nasIPAddress, terIPAddress, userName, callingStationID, calledStationIDIn, calledStationIDOut, accessNumber, setupTime, connectTime, disconnectTime, sessionTime, sessionID, orgCodec, terCodec, disconnectCauseCode, delayTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						Connection connection = null;
						PreparedStatement preparedStatement = null;
						try{
							connection = DatabaseManager.getInstance().getConnection();
							preparedStatement = connection.prepareStatement(sql);
							
							preparedStatement.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbStopOriginateRequest"));
							preparedStatement.setLong(2, IPConvert.stringToLong(senderIP));
							preparedStatement.setLong(3, IPConvert.stringToLong(accDTO.remoteAddress));
							preparedStatement.setString(4, accDTO.userName);
							preparedStatement.setString(5, accDTO.callerIdIn);
							preparedStatement.setString(6, accDTO.dialedNumberIn);
							preparedStatement.setString(7, accDTO.dialedNumberOut);
							preparedStatement.setString(8, null);
							preparedStatement.setLong(9, accDTO.setupTime);
							preparedStatement.setLong(10, accDTO.connectTime);
							preparedStatement.setLong(11, accDTO.disconnectTime);
							preparedStatement.setLong(12, accDTO.sessionTime);
							preparedStatement.setString(13, accDTO.acctSessionId);
							preparedStatement.setString(14, null);
							preparedStatement.setString(15, null);
							int disconnectCauseCode = -1;
							if(accDTO.disconnectCause != null && !accDTO.disconnectCause.isEmpty())
								disconnectCauseCode = Integer.parseInt(accDTO.disconnectCause,16);
							preparedStatement.setInt(16, disconnectCauseCode);
							preparedStatement.setLong(17, accDTO.delayTime);
							
							preparedStatement.execute();
							
						}
						catch(Exception ex){
							// Not answered, so the NAS sends the stop record again.
							logger.error("Error while inserting in vbStopOriginateRequest", ex);
							// The rethrow lands in the outer catch, so packet stays null and no
							// response is returned.
							throw ex;
						}
						finally{
							try { if (preparedStatement != null) preparedStatement.close(); } catch (Throwable ignore) {}
							try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection); } catch (Throwable ignore) {}
						}						
					}
					
					else if(accDTO.h323_call_origin.equals("answer")){
						logger.debug("Removing active call for session ID:"+accDTO.acctSessionId);
						ActiveCall activeCall = ActiveCall.getInstance();
						// The active call is removed before the insert, so it is gone even when
						// the insert fails and no response is sent.
						activeCall.removeActiveCall(accDTO, senderIP);
						
						String sql = "insert into vbStopAnswerRequest (requestID, orgIPAddress, nasIPAddress, userName, callingStationID, calledStationIDIn, calledStationIDOut, accessNumber, setupTime, connectTime, disconnectTime, sessionTime, sessionID, orgCodec, terCodec, disconnectCauseCode, delayTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						Connection connection = null;
						PreparedStatement preparedStatement = null;
						try{
							connection = DatabaseManager.getInstance().getConnection();
							preparedStatement = connection.prepareStatement(sql);
							
							preparedStatement.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbStopAnswerRequest"));
							preparedStatement.setLong(2, IPConvert.stringToLong(accDTO.remoteAddress));
							preparedStatement.setLong(3, IPConvert.stringToLong(senderIP));
							preparedStatement.setString(4, accDTO.userName);
							preparedStatement.setString(5, accDTO.callerIdIn);
							preparedStatement.setString(6, accDTO.dialedNumberIn);
							preparedStatement.setString(7, accDTO.dialedNumberOut);
							preparedStatement.setString(8, null);
							preparedStatement.setLong(9, accDTO.setupTime);
							preparedStatement.setLong(10, accDTO.connectTime);
							preparedStatement.setLong(11, accDTO.disconnectTime);
							preparedStatement.setLong(12, accDTO.sessionTime);
							preparedStatement.setString(13, accDTO.acctSessionId);
							preparedStatement.setString(14, null);
							preparedStatement.setString(15, null);
							int disconnectCauseCode = -1;
							if(accDTO.disconnectCause != null && !accDTO.disconnectCause.isEmpty())
								disconnectCauseCode = Integer.parseInt(accDTO.disconnectCause,16);
							preparedStatement.setInt(16, disconnectCauseCode);
							preparedStatement.setLong(17, accDTO.delayTime);
							
							preparedStatement.execute();
							
						}
						catch(Exception ex){
							// Not answered, so the NAS sends the stop record again.
							logger.error("Error while inserting in vbStopOriginateRequest", ex);
							throw ex;
						}
						finally{
							try { if (preparedStatement != null) preparedStatement.close(); } catch (Throwable ignore) {}
							try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection); } catch (Throwable ignore) {}
						}
					}
					
					else{
						// An unrecognised origin is logged but still acknowledged below.
						logger.debug("Unknown h323_call_origin:"+accDTO.h323_call_origin);
					}
					
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
									
					
					break;}				
				// No packet is built for other status types, so the method returns null.
				default:
					logger.debug("Unknown Acct_Status_Type for NexTone/IMG:"+accDTO.acctStatusType);
				}
			}
			catch(Exception e){				
				logger.error("Error in Radius Accounting Request Processor for NexTone/IMG", e);
			}	
			
		}
		else {
			try{
				switch(accDTO.acctStatusType){
				case 1:{
					logger.debug("Accounting Start request.");
					
					ActiveCall activeCall = ActiveCall.getInstance();
					activeCall.addActiveCall(accDTO, senderIP);
									
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
				
					
					break;}
					
				case 2:{
					logger.debug("Accounting Stop request.");
					
					// A remote address selects the per-address CDR path. Only these calls are
					// removed from ActiveCall; the port-based path leaves ActiveCall alone.
					if(accDTO.remoteAddress != null && accDTO.remoteAddress.length() != 0){
						
						// Zero duration counts as failed. For example, a stop without a connect
						// time gets connectTime equal to disconnectTime in modifyTimes and goes to
						// the failed insert.
						if(accDTO.disconnectTime > accDTO.connectTime)
							//if disconnectTime is greater than connectTime , then only CDR  will be generated for a session
							dao.insertSuccessfulStopAccountingRequest(accDTO,senderIP);
						else{					
							dao.insertFailedStopAccountingRequest(accDTO, senderIP);
						}
						ActiveCall activeCall = ActiveCall.getInstance();
						activeCall.removeActiveCall(accDTO, senderIP);
					}
					
					else{
						logger.debug("Going to insert in portbasedCDR. h323_remote_address:"+accDTO.remoteAddress);
						dao.insertPortBasedCDR(accDTO);				
					}
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
					break;}
					
				case 3:{
					logger.debug("Accounting Interim-Update request.");
					
					ActiveCall activeCall = ActiveCall.getInstance();
					// An interim update is matched without the sender IP, unlike add and remove.
					activeCall.updateActiveCall( accDTO);
				
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);
					
					
					break;}
					
				// Accounting-On and Accounting-Off carry no call data and are only acknowledged.
				case 7:{
					logger.debug("Accounting ON accounting request.");
					
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);				
					
					
					break;}
					
				case 8:{
					logger.debug("Accounting Off accounting request.");
					
					//Send accounting response
					
					Attributes = new byte[0];
					byte []responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator((byte) 5, accDTO.Identifier, 20, Authenticator, Attributes, sharedSecret.getBytes());
					packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, (byte) 5, accDTO.Identifier, (short) 20, responseAuthenticator, null);					
					
					
					break;}
				default:
					logger.debug("Unknown Acct_Status_Type:"+accDTO.acctStatusType);
					break;
				}

			}
			catch(Exception e){				
				logger.error("Error in Radius Accounting Request Processor", e);
			}
		}		
		
			
		
		// Null here means the status type was not handled or an exception was caught above.
		return packet;
	}


	/**
	 * Fills setupTime, connectTime and disconnectTime, with -1 in an original time marking it
	 * missing. For example, now 1,000,000,000, NAS disconnect 999,990,000 and delayTime 2 give a
	 * difference of 10,000 - 2,000 = 8,000. disconnectTime is then 999,998,000, which is now minus
	 * the 2-second delay, and a setup at 999,900,000 becomes 999,908,000.
	 */
	private void modifyTimes(AccountingRequestDTO accDTO) 
	{
		long currentTime = System.currentTimeMillis();
		// Shifts the NAS clock to this server's; without a disconnect time there is nothing to shift by.
		long difference = accDTO.h323_original_disconnect_time == -1 ? 0 : (currentTime - accDTO.h323_original_disconnect_time - 1000L*accDTO.delayTime);
		
		if (accDTO.h323_original_disconnect_time == -1)	//not available
			accDTO.disconnectTime = System.currentTimeMillis();	//accounting server time
		else
			accDTO.disconnectTime = accDTO.h323_original_disconnect_time		+ difference;

		// A missing setup or connect time collapses onto disconnectTime, giving a zero-length
		// interval.
		if (accDTO.h323_original_setup_time == -1)
			accDTO.setupTime = accDTO.disconnectTime;
		else
			accDTO.setupTime = accDTO.h323_original_setup_time		+ difference;
						
		if (accDTO.h323_original_connect_time == -1)
			accDTO.connectTime = accDTO.disconnectTime;
		else 
			accDTO.connectTime = accDTO.h323_original_connect_time + difference;
		
		// After shifting, connect is capped at disconnect so durations computed later are never
		// negative.
		if (accDTO.connectTime > accDTO.disconnectTime)	//connectTime must not exceed disconnectTime
			accDTO.connectTime = accDTO.disconnectTime;
	}

	// request authenticator = MD5(code + identifier + length + 16 zero octets + attributes + shared secret)
	private static boolean isValidRequestAuthenticator(byte[] data, int length, byte[] authenticator, String sharedSecret) throws NoSuchAlgorithmException {
		// A null secret or a claimed length beyond the buffer is rejected before any digest is
		// read.
		if (sharedSecret == null || length > data.length)
			return false;
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The first 4 bytes are code, identifier and length. The 16 zero bytes stand where the
		// authenticator sits, then the attributes from byte 20 to Length and the secret bytes are
		// added, in the same encoding used for the response.
		md5.update(data, 0, 4);
		md5.update(new byte[16]);
		md5.update(data, 20, length - 20);
		md5.update(sharedSecret.getBytes());
		// isEqual compares the whole 16-byte digest with the received authenticator.
		return MessageDigest.isEqual(md5.digest(), authenticator);
	}

	// converts a post dial delay of the form hh:mm:ss.fff to milliseconds
	private static long getMVTSProPDDToMilli(String attributeStr) {
		// Hours and minutes are built digit by digit up to each ':', and the rest is parsed as
		// fractional seconds. For example, "00:01:02.5" gives (0*60+1)*60+2.5 = 62.5 s, which is
		// 62500 ms. "5:3" has no seconds part and gives 18,180,000 ms.
		int hour = 0, min = 0;
		double second = 0;
		int index;
		for(index = 0; attributeStr.length() > index && attributeStr.charAt(index) != ':'; index++)
			hour = hour*10 + (attributeStr.charAt(index) - '0');
		index++;
		
		for(; attributeStr.length() > index && attributeStr.charAt(index) != ':'; index++)
			min = min*10 + (attributeStr.charAt(index) - '0');
		index++;
		
		if(attributeStr.length() > index)
			second=Double.parseDouble(attributeStr.substring(index));

		// The whole-second arithmetic (hour*60+min)*60 is int, then the fractional seconds are
		// added as double before truncation to whole milliseconds.
		return (long) (((hour*60+min)*60 + second)*1000);
	}		

}
