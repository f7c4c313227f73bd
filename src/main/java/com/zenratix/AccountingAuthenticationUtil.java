package com.zenratix;

import billing.BillGenerator;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.solnetro.db.manager.DatabaseManager;

import did.DIDCallingCardDTO;
import did.DIDCallingCardRepository;
import did.DIDOutgoingClientDTO;
import did.DIDOutgoingDTO;
import did.DIDRateRepository;
import did.DidRateDTO;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import gateway.ClientGatewayCategoryRepository;
import gateway.ClientGatewayDTO;
import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.GatewayPinBatchRepository;
import pin.PinBatchDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

import rate.RateDTO;
import rate.RateRepository;

import rateplan.RatePlanRepository;

public class AccountingAuthenticationUtil {
    static Logger logger = LoggerFactory.getLogger(AccountingAuthenticationUtil.class);
    /**
     * Keys of the param map filled by the authorize and authenticate methods and by
     * getOriginatingRateID.
     */
    public static final String CREDIT_AMOUNT = "CREDIT_AMOUNT";
    public static final String ACTUAL_TIME = "ACTUAL_TIME";
    public static final String SOUNDED_TIME = "SOUNDED_TIME";
    public static final String DESTINATION_CODE = "DESTINATION_CODE";
    public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
    public static final String TAX = "TAX";
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    public static final String STOP_RETRY = "STOP_RETRY";


    public static void main(String []a)
    {
        new AccountingAuthenticationUtil();
        String dateString="16:28:30.296 +04 Mon May 13 2024";
        try {

            long millis=AccountingAuthenticationUtil.getDateInMS(dateString);
            System.out.println (millis);

        } catch (DateTimeParseException e) {
            logger.error("",e);

        }
        catch(Exception e)
        {
            logger.error("",e);
            throw new RuntimeException(e);

        }
    }
    private LocalDateTime parseCustomDateTime(String dateString) throws DateTimeParseException {
        // Split the string into components
        String[] parts = dateString.split(" ");
        // Exactly six fields separated by single spaces. A double space yields an empty field and
        // fails here.
        if (parts.length != 6) {
            throw new DateTimeParseException("Invalid date format", dateString, 0);
        }

        String time = parts[0];
        String offset = parts[1];
        String dayOfWeek = parts[2];
        String month = parts[3];
        String dayOfMonth = parts[4];
        String year = parts[5];

        String timeFormat = "HH:mm:ss.SSS";

        // Create DateTimeFormatters
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormat);

