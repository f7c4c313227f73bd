/*
 * Exercises each repository singleton against the rows from Data.billing plus those load inserts,
 * making the same lookups the call-handling code makes and checking the returned DTO fields. The
 * rows come in pairs so that one lookup matches and another does not, and where two rows could
 * match, the test shows which one wins. Most tests only read; the reload tests change vbGtway and
 * vbDIDOutgoingClient and reload those caches themselves, and the package test waits for a cache
 * update that arrives later.
 */
package cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import callroute.PrefixBasedRouteReposity;
import callroute.PrefixTranslationRepository;
import callroute.RouteLCRRepository;
import callroute.RoutePercentageRepository;
import callroute.RouteQualityRepository;
import callroute.RouteRepository;
import callroute.StopFailOverCodesRepository;
import callroute.TimeBasedRouteRepository;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import clientpackage.ClientPackageNumberRepository;
import clientpackage.ClientPackageRepository;
import clientpackage.MinutePackageAllowedCodeRepository;
import clientpackage.PackageGroupRepository;
import clientpackage.PackageRepository;
import clientpackage.PackageVendorRepository;
import clientpackage.VendorSpecificUserInfoRepository;

import destination.DestinationRepository;

import did.DIDCallingCardRepository;
import did.DIDRateRepository;
import did.DIDRepository;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import fnf.FNFRepository;
import forward.ForwardRepository;

import gateway.ClientGatewayCategoryRepository;
import gateway.GatewayRepository;
import gateway.NonMediaProxyIPRepository;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import partition.PartitionRepository;
import pin.AccessNumberPinBatchRepository;
import pin.GatewayPinBatchRepository;
import pin.PinBatchRepository;
import pin.PinRepository;
import rate.RateRepository;
import rate.SlottedRateRepository;
import rateplan.RatePlanRepository;
import speeddial.SpeedDialRepository;
import support.Data;
import support.Db;
import voicemail.VoiceMailRepository;

/**
 * Each cache loaded from rows of sql/schema.sql, asked what the program asks it.
 */
class CacheTest {

