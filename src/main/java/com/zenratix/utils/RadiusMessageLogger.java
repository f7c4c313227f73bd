package com.zenratix.utils;

import com.zenratix.AccountingAuthenticationUtil;

import java.net.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusMessageLogger {
    static Logger logger = LoggerFactory.getLogger(RadiusMessageLogger.class);

    /**
     * Debug-logs the header and attributes of a received RADIUS packet. Any Throwable, including
     * index or array-size errors from a malformed packet, is caught and logged, so the caller
     * never sees an exception from here.
     */
    public static void log(DatagramPacket packet, String senderIP, String sharedSecret) {
        try{
            logger.debug("===============================================================");
            logger.debug("Received Request from :"+senderIP);
            int port = packet.getPort();
            logger.debug("Source Port:"+port);
            byte[] data = packet.getData();
            int datai = 0;
        //===========================================================================
            // PARSING PHASE
            // --------------------------------------------------------------------------
            //  Every RADIUS request begins with the RADIUS Header.
            //
            //  The code fields identifies the type of RADIUS packet
            //  The identifier fields is used to detect the retransmitted request
            //  The length field is the size of the RADIUS packet in bytes
            //  The authenticator field is used to authentice the reply from RADIUS server
            //  --------------------------------------------------------------------------
            //
            //  RADIUS Header has the following format:
            //
            //   0                   1                   2                   3
            //   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
            //  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            //  |     Code      |  Identifier   |            Length             |
            //  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            //  |                                                               |
            //  |                         Authenticator                         |
            //  |                                                               |
            //  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            //
            // - Code
            //     The Code field is one octet, and identifies the type of RADIUS
            //     packet.
            //
            // - Identifier
            //    The Identifier field is one octet, and aids in matching requests
            //    and replies.
            //
            // - Length
            //    The Length field is two octets, and indicates the length of the
            //    packet including the Code, Identifier, Length, Authenticator and
            //    Attribute fields.
            //
            // - Authenticator
            //    The Authenticator field is 16 octets long.
        //============================================================================

            byte Code           = data[datai++];
            logger.debug("Code:"+Code);
            byte Identifier     = data[datai++];
            // Masked to show 0 to 255 instead of a signed byte value.
            logger.debug("Identifier:"+(Identifier & 0xFF));
            int Length          = data[datai++] & 0xFF;
            // Length is two big-endian octets: 0x01 then 0x2C gives 256 + 44 = 300.
            Length              = (Length << 8) | (data[datai++] & 0xFF);
            logger.debug("Length:"+Length);
            // 20 octets is the bare header, 1 + 1 + 2 + 16. Anything shorter cannot hold the
            // authenticator.
            if(Length < 20) {
                logger.debug("Packet Length is less than MINIMUM packet length");
                return;
            }
            byte[] Authenticator= new byte[16];
            for(int i = 0; i < Authenticator.length; i++, datai++)
                Authenticator[i] = data[datai];
            logger.debug("Authenticator:"+AccountingAuthenticationUtil.getByteDisplay(Authenticator));

        //===============================================================================
            // After this Authenticator field, RADIUS Attributes begn.
            // The number of radius attributes is not fixed.
            //
            // RADIUS Message Format:
            // |   Code    |  Identifier |          Length           |
            // 1 byte         1 byte             2bytes
            // |                             Authenticator                             |
            // 16bytes
            // |                             Attributes.................               |
            //
            // RADIUS Attribute Format:
            // |       Type        |  Length  |        Value         |
            // 1 byte                  1 byte        length-2bytes
            //
            // A Vendor Specific attribute (type 26) carries a 4 byte vendor id after
            // its length, followed by a vendor type, a vendor length and the value.
            //===============================================================================
        // Parse RADIUS Attributes
            //===============================================================================
            while(datai < Length) {
                byte[] vendorID = new byte[4];
                int attributeType = data[datai++] & 0xFF;         // Extract Attr. Type
                int attributeLength = data[datai++] & 0xFF;       // Extract Attr. Length
                if(attributeType == 26) {       // Handle Vendor Specific Attr.
                    for(int i = 0; i < vendorID.length; i++,datai++)
                        vendorID[i] = data[datai];                                  // Extract Vendor ID
                    int VSAttributeType     = data[datai++] & 0xFF;                 // Extract VS Type
                    int VSAttributeLength   = data[datai++] & 0xFF;                 // Extract VS Length

                    // The value is VS length minus the vendor type and vendor length octets. A VS
                    // length of 10 gives 8 value bytes. The walk then continues right after those
                    // bytes.
                    byte[] attributeValue = new byte[VSAttributeLength - 2];
                    for(int i = 0; i < attributeValue.length; i++, datai++)
                        attributeValue[i] = data[datai];
                    // Value bytes are decoded with the platform default charset, so binary values
                    // log as arbitrary characters.
                    logger.debug(attributeType +","+ AccountingAuthenticationUtil.getByteDisplay(vendorID) +","+VSAttributeType +","+ new String(attributeValue));
                } else {
                    // Attribute length counts its own type and length octets, so a length of 6
                    // gives 4 value bytes. A length below 2 throws on array creation and ends
                    // logging through the catch below.
                    byte[] attributeValue = new byte[attributeLength - 2];
                    for(int i = 0; i < attributeValue.length; i++, datai++)
                        attributeValue[i] = data[datai];
                    // Value logged the same way as vendor-specific values, as text in the default
                    // charset.
                    logger.debug(attributeType +","+ new String(attributeValue));
                }
            }
        } catch (Throwable th){
            logger.error("Error occured while logging radius attributes",th);
        }
    }
}
