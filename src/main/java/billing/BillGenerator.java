/*
 * Prices one call for its originating and terminating legs and writes the results into a
 * caller-supplied BillDTO. getBillInformation resets the instance fields and resolves each leg's
 * rate ID from the client's rate plan, or from a prefix or switch-IP plan when
 * ALLOW_MULTI_RATE_PLAN is 1. It then fills missing destination codes by prefix match and bills
 * each leg through processBillingDetails, which picks flat or time-slotted pricing, rounds the
 * duration and adds tax. calculateTerBill bills only the terminating leg. Rate IDs, destination
 * codes and taxes are instance fields that carry state between these steps.
 */
package billing;

import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import destination.DestinationDTO;
import destination.DestinationRepository;

import did.DIDRateRepository;
import did.DidRateDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rate.RateDTO;
import rate.RateRepository;
import rate.SlotDTO;
import rate.SlottedRateRepository;

import rateplan.RatePlanRepository;

public class BillGenerator {

    static Logger logger = LoggerFactory.getLogger(BillGenerator.class);

    /**
     * Per-call destination codes; null until a rate lookup or setDestinationCodes supplies one.
     */
    String orgDestCode,
    terDestCode;

    /**
     * -1 means no rate was found for that leg, which makes processOriginatingBilling or
     * processTerminatingBilling skip it.
     */
    long orgRateID,
    terRateID;

    /**
     * The plan tax set during rate lookup is replaced by the rate's own tax once the rate record
     * is loaded for billing.
     */
    double orgTax,
    terTax;

    /**
     * A terRateID of -1 makes the method look the rate up from the client's terminating plan; any
     * other value is used as given. It does not call initializeDefaults, so orgRateID, orgDestCode
     * and orgTax keep whatever an earlier call left.
     */
    public void calculateTerBill(BillDTO billDTO, long terClientID, String outgoingPrefix, String outgoingDialedNumber,
                                 long callStartTime, long callEndTime,
                                 String switchIP, long terRateID) {
        this.terRateID = terRateID;
        ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terClientID);
        if (this.terRateID == -1) {
            terDestCode = null; // stays unset when the lookup finds no rate
            findTerRateID(terClientID, outgoingPrefix, outgoingDialedNumber, switchIP, terClientDTO);
        } else {
            // With a given rate, the full dialed number is stored as the destination code, not a
            // matched prefix.
            terDestCode=outgoingDialedNumber;
                if(terClientDTO!=null) {
                    long clientRatePlan = terClientDTO.getTerRatePlanID();
                    terTax=RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
                }
                else
                    logger.debug("ter client dto is null for id:" + terClientID);
        }