	@BeforeAll
	static void load() throws Exception {
		Db.reset();
		Data.billing();
		// The rows are chosen for the lookups below: pins 12345 and 99345 share the suffix 345,
		// and Ab77 is mixed case; batch 5 allows multi-call and lists two IPs, while batch 6 has
		// no IP list; rows 10 and 11 give destination 8801 two rates, effective from 1000 and from
		// 2000; rate 4 is slotted and rate 5 is flat (isSlotted 2); route-quality ACD 150 and
		// caller-ID prefixes '91||92' test how values are converted on load.
		Db.exec("insert into vbClientMultiRatePlan (cmrpID, cmrpRatePlanID, cmrpAccountID, cmrpMatchingString) values (1, 7, 100, '10.0.0.9'), (2, 8, 100, '99')",
				"insert into vbCallingID (ciCallingIDID, ciAccountID, ciCallingIDCode, ciCallingIDType) values (1, 100, '99', 1), (2, 100, '9988', 1), (3, 200, '77', 2)",
				"insert into vbCallerID (ciCallerIDID, ciAccountID, ciCallerIDCode) values (1, 101, '5551234')",
				"insert into vbPin (pinID, pinAccountID, pinNO, pinBatchID, pinLastModificationTime) values (2, 102, '12345', 5, 1), (3, 103, '99345', 5, 1), (4, 104, 'Ab77', -1, 1)",
				"insert into vbPinBatch (pbID, pbAllowMultiCall, pbAllowedSrcIPs) values (5, 1, '10.1.1.1;10.1.1.2'), (6, 0, null)",
				"insert into vbGatewayPinBatch (gpbPinBatchID, gpbGatewayID) values (5, 4)",
				"insert into vbDIDCallingCard (dccID, dccNumber, dccDIDSellingID) values (1, '18005550100', 9)",
				"insert into vbDIDCallingCardAllowedIP (dccaNumberID, dccaIP) values (1, '10.2.2.2')",
				"insert into vbAccessNumberPinBatch (anpbPinBatchID, anpbAccessNumberID) values (5, 1)",
				"insert into vbDIDRate (drID, drType, drCost) values (9, 3, 0.05)",
				"insert into vbDID (DIDID, didNO) values (1, '18005550111')",
				"insert into vbDIDClient (dcDIDID, dcAccountID) values (1, 100)",
				"insert into vbDIDOutgoing (ogID, ogNO, ogType, ogBuyingRateID) values (1, '18005550122', 0, 9), (2, '18005550133', 1, 9)",
				"insert into vbDIDOutgoingClient (ogcID, ogcDIDID, ogcAccountID, ogcAssignedNumber, ogcStatus, ogcRateID) values (1, 1, 100, '5550122', 1, 9), (2, 2, 100, '5550133', 1, 9)",
				"insert into vbSlot (slID, slCallRateID, slDay, slFromHH, slFromMM, slToHH, slToMM, slRate, slFirstInterval, slIncrementInterval) values (1, 4, 0, 0, 0, 23, 59, 0.9, 30, 6)",
				"insert into vbCallRate (crCallRateID, crFlatRate, crIsSlotted, crTaxPercentage) values (4, 0, 1, 5), (5, 0.8, 2, 0)",
				"update vbRatePlan set rpTaxPercentage = 15 where rpID = 1",
				"insert into vbDestination (dtDestID, dtDestCode, dtDestName) values (2, '8801', 'Bangladesh mobile')",
				"insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpEffectiveDate) values (10, 2, 1, 4, 1000), (11, 2, 1, 5, 2000)",
				"insert into vbClientGtwayType (cgtID, cgtGatewayID, cgtAccountID, cgtType) values (1, 2, 200, 1), (2, 99, 300, 5)",
				"insert into vbNonProxyIp (IP) values ('10.3.3.3')",
				"insert into vbPackage (pkgID, pkgValue, pkgName, pkgGroupID) values (1, 9.5, 'talk100', 1)",
				"insert into vbPackageGroup (pgID, pgVendorID) values (1, 3)",
				"insert into vbVendorDetails (vendorID, vendorClientID) values (3, 300)",
				"insert into vbChangedUserInfo (cuiID, cuiClientAccountID, cuiUsername, cuiPassword, cuiVendorID) values (1, 100, 'vendoruser', 'pw', 3)",
				"insert into vbPackageHistory (pkgHistoryID, pkgID, pkgClientID, pkgActivationTime, pkgDeActivationTime, pkgUnusedBalance) values (1, 1, 100, 1000, 4102444800000, 9.5)",
				"insert into vbMinPackAllowedDestination (mpaID, mpaPackageID, mpaDestID) values (1, 1, 1), (2, 1, 2)",
				"insert into vbPartitionManagement (pmID, pmSipServerName, pmisPTypeReseller) values (1, 'sip.partition.one', 1)",
				"update vbClient set clResPartitionID = 1 where clAccountID = 300",
				"update vbClient set clParentAccountID = 300 where clAccountID = 101",
				"insert into vbVmUser (vuID, vuAccountID, vuStatus, vuPassword, vuWhenToForwardToVoiceMail) values (1, 100, 1, '1234', 65537)",
				"insert into vbFNFDetails (fnfID, fnfNumber, fnfAccountID) values (1, '8801711222', 100)",
				"insert into vbForward (frAccountID, frNumber, frStatus) values (100, '8801711333', 1), (101, '8801711444', 0)",
				"insert into vbSpeedDialInfo (sdAccountID, sdNumber, sdPhoneNumber) values (100, '1', '8801711555')",
				"insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus) values (1, 100, 100, 1, 1, 3, 1, 1)",
				"insert into vbPrefixBasedRoute (pbID, pbRouteID, pbRouteOrgPrefix) values (1, 1, '99')",
				"insert into vbRoutingTranslation (rtID, rtClientID, rtIncommingPrefix, rtReplacementPrefix) values (1, 100, '00', '+')",
				"insert into vbStopFailOverCodes (sfcCode) values (17)",
				"insert into vbRouteLCR (rlDestID, rlACD, rlASR, rlActionType) values (1, 60, 40, 1)",
				"insert into vbRouteQuality (rqDestID, rqACD, rqASR) values (1, 150, 50)",
				"insert into vbRoutePercentage (rpcRouteID, rpcPercentage) values (1, 70)",
				"insert into vbRouteTimeSlot (rtsID, rtsRouteID, rtsDay, rtsFromHH, rtsFromMM, rtsToHH, rtsToMM) values (1, 1, 0, 8, 0, 17, 30)",
				"insert into vbPortabilityRoute (prRouteID, prRouteStatus) values (1, 1)",
				"insert into vbRouteCallerID (rcID, rcMinCallerIdLength, rcCallerIdStartPrefix, rcIncomingCallerIDStartPrefixes, rcMaxCallerIdLength) values (1, 8, '880', '91||92', 11)");
	}

