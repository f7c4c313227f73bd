/*
 * Parses one RADIUS request datagram into an AccountingRequestDTO and a map of extra vendor
 * values, lets VendorSpecificAuthenticationAndAuthorization adjust and answer it, and builds the
 * reply datagram. The header and every attribute are bounds-checked against the declared Length,
 * and any bad layout returns null so the caller sends nothing. Standard attributes fill DTO fields
 * directly. Vendor-specific ones (type 26) are matched by vendor type and by the "name=value"
 * prefix of their text. The reply goes to the request's source port and sender IP and is signed
 * with the shared secret.
 */
package com.zenratix.authentication;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.zenratix.utils.RadiusMessageLogger;
import com.zenratix.vendorspecific.VendorSpecificAuthenticationAndAuthorization;

import java.net.DatagramPacket;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusAuthenticationRequestProcessor
{
	static Logger logger = LoggerFactory.getLogger(RadiusAuthenticationRequestProcessor.class);
	
	public DatagramPacket processAuthenticationRequest(DatagramPacket requestPacket, String senderIP, String sharedSecret)
			throws Exception
	{
		if(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.DEBUG_ENABLE).equals("1")){
			RadiusMessageLogger.log(requestPacket,senderIP,sharedSecret);
		}
		// The port is kept so the reply goes back to the port the request came from.
		int port = requestPacket.getPort();

		// These locals have no DTO field. They go into extraAttributes after parsing and stay null
		// when the packet lacks them.
		String quintumAX_h323_ivr_out_ACCESSCODE = null;
		
		// THESE ATTRIBUTES ARE USED FOR MERA AND XPGK
		String gnugkEight = null;
		String meraH323_gw_address = null;
		String xpgk_dst_number_in = null;
		String xpgk_dst_number_out = null;
		String xpgk_request_type = null;
		
		// SIP URI taken from attribute 207
		String ser_normal_207_sip = null;

		String nextone_PortaBilling_username = null;

		// data is the whole receive buffer and may be longer than the datagram, so parsing is
		// bounded by the header Length, never by data.length.
		byte[] data = requestPacket.getData();
		int datai = 0;
		AccountingRequestDTO accDTO = new AccountingRequestDTO();
		// Header layout is Code (1 byte), Identifier (1), Length (2, big-endian) and Authenticator
		// (16), 20 bytes in all.
		byte Code = data[datai++];
		accDTO.Identifier = data[datai++];

		int Length;
		// Masking with 0xFF undoes Java's signed bytes; for example, bytes 0x01 0x2C give (1 << 8)
		// | 44 = 300.
		Length = data[datai++] & 0xFF;
		Length = (Length << 8) | (data[datai++] & 0xFF);

		// test if the packet is complete...otherwise do nothing
		if (Length < 20 || Length > requestPacket.getLength() || Length > data.length)
		{
			// A Length below the 20-byte header, or one beyond the bytes actually received, means
			// a truncated or corrupt packet.
			return null;
		}

		byte[] Authenticator;

		// The request authenticator is kept because the response authenticator is computed over
		// it.
		Authenticator = new byte[16];
		for (int i = 0; i < Authenticator.length; i++)
			Authenticator[i] = data[datai++];



		// Each pass consumes one attribute: type (1 byte), length (1 byte, counting both header
		// bytes), then length-2 value bytes.
		while (datai < Length)
		{
			byte[] vendorID;
			int attributeType;
			int attributeLength;
			byte[] attributeValue;
			vendorID = new byte[4];
			if (datai + 2 > Length)
			{
				// Fewer than two remaining bytes cannot hold a type and a length.
				return null;
			}
			attributeType = data[datai++] & 0xFF;
			attributeLength = data[datai++] & 0xFF;
			// datai has already passed the two header bytes, so datai - 2 is where the attribute
			// starts; an attribute at offset 20 with length 10 must end by 30 <= Length. A length
			// under 2 could not cover its own header, so it is rejected.
			if (attributeLength < 2 || datai - 2 + attributeLength > Length)
			{
				return null;
			}

			// vendor-specific attribute
			if (attributeType == 26)
			{
				// Inside a Vendor-Specific value come a 4-byte vendor ID, the vendor type (1
				// byte), the vendor length (1 byte, counting those two) and then the vendor value.
				if (datai + vendorID.length + 2 > Length)
				{
					return null;
				}
				for (int i = 0; i < vendorID.length; i++)
					vendorID[i] = data[datai++];
				int VSAttributeType = data[datai++] & 0xFF;
				int VSAttributeLength = data[datai++] & 0xFF;
				// As with the outer check, datai - 2 is where the vendor sub-attribute started.
				if (VSAttributeLength < 2 || datai - 2 + VSAttributeLength > Length)
				{
					return null;
				}

				attributeValue = new byte[VSAttributeLength - 2];
				for (int i = 0; i < attributeValue.length; i++)
					attributeValue[i] = data[datai++];
				
				// Vendor types are matched whatever the vendor ID. Most carry "name=value" text,
				// and the part after the first '=' is kept. With no '=', indexOf gives -1 and
				// substring(0) keeps the whole string.
				switch (VSAttributeType)
				{
					case 1:
					{
						String attributeStr = new String(attributeValue);
						// The startsWith checks run in order and the first match wins. A repeated
						// attribute overwrites the earlier value.
						if (attributeStr.startsWith("h323-ivr-out"))
						{
							logger.debug(attributeStr);
							// For example, "h323-ivr-out=ACCESSCODE:5551234" becomes
							// "ACCESSCODE:5551234". The part after ':', "5551234", is then stored
							// both as the DTO access number and as the extra value.
							attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
							logger.debug(attributeStr);
							if (attributeStr.startsWith("ACCESSCODE:"))
							{
								accDTO.Access_Number = attributeStr.substring(attributeStr.indexOf(':') + 1);
								quintumAX_h323_ivr_out_ACCESSCODE=accDTO.Access_Number;
								logger.debug("accDTO.AccessNumber:" + accDTO.Access_Number);
							} else if (attributeStr.startsWith("PortaBilling_UserName:")){
								nextone_PortaBilling_username= attributeStr.substring(attributeStr.indexOf(':')+1);
								logger.debug("Found Portabilling_username:" + nextone_PortaBilling_username);
							}
						}
						else if (attributeStr.startsWith("h323-incoming-conf-id"))
						{
							attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
							accDTO.h323IncomingConfId = attributeStr;
						}
						else if (attributeStr.startsWith("h323-gw-address"))
						{
							attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
							meraH323_gw_address = attributeStr;
						}
						else if (attributeStr.startsWith("xpgk-src-codec"))
						{
							attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
							accDTO.Src_Codec = attributeStr;
						}
						else if (attributeStr.startsWith("xpgk-dst-codec"))
						{
							attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
							accDTO.Dst_Codec = attributeStr;
						}
						else if (attributeStr.startsWith("xpgk-pdd-time"))
						{
							attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
							// A non-numeric value throws NumberFormatException out of this method,
							// so the request gets no reply.
							accDTO.Post_Dial_Delay = Long.parseLong(attributeStr);
						}
						else if(attributeStr.startsWith("xpgk-request-type")){
							xpgk_request_type = attributeStr.substring(attributeStr.indexOf('=')+1);
						}
						else if(attributeStr.startsWith("xpgk-source-addr=")){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							int colonIndex = attributeStr.indexOf(":");
							if(colonIndex>=0)
								attributeStr = attributeStr.substring(0, colonIndex);
							meraH323_gw_address = attributeStr;
						}
						else if(attributeStr.startsWith("xpgk-dst-number-in=")){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							xpgk_dst_number_in = attributeStr;
						}
						else if(attributeStr.startsWith("xpgk-dst-number-out=")){
							attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
							xpgk_dst_number_out = attributeStr;
						}
						break;
					}

					case 2:
					{
						// Vendor type 2 is stored as raw text, with no name= prefix to strip.
						accDTO.tenorNASPort = new String(attributeValue);
						break;
					}
					case 23:
					{
						String attributeStr = new String(attributeValue);
						logger.debug("attribute value at 23 is:" + attributeStr);
						if (attributeStr.startsWith("h323-remote-address"))
						{
							accDTO.remoteAddress = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}
					case 24:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-conf-id"))
						{
							accDTO.h323ConfId = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}
					case 25:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-setup-time"))
						{
							// The text after '=' is turned into milliseconds by getDateInMS; the
							// connect and disconnect times below are handled the same way.
							accDTO.h323_original_setup_time = AccountingAuthenticationUtil.getDateInMS(attributeStr
									.substring(attributeStr.indexOf('=') + 1));
						}
						break;
					}
					case 26:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-call-origin"))
						{
							accDTO.h323_call_origin = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}
					case 27:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-call-type"))
						{
							accDTO.h323_call_type = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}
					case 28:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-connect-time"))
						{
							accDTO.h323_original_connect_time = AccountingAuthenticationUtil
									.getDateInMS(attributeStr.substring(attributeStr.indexOf('=') + 1));
						}
						break;
					}
					case 29:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-disconnect-time"))
						{
							accDTO.h323_original_disconnect_time = AccountingAuthenticationUtil
									.getDateInMS(attributeStr.substring(attributeStr.indexOf('=') + 1));
						}
					}
					case 30:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-disconnect-cause"))
						{
							accDTO.disconnectCause = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}
					case 31:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-voice-quality"))
						{
							accDTO.h323_voice_quality = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}
					case 33:
					{
						String attributeStr = new String(attributeValue);
						if (attributeStr.startsWith("h323-gw-id"))
						{
							accDTO.h323GwId = attributeStr.substring(attributeStr.indexOf('=') + 1);
						}
						break;
					}

				}
			}
			else
			{
				attributeValue = new byte[attributeLength - 2];
				for (int i = 0; i < attributeValue.length; i++)
					attributeValue[i] = data[datai++];

				// Text attributes are stored as strings. Attributes 4 and 8 become address strings
				// through convertToIPAddress, and the numeric ones go through convertToInt.
				switch (attributeType)
				{
					case 31:
						accDTO.callerIdIn = new String(attributeValue);
						logger.debug("Calling Station ID:"+accDTO.callerIdIn);
						break;
					case 30:
						accDTO.dialedNumberIn = new String(attributeValue);
						break;
						
					case 1:
						accDTO.userName = new String(attributeValue);
						logger.debug("User Name:"+accDTO.userName);
						break;
						
					case 6:
						accDTO.serviceType = new String(attributeValue);
						break;
					case 61:
						accDTO.nasPortType = new String(attributeValue);
						break;
					case 2:
						// The password is stored exactly as received; nothing in this method
						// decodes it with the shared secret.
						accDTO.userPassword = new String(attributeValue);
						break;
					case 4:
						accDTO.terminatingIPAddress = AccountingAuthenticationUtil.convertToIPAddress(attributeValue);
						break;
					case 8:
						gnugkEight = AccountingAuthenticationUtil.convertToIPAddress(attributeValue);
						break;
					case 40:
						accDTO.acctStatusType = (int) AccountingAuthenticationUtil.convertToInt(attributeValue);
						break;
					case 207:
						// For example, "sip:1001@host" is kept and "1001" is not.
						String ser_207 = new String(attributeValue);
						// keep the value only if it looks like a SIP URI
						if(ser_207.indexOf("sip")!=-1 && ser_207.indexOf('@')!=-1){
							ser_normal_207_sip = ser_207;
						}
						break;
						
					case 44:
						accDTO.acctSessionId = new String(attributeValue);
						break;
					case 46:
						accDTO.sessionTime = AccountingAuthenticationUtil.convertToInt(attributeValue);
						break;
					case 41:
						accDTO.delayTime = AccountingAuthenticationUtil.convertToInt(attributeValue);
						break;
					case 42:
						accDTO.routeID = AccountingAuthenticationUtil.convertToInt(attributeValue);
						break;


				}
			}
		}

		// The keys are fixed names passed to the vendor-specific code. Absent attributes are
		// stored as null values, so every key is always present.
		HashMap extraAttributes = new HashMap();
		extraAttributes.put("NORMAL_EIGHT", gnugkEight);
		
		extraAttributes.put("VENDOR_SPECIFIC_H323_GW_ADDRESS",meraH323_gw_address);
		
		extraAttributes.put("XPGK_DST_NUMBER_IN",xpgk_dst_number_in);
		
		extraAttributes.put("XPGK_DST_NUMBER_OUT", xpgk_dst_number_out);
		
		extraAttributes.put("XPGK_REQUEST_TYPE",xpgk_request_type);

		extraAttributes.put("quintumAX_h323_ivr_out_ACCESSCODE",quintumAX_h323_ivr_out_ACCESSCODE);
		
		extraAttributes.put("ser_normal_207_sip", ser_normal_207_sip);

		extraAttributes.put("PortaBilling_UserName",nextone_PortaBilling_username);
		
		if(SharedSecret.getInstance().getNASTypeID(senderIP)==SharedSecret.MICROTIK){
		}

		// doModification runs first on the same accDTO and map, so the response is built from
		// whatever state it leaves behind.
		VendorSpecificAuthenticationAndAuthorization.doModification(accDTO, senderIP, extraAttributes);		
		logger.debug("H323_remote_address:"+accDTO.remoteAddress);
		byte[] code = new byte[1];
		// Code 3 is Access-Reject in RADIUS. It is passed in a one-element array, and whatever
		// code[0] holds after the call is used for both the authenticator and the packet.
		code[0] = 3;
		byte[] Attributes = VendorSpecificAuthenticationAndAuthorization.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
		
		// The reply length is the 20-byte header plus the returned attribute bytes; for example,
		// 30 attribute bytes give 50.
		int responseLength = 20 + Attributes.length;
		// The authenticator covers the code, identifier, length, request authenticator, attributes
		// and shared secret, which ties the reply to this request.
		byte[] responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator(
				code[0], (byte)(accDTO.Identifier & 0xFF), responseLength, Authenticator,Attributes, sharedSecret.getBytes());
		// The reply is addressed to senderIP at the request's source port.
		DatagramPacket packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, 
				code[0], accDTO.Identifier, (short)responseLength, responseAuthenticator, Attributes);
		return packet;
		
	}
}