        billDTO.setTerDestCode(terDestCode);
        // Uses the same ceil/floor setting as getBillInformation, so both paths round seconds
        // alike.
        int durationForCeilCalculation = getDurationAdjustment();
        processTerminatingBilling(callStartTime, callEndTime, durationForCeilCalculation, billDTO);
    }

    /**
     * If the client is null nothing is set and terRateID stays -1, so processTerminatingBilling
     * leaves the leg unbilled and free. A missing or non-numeric ALLOW_MULTI_RATE_PLAN counts as
     * 0.
     */
    private void findTerRateID(long p_terminatingClientAccountID, String p_outgoingCallingID, String p_outgoingDialedNumber, String switchIP, ClientDTO terClientDTO) {
        if (terClientDTO != null) {
            HashMap terDestMap = new HashMap();
            long clientRatePlan = terClientDTO.getTerRatePlanID();
            int useMultiRate = 0;
            try {
                useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
            } catch (Exception ex) {
            }
            if (useMultiRate == 1) {
                long multiratePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(p_terminatingClientAccountID, p_outgoingCallingID, switchIP);
                if (multiratePlan != -1) {
                    clientRatePlan = multiratePlan;
                }
            }
            if (clientRatePlan != -1) {
                terRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, p_outgoingDialedNumber, terDestMap);
            }
            if (terRateID != -1) {
                // The destination code is read from the map that was handed to the rate-plan
                // lookup.
                terDestCode = (String) terDestMap.get("DESTINATION_CODE");
                terTax=RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
            }
        }
    }

    /**
     * Same as the full overload with chkFNFRate set to false.
     */
    public BillDTO getBillInformation(long p_orgClientAccountID, long p_terClientAccountID,
                                      String p_incomingCallingID, String p_outgoingCallingID,
                                      String p_incomingDialNumber, String p_outgoingDialNumber,
                                      long p_accessNumberSellingRateID,
                                      String p_switchIP, long callStartTime, long callEndTime,BillDTO billDTO) {
        return getBillInformation(p_orgClientAccountID, p_terClientAccountID,
                p_incomingCallingID, p_outgoingCallingID,
                p_incomingDialNumber, p_outgoingDialNumber,
                p_accessNumberSellingRateID,
                p_switchIP, callStartTime, callEndTime, false,billDTO);
    }

    public BillDTO getBillInformation(long orgClientAccountID, long terClientAccountID,
                                      String incomingCallingID, String outgoingCallingID,
                                      String incomingDialNumber, String outgoingDialNumber,
                                      long accessNumberSellingRateID,
                                      String switchIP, long callStartTime, long callEndTime, boolean chkFNFRate,BillDTO billDTO) {

        // A blank incoming number returns billDTO untouched, with neither leg priced, even though
        // the terminating rate is looked up from the outgoing number.
        if (incomingDialNumber == null || incomingDialNumber.trim().isEmpty()) {
            return billDTO;
        }
        try {
            // Must run first: getRateID only looks up a leg whose rate ID is -1, so IDs left from
            // an earlier call would otherwise be reused.
            initializeDefaults();
            getRateID(orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID,
                    incomingDialNumber, outgoingDialNumber, switchIP, callEndTime, chkFNFRate);
            // Runs after the rate lookup because it fills only legs still lacking a rate; both
            // such legs get a prefix of the incoming number.
            setDestinationCodes(incomingDialNumber);
            int durationAdjustForCeilFloor = getDurationAdjustment();
            billDTO.setOrgDestCode(orgDestCode);
            billDTO.setTerDestCode(terDestCode);
            processOriginatingBilling(orgClientAccountID, callStartTime, callEndTime, durationAdjustForCeilFloor, accessNumberSellingRateID, billDTO);
            processTerminatingBilling(callStartTime, callEndTime, durationAdjustForCeilFloor, billDTO);
        } catch (Exception ex) {
            // Any failure is logged and billDTO is returned with whatever had been set before it.
            logger.error("Error while getting Bill information", ex);
        }
        return billDTO;
    }

    private void initializeDefaults() {
        orgTax = 0;
        terTax = 0;
        orgDestCode = null;
        terDestCode = null;
        orgRateID = -1;
        terRateID = -1;
    }

    private void setDestinationCodes(String incomingDialNumber) {
        String destinationCode = getDestinationCodeFromDialNumber(incomingDialNumber);
        if (orgRateID == -1) {
            orgDestCode = destinationCode;
        }
        if (terRateID == -1) {
            terDestCode = destinationCode;
        }
    }

    // Milliseconds added to the call length before it is truncated to seconds (0 when flooring)
    private int getDurationAdjustment() {
        // The defaults give flooring: a missing FLOOR_CALL_DURATION means 1, and only the value 0
        // selects ceiling. A parse failure is logged and keeps the values held so far, so an
        // unparsable ceiling value yields 999.
        int floorCallDuration = 1;
        int durationForCeilCalculation = 0;
        try {
            String floorCallDurationStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.FLOOR_CALL_DURATION);
            if (floorCallDurationStr != null) {
                floorCallDuration = Integer.parseInt(floorCallDurationStr);
            }
            if (floorCallDuration == 0) {
                String durationForCeilCalculationStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.CALL_DURATION_FOR_CEIL_CALCULATION);
                if (durationForCeilCalculationStr != null) {
                    durationForCeilCalculation = Integer.parseInt(durationForCeilCalculationStr);
                }
            }
        } catch (Exception ex) {
            logger.debug("Exception at getting Floor/Ceil selection and call duration for ceil calculation", ex);
        }
        // Example: with CALL_DURATION_FOR_CEIL_CALCULATION 200 the adjustment is 799, so 10,201 ms
        // becomes 11,000 and bills 11 s, while 10,200 ms becomes 10,999 and bills 10 s; with 0,
        // any fraction of at least 1 ms rounds up.
        return floorCallDuration == 0 ? 999 - durationForCeilCalculation : 0;
    }

    private void processOriginatingBilling(long orgClientAccountID, long callStartTime, long callEndTime, int durationAdjustForCeilFloor, long accessNumberSellingRateID, BillDTO billDTO) {
        if (orgRateID == -1) {
            return;
        }
        // The rate ID is recorded even if the rate record turns out to be missing.
        billDTO.setOrgRateID(orgRateID);
        RateDTO rateDTO = RateRepository.getInstance().getRate(orgRateID);
        if (rateDTO == null) {
            logger.error("Originating Call Rate Missing");
            return;
        }
        // Replaces the plan tax from the lookup; a negative rate tax is treated as 0.
        orgTax = Math.max(rateDTO.taxPercentage, 0);

        processBillingDetails(rateDTO, callStartTime, callEndTime, durationAdjustForCeilFloor, accessNumberSellingRateID, billDTO, true);
    }

    private void processTerminatingBilling(long callStartTime, long callEndTime, int durationAdjustForCeilFloor, BillDTO billDTO) {
        if (terRateID == -1) {
            return;
        }
        billDTO.setTerRateID(terRateID);
        RateDTO rateDTO = RateRepository.getInstance().getRate(terRateID);
        if (rateDTO == null) {
            logger.error("Terminating Call Rate Missing");
            return;
        }
        terTax = Math.max(rateDTO.taxPercentage, 0);
        // The access-number argument is not used when isOriginating is false.
        processBillingDetails(rateDTO, callStartTime, callEndTime, durationAdjustForCeilFloor, 0L, billDTO, false);
    }

    private void processBillingDetails(RateDTO rateDTO, long callStartTime, long callEndTime, int durationAdjustForCeilFloor, long accessNumberSellingRateID, BillDTO billDTO, boolean isOriginating) {
        int isSlotted = rateDTO.m_isSlotted;
        double flatRate = rateDTO.m_flatRate;
        // Whole seconds: the millisecond span plus the ceil adjustment, truncated by integer
        // division.
        long callDurationSeconds = (callEndTime - callStartTime + durationAdjustForCeilFloor) / 1000;
        // Calls no longer than the rate's failed-call duration are billed as 0 s and 0.0 but
        // marked not free, and they skip access-number charges. For example, with
        // m_failedCallDuration 3, a 3 s call bills nothing.
        if (callDurationSeconds <= rateDTO.m_failedCallDuration) {
            if (isOriginating) {
                billDTO.setOrgBillInfo(0, 0.0);
            } else {
                billDTO.setTerBillInfo(0, 0.0);
            }
            return;
        }
        // 2 means flat per-minute pricing and 1 means slotted by time of day. Any other value
        // leaves the leg without bill info, though the originating leg still gets access-number
        // charges.
        if (isSlotted == 2) {
            calculateFlatRateBilling(rateDTO, callDurationSeconds, flatRate, billDTO, isOriginating);
        } else if (isSlotted == 1) {
            calculateSlottedBilling(rateDTO, callStartTime, callEndTime, callDurationSeconds, billDTO, isOriginating);
        }
        if (isOriginating) {
            // Runs after the leg amount is set, so access-number charges are added on top of the
            // taxed amount and are not taxed themselves.
            processAccessNumberBilling(accessNumberSellingRateID, billDTO);
        }
    }

    private void calculateFlatRateBilling(RateDTO rateDTO, long callDurationSeconds, double flatRate, BillDTO billDTO, boolean isOriginating) {
        int billedDuration = getBilledDuration((int) callDurationSeconds, rateDTO.m_gracePeriod, rateDTO.m_firstInterval, rateDTO.m_incrementInterval);
        // Rates are per minute, and tax is applied to the total including the connection fee.
        // Example: rate 0.6, 90 s billed and fee 0.05 give 0.9 + 0.05 = 0.95; 10% tax then makes
        // 1.045.
        double billedAmount = flatRate * billedDuration / 60.0 + rateDTO.m_connectionFee;
        billedAmount += billedAmount * (isOriginating ? orgTax : terTax) / 100;
        if (isOriginating) {
            billDTO.setOrgBillInfo(billedDuration, billedAmount);
        } else {
            billDTO.setTerBillInfo(billedDuration, billedAmount);
        }
    }

    private void calculateSlottedBilling(RateDTO rateDTO, long callStartTime, long callEndTime, long callDurationSeconds, BillDTO billDTO, boolean isOriginating) {
        // Slots are read by the leg's rate ID field, which is the ID that rateDTO was loaded from.
        // A null list leaves the leg unbilled and free.
        ArrayList<SlotDTO> slottedList = isOriginating ? SlottedRateRepository.getInstance().getSlottedDTOListByRateID(orgRateID) : SlottedRateRepository.getInstance().getSlottedDTOListByRateID(terRateID);
        if (slottedList == null) {
            return;
        }
        // Slots are tried in list order and the first one matching the call start wins; if none
        // matches, the leg is left unbilled.
        for (SlotDTO slotDTO : slottedList) {
            if (!this.checkForMatchingInterval(slotDTO.m_slotDay, slotDTO.m_slotStartHour, slotDTO.m_slotStartMin, slotDTO.m_slotEndHour, slotDTO.m_slotEndMin, callStartTime, callEndTime)) continue;
            double slottedRate = slotDTO.m_slotRate;
            // The grace period comes from the rate, but the first and increment intervals come
            // from the slot.
            int billedDuration = getBilledDuration((int) callDurationSeconds, rateDTO.m_gracePeriod, slotDTO.m_slotFirstInterval, slotDTO.m_slotIncrementInterval);
            double billedAmount = slottedRate * billedDuration / 60.0 + rateDTO.m_connectionFee;

            // Apply tax
            billedAmount = billedAmount + billedAmount * (isOriginating ? orgTax : terTax) / 100;
            if (isOriginating) {
                billDTO.setOrgBillInfo(billedDuration, billedAmount);
            } else {
                billDTO.setTerBillInfo(billedDuration, billedAmount);
            }
            break;
        }
    }

    /**
     * Only the call's start time decides the match. The slot window is measured in minutes of the
     * day and is inclusive at both ends.
     */
    public boolean checkForMatchingInterval(int p_day, int p_slotStartHour,
                                            int p_slotStartMinute, int p_slotEndHour,
                                            int p_slotEndMinute, long p_startTime,
                                            long p_endTime) {
        // -1 matches any time; 0 matches any day but still checks the hours.
        if (p_day == -1) {
            return (true);
        }
        // Calendar.getInstance uses the default time zone, so slot hours are compared in the
        // server's local time.
        Calendar callStartTimeCalender = Calendar.getInstance();
        callStartTimeCalender.setTimeInMillis(p_startTime);

        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so p_day values other than -1 and 0
        // follow that numbering.
        int callStartDay = callStartTimeCalender.get(Calendar.DAY_OF_WEEK);
        int callStartHour = callStartTimeCalender.get(Calendar.HOUR_OF_DAY);
        int callStartMinute = callStartTimeCalender.get(Calendar.MINUTE);

        if (callStartDay == p_day || p_day == 0) {
            int callStartMinuteFull = (callStartHour * 60) + callStartMinute;
            int slotStartMinuteFull = (p_slotStartHour * 60) + p_slotStartMinute;
            if (callStartMinuteFull >= slotStartMinuteFull) {
                // A slot whose end minute is before its start minute matches no start time.
                // Example: slot 09:00 to 17:30 spans 540 to 1050; a call starting at 17:30 (1050)
                // matches, and one at 17:31 does not.
                int slotEndMinuteFull = (p_slotEndHour * 60) + p_slotEndMinute;
                if (callStartMinuteFull <= slotEndMinuteFull) {
                    return (true);
                }
            }
        }
        return (false);
    }

    /**
     * Longest-prefix match: tries prefixes from the repository's longest code length down to one
     * character and returns the first known destination. Example: '88017' with maximum length 4
     * tries '8801', '880', '88' and '8'. Returns null for a null, empty or unmatched number.
     */
    public static String getDestinationCodeFromDialNumber(String p_dialNumber) {
        String destinationCode = null;
        if (p_dialNumber == null || p_dialNumber.isEmpty()) {
            return (destinationCode);
        }
        String code;
        DestinationDTO destDTO;
        DestinationRepository destRepo = DestinationRepository.getInstance();
        int maxCodeLength = destRepo.getMaxDestinationCodeLength();
        if (p_dialNumber.length() < maxCodeLength) {
            maxCodeLength = p_dialNumber.length();
        }
        for (int i = maxCodeLength; i > 0; i--) {
            code = p_dialNumber.substring(0, i);
            destDTO = destRepo.getDestination(code);
            if (destDTO != null) {
                destinationCode = code;
                break;
            }
        }
        return (destinationCode);
    }


    /**
     * Returns -1 when the client has no plan or the plan has no rate for the number; on a match it
     * also stores the destination code and plan tax in terDestCode and terTax.
     */
    private long getTerRateID(long p_terminatingClientAccountID, String switchIP, String p_outgoingCallingID, String p_outgoingDialedNumber, HashMap terDestMap) {
        long rateID = -1;
        ClientDTO terClientDTO = ClientRepository.getInstance().getClient(p_terminatingClientAccountID);
        long clientRatePlan = terClientDTO.getTerRatePlanID();
        int useMultiRate = 0;
        try {
            useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
        } catch (Exception ex) {
        }
        if (useMultiRate == 1) {
            long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(p_terminatingClientAccountID, p_outgoingCallingID, switchIP);
            if (multiRatePlan != -1) {
                clientRatePlan = multiRatePlan;
            }
        }
        if (clientRatePlan != -1) {
            rateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, p_outgoingDialedNumber, terDestMap);
        }
        if (rateID != -1) {
            terDestCode = (String) terDestMap.get("DESTINATION_CODE");
            terTax=RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
        }
        return (rateID);
    }


    private long getOrgRateID(long orgClientAccountID,
                              String switchIP, String incomingCallingID,
                              String dialedNumber, HashMap terDestMap) {
        long rateID = -1;
        ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
        long clientRatePlan = clientDTO.getRatePlanID();
        int useMultiRate = 0;
        try {
            useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
        } catch (Exception ex) {
        }
        if (useMultiRate == 1) {
            long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, incomingCallingID, switchIP);
            if (multiRatePlan != -1) {
                clientRatePlan = multiRatePlan;
            }
        }
        if (clientRatePlan != -1) {
            rateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber, terDestMap);
        }
        if (rateID != -1) {
            terDestCode = (String) terDestMap.get("DESTINATION_CODE");
            terTax=RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
        }
        return (rateID);
    }


    /**
     * Looks up only the legs whose rate ID is still -1, the originating leg from the incoming
     * dialed number and the terminating leg from the outgoing one. An exception in the originating
     * lookup skips the terminating lookup too, since both share one try block whose catch discards
     * it.
     */
    private void getRateID(long orgClientAccountID, long terClientAccountID,
                           String incomingCallingID, String outgoingCallingID,
                           String incomingDialedNumber, String outgoingDialedNumber,
                           String switchIP, long disconnectTime, boolean checkFNFRate) throws Exception {
        // A missing or non-numeric setting leaves 0, so only each client's default plan is used.
        int useMultiRate = 0;
        try {
            useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
        } catch (Exception ex) {
        }

        try {
            if (orgRateID == -1) {
                ClientDTO orgClientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
                if (orgClientDTO != null) {
                    HashMap orgDestMap = new HashMap();
                    // The originating leg uses the client's rate plan; the terminating leg uses
                    // its separate terminating plan.
                    long clientRatePlan = orgClientDTO.getRatePlanID();
                    if (useMultiRate == 1) {
                        long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, incomingCallingID, switchIP);
                        if (multiRatePlan != -1) {
                            clientRatePlan = multiRatePlan;
                        }
                    }
                    if (clientRatePlan != -1) {
                        orgRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, incomingDialedNumber, orgDestMap);
                    }
                    if (orgRateID != -1) {
                        // Set only on success, so setDestinationCodes can tell from orgRateID ==
                        // -1 that it must supply a code.
                        orgDestCode = (String) orgDestMap.get("DESTINATION_CODE");
                        orgTax=RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
                    }
                }
            }
            if (terRateID == -1) {
                ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
                if (terClientDTO != null) {
                    HashMap terDestMap = new HashMap();
                    long clientRatePlan = terClientDTO.getTerRatePlanID();
                    logger.debug("Got Terminating rate Plan ID:" + clientRatePlan+" for client ID:"+terClientAccountID);
                    if (useMultiRate == 1) {
                        long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(terClientAccountID, outgoingCallingID, switchIP);
                        if (multiRatePlan != -1) {
                            clientRatePlan = multiRatePlan;
                        }
                    }
                    if (clientRatePlan != -1) {
                        terRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, outgoingDialedNumber, terDestMap);
                    }
                    if (terRateID != -1) {
                        terDestCode = (String) terDestMap.get("DESTINATION_CODE");
                        terTax=RatePlanRepository.getInstance().getTaxPercentage(clientRatePlan);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * The grace period is subtracted from the billed seconds, the first interval is charged whole,
     * and the rest is rounded up to full increments. Example: 97 s with grace 5, first 30 and
     * increment 6 leaves 92, which is 62 past the first interval; (62 + 5) / 6 = 11 increments, so
     * 30 + 66 = 96 s.
     */
    public static int getBilledDuration(int p_callDuration, int p_gracePeriod,
                                        int p_firstInterval, int p_incrementInterval) {
        int val = p_callDuration - p_gracePeriod;
        // Calls within the grace period bill 0 s.
        if (val <= 0) {
            return (0);
        }
        if (val <= p_firstInterval) {
            return (p_firstInterval);
        }
        val -= p_firstInterval;
        // With an increment of 0, anything past the first interval is not charged.
        if (p_incrementInterval != 0) {
            int increments = (val + p_incrementInterval - 1) / p_incrementInterval;
            return (p_firstInterval + (increments * p_incrementInterval));
        }
        return (p_firstInterval);
    }

    /**
     * Adds access-number charges to the originating amount, writing BillDTO's fields directly.
     * Type 2 adds the cost once; type 3 adds the cost once plus the cost per minute of billed
     * duration, so a cost of 0.1 over 120 s adds 0.1 + 0.2 = 0.3. Other types or a null lookup
     * result add nothing.
     */
    public void processAccessNumberBilling(long sellingRateID, BillDTO billDTO) {
        DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
        if (didRateDTO != null) {
            if (didRateDTO.rateType == 2) {
                billDTO.orgBillAmount += didRateDTO.cost;
            } else if (didRateDTO.rateType == 3) {
                billDTO.orgBillAmount += didRateDTO.cost;
                logger.debug("Bill before Access Fee:{}", billDTO.orgBillAmount);
                billDTO.orgBillAmount += billDTO.orgBillDuration * didRateDTO.cost / 60.0;
                logger.debug("Bill after Access Fee:{}", billDTO.orgBillAmount);
            }
        }
    }

}