	@Test
	void clientsTheirBalancesAndMultiRatePlans() {
		// Client 100's parent 300 and limit 100 come from Data.billing, and an unknown account
		// gives null.
		assertEquals(300, ClientRepository.getInstance().getClient(100).getParentAccountNo());
		assertEquals(100.0, ClientRepository.getInstance().getClient(100).getTotalLimit());
		assertTrue(ClientRepository.getInstance().getClient(100).getAuthByIP());
		assertNull(ClientRepository.getInstance().getClient(999));
		assertEquals(7, ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(100, "99", "10.0.0.9"));
		assertEquals(8, ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(100, "99", "10.0.0.1"));
		assertEquals(-1, ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(101, "99", "10.0.0.9"));
	}

	@Test
	void callingAndCallerIds() {
		// Type 1 codes are listed as origination IDs in row order, and type 2 codes as termination
		// IDs.
		assertEquals(List.of("99", "9988"), CallingIDRepository.getInstance().getOrgBothCallingIDList(100));
		assertEquals(List.of("77"), CallingIDRepository.getInstance().getTerBothCallingIDList(200));
		HashMap param = new HashMap();
		// The number starts with both 99 and 9988; the longer code wins and puts 9988 and account
		// 100 into param under the keys shown.
		assertTrue(CallingIDRepository.getInstance().getAccountID("99881234", param));
		assertEquals(100L, param.get("ACCOUNT_ID_ORG"));
		assertEquals("9988", param.get("CALLING_ID_CODE"));
		// Caller IDs match whole numbers, so 5550000 finds nothing and gives -1.
		assertEquals(101, CallerIDRepository.getInstance().getAccountID("5551234"));
		assertEquals(-1, CallerIDRepository.getInstance().getAccountID("5550000"));
	}

	@Test
	void pinsAndPinBatches() {
		assertEquals(102, PinRepository.getInstance().getAccountID("12345"));
		// The lookup ignores case: AB77 finds the row stored as Ab77.
		assertEquals(104, PinRepository.getInstance().getPinByPinNO("AB77").pinAccountID);
		assertEquals(-1, PinRepository.getInstance().getAccountID("00000"));
		assertTrue(PinBatchRepository.getInstance().getPinBatch(5).m_multiCallAllow);
		assertTrue(PinBatchRepository.getInstance().isIpAllowed(5, "10.1.1.2"));
		assertFalse(PinBatchRepository.getInstance().isIpAllowed(5, "10.1.1.3"));
		assertTrue(PinBatchRepository.getInstance().isIpAllowed(6, "10.1.1.3"));
		// The argument has the form batch;gateway address, and batch 5 is bound only to gateway 4.
		assertTrue(GatewayPinBatchRepository.getInstance().checkGateway("5;" + Data.nas(4)));
		assertFalse(GatewayPinBatchRepository.getInstance().checkGateway("5;" + Data.nas(5)));
		// Access number 18005550100 is DID calling card 1, tied to batch 5 through
		// vbAccessNumberPinBatch.
		assertTrue(AccessNumberPinBatchRepository.getInstance().checkAccessNumberValidity("5;18005550100"));
		assertFalse(AccessNumberPinBatchRepository.getInstance().checkAccessNumberValidity("6;18005550100"));
	}