        // Parse components; the offset and day of week are ignored and the result is taken as UTC
        LocalTime parsedTime = LocalTime.parse(time, timeFormatter);
        // Only month, day and year build the date; the weekday is never checked against it. Month
        // names follow the default locale.
        String monthDayYear = String.join(" ", month, dayOfMonth, year);
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MMM d yyyy");
        LocalDate parsedDate = LocalDate.parse(monthDayYear, dateFormatter);
        return LocalDateTime.of(parsedDate, parsedTime);
    }

    /**
     * returns the number of milli seconds from 00:00:00.00 January 01, 1970.
     *
     * @param dateString in format HH:MM:SS.mmm TimeZone DayName MonthName DayNumber Year,
     *                   or yyyy-MM-dd HH:mm:ss with optional fractional seconds
     * @return the number of milli seconds from 00:00:00.00 January 01, 1970, or -1 for an unknown format
     * @throws java.lang.Exception if unable to parse
     */
    public static long getDateInMS(String dateString) throws Exception {

        try {

            // Only one leading '*' or '.' is removed.
            if (dateString.startsWith("*") || dateString.startsWith("."))
                dateString = dateString.substring(1);

            // Index 2 is ':' only in the time-first form "HH:mm:ss.SSS ...". In the date-first
            // form the seconds end at index 18, so index 19 is the dot before a fraction. Strings
            // shorter than five characters throw here or at charAt(4), and the outer catch logs
            // and rethrows.
            if (dateString.charAt(2) != ':') {
                // not a time-first string; try the yyyy-MM-dd forms

                if (dateString.charAt(4) == '-' && dateString.length() > 19 && dateString.charAt(19) == '.') {
                    // timestamp with a fractional seconds part, of any number of digits
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Read in the JVM default time zone, since the string carries none.
                    Date d = df.parse(dateString);
                    String fraction = dateString.substring(20).split("\\D", 2)[0];
                    return d.getTime() + (long) (Double.parseDouble("0." + fraction) * 1000);
                } else if (dateString.charAt(4) == '-') {
                    // No fraction: also read in the JVM default time zone.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // timestamp without fractional seconds
                    Date d = df.parse(dateString);
                    return d.getTime();
                } else
                    return -1;
            }

            // Tried first for the time-first form. On any parse failure the custom parser below is
            // used, which ignores the offset and the weekday and reads the time as UTC.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS zzz EEE MMM dd yyyy");
            Date d =null;
            try {
                d = df.parse(dateString);
                return d.getTime();

            }
            catch(Exception ee)
            {


                try {
                    logger.debug("parsing with custom parser for dateString :{}", dateString);
                    AccountingAuthenticationUtil util = new AccountingAuthenticationUtil();

                    LocalDateTime dateTime = util.parseCustomDateTime(dateString);

                    // Convert to milliseconds since the epoch
                    long millis = dateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();

                    logger.debug("in millis :{}",millis);

                    return millis;
                }
                catch(DateTimeParseException e)
                {
                    logger.error("error",e);
                    throw e;

                }
            }

        } catch (Exception ex) {
            logger.error("Failed to parse Date string <{}>", dateString, ex);
            throw ex;
        }
    }

    /**
     * returns the number of milliseconds from 01, 1970.
     * this date format is used in Dialogic
     *
     * @param dateString in format: DayName MonthName DayNumber HH:MM:SS:sss Year
     * @return the number of milliseconds from 01, 1970.
     * @throws java.lang.Exception if unable to parse
     */
    public static long getDialogicIMGDateInMS(String dateString) throws Exception {
        try {
            // Milliseconds follow the seconds after a colon, not a dot, and the year comes last.
            // Read in the JVM default time zone; errors are logged and rethrown.
            SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss:SSS yyyy");
            Date d = df.parse(dateString);
            return d.getTime();
        } catch (Exception ex) {
            logger.error("Failed to parse Date string <{}>", dateString, ex);
            throw ex;
        }
    }

    /**
     * this method composes a Radius packet based on input provided as per the RFC 2865.
     *
     * @param port                   port number to send the radius packet
     * @param hostname               hostname/IP address where the radius packet will be sent
     * @param code                   code part of the radius packet
     * @param identifier             identifier part of the radius packet
     * @param length                 length of the radius packet
     * @param requestAuthenticator   request authenticator part of the radius packet
     * @param requestAttributes      attribute list  of the radius packet
     * @return the composed radius packet, or null if it could not be composed
     */
    public static DatagramPacket composeRadiusPacket(int port, String hostname, byte code, byte identifier, short length,
                                                     byte requestAuthenticator[], byte[] requestAttributes) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        // Errors, including an unknown host, are logged, not thrown. packet_out is still null if
        // the failure comes before it is created.
        DatagramPacket packet_out = null;
        try {
            output.writeByte(code);
            output.writeByte(identifier);
            // The length is written big-endian exactly as given, never computed. Callers must pass
            // 20 plus the attribute byte count to keep the header consistent.
            output.writeShort(length);
            // requestAuthenticator must hold at least 16 bytes; only the first 16 are written.
            // Code, identifier, length and authenticator make a 20-byte header.
            output.write(requestAuthenticator, 0, 16);

            if (requestAttributes != null) {
                output.write(requestAttributes, 0, requestAttributes.length);
            }
            packet_out = new DatagramPacket(new byte[length], length);
            packet_out.setPort(port);
            packet_out.setAddress(InetAddress.getByName(hostname));
            packet_out.setLength(length);
            // setData also resets the packet length to the array size. The datagram therefore
            // carries exactly the header plus the attributes, whatever the length argument said.
            packet_out.setData(baos.toByteArray());
            output.close();
            baos.close();

        } catch (Exception e) {
            logger.error("Error while composeing radius packet", e);
        }
        return packet_out;
    }

    /**
     * checks whether originating PIN already has a running call
     *
     * @param originatingClientAccountID The Originating Client Accounting ID
     * @return true if a running call was found for the account else false
     */
    public static boolean isOriginatingPINBusy(long originatingClientAccountID) {
        boolean result = false;
        // Only rows with terIPAddress above 0 count as a call in progress. An error is logged and
        // reported as not busy.
        String sql = "select orgClientAccountID from vbRunningCall where orgClientAccountID = " + originatingClientAccountID + " and terIPAddress > 0";
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet r = stmt.executeQuery(sql);
            if (r.next()) {
                result = true;
            }
            r.close();
        } catch (Exception ex) {
            logger.debug("Error while checking OriginatingPINBusy", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception ignored) {
                }
            }
        }
        return result;

    }

    /**
     * This method will return true if the number of running calls has reached the configured total limit
     *
     * @return true if the limit is reached
     */
    public static boolean isTotalLimitExceeded() {
        // Counts every row in vbRunningCall, whatever its state.
        String sql = "select count(*) from vbRunningCall";
        Connection connection = null;
        Statement stmt = null;
        long totalRunningCall = 0;
        long totalLimit = 0;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet r = stmt.executeQuery(sql);
            if (r.next()) {
                totalRunningCall = r.getLong(1);
                logger.debug("Total Running Calls:{}", totalRunningCall);
            }
            r.close();
            totalLimit = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.TOTAL_CALL_LIMIT));
        } catch (Exception ex) {
            logger.debug("Error while checking total running calls", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception ignored) {
                }
            }
        }
        // Any failure, including a missing or non-numeric limit, leaves totalLimit at 0. Since the
        // count is never below 0, that reports the limit as reached.
        return totalRunningCall >= totalLimit;
    }

    /**
     * This method will get Client status for client accountID
     *
     * @param clientAccountID the client account id
     * @return the client status, or 0 if not found
     */
    public static int getClientStatus(long clientAccountID) {
        // 0 is returned both when the account has no row and on a database error.
        String sql = "select clStatus from vbClient where clAccountID=" + clientAccountID;
        Connection connection = null;
        Statement stmt = null;
        int clientStatus = 0;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet r = stmt.executeQuery(sql);
            if (r.next()) {
                clientStatus = r.getInt("clStatus");
            }
            r.close();
        } catch (Exception ex) {
            logger.debug("Error while checking client status", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception ignored) {
                }
            }
        }
        return clientStatus;
    }

    /**
     * authorize the originating client based on various criteria e.g. originating
     * client has a valid network device profile or a PIN etc
     *
     * @param orgClientAccountID the client account id of the originating client
     * @param dialedNumberWithoutCallingID the dialled number
     * @param requestingGateway    the IP address of switch/Gateway
     * @param accessNumber - access number
     * @param callingID the calling ID prefix
     * @param param - map
     * @return 1 if authorized, -1 if radius account id was not found, -2 if insufficient credit, -3 if no routing for a called number
     * -4 if the available talk time is not sufficient.
     */
    public static int authorizeOriginatingClient(long orgClientAccountID, String dialedNumberWithoutCallingID, String requestingGateway, String accessNumber, String callingID, HashMap param) {
        // A value of 1 lets PIN clients call through any gateway. An unset value leaves -1, so the
        // gateway check applies. A non-numeric value throws out of the method.
        int allowAllGateways = -1;
        String allowAllGatewaysStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_ALL_GATEWAYS);
        if (allowAllGatewaysStr != null)
            allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
        // A null number is refused as unroutable before the license check runs.
        if (dialedNumberWithoutCallingID == null) {
            return -3;
          }
        // Checked before any client lookup, so an overflow is reported as -8 even for an unknown
        // account.
        if (isTotalLimitExceeded()) {
            logger.debug("License Limit Exceeded. Rejecting Overflow Calls");
            return -8;
        }
        logger.debug(" Found Originating client id:{}", orgClientAccountID);
        ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
        if (clientDTO == null) return -1;
        // The order of these checks decides which code the caller sees: -2 for no balance, -1 for
        // a customer type other than 1 or 3, -6 for status 2, -9 for the concurrency limit. A
        // limit of -1 means no limit.
        if (clientDTO.getTotalLimit() <= 0) {
            return -2;
        }
        if (clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH)
            return -1;
        if (clientDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
            return -6;
        } else if (clientDTO.getMaxConcurrentCallLimit() != -1 && ActiveCall.getTotalRunningCalls(clientDTO) >= clientDTO.getMaxConcurrentCallLimit()) {
            logger.debug("Call Limit for AccountID {} exceeded.", clientDTO.getAccountID());
            return -9;
        }
        // For a PIN account, the batch's gateway list is checked with the key "batchID;gateway"
        // unless all gateways are allowed. A batch without multi-call permission refuses a second
        // running call with -7.
        PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(clientDTO.getAccountID());
        if (pinDTO != null) {
            PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
            if (pinBatchDTO != null && allowAllGateways != 1) {
                if (!GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getPinBatchID() + ";" + requestingGateway)) {
                    logger.debug("PIN client trying to call by unauthorized gateway/switch");
                    return -10;
                }
            }
            // A PIN without a batch has no multi-call rule.
            if (pinBatchDTO != null && !pinBatchDTO.m_multiCallAllow) {
                if (isOriginatingPINBusy(orgClientAccountID)) {
                    return -7;
                }
            }
        }
        // Set before any rating, so callers see the credit even when a later check rejects the
        // call. ACTUAL_TIME and SOUNDED_TIME are filled only when 1 is returned.
        param.put(CREDIT_AMOUNT, clientDTO.getTotalLimit());
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            HashMap rateParam = new HashMap();
            // The caller passes a number already stripped of its calling ID. This overload does no
            // calling-ID matching of its own.
            long callRateID = getOriginatingRateID(orgClientAccountID, callingID, dialedNumberWithoutCallingID, requestingGateway, rateParam);
            if (callRateID != -1) {
                RateDTO rateDTO = RateRepository.getInstance().getRate(callRateID);
                if (rateDTO == null)
                    return -3;
                Set<Long> accountIds = new HashSet<Long>();
                accountIds.add(orgClientAccountID);
                long parentClientAccountID = clientDTO.getParentAccountNo();
                // Each parent up the chain must be below its own concurrent-call limit (-9) and
                // must have a rate for the same number (-3). The parents' tax and destination
                // details are discarded. -1 marks the top of the chain.
                while (parentClientAccountID != -1) {
                    ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);

                    if (parentDTO.getMaxConcurrentCallLimit() != -1 && ActiveCall.getTotalRunningCalls(parentDTO) >= parentDTO.getMaxConcurrentCallLimit()) {
                        logger.debug("Call Limit for AccountID {} exceeded.", parentDTO.getAccountID());
                        return -9;
                    }

                    HashMap parentRateParam = new HashMap();
                    long parentCallRateID = getOriginatingRateID(parentDTO.getAccountID(), callingID, dialedNumberWithoutCallingID, requestingGateway, parentRateParam);
                    if(parentCallRateID == -1){
                        return -3;
                    }
                    RateDTO parentRateDTO = RateRepository.getInstance().getRate(parentCallRateID);
                    if(parentRateDTO == null){
                        return -3;
                    }
                    // to avoid circular reference of parent accounts having parent (parent-1 ... -> parent-n) and (parent-m ->... parent-x-> parent-m)
                    // condition the parent account id should be added in accountIDs, if not added(this may be loop) it should be exited
                    boolean added = accountIds.add(parentClientAccountID);
                    if (added) {
                        parentClientAccountID = parentDTO.getParentAccountNo();
                    } else {
                        break;
                    }
                }
                accountIds.clear();

                double ratePerMin = 0;
                double balance = clientDTO.getTotalLimit();
                long actualTime = 0, soundedTime = 0;
                int failedCallDuration = rateDTO.getFailedCallDuration();
                int gracePeriod = rateDTO.getGracePeriod();

                int firstInterval = 0;
                int incrementInterval = 0;

                double accessNumbConnectionFee = 0;
                double accessNumbRate = 0;

                // An access number can add its own charge. A calling-card DID is looked up first,
                // otherwise an outgoing DID that is enabled for this client. Rate type 3 adds to
                // the per-minute rate and type 2 to the connection fee. Other types and unknown
                // numbers add nothing.
                if (accessNumber != null) {
                    long sellingRateID = -1;
                    DIDCallingCardDTO didDTO = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
                    if (didDTO != null) {
                        sellingRateID = didDTO.sellingRateID;
                    } else {
                        DIDOutgoingDTO outgoingDTO = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(accessNumber);
                        if (outgoingDTO != null) {
                            DIDOutgoingClientDTO outgoingClientDTO = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoingDTO.didID, orgClientAccountID);
                            if (outgoingClientDTO != null && outgoingClientDTO.status == DIDOutgoingClientDTO.STATUS_ENABLED) {
                                sellingRateID = outgoingClientDTO.rateID;
                            }
                        }
                    }

                    if (sellingRateID != -1) {
                        DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
                        if (didRateDTO != null) {
                            if (didRateDTO.rateType == 3) {
                                accessNumbRate = didRateDTO.cost;
                            } else if (didRateDTO.rateType == 2) {
                                accessNumbConnectionFee = didRateDTO.cost;
                            }
                        }
                    }

                }

                BillGenerator billGenerator = new BillGenerator();

                // Any value other than 2 prices the call from the vbSlot rows of this rate. The
                // first row whose day and hours match the current time sets the rate, the first
                // interval and the increment. No matching row means no price, returned as -3. With
                // 2, the flat rate and the intervals on the rate itself are used. The
                // access-number rate is added in both cases.
                if (rateDTO.getIsSlotted() != 2) {
                    boolean matchingIntervalFound = false;
                    String query = "select slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slCallRateID=" + rateDTO.m_rateID;
                    ResultSet resultSet = stmt.executeQuery(query);
                    long currentTime = System.currentTimeMillis();

                    while (resultSet.next()) {
                        int dayOfWeek = resultSet.getInt("slDay");
                        int slFromHH = resultSet.getInt("slFromHH");
                        int slFromMM = resultSet.getInt("slFromMM");
                        int slToHH = resultSet.getInt("slToHH");
                        int slToMM = resultSet.getInt("slToMM");
                        if (billGenerator.checkForMatchingInterval(dayOfWeek, slFromHH, slFromMM, slToHH, slToMM, currentTime, currentTime)) {
                            ratePerMin = resultSet.getDouble("slRate") + accessNumbRate;
                            firstInterval = resultSet.getInt("slFirstInterval");
                            incrementInterval = resultSet.getInt("slIncrementInterval");
                            matchingIntervalFound = true;
                            break;
                        }
                    }
                    resultSet.close();
                    if (!matchingIntervalFound)
                        return -3;
                } else {
                    firstInterval = rateDTO.getFirstInterval();
                    incrementInterval = rateDTO.getIncrementInterval();
                    ratePerMin = rateDTO.getFlatRate() + accessNumbRate;
                }

                // Parsed on every call. A missing or non-numeric setting throws, and the method
                // returns -5.
                long maxTalkTime = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.MAX_TALK_TIME));
                // A zero rate makes the call free. Both times then take the configured maximum,
                // which also keeps the division above from running with a zero divisor.
                if (ratePerMin != 0) {
                    double tax = 0.0;
                    Double taxObj = (Double) rateParam.get(TAX);
                    if (taxObj != null) {
                        tax = taxObj;
                    }
                    // Seconds the balance buys. Tax is taken out of the balance first, then both
                    // connection fees, and the rest is divided by the per-minute rate. Example:
                    // balance 10 at tax 25 gives 10 * 100 / 125 = 8. Fees of 0.5 leave 7.5, and at
                    // 1.5 per minute that is 5 minutes, or 300 seconds. The cast drops fractional
                    // seconds. Fees above the taxed balance make the result negative, which the
                    // interval checks below reject.
                    actualTime = (long) (((balance * (100 / (100 + tax)) - (rateDTO.m_connectionFee + accessNumbConnectionFee)) / ratePerMin) * 60);
                    int useTax = 1;
                    // useTax stays 1 when the setting is absent, so sounded time equals actual
                    // time. A non-numeric value throws, and the method returns -5.
                    String useTaxStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.USE_TAX_FOR_IVR_PLAYED_DURATION);
                    if (useTaxStr != null) {
                        useTax = Integer.parseInt(useTaxStr);
                    }
                    if (useTax == 1) {
                        soundedTime = actualTime;
                    } else {
                        // With useTax other than 1, the sounded time ignores tax and the
                        // access-number connection fee. For the example above it is 60 * (10 -
                        // 0.5) / 1.5 = 380 seconds. Only actualTime is capped by maxTalkTime
                        // below; soundedTime is not.
                        soundedTime = (long) (60.0 * (balance - rateDTO.m_connectionFee) / ratePerMin);
                    }
                    if (actualTime > maxTalkTime) {
                        actualTime = maxTalkTime;
                    }
                } else {
                    actualTime = maxTalkTime;
                    soundedTime = maxTalkTime;
                }

                // reject when the balance does not cover the first interval
                if (actualTime < firstInterval) {
                    // Runs before the rounding, so the rounding always starts from at least
                    // firstInterval.
                    return -4;
                }

                if (incrementInterval != 0) {
                    // Rounds the time down to whole increments past the first interval. Example:
                    // first 60, increment 30 and 310 seconds give 60 + 30 * (250 / 30) = 60 + 30 *
                    // 8 = 300. An increment of 0 leaves the time unrounded and avoids a division
                    // by zero.
                    actualTime = firstInterval + (incrementInterval) * ((actualTime - firstInterval) / incrementInterval);
                    soundedTime = firstInterval + (incrementInterval) * ((soundedTime - firstInterval) / incrementInterval);
                }
                // The time must exceed both failedCallDuration and gracePeriod. Only then is the
                // grace period added to both times, e.g. 300 + 10 = 310. Anything shorter is
                // refused with -4.
                if (actualTime > failedCallDuration && actualTime > gracePeriod) {
                    actualTime = actualTime + gracePeriod;

                    // Rejects when adding the grace period leaves no positive time.
                    if (actualTime <= 0) {
                        return -4;
                    }
                    soundedTime = soundedTime + gracePeriod;
                } else {
                    return -4;
                }

                Set<Long> accountIDSet = new HashSet<>();
                accountIDSet.add(orgClientAccountID);
                parentClientAccountID = clientDTO.getParentAccountNo();
                // Second walk up the chain, done only once talk time is known. A parent with no
                // balance gives -12, and one with status 2 gives -6. As above, a repeated account
                // ends the walk.
                while (parentClientAccountID != -1) {
                    ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);

                    if (parentDTO.getTotalLimit() <= 0) {
                        return -12;
                    }
                    if (parentDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
                        return -6;
                    }
                    boolean added = accountIDSet.add(parentClientAccountID);
                    if (added) {
                        parentClientAccountID = parentDTO.getParentAccountNo();
                    } else {
                        break;
                    }
                }
                accountIDSet.clear();

                param.put(ACTUAL_TIME, actualTime);
                param.put(SOUNDED_TIME, soundedTime);
                return 1;

            }
            // No rate plan gave a rate for the number.
            return -3;
        } catch (Exception ex) {
            logger.error("Error while knowing rate", ex);
            // Any failure during rating, including unreadable settings, is reported as -5.
            return -5;
        } finally {
            try {
                stmt.close();
            } catch (Exception ignored) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * authorize the originating client based on various criteria e.g. originating
     * client has a valid network device profile or a PIN etc
     *
     * @param userName           the user name field in radius attribute
     * @param dialedNumber       the dialled number
     * @param diallingNumber     the caller ID
     * @param accessNumber       - DIAL/CALL card number
     * @param originatingGateway the IP address of an originating client or caller id number
     * @param requestingGateway    the IP address of switch/Gateway
     * @return 1 if authorized, -1 if radius account id was not found, -2 if insufficient credit, -3 if no routing for a called number
     * -4 if the available talk time is not sufficient.
     */
    public static int authorizeOriginatingClient(String userName, String dialedNumber, String diallingNumber, String accessNumber, String originatingGateway, String requestingGateway, HashMap param) {
        // The gateway port defaults to 5060.
        return authorizeOriginatingClient(userName, dialedNumber, diallingNumber, accessNumber, originatingGateway, 5060, requestingGateway, param);
    }

    /**
     * authorize the originating client based on various criteria e.g. originating
     * client has a valid network device profile or a PIN etc
     *
     * @param userName           the user name field in radius attribute
     * @param dialedNumber       the dialled number
     * @param diallingNumber     the caller ID
     * @param accessNumber - DIAL/CALL card number
     * @param originatingGateway the IP address of an originating client or caller id number
     * @param port               the port of the originating gateway
     * @param requestingGateway    the IP address of switch/Gateway
     * @return 1 if authorized, -1 if radius account id was not found, -2 if insufficient credit, -3 if no routing for a called number
     * -4 if the available talk time is not sufficient.
     * * -6 if client account state is transferred.
     * * -7 - Originating PIN busy,
     * * -8 - No Sufficient Ports Overflow Detected
     * * -9 - No. of simultaneous calls from the reseller/dealer exceeded.
     * * -10 - PIN client trying to call by unauthorized gateway/switch
     * * -11 - PIN/caller ID client with prefix called without prefix
     */
    public static int authorizeOriginatingClient(String userName, String dialedNumber, String diallingNumber, String accessNumber,
                                                 String originatingGateway, int port, String requestingGateway, HashMap param) {
        logger.debug("Checking Authorization for Username:{} caller ID:{} dialed Number:{} and from IP:{}", userName, diallingNumber, dialedNumber, originatingGateway);
        boolean pinClient = false;
        boolean callerIDClient = false;
        // 1 waives the PIN-batch gateway check; unset keeps it. A non-numeric value throws.
        int allowAllGateways = -1;
        String allowAllGatewaysStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_ALL_GATEWAYS);
        if (allowAllGatewaysStr != null)
            allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
        if (dialedNumber == null) {
            return -3;
         }
        if (isTotalLimitExceeded()) {
            logger.debug("License Limit Exceeded. Rejecting Overflow Calls ");
            return -8;
        }
        long orgClientAccountID = getOriginatingClientAccountID(userName, dialedNumber, diallingNumber, originatingGateway, port);
        logger.debug("Found Originating client id:{}", orgClientAccountID);
        if (orgClientAccountID == -1) {
            return -1;
        }

        ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
        if (clientDTO == null) return -1;
        // Put before the balance check, so ACCOUNT_ID is present with -2 and every later code.
        param.put(ACCOUNT_ID, orgClientAccountID);
        if (clientDTO.getTotalLimit() <= 0) {
            return -2;
        }
        if (clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH)
            return -1;
        if (clientDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
            return -6;
        } else if (clientDTO.getMaxConcurrentCallLimit() != -1 && ActiveCall.getTotalRunningCalls(clientDTO) >= clientDTO.getMaxConcurrentCallLimit()) {
            logger.debug("Call Limit for AccountID {} exceeded.", clientDTO.getAccountID());
            return -9;
        } else {
            // Whether this is a caller-ID or PIN client matters for the -11 rule below. PIN
            // clients also get the batch gateway check. A busy PIN is refused with -7 only when
            // the account's concurrency limit is exactly 1.
            if (CallerIDRepository.getInstance().getAccountID(userName) != -1) {
                callerIDClient = true;
            } else {
                if (CallerIDRepository.getInstance().getAccountID(diallingNumber) != -1) {
                    callerIDClient = true;
                } else {
                    PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
                    if (pinDTO != null) {
                        pinClient = true;
                        if (pinDTO.pinBatchID != -1) {
                            PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
                            if (pinBatchDTO != null && allowAllGateways != 1)
                                if (!GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getPinBatchID() + ";" + requestingGateway)) {
                                    logger.debug("PIN client trying to call by unauthorized gateway/switch ");
                                    return -10;
                                }
                        }
                        if (clientDTO.getMaxConcurrentCallLimit() == 1) {
                            if (isOriginatingPINBusy(orgClientAccountID)) {
                                return -7;
                            }
                        }
                    }
                }
            }
        }

        // Present on every later return code; the times are added only on success.
        param.put(CREDIT_AMOUNT, clientDTO.getTotalLimit());
        String callingID = null;
        // The longest calling-ID prefix of the dialed number wins: prefixes "88" and "8801"
        // against "880155" pick "8801", and "55" is rated. If the list exists but nothing matches,
        // PIN and caller-ID clients are refused with -11 and others are rated on the full number.
        // A null list skips both steps.
        ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
        if (allCallingIDList != null) {
            for (String temp : allCallingIDList) {
                if (dialedNumber.startsWith(temp)) {
                    if (callingID == null) {
                        callingID = temp;
                    } else if (callingID.length() < temp.length()) {
                        callingID = temp;
                    }
                }
            }
            if (callingID == null) {
                if (pinClient || callerIDClient) {
                    logger.debug("PIN/Caller ID client with prefix called without prefix.");
                    return -11; //Means pin/Caller ID client with prefix called without prefix. So block it
                }
            }
        }
        String dialedNumberWithoutCallingID = dialedNumber;
        if (callingID != null) {
            dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
        }

        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            HashMap rateParam = new HashMap();
            long callRateID = getOriginatingRateID(orgClientAccountID, callingID, dialedNumberWithoutCallingID, requestingGateway, rateParam);
            if (callRateID != -1) {
                RateDTO rateDTO = RateRepository.getInstance().getRate(callRateID);
                if (rateDTO == null)
                    return -3;
                Set<Long> accountIds = new HashSet<Long>();
                accountIds.add(orgClientAccountID);
                long parentClientAccountID = clientDTO.getParentAccountNo();
                // Parents are checked for concurrency and for a rate on the same number before any
                // talk time is worked out, so -9 and -3 come before -4.
                while (parentClientAccountID != -1) {
                    ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);

                    if (parentDTO.getMaxConcurrentCallLimit() != -1 && ActiveCall.getTotalRunningCalls(parentDTO) >= parentDTO.getMaxConcurrentCallLimit()) {
                        logger.debug("Call Limit for AccountID {} exceeded.", parentDTO.getAccountID());
                        return -9;
                    }

                    HashMap parentRateParam = new HashMap();
                    long parentCallRateID = getOriginatingRateID(parentDTO.getAccountID(), callingID, dialedNumberWithoutCallingID, requestingGateway, parentRateParam);
                    if(parentCallRateID == -1){
                        return -3;
                    }
                    RateDTO parentRateDTO = RateRepository.getInstance().getRate(parentCallRateID);
                    if(parentRateDTO==null){
                        return -3;
                    }
                    // to avoid circular reference of parent accounts having parent (parent-1 ... -> parent-n) and (parent-m ->... parent-x-> parent-m)
                    // condition the parent account id should be added in accountIDs, if not added(this may be loop) it should be exited
                    boolean added = accountIds.add(parentClientAccountID);
                    if (added) {
                        parentClientAccountID = parentDTO.getParentAccountNo();
                    } else {
                        break;
                    }
                }
                accountIds.clear();

                double ratePerMin = 0;
                double balance = clientDTO.getTotalLimit();
                long actualTime = 0, soundedTime = 0;
                int failedCallDuration = rateDTO.getFailedCallDuration();
                int gracePeriod = rateDTO.getGracePeriod();

                int firstInterval = 0;
                int incrementInterval = 0;


                double accessNumbConnectionFee = 0;
                double accessNumbRate = 0;

                // Calling-card DID first, then an enabled outgoing DID for this client. Type 3
                // raises the per-minute rate, type 2 the connection fee.
                if (accessNumber != null) {
                    long sellingRateID = -1;
                    DIDCallingCardDTO didDTO = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
                    if (didDTO != null) {
                        sellingRateID = didDTO.sellingRateID;
                    } else {
                        DIDOutgoingDTO outgoingDTO = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(accessNumber);
                        if (outgoingDTO != null) {
                            DIDOutgoingClientDTO outgoingClientDTO = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoingDTO.didID, orgClientAccountID);
                            if (outgoingClientDTO != null && outgoingClientDTO.status == DIDOutgoingClientDTO.STATUS_ENABLED) {
                                sellingRateID = outgoingClientDTO.rateID;
                            }
                        }
                    }

                    if (sellingRateID != -1) {
                        DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
                        if (didRateDTO != null) {
                            if (didRateDTO.rateType == 3) {
                                accessNumbRate = didRateDTO.cost;
                            } else if (didRateDTO.rateType == 2) {
                                accessNumbConnectionFee = didRateDTO.cost;
                            }
                        }
                    }

                }

                BillGenerator billGenerator = new BillGenerator();

                // Slotted rates take rate and intervals from the first vbSlot row matching now;
                // without a match the call is unroutable (-3).
                if (rateDTO.getIsSlotted() != 2) {
                    boolean matchingIntervalFound = false;
                    String query = "select slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slCallRateID=" + rateDTO.m_rateID;
                    ResultSet resultSet = stmt.executeQuery(query);
                    long currentTime = System.currentTimeMillis();
                    while (resultSet.next()) {
                        int dayOfWeek = resultSet.getInt("slDay");
                        int slFromHH = resultSet.getInt("slFromHH");
                        int slFromMM = resultSet.getInt("slFromMM");
                        int slToHH = resultSet.getInt("slToHH");
                        int slToMM = resultSet.getInt("slToMM");
                        if (billGenerator.checkForMatchingInterval(dayOfWeek, slFromHH, slFromMM, slToHH, slToMM, currentTime, currentTime)) {
                            ratePerMin = resultSet.getDouble("slRate") + accessNumbRate;
                            firstInterval = resultSet.getInt("slFirstInterval");
                            incrementInterval = resultSet.getInt("slIncrementInterval");
                            matchingIntervalFound = true;
                            break;
                        }
                    }
                    resultSet.close();
                    if (!matchingIntervalFound)
                        return -3;
                } else {
                    firstInterval = rateDTO.getFirstInterval();
                    incrementInterval = rateDTO.getIncrementInterval();
                    ratePerMin = rateDTO.getFlatRate() + accessNumbRate;
                }


                // A missing or non-numeric maximum throws and ends in -5.
                long maxTalkTime = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.MAX_TALK_TIME));
                // Free calls get the configured maximum for both times; no division takes place.
                if (ratePerMin != 0) {
                    double tax = 0.0;
                    Double taxObj = (Double) rateParam.get(TAX);
                    if (taxObj != null) {
                        tax = taxObj;
                    }
                    // Talk time in seconds: balance net of tax, less the rate's and the access
                    // number's connection fees, divided by the per-minute rate. Example: balance
                    // 10, tax 25, fees 0.5, rate 1.5 gives (8 - 0.5) / 1.5 * 60 = 300.
                    actualTime = (long) (((balance * (100 / (100 + tax)) - (rateDTO.m_connectionFee + accessNumbConnectionFee)) / ratePerMin) * 60);
                    int useTax = 1;
                    String useTaxStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.USE_TAX_FOR_IVR_PLAYED_DURATION);
                    if (useTaxStr != null) {
                        useTax = Integer.parseInt(useTaxStr);
                    }
                    if (useTax == 1) {
                        soundedTime = actualTime;
                    } else {
                        // Ignores tax and the access-number connection fee; the cap below applies
                        // to actualTime only.
                        soundedTime = (long) (60.0 * (balance - rateDTO.m_connectionFee) / ratePerMin);
                    }
                    if (actualTime > maxTalkTime) {
                        actualTime = maxTalkTime;
                    }
                } else {
                    actualTime = maxTalkTime;
                    soundedTime = maxTalkTime;
                }

                if (actualTime < firstInterval) {
                    return -4;
                }

                if (incrementInterval != 0) {
                    // Integer division keeps whole increments only, e.g. first 60, increment 30:
                    // 310 becomes 300, 299 becomes 290.
                    actualTime = firstInterval + (incrementInterval) * ((actualTime - firstInterval) / incrementInterval);
                    soundedTime = firstInterval + (incrementInterval) * ((soundedTime - firstInterval) / incrementInterval);
                }
                // Talk time must be longer than both the failed-call duration and the grace period
                // before the grace period is granted on top.
                if (actualTime > failedCallDuration && actualTime > gracePeriod) {
                    actualTime = actualTime + gracePeriod;

                    if (actualTime <= 0) {
                        return -4; //Means actual time is not positive and less than or equal to zero
                    }
                    soundedTime = soundedTime + gracePeriod;
                } else {
                    return -4; //Means actual time does not exceed the failed call duration or grace period
                }

                Set<Long> accountIDSet = new HashSet<>();
                accountIDSet.add(orgClientAccountID);
                parentClientAccountID = clientDTO.getParentAccountNo();
                // Parent balance (-12) and status (-6) are checked only after the call's own time
                // passed, so -4 wins over these codes.
                while (parentClientAccountID != -1) {
                    ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);

                    if (parentDTO.getTotalLimit() <= 0) {
                        return -12;
                    }
                    if (parentDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
                        return -6;
                    }
                    boolean added = accountIDSet.add(parentClientAccountID);
                    if (added) {
                        accountIDSet.add(parentClientAccountID);
                        parentClientAccountID = parentDTO.getParentAccountNo();
                    } else {
                        break;
                    }
                }
                accountIDSet.clear();

                param.put(ACTUAL_TIME, actualTime);
                param.put(SOUNDED_TIME, soundedTime);
                return 1;
            }
            return -3;
        } catch (Exception ex) {
            logger.error("Error while knowing rate", ex);
            return -5;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * returns the terminating client account id based on various criteria e.g.
     * terminating gateway IP for the current route call, terminating gateway IP/Caller ID
     * for a non-route call. If no terminating client is found, returns -1
     *
     * @param terGatewayIP       the IP address of terminating gateway
     * @param port               - terminatingGatewayEndPointPort
     * @param calledStationIDOut the calledStationIDOut field in radius attribute
     * @param byRouteCall        true if last attempt was done based on route logic
     * @return the terminating client account id based on various criteria e.g. terminating gateway IP for
     * the current route call, terminating gateway IP/Caller ID for a non-route call. If no terminating client is
     * found, returns -1
     */
    public static long getTerminatingClientAccountID(String terGatewayIP, int port, String calledStationIDOut, boolean byRouteCall) {
        long terClientAccountID = -1;
        // Lookup order: PIN on the called number (non-route calls only), then a type-2 gateway at
        // this IP and port, then a calling ID. The first hit wins.
        if (!byRouteCall) {
            PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledStationIDOut);
            if (pinDTO != null) {
                return pinDTO.pinAccountID;
            }
        }

        GatewayDTO terGatewayDTO = GatewayRepository.getInstance().getGateway(terGatewayIP, port, ClientDTO.CUSTOMER_TYPE_TERMINATING);
        if (terGatewayDTO != null) {
            int enableIPTSPModule = 0;
            try {
                enableIPTSPModule = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ENABLE_IPTSP_MODULE));
            } catch (Exception e) {
            }

            // When this setting is 1 and the gateway category is 1 or 5, the account comes from
            // the caller-ID prefix of the called number. Otherwise, or without a match, the
            // gateway's own account is used. A non-numeric setting counts as 0.
            if (enableIPTSPModule == 1) {
                ClientGatewayDTO clientgatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(terGatewayIP);
                if (clientgatewayDTO != null) {
                    if (clientgatewayDTO.m_gatewayType == ClientGatewayDTO.ICX || clientgatewayDTO.m_gatewayType == ClientGatewayDTO.BDIX) {
                        String callerID = getPrefixFromCallerID(calledStationIDOut);
                        logger.debug("got Caller ID:{}", callerID);
                        terClientAccountID = CallerIDRepository.getInstance().getAccountID(callerID);

                    }
                }
            }

            if (terClientAccountID == -1)
                terClientAccountID = terGatewayDTO.getAccountID();

            logger.debug("Found terminating client :{} from termination gw :{}", terClientAccountID, terGatewayIP);
        }

        if (terClientAccountID == -1) {
            if (calledStationIDOut != null) {
                logger.debug("Going to find terminating client from CAlledStation ID out:{}", calledStationIDOut);
                HashMap param = new HashMap();
                if (CallingIDRepository.getInstance().getAccountID(calledStationIDOut, param)) {
                    Long accountID = (Long) param.get("ACCOUNT_ID_TER");
                    logger.debug("Found terminating client :{}", accountID);
                    if (accountID != null) {
                        long callingIDCount = (Long) param.get("CALLING_ID_COUNT");
                        // A calling ID shared by several accounts is ambiguous, so only a count of
                        // exactly 1 is accepted.
                        if (callingIDCount == 1) {
                            terClientAccountID = accountID;
                            logger.debug("Found Unique terminating client :{}", terClientAccountID);
                        }
                    }
                }
            }
        }
        return terClientAccountID;
    }

    /**
     * returns the originating client account id based on originating gateway IP and dialed prefix
     *
     * @param dialedNumber       the dialled number
     * @param p_diallingNumber   the caller ID
     * @param originatingGateway the IP address of an originating client
     * @param port               the port of the originating gateway
     * @return the originating client account id
     */
    public static long getOrgClientAccountIDFromIPAndPrefix(String dialedNumber, String p_diallingNumber, String originatingGateway, int port) {
        long orgClientAccountID = -1;
        ClientDTO clientDTO = null;

        // Same gateway and prefix steps as getOriginatingClientAccountID, without the caller-ID
        // and PIN stages in between.
        if (originatingGateway != null) {
            GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, ClientDTO.CUSTOMER_TYPE_ORIGINATING);
            if (orgGatewayDTO != null) {
                if (orgGatewayDTO.getGatewayTypeID() == ClientDTO.CUSTOMER_TYPE_ORIGINATING || orgGatewayDTO.getGatewayTypeID() == ClientDTO.CUSTOMER_TYPE_BOTH)
                    orgClientAccountID = orgGatewayDTO.getAccountID();
            }
        }
        if (orgClientAccountID != -1) {
            clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
            if (clientDTO.getAuthByIP()) {
                if (clientDTO.getAuthByCallerID()) {
                    orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
                    if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
                        return orgClientAccountID;
                    }
                }
                if (clientDTO.getAuthByPrefix()) {

                    ArrayList<String> callingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
                    if (callingIDList != null) {
                        boolean prefixMatched = false;
                        for (String s : callingIDList) {
                            if (dialedNumber.startsWith(s)) {
                                prefixMatched = true;
                            }
                        }
                        if (!prefixMatched) {
                            orgClientAccountID = -1;
                        }
                    }
                }

                return orgClientAccountID;
            }
        }

        if (dialedNumber == null || dialedNumber.equals("-1") || dialedNumber.trim().isEmpty())
            return orgClientAccountID;
        String callingID = null;
        logger.debug("DialedNumber:{}", dialedNumber);
        HashMap callingIDAccountIDMap = new HashMap<>();
        if (CallingIDRepository.getInstance().getAccountID(dialedNumber, callingIDAccountIDMap)) {
            callingID = (String) callingIDAccountIDMap.get("CALLING_ID_CODE");
            logger.debug("Calling ID : {}", callingID);
            Long accountID = (Long) callingIDAccountIDMap.get("ACCOUNT_ID_ORG");
            if (accountID != null) {
                orgClientAccountID = accountID;
                Long callingIDCount = (Long) callingIDAccountIDMap.get("CALLING_ID_COUNT");
                // Several accounts share the matched calling ID, so no single client is chosen.
                if (callingIDCount > 1) {
                    orgClientAccountID = -1;
                    logger.debug("Total Calling ID found:{}", callingIDCount);
                }

                if (orgClientAccountID != -1) {
                    clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
                    boolean ipOrCallerIDAuth = false;

                    if (clientDTO.getAuthByPrefix()) {

                        if (clientDTO.getAuthByIP()) {
                            ipOrCallerIDAuth = true;
                            if (originatingGateway != null) {
                                GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, ClientDTO.CUSTOMER_TYPE_ORIGINATING);
                                if (orgGatewayDTO == null) {
                                    return -1;
                                } else {
                                    if (orgGatewayDTO.getGatewayTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && orgGatewayDTO.getGatewayTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH) {
                                        return -1;
                                    } else {
                                        if (orgClientAccountID != orgGatewayDTO.getAccountID()) {
                                            return -1;
                                        }
                                    }
                                }
                            }
                        }

                        if (clientDTO.getAuthByCallerID()) {
                            ipOrCallerIDAuth = true;
                            orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
                            if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
                                return orgClientAccountID;
                            }
                        }

                    } else {
                        // A client without prefix authentication is not accepted through a prefix
                        // match.
                        orgClientAccountID = -1;
                    }

                    // A prefix-only client, when the setting is 1, must come from a gateway with a
                    // known category; otherwise -1.
                    if (!ipOrCallerIDAuth && orgClientAccountID != -1) {
                        int enabledIptsp = 0;
                        try {

                            enabledIptsp = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ENABLE_IPTSP_MODULE));
                        } catch (Exception e) {
                        }
                        if (enabledIptsp == 1) {
                            ClientGatewayDTO clientgatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(originatingGateway);
                            if (clientgatewayDTO == null) {
                                orgClientAccountID = -1;
                            } else {
                                if (clientgatewayDTO.m_gatewayType == ClientGatewayDTO.IGW) {
                                    ClientGatewayDTO gwCategory = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(originatingGateway);
                                    if (gwCategory!=null&&gwCategory.m_gatewayType == ClientGatewayDTO.ICX) {
                                        return orgClientAccountID;
                                    }
                                }
                            }
                        }
                    }

                }
            }

        }
        return orgClientAccountID;
    }

    public static long getOriginatingClientIdFromPIN(String userName) {
        // Only PINs whose account has customer type 1 are accepted; anything else gives -1.
        PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
        if (pinDTO != null && ClientRepository.getInstance().getClient(pinDTO.pinAccountID).getCustomerTypeID() == ClientDTO.CUSTOMER_TYPE_ORIGINATING) {
            return pinDTO.pinAccountID;
        }
        return -1;
    }

    /**
     * returns the originating client account id based on various criteria e.g. originating
     * client from IP, Prefix/PIN etc
     *
     * @param userName           the user name field in radius attribute
     * @param dialedNumber       the dialled number
     * @param p_diallingNumber   the caller ID
     * @param originatingGateway the IP address of an originating client
     * @return the originating client account id based on various criteria e.g.
     * originating client from IP, Prefix/PIN etc
     */
    public static long getOriginatingClientAccountID(String userName, String dialedNumber, String p_diallingNumber, String originatingGateway) {
        // The gateway port defaults to 5060.
        return getOriginatingClientAccountID(userName, dialedNumber, p_diallingNumber, originatingGateway, 5060);
    }


    /**
     * returns the originating client account id based on various criteria e.g. originating
     * client from IP, Prefix/PIN etc
     *
     * @param userName           the user name field in radius attribute
     * @param dialedNumber       the dialled number
     * @param p_diallingNumber   the caller ID
     * @param originatingGateway the IP address of an originating client
     * @param port               the port of the originating gateway
     * @return the originating client account id based on various criteria e.g.
     * originating client from IP, Prefix/PIN etc
     */
    public static long getOriginatingClientAccountID(String userName, String dialedNumber, String p_diallingNumber, String originatingGateway, int port) {
        logger.debug("checking client for IP and Port:{}:{} username:{} dialed Number:{} caller ID:{}", originatingGateway, port, userName, dialedNumber, p_diallingNumber);
        long orgClientAccountID = -1;
        ClientDTO clientDTO = null;

        // Lookup order: originating gateway of type 1 or 3 at this IP and port, then caller ID,
        // then PIN, then dialed prefix. A client found by IP ends the search only when it
        // authenticates by IP; otherwise the later steps run.
        if (originatingGateway != null) {
            GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, ClientDTO.CUSTOMER_TYPE_ORIGINATING);
            if (orgGatewayDTO != null) {
                logger.debug(" found  originating gateway for IP");
                if (orgGatewayDTO.getGatewayTypeID() == ClientDTO.CUSTOMER_TYPE_ORIGINATING || orgGatewayDTO.getGatewayTypeID() == ClientDTO.CUSTOMER_TYPE_BOTH)
                    orgClientAccountID = orgGatewayDTO.getAccountID();
            }
        }
        logger.debug("after ip check client id is:{}", orgClientAccountID);
        if (orgClientAccountID != -1) {
            clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
            if (clientDTO.getAuthByIP()) {
                // An IP client that also authenticates by caller ID must have the caller ID map
                // back to it. Otherwise the caller-ID lookup's result is returned as is.
                if (clientDTO.getAuthByCallerID()) {
                    orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
                    if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
                        return orgClientAccountID;
                    }
                }
                // Any one of the client's calling IDs heading the dialed number is enough. A null
                // list, or no number as in authentication, skips the check.
                if (clientDTO.getAuthByPrefix() && dialedNumber != null) {
                    ArrayList<String> callingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
                    if (callingIDList != null) {
                        boolean prefixMatched = false;
                        for (String s : callingIDList) {
                            if (dialedNumber.startsWith(s)) {
                                prefixMatched = true;
                            }
                        }
                        if (!prefixMatched) {
                            orgClientAccountID = -1;
                        }
                    }
                }

                return orgClientAccountID;
            }
        }
        //check for caller id Based authentication
        orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
        if (orgClientAccountID != -1) {
            clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
            // A caller-ID match counts here only for clients that authenticate by caller ID. If
            // the client also authenticates by IP, a given gateway must be known, be of type 1 or
            // 3 and belong to the same account. A null gateway skips that check.
            if (clientDTO.getAuthByCallerID()) {
                if (clientDTO.getAuthByIP()) {
                    if (originatingGateway != null) {
                        GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, ClientDTO.CUSTOMER_TYPE_ORIGINATING);
                        if (orgGatewayDTO == null) {
                            return -1;
                        } else {
                            if (orgGatewayDTO.getGatewayTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && orgGatewayDTO.getGatewayTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH) {
                                return -1;
                            } else {
                                if (orgClientAccountID != orgGatewayDTO.getAccountID()) {
                                    return -1;
                                }
                            }
                        }
                    }
                }
                if (clientDTO.getAuthByPrefix() && dialedNumber != null) {
                    ArrayList<String> callingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
                    if (callingIDList != null) {
                        boolean prefixMatched = false;
                        for (String s : callingIDList) {
                            if (dialedNumber.startsWith(s)) {
                                prefixMatched = true;
                            }
                        }
                        if (!prefixMatched) {
                            orgClientAccountID = -1;
                        }
                    }
                }
                return orgClientAccountID;
            }
        }
        logger.debug("after caller id check client id is:{}", orgClientAccountID);
        //check for PIN Authentication
        PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
        // A PIN on the user name gives its account.
        if (pinDTO != null) {
            orgClientAccountID = pinDTO.pinAccountID;
        }
        logger.debug("after pin check client id is:{}", orgClientAccountID);
        if (orgClientAccountID != -1) return orgClientAccountID;

        //check prefix based authentication
        if (dialedNumber == null || dialedNumber.equals("-1") || dialedNumber.trim().isEmpty())
            return orgClientAccountID;
        String callingID = null;
        logger.debug("DialedNumber:{}", dialedNumber);
        HashMap callingIDAccountIDMap = new HashMap<>();
        if (CallingIDRepository.getInstance().getAccountID(dialedNumber, callingIDAccountIDMap)) {
            callingID = (String) callingIDAccountIDMap.get("CALLING_ID_CODE");
            logger.debug("Calling ID : {}", callingID);
            Long accountID = (Long) callingIDAccountIDMap.get("ACCOUNT_ID_ORG");
            if (accountID != null) {
                orgClientAccountID = accountID;
                Long callingIDCount = (Long) callingIDAccountIDMap.get("CALLING_ID_COUNT");
                // More than one account on the matched calling ID makes the prefix ambiguous,
                // giving -1.
                if (callingIDCount > 1) {
                    orgClientAccountID = -1;
                    logger.debug("Total Calling ID found:{}", callingIDCount);
                }

                if (orgClientAccountID != -1) {
                    clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);

                    if (clientDTO.getAuthByPrefix()) {

                        // Clients that also authenticate by IP or caller ID must pass those checks
                        // against the same account.
                        if (clientDTO.getAuthByIP()) {
                            if (originatingGateway != null) {
                                GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, ClientDTO.CUSTOMER_TYPE_ORIGINATING);
                                if (orgGatewayDTO == null) {
                                    return -1;
                                } else {
                                    if (orgGatewayDTO.getGatewayTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && orgGatewayDTO.getGatewayTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH) {
                                        return -1;
                                    } else {
                                        if (orgClientAccountID != orgGatewayDTO.getAccountID()) {
                                            return -1;
                                        }
                                    }
                                }
                            }
                        }

                        if (clientDTO.getAuthByCallerID()) {
                            orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
                            if (orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1) {
                                return orgClientAccountID;
                            }
                        }
                    }
                }
            }

        }

        return orgClientAccountID;
    }

    /**
     * authenticate the originating client based on various criteria e.g. originating
     * client has a valid network device profile or a PIN etc
     *
     * @param userName           the user name field in radius attribute
     * @param diallingNumber     the caller ID
     * @param originatingGateway - the IP address of switch/Gateway
     * @return 1 if authenticated, -1 if radius account id was not found, -2 if insufficient credit, -3 if the account is transferred
     * -4 - PIN client calling through an unauthorized gateway/switch.
     */

    public static int authenticateOriginatingClient(String userName, String diallingNumber, String originatingGateway, String requestingGateway, HashMap param) {
        // The gateway port defaults to 5060.
        return authenticateOriginatingClient(userName, diallingNumber, originatingGateway, 5060, requestingGateway, param);
    }

    /**
     * authenticate the originating client based on various criteria e.g. originating
     * client has a valid network device profile or a PIN etc
     *
     * @param userName           the user name field in radius attribute
     * @param diallingNumber     the caller ID
     * @param originatingGateway - the IP address of switch/Gateway
     * @param port               the port of the originating gateway
     * @return 1 if authenticated, -1 if radius account id was not found, -2 if insufficient credit, -3 if the account is transferred
     * -4 - PIN client calling through an unauthorized gateway/switch.
     */
    public static int authenticateOriginatingClient(String userName, String diallingNumber, String originatingGateway, int port, String requestingGateway, HashMap param) {
        int allowAllGateways = -1;
        String allowAllGatewaysStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_ALL_GATEWAYS);
        if (allowAllGatewaysStr != null)
            allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
        // The codes here differ from authorize: -3 is status 2 and -4 is a PIN used outside its
        // batch's gateways.
        long orgClientAccountID = getOriginatingClientAccountID(userName, null, diallingNumber, originatingGateway, port);
        logger.debug("Found Originating client id:{}", orgClientAccountID);
        if (orgClientAccountID == -1) {
            return -1;
        }

        ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
        if (clientDTO == null) return -1;
        if (clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH)
            return -1;
        // Filled before the balance and status checks, so both keys are present with -2 and -3 as
        // well.
        param.put(CREDIT_AMOUNT, clientDTO.getTotalLimit());
        param.put(ACCOUNT_ID, clientDTO.getAccountID());
        if (clientDTO.getTotalLimit() <= 0) {
            return -2;
        }
        if (clientDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
            return -3;
        }

        PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
        if (pinDTO != null) {
            PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
            // "batchID;gateway" must be listed for the batch unless the setting allows all
            // gateways.
            if (pinBatchDTO != null && allowAllGateways != 1)
                if (!GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getPinBatchID() + ";" + requestingGateway)) {
                    return -4;
                }
        }

        Set<Long> accountIDs = new HashSet<Long>();
        accountIDs.add(orgClientAccountID);
        long parentClientAccountID = clientDTO.getParentAccountNo();
        // Every parent must have a positive balance (-2) and must not have status 2 (-3). The walk
        // stops at -1 or at a repeated account.
        while (parentClientAccountID != -1) {
            ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);

            if (parentDTO.getTotalLimit() <= 0) {
                return -2;
            }
            if (parentDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
                return -3;
            }
            // to avoid circular reference of parent accounts having parent (parent-1 ... -> parent-n) and (parent-m ->... parent-x-> parent-m)
            // condition the parent account id should be added in accountIDs, if not added(this may be loop) it should be exited
            boolean added = accountIDs.add(parentClientAccountID);
            if (added) {
                parentClientAccountID = parentDTO.getParentAccountNo();
            } else {
                break;
            }

        }
        accountIDs.clear();

        return 1;
    }


    /**
     * this method returns the a byte array corresponding to int value.
     *
     * @param n int value that is to be converted to byte array.
     * @return the byte array corresponding to int value.
     */
    public static byte[] convertToByte(int n) {
        byte b[] = new byte[4];
        // Big-endian: 300 gives 0, 0, 1, 44. The unsigned shift keeps the two's-complement bytes
        // of negatives, so -1 gives four bytes of 255.
        for (int i = 3; i >= 0; i--) {
            b[i] = (byte) (n & 0xff);
            n >>>= 8;
        }
        return b;
    }

    /**
     * this method appends byte array (add) at the end of byte array (source).
     *
     * @param vendorSpecific if the the attribute value (add) is .vendor-specific attribute
     * @param type           type of RADIUS Attribute as per RFC 2865
     * @param source         the byte array on which (add) will be appended.
     * @param add            byte array that will be appended to source.
     * @return the resultant byte that contains (add) at the end of (source).
     */
    public static byte[] append(boolean vendorSpecific, int type, byte[] source, String add) {
        if (vendorSpecific) {
            byte addByte[] = add.getBytes();
            byte result[] = new byte[source.length + addByte.length + 8];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            // Vendor-specific layout: type 26, outer length, four vendor bytes, vendor type, inner
            // length, value. The outer length is value + 8 and the inner length value + 2, so a
            // 3-byte value gives 11 and 5.
            result[r++] = (byte) 26;
            int length = r++;
            result[r++] = 0;
            result[r++] = 0;
            result[r++] = 25;
            result[r++] = (byte) 218;
            result[r++] = (byte) type;
            int vlength = r++;
            for (byte b : addByte)
                result[r++] = b;
            // Both lengths are cast to one byte, so values over 247 bytes wrap. The string is
            // encoded in the platform default charset.
            result[length] = (byte) (addByte.length + 8);
            result[vlength] = (byte) (addByte.length + 2);
            return result;
        } else {
            byte addByte[] = add.getBytes();
            byte result[] = new byte[source.length + addByte.length + 2];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            // Plain layout: type, length (value + 2), value. Values over 253 bytes wrap the length
            // byte.
            result[r++] = (byte) type;
            int length = r++;
            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 2);

            return result;
        }
    }

    /**
     * this method appends byte array (add) at the end of byte array (source).
     *
     * @param vendorSpecific if the the attribute value (add) is vendor-specific attribute
     * @param type           type of RADIUS Attribute as per RFC 2865
     * @param source         the byte array on which (add) will be appended.
     * @param add            a int value that will be appended to source.
     * @return the resultant byte that contains (add) at the end of (source).
     */
    public static byte[] append(boolean vendorSpecific, int type, byte source[], int add) {
        if (vendorSpecific) {
            // The int is always four big-endian bytes, so the outer length is 12 and the inner 6.
            byte addByte[] = convertToByte(add);
            byte result[] = new byte[source.length + addByte.length + 8];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            result[r++] = (byte) 26;
            int length = r++;
            result[r++] = 0;
            result[r++] = 0;
            result[r++] = 25;
            result[r++] = (byte) 218;
            result[r++] = (byte) type;
            int vlength = r++;

            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 8);
            result[vlength] = (byte) (addByte.length + 2);
            return result;
        } else {
            // Four-byte value, so the length byte is always 6.
            byte addByte[] = convertToByte(add);
            byte result[] = new byte[source.length + addByte.length + 2];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            result[r++] = (byte) type;
            int length = r++;

            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 2);
            return result;
        }
    }

    /**
     * this method appends byte array (add) at the end of byte array (source).
     *
     * @param vendorSpecific if the the attribute value (add) is .vendor-specific attribute
     * @param vendorID       VendorID for vendor Specific
     * @param type           type of RADIUS Attribute as per RFC 2865
     * @param source         the byte array on which (add) will be appended.
     * @param add            byte array that will be appended to source.
     * @return the resultant byte that contains (add) at the end of (source).
     */
    public static byte[] appendMVTS(boolean vendorSpecific, int vendorID, int type, byte[] source, String add) {
        if (vendorSpecific) {
            byte addByte[] = add.getBytes();
            byte result[] = new byte[source.length + addByte.length + 8];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            result[r++] = (byte) 26;
            int length = r++;
            // vendorID fills the four vendor bytes big-endian, e.g. 9 becomes 0 0 0 9.
            result[r++] = (byte) ((vendorID >> 24) & 0xff);
            result[r++] = (byte) ((vendorID >> 16) & 0xff);
            result[r++] = (byte) ((vendorID >> 8) & 0xff);
            result[r++] = (byte) (vendorID & 0xff);
            result[r++] = (byte) type;
            int vlength = r++;
            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 8);
            result[vlength] = (byte) (addByte.length + 2);
            return result;
        } else {
            // Plain attribute: type, length (value + 2), value. Length wraps past 253 bytes.
            byte addByte[] = add.getBytes();
            byte result[] = new byte[source.length + addByte.length + 2];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            result[r++] = (byte) type;
            int length = r++;
            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 2);
            return result;
        }
    }

    /**
     * this method appends byte array (add) at the end of byte array (source).
     *
     * @param vendorSpecific if the the attribute value (add) is vendor-specific attribute
     * @param vendorID       VendorID for vendor Specific
     * @param type           type of RADIUS Attribute as per RFC 2865
     * @param source         the byte array on which (add) will be appended.
     * @param add            a int value that will be appended to source.
     * @return the resultant byte that contains (add) at the end of (source).
     */
    public static byte[] appendMVTS(boolean vendorSpecific, int vendorID, int type, byte source[], int add) {
        if (vendorSpecific) {
            byte addByte[] = convertToByte(add);
            byte result[] = new byte[source.length + addByte.length + 8];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            result[r++] = (byte) 26;
            int length = r++;
            // Same big-endian vendor bytes as the string form; the lengths are again 12 and 6.
            result[r++] = (byte) ((vendorID >> 24) & 0xff);
            result[r++] = (byte) ((vendorID >> 16) & 0xff);
            result[r++] = (byte) ((vendorID >> 8) & 0xff);
            result[r++] = (byte) (vendorID & 0xff);
            result[r++] = (byte) type;
            int vlength = r++;

            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 8);
            result[vlength] = (byte) (addByte.length + 2);
            return result;
        } else {
            byte addByte[] = convertToByte(add);
            byte result[] = new byte[source.length + addByte.length + 2];
            int r = 0;
            for (byte value : source)
                result[r++] = value;
            result[r++] = (byte) type;
            int length = r++;

            for (byte b : addByte)
                result[r++] = b;
            result[length] = (byte) (addByte.length + 2);
            return result;
        }
    }

    /**
     * returns a String composed of (type value) of all bytes in (data).
     *
     * @param data byte array whose content is to be converted to a String
     * @return the String corresponding to (data).
     */
    public static String getByteDisplay(byte data[]) {
        String str = "";
        // Each byte is shown unsigned with a trailing space: {-1, 2} gives "255 2 ", and an empty
        // array gives "".
        for (byte datum : data) str += (datum & 0xFF) + " ";
        return str;
    }

    /**
     * Converts a IPAddress 4 byte byte array to its string form.
     *
     * @param x byte array whose string form is to be generated.
     * @return a IPAddress String corresponding to byte array.
     */
    public static String convertToIPAddress(byte x[]) {
        String IPAddress = null;
        int temp = 0;
        for (byte b : x) {
            temp = b & 0xff;
            if (IPAddress == null)
                IPAddress = Integer.toString(temp);
            else
                IPAddress = IPAddress + '.' + temp;
        }
        return IPAddress;
    }

    /**
     * Converts a 4 byte byte array of a IPAddress to integer.
     *
     * @param b byte array whose integer value is to be generated.
     * @return integer value corresponding to b.
     */
    public static long convertToInt(byte b[]) {
        long result = 0;
        int temp = 0;
        for (int i = 0; i < b.length; i++) {
            // Unsigned big-endian: {192, 168, 0, 1} gives 3232235521, which needs a long. Beyond
            // eight bytes the high bytes are shifted out.
            temp = 0xff & b[i];
            result |= temp;
            if (i < b.length - 1) result <<= 8;
        }
        return result;
    }

    public static long getOriginatingRateID(long orgClientAccountID, String callingID, String dialedNumber, String switchIP, HashMap param) {
        // A null or blank number gives -1 without any lookup.
        if (dialedNumber != null && !dialedNumber.trim().isEmpty()) {
            long originatingRateID = -1;
            ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
            long clientRatePlan = clientDTO.getRatePlanID();
            int useMultiRate = 0;
            try {
                useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
            } catch (Exception e) {
            }
            // When the setting is 1, a plan chosen by calling ID or switch IP replaces the
            // client's own. If none is found, the client's plan stays. A missing or non-numeric
            // setting counts as 0.
            if (useMultiRate == 1) {
                long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, callingID, switchIP);
                if (multiRatePlan != -1) {
                    clientRatePlan = multiRatePlan;
                }
            }
            if (clientRatePlan != -1) {
                HashMap<String, String> destCodeMap = new HashMap<String, String>();
                originatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, destCodeMap);
                // DESTINATION_CODE and TAX are put only when a rate is found; TAX is stored as a
                // Double, which the authorize methods cast back.
                if (originatingRateID != -1) {
                    param.put(DESTINATION_CODE, destCodeMap.get(DESTINATION_CODE));
                    double originatingTax = RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
                    param.put(TAX, originatingTax);
                }
            }
            return originatingRateID;
        } else {
            return -1;
        }
    }

    public static long getOriginatingRateID(long orgClientAccountID, String callingID, String dialedNumber, String switchIP, HashMap param, long p_clientRatePlan) {
        return getOriginatingRateID(orgClientAccountID, callingID, dialedNumber, switchIP, param, false, p_clientRatePlan);
    }

    public static long getOriginatingRateID(long orgClientAccountID, String callingID, String dialedNumber, String switchIP, HashMap param, boolean checkFNFRate, long p_clientRatePlan) {
        if (dialedNumber != null && !dialedNumber.trim().isEmpty()) {
            long originatingRateID = -1;
            // Starts from the given plan instead of the client's; the multi-rate override still
            // applies.
            long clientRatePlan = p_clientRatePlan;
            int useMultiRate = 0;
            try {
                useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
            } catch (Exception e) {
            }
            if (useMultiRate == 1) {
                long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, callingID, switchIP);
                if (multiRatePlan != -1) {
                    clientRatePlan = multiRatePlan;
                }
            }
            if (clientRatePlan != -1) {
                HashMap<String, String> destCodeMap = new HashMap<String, String>();
                originatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, destCodeMap);
                if (originatingRateID != -1) {
                    param.put(DESTINATION_CODE, destCodeMap.get(DESTINATION_CODE));
                    double originatingTax = RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
                    param.put(TAX, originatingTax);
                }
            }
            return originatingRateID;
        } else {
            return -1;
        }
    }

    /**
     * validates an IP address.
     *
     * @param ip IP address string that is to be checked for validity.
     * @return true if string ip is a valid IP address else returns false.
     */
    public static boolean isIPAddress(String ip) {
        if (ip == null) return false;
        StringTokenizer stk = new StringTokenizer(ip, ".");
        // Requires exactly four dot-separated numbers, each from 0 to 255. A non-numeric part
        // gives false.
        if (stk.countTokens() != 4) return false;
        while (stk.hasMoreTokens()) {
            try {
                int n = Integer.parseInt(stk.nextToken());
                if (n < 0 || n > 255) return false;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }

    /**
     * Composes Response Authenticator for Radius Packet.
     *
     * @param p_replyCode          Reply Code of response Radius Packet
     * @param p_identifier         Identifier of response Radius Packet
     * @param p_length             Length of response Radius Packet
     * @param p_authenticator      Request Authenticator of request Radius Packet
     * @param p_responseAttributes Response Attribute of response Radius Packet
     * @param p_sharedSecret       Shared secret string
     * @return the Response Authenticator for Radius Packet
     * @throws NoSuchAlgorithmException if the algorithm is not found
     */
    public static byte[] getResponseAuthenticator(byte p_replyCode, byte p_identifier, int p_length,
                                                  byte[] p_authenticator, byte[] p_responseAttributes,
                                                  byte[] p_sharedSecret) throws NoSuchAlgorithmException {
        // The order must match what the peer computes: code, identifier, two-byte big-endian
        // length, request authenticator, response attributes, then the shared secret. The
        // attributes must be non-null; pass an empty array when there are none.
        MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5");
        md5MessageDigest.reset();

        md5MessageDigest.update(p_replyCode);
        md5MessageDigest.update(p_identifier);
        md5MessageDigest.update((byte) (p_length >> 8));
        md5MessageDigest.update((byte) (p_length & 0x00FF));
        md5MessageDigest.update(p_authenticator, 0, p_authenticator.length);
        md5MessageDigest.update(p_responseAttributes, 0, p_responseAttributes.length);
        md5MessageDigest.update(p_sharedSecret);

        return md5MessageDigest.digest();
    }

    public static String getPrefixFromCallerID(String p_callerID) {
        String callerID = null;
        if (p_callerID != null && !p_callerID.isEmpty()) {
            int callerIDLength = 0;
            String callerIDPrefix;
            // Only prefixes sharing the first character are candidates, and the longest one the
            // number starts with wins. "12" and "1234" against "123456" give "1234". Null or empty
            // input, or no candidates, gives null.
            ArrayList<String> callerIDbyPrefixList = CallerIDRepository.getInstance().getCallerIDByPrefix(p_callerID.substring(0, 1));
            if (callerIDbyPrefixList == null)
                return callerID;
            Iterator<String> it = callerIDbyPrefixList.iterator();
            while (it.hasNext()) {
                callerIDPrefix = it.next();
                if (p_callerID.startsWith(callerIDPrefix)) {
                    int length = callerIDPrefix.length();
                    if (length > callerIDLength) {
                        callerID = callerIDPrefix;
                        callerIDLength = length;
                    }
                }
            }
        }
        return callerID;
    }

    public static int getPaymentTypeFromAccountID(long accountID) {
        Connection cn = null;
        Statement stmt = null;
        int paymentType = 0;
        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            // 0 when there is no row or on any error; errors are not logged.
            String sql = "select cdPaymentType from vbClientDetails where cdClientAccountID=" + accountID;

            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                paymentType = rs.getInt("cdPaymentType");
            }
            rs.close();
        } catch (Exception e) {

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
            if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception ignored) {
                }
            }
        }

        return paymentType;
    }


}
