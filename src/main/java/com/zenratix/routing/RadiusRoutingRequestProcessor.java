/*
 * Parses one RADIUS-format request datagram and builds the reply datagram for it. It reads the
 * 20-byte header (code, identifier, two-byte length, 16-byte authenticator), then walks the
 * attribute list and copies a few standard and vendor-specific values into an
 * AccountingRequestDTO. VendorSpecificRouting then adjusts that DTO and produces the reply
 * attributes, and the reply is signed with the shared secret and addressed back to the sender. Any
 * inconsistent length makes the method return null, so the caller sends nothing.
 */
package com.zenratix.routing;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.zenratix.utils.RadiusMessageLogger;
import com.zenratix.vendorspecific.VendorSpecificRouting;

import java.net.DatagramPacket;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusRoutingRequestProcessor {
	static Logger logger = LoggerFactory.getLogger(RadiusRoutingRequestProcessor.class);
	public DatagramPacket processRoutingRequest(DatagramPacket requestPacket, String senderIP, String sharedSecret) throws Exception {

		// Logging if Transaction Log is enabled
		if (RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.DEBUG_ENABLE).equals("1")) {
			RadiusMessageLogger.log(requestPacket, senderIP, sharedSecret);
		}

		// The reply goes back to the port the request came from.
		int port = requestPacket.getPort();

		String quintumAX_h323_ivr_out_ACCESSCODE = null;

		String gnugkEight = null;
		String meraH323_gw_address = null;
		String xpgk_dst_number_in = null;
		String xpgk_dst_number_out = null;
		String xpgk_request_type = null;
		String ser_normal_207_sip = null;
		String nextone_PortaBilling_username = null;

		byte[] data = requestPacket.getData();
		int datai = 0;
		int receivedLength = requestPacket.getLength();
		// 20 bytes is the smallest possible header: code 1 + identifier 1 + length 2 +
		// authenticator 16.
		if (receivedLength < 20) {
			return null;
		}

		// Accounting Variables
		AccountingRequestDTO accDTO = new AccountingRequestDTO();
		byte Code = data[datai++];
		accDTO.Identifier = data[datai++];

		// The length field is big-endian over bytes 2 and 3; for example, 0x00 0x2C gives 44.
		int Length = (data[datai++]) & 0xFF;
		Length = (Length << 8) | ((data[datai++]) & 0xFF);
		
		// The declared length bounds all parsing below, and any received bytes past it are
		// ignored. It must not exceed what actually arrived, or the attribute loop could read
		// stale buffer bytes.
		if(Length<20 || Length>receivedLength){
			return null;
		}
		
		
		byte[] Authenticator = new byte[16];
		for (int i = 0; i < Authenticator.length; i++) {
			Authenticator[i] = data[datai++];
		}

		while (datai < Length) {
			if (Length - datai < 2) {
				return null;
			}
			byte[] vendorID = new byte[4];
			int attributeType = (data[datai++] & 0xFF);
			int attributeLength = (data[datai++] & 0xFF);
			// An attribute's length counts its own two header bytes, and datai - 2 is the
			// attribute's start; for example, type 1 with length 7 carries 5 value bytes.
			if (attributeLength < 2 || datai - 2 + attributeLength > Length) {
				return null;
			}

			// Vendor-Specific attribute
			if (attributeType == 26) {
				// 8 is the smallest vendor-specific attribute: a 2-byte header, a 4-byte vendor id
				// and a 2-byte sub-attribute header.
				if (attributeLength < 8) {
					return null;
				}

				for (int i = 0; i < vendorID.length; i++) {
					vendorID[i] = data[datai++];
				}
				int VSAttributeType = (data[datai++] & 0xFF);
				int VSAttributeLength = (data[datai++] & 0xFF);
				// The sub-attribute length also counts its own two header bytes and is checked
				// against the packet's declared length.
				if (VSAttributeLength < 2 || datai - 2 + VSAttributeLength > Length) {
					return null;
				}
				byte[] attributeValue = new byte[VSAttributeLength-2];				
				for (int i = 0; i < attributeValue.length; i++) {					
					attributeValue[i] = data[datai++];
				}
				switch (VSAttributeType) {
				case 1:
					// A sub-attribute of type 1 is read as "name=value" text; for example,
					// "h323-ivr-out=ACCESSCODE:1234" sets Access_Number to "1234".
					String attributeStr = new String(attributeValue);
					if(attributeStr.startsWith("h323-ivr-out")){
						attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
						if(attributeStr.startsWith("ACCESSCODE:")){
							accDTO.Access_Number = attributeStr.substring(attributeStr.indexOf(':')+1);
							quintumAX_h323_ivr_out_ACCESSCODE = accDTO.Access_Number;
							logger.debug("accDTO.AccessNumber:"+accDTO.Access_Number);
						}else if(attributeStr.startsWith("PortaBilling_UserName:")){
							nextone_PortaBilling_username = attributeStr.substring(attributeStr.indexOf(':')+1);
							logger.debug("Found Portabilling_username:"+nextone_PortaBilling_username) ;
						}
					}else if(attributeStr.startsWith("h323-gw-address")){
						attributeStr = attributeStr.substring(attributeStr.indexOf('=')+1);
						int colonIndex = attributeStr.indexOf(':');
						if(colonIndex>0){
							meraH323_gw_address = attributeStr.substring(0,colonIndex);
						}else{
							meraH323_gw_address = attributeStr;
						}
					}
					break;
				default:

				}

			} else {
				// Standard attribute
				byte[] attributeValue = new byte[attributeLength-2];
				
				for (int i = 0; i < attributeValue.length; i++) {
					attributeValue[i] = data[datai++];
				}
				// Only RADIUS types 1 (User-Name), 4 (NAS-IP-Address) and 30 (Called-Station-Id)
				// are kept; the bytes of any other type are consumed and dropped.
				switch (attributeType) {
				case 1:
					accDTO.userName = new String(attributeValue);
					break;
				case 4:
					accDTO.terminatingIPAddress = AccountingAuthenticationUtil.convertToIPAddress(attributeValue);
					break;

				case 30:
					accDTO.dialedNumberIn = new String(attributeValue);
					break;
				}
			}

		}
		

		
		// The map carries only the gateway address, which is null when no h323-gw-address
		// sub-attribute was seen.
		HashMap attrMap = new HashMap();
		attrMap.put("VENDOR_SPECIFIC_H323_GW_ADDRESS", meraH323_gw_address);
		VendorSpecificRouting.doModification(accDTO, senderIP, attrMap);
		logger.debug("H323_remote_address:" + accDTO.remoteAddress);

		byte[] code = new byte[1];
		// code is a one-element array, and code[0] is read only after getRoutingResponse returns,
		// so any value that call stores there is the one used in the authenticator and the packet.
		code[0] = 3;
		byte[] Attributes = VendorSpecificRouting.getRoutingResponse(accDTO, senderIP, attrMap, code);
		// Reply length is the fixed 20-byte header plus the attribute bytes returned above.
		int responseLength = 20 + Attributes.length; // Header + Attributes = Total Length
		// The reply authenticator is computed from the request's authenticator and the shared
		// secret, whose bytes come from the platform default charset.
		byte[] responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator(code[0], (byte) (accDTO.Identifier & 0xFF), responseLength, Authenticator, Attributes, sharedSecret.getBytes());

		DatagramPacket packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, code[0], accDTO.Identifier, (short) responseLength, responseAuthenticator, Attributes);
		return packet;

	}
}