	@Test
	void thePinSuffixSearchStepsThroughTheMatchingPins() {
		PinRepository pins = PinRepository.getInstance();
		// A null start gives the smallest match; passing it back steps to 99345, and passing that
		// back gives nothing.
		assertEquals("12345", pins.getPinBySuffix("345", null));
		assertEquals("99345", pins.getPinBySuffix("345", "12345"));
		assertNull(pins.getPinBySuffix("345", "99345"));
		// An empty start acts like null; the pin comes back lowercased as ab77 even though the
		// suffix was given as B77.
		assertEquals("ab77", pins.getPinBySuffix("B77", ""));
		assertNull(pins.getPinBySuffix("8", null));
		// Pin 7001 from Data.billing is found when the whole pin is used as the suffix.
		assertEquals("7001", pins.getPinBySuffix("7001", null));
	}

	@Test
	void ratesSlotsAndRatePlansMarkingTheSupersededRateExpired() throws Exception {
		HashMap param = new HashMap();
		// Rows 10 and 11 both rate destination 8801, and the later effective date 2000 wins,
		// giving rate 5; the longest matching code, 8801 rather than 880, goes into param.
		assertEquals(5, RatePlanRepository.getInstance().getRateID(1, "8801711000", param));
		assertEquals("8801", param.get("DESTINATION_CODE"));
		// 880211000 matches only 880, giving rate 1, and plan 2 rates 8801711000 with rate 2;
		// those rows come from Data.billing.
		assertEquals(1, RatePlanRepository.getInstance().getRateID(1, "880211000", new HashMap()));
		assertEquals(2, RatePlanRepository.getInstance().getRateID(2, "8801711000", new HashMap()));
		// The tax comes from the plan row updated to 15, not from crTaxPercentage of either rate.
		assertEquals(15.0, RatePlanRepository.getInstance().getTaxPercentage(1));
		assertEquals(1.2, RateRepository.getInstance().getRate(1).getFlatRate());
		assertEquals(60, RateRepository.getInstance().getRate(1).getFirstInterval());
		assertEquals(0.9, SlottedRateRepository.getInstance().getSlottedDTOListByRateID(4).get(0).m_slotRate);
		// Loading marks the superseded row 10 with status 3 and stamps vbDestinationRatePlan in
		// vbSequencer; both are read with Db.poll.
		assertEquals("3", Db.poll("select drpDestRateStatus from vbDestinationRatePlan where drpID = 10 and drpDestRateStatus = 3"));
		assertTrue(Db.poll("select table_LastModificationTime from vbSequencer where table_name = 'vbDestinationRatePlan' and table_LastModificationTime > 0") != null);
	}

	@Test
	void destinations() {
		assertEquals("880", DestinationRepository.getInstance().getDestination(1).m_destinationCode);
		assertEquals(2, DestinationRepository.getInstance().getDestination("8801").m_destinationID);
		// The longest code that prefixes the number is returned, 8801 rather than 880, and the
		// longest code has 4 characters.
		assertEquals("8801", DestinationRepository.getInstance().getDestCodeForDialedNumber("8801711000"));
		assertEquals(4, DestinationRepository.getInstance().getMaxDestinationCodeLength());
	}

	@Test
	void aFullReloadKeepsOnlyWhatTheTableHolds() throws Exception {
		// Gateway 9 is added after the cache was loaded, so it becomes visible only through the
		// explicit full reload.
		Db.exec("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9, '10.0.0.9', 2, 200, 0)");
		GatewayRepository.getInstance().reload(true);
		assertEquals(200, GatewayRepository.getInstance().getGateway(9).getAccountID());
		Db.exec("update vbGtway set gtIsDeleted = 1 where gtGatewayID = 9");
		// Once the row is flagged deleted, a full reload drops it from both the ID lookup and the
		// address lookup.
		GatewayRepository.getInstance().reload(true);
		assertNull(GatewayRepository.getInstance().getGateway(9));
		assertNull(GatewayRepository.getInstance().getGateway("10.0.0.9", 0, 2));
		// A full reload of the prefix routes keeps route 1's single prefix.
		PrefixBasedRouteReposity.getInstance().reload(true);
		assertEquals(List.of("99"), PrefixBasedRouteReposity.getInstance().getRoutePrefixList(1));
	}

	@Test
	void gatewaysTheirCategoriesAndNonProxyAddresses() {
		assertEquals(100, GatewayRepository.getInstance().getGateway("10.0.0.1", 5060, 1).getAccountID());
		assertEquals(200, GatewayRepository.getInstance().getGateway("10.0.0.3", 5060, 2).getAccountID());
		assertNull(GatewayRepository.getInstance().getGateway("10.0.0.3", 5070, 2));
		assertEquals("10.0.0.2", GatewayRepository.getInstance().getGateway(2).getGatewayIP());
		// The category row for gateway 2 is found through that gateway's address, 10.0.0.2.
		assertEquals(1, ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP("10.0.0.2").m_gatewayType);
		assertEquals(5, ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByAccountID(300).m_gatewayType);
		// Only addresses listed in vbNonProxyIp give true.
		assertTrue(NonMediaProxyIPRepository.getInstance().getProxyMediaStatusByIP("10.3.3.3"));
		assertFalse(NonMediaProxyIPRepository.getInstance().getProxyMediaStatusByIP("10.0.0.1"));
	}

	@Test
	void didsAndAccessNumbers() {
		assertEquals(9, DIDCallingCardRepository.getInstance().getDIDCallingCardDTO("18005550100").sellingRateID);
		assertEquals(List.of("10.2.2.2"), DIDCallingCardRepository.getInstance().getDIDCallingCardDTO("18005550100").getDIDAllowedIPs());
		assertEquals(0.05, DIDRateRepository.getInstance().getDIDRateByID(9).cost);
		assertEquals(List.of(100L), DIDRepository.getInstance().getTargetClientAccountIDListByDIDNO("18005550111"));
		assertEquals("18005550111", DIDRepository.getInstance().getDIDNOByAccountID(100));
		assertEquals(1, OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo("18005550122").didID);
		// Outgoing DID 2 for client 100 maps to rate 9, and DID 1 has one client row.
		assertEquals(9, OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(2, 100).rateID);
		assertEquals(1, OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidID(1).size());
	}

	@Test
	void anOutgoingDidClientMovedToAnotherAccountAndThenDeletedIsGone() throws Exception {
		// The stamp is a minute in the future so that the incremental reload below picks up the
		// new row.
		long stamp = System.currentTimeMillis() + 60000;
		OutgoingDIDClientRepository clients = OutgoingDIDClientRepository.getInstance();
		Db.exec("insert into vbDIDOutgoingClient (ogcID, ogcDIDID, ogcAccountID, ogcAssignedNumber, ogcStatus, ogcLastModificationTime) values (3, 2, 101, '5550144', 1, " + stamp + ")");
		clients.reload(false);
		assertEquals(3, clients.getDIDOutgoingDTOByDidAndClientID(2, 101).outgoingclienttableID);
		// The row moves from account 101 to 300 and is then deleted; after the incremental
		// reloads, neither account still has it.
		Db.exec("update vbDIDOutgoingClient set ogcAccountID = 300 where ogcID = 3");
		clients.reload(false);
		Db.exec("update vbDIDOutgoingClient set ogcIsDeleted = 1 where ogcID = 3");
		clients.reload(false);
		assertNull(clients.getDIDOutgoingDTOByDidAndClientID(2, 101));
		assertNull(clients.getDIDOutgoingDTOByDidAndClientID(2, 300));
	}

	@Test
	void packagesTheirGroupsVendorsAndNumbers() throws Exception {
		assertEquals("talk100", PackageRepository.getInstance().getPackageDTOByID(1).packageName);
		assertEquals(3, PackageGroupRepository.getInstance().getPackageGroupDTOByID(1).packageVendorID);
		assertEquals(3, PackageVendorRepository.getInstance().getVendorIDByClientID(300));
		assertEquals("vendoruser", VendorSpecificUserInfoRepository.getInstance().getVendorSpecificDTOByClientAndVendorID(3, 100).userName);
		// Allowed destinations are listed in row order, 1 then 2.
		assertEquals(List.of(1L, 2L), MinutePackageAllowedCodeRepository.getInstance().getAllowedDestinationListByPackageID(1));
		assertEquals(100, ClientPackageRepository.getInstance().getClientPackageDTOByHistoryID(1).pkgClientAccountID);

		ClientRepository.getInstance();
		ClientPackageNumberRepository.getInstance().addNumberToClientPackage(1, "8801711666");
		// Waits for allowedPhoneNumberMap to become non-null, checking every 100 ms for at most
		// 200 tries, about 20 s.
		for (int i = 0; i < 200 && ClientPackageRepository.getInstance().getClientPackageDTOByHistoryID(1).allowedPhoneNumberMap == null; i++) {
			Thread.sleep(100);
		}
		// The added number is stored as both key and value.
		assertEquals(java.util.Map.of("8801711666", "8801711666"), ClientPackageRepository.getInstance().getClientPackageDTOByHistoryID(1).allowedPhoneNumberMap);
	}

	@Test
	void partitionsVoiceMailFriendsForwardsAndSpeedDials() {
		// Pin 7001 belongs to client 101, whose parent 300 has reseller partition 1 naming the SIP
		// server.
		assertEquals("sip.partition.one", PartitionRepository.getInstance().getPartitionServerNameByPinNo("7001"));
		assertTrue(VoiceMailRepository.getInstance().voiceMailExists(100));
		// All three flags come from vuWhenToForwardToVoiceMail 65537 in load.
		assertTrue(VoiceMailRepository.getInstance().getVmuser(100).voiceMailWhenUnreachable);
		assertFalse(VoiceMailRepository.getInstance().getVmuser(100).voiceMailWhenUnAnswered);
		assertTrue(VoiceMailRepository.getInstance().getVmuser(100).voiceMailWhenBusy);
		// FNF numbers are kept per client, so client 101 does not share client 100's number.
		assertTrue(FNFRepository.getInstance().isFNFNumberForClient(100, "8801711222"));
		assertFalse(FNFRepository.getInstance().isFNFNumberForClient(101, "8801711222"));
		assertEquals("8801711333", ForwardRepository.getInstance().getForwardedNumberForClient(100));
		// Client 101's forward has status 0, so no number is returned.
		assertNull(ForwardRepository.getInstance().getForwardedNumberForClient(101));
		assertEquals("8801711555", SpeedDialRepository.getInstance().getSpeedDialNumberByClientAndDialCode(100, "1"));
	}

	@Test
	void routesAndTheirPrefixesTranslationsFailoverCodesQualityShareSlotsPortabilityAndCallerIds() {
		// Route 1 for client 100 on switch 100 and destination 1 ends at gateway 3 on port 5060.
		assertEquals(3, RouteRepository.getInstance().getRouteByClientSwitchID(100, 100, 1).get(0).getTerminatingGWID());
		assertEquals(5060, RouteRepository.getInstance().getRouteDTOByID(1).getTerminatingPort());
		assertTrue(PrefixBasedRouteReposity.getInstance().isRouteValidForPrefix(1, "99"));
		assertFalse(PrefixBasedRouteReposity.getInstance().isRouteValidForPrefix(1, "88"));
		// Looking up "0" finds client 100's translation, whose incoming prefix is 00.
		assertEquals(100, PrefixTranslationRepository.getInstance().getTranslationByPrefix("0").get(0).getAccountID());
		assertEquals("00", PrefixTranslationRepository.getInstance().getTranslationByAccountID(100).get(0).getIncomingPrefix());
		assertTrue(StopFailOverCodesRepository.getInstance().getStopFailOverStatusByCode(17));
		assertFalse(StopFailOverCodesRepository.getInstance().getStopFailOverStatusByCode(18));
		assertEquals(40, RouteLCRRepository.getInstance().getByDestinationID(1L).asr);
		// The stored ACD of 150 reads as 1.5, so it is divided by 100 on load.
		assertEquals(1.5, RouteQualityRepository.getInstanceOf().getByDestID(1).rqACD);
		assertEquals(70, RoutePercentageRepository.getInstance().getPercentageByRouteID(1));
		// The slot from 8:00 to 17:30 on day 0 keeps its end hour, 17.
		assertEquals(17, TimeBasedRouteRepository.getInstance().getTimeSlotDTOListByRouteID(1).get(0).m_slotEndHour);
		// Portability status 1 from vbPortabilityRoute and the caller-ID prefixes split on '||'
		// into 91 and 92 both end up on route 1.
		assertEquals(1, RouteRepository.getInstance().getRouteDTOByID(1).enabledPortability);
		assertEquals(List.of("91", "92"), List.of(RouteRepository.getInstance().getRouteDTOByID(1).incomingCallerIDPrefixes));
	}
}
