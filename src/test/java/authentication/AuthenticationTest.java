package authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Radius.attr;
import static support.Radius.cisco;

import com.zenratix.authentication.RadiusAuthenticationRequestProcessor;

import java.net.DatagramPacket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Data;
import support.Db;
import support.Radius;

/**
 * Access-Requests through RadiusAuthenticationRequestProcessor, as the authentication worker hands
 * them on once the licence check has passed. PIN client 101 and IP client 100 have a balance of 100
 * at 1.2 per minute in whole minutes: 4980 seconds of talk time.
 */
class AuthenticationTest {

	static final String NUMBER = "8801711000";

	@BeforeAll
	static void load() throws Exception {
		Db.reset();
		Data.billing();
		// Client 103 has balance 0 and client 104 has status 2, both used by the refusal test;
		// client 105 is reached through its gateway at 10.0.0.5.
		Db.exec("insert into vbClient (clAccountID, clCustomerType, clRatePlanID, clAuthenticationType, clStatus) values "
						+ "(102, 1, 1, 1, 1), (103, 1, 1, 1, 1), (104, 1, 1, 1, 2), (105, 1, 1, 16842752, 1)",
				"insert into vbClientBalance (cbAccountID, cbBalance) values (102, 100), (103, 0), (104, 100), (105, 100)",
				"insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (5, '10.0.0.5', 1, 105, 0)",
				"insert into vbCallingID (ciCallingIDID, ciAccountID, ciCallingIDCode, ciCallingIDType) values (1, 105, '99', 1)",
				"insert into vbPin (pinID, pinAccountID, pinNO, pinBatchID, pinLastModificationTime) values (2, 102, '7002', 5, 1), (3, 103, '7003', -1, 1), (4, 104, '7004', -1, 1)",
				"insert into vbPinBatch (pbID) values (5)",
				"insert into vbGatewayPinBatch (gpbPinBatchID, gpbGatewayID) values (5, 10)",
				"insert into vbDestination (dtDestID, dtDestCode) values (2, 'SMS880')",
				"insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpEffectiveDate) values (4, 2, 1, 1, 1000)");
	}

	static DatagramPacket ask(int nasType, byte[]... attributes) throws Exception {
		// Every request is checked with Data.SECRET from the address Data.nas gives for the type.
		return new RadiusAuthenticationRequestProcessor().processAuthenticationRequest(Radius.access(attributes), Data.nas(nasType), Data.SECRET);
	}

	static List<String> accepted(int nasType, byte[]... attributes) throws Exception {
		DatagramPacket reply = ask(nasType, attributes);
		// The message carries the reply attributes so a wrong code shows what actually came back.
		assertEquals(2, Radius.code(reply), "NAS type " + nasType + ": " + Radius.values(reply));
		return Radius.values(reply);
	}

	static List<String> rejected(int nasType, byte[]... attributes) throws Exception {
		DatagramPacket reply = ask(nasType, attributes);
		assertEquals(3, Radius.code(reply), "NAS type " + nasType + ": " + Radius.values(reply));
		return Radius.values(reply);
	}

	/**
	 * A pin call: the pin as User-Name, the dialled number as Called-Station-Id and a calling
	 * number.
	 */
	static byte[][] pinCall(String pin, String number) {
		return new byte[][] { attr(1, pin), attr(30, number), attr(31, "5551") };
	}

	static byte[][] ipCall(String number) {
		return new byte[][] { attr(1, "ipuser"), attr(30, number), attr(31, "5551"), cisco(23, "h323-remote-address=10.0.0.1") };
	}

	@Test
	void quintumAuthorisesWithCreditTime() throws Exception {
		for (int type : new int[] { 1, 2, 12 }) {
			// NAS types 1, 2 and 12 all answer with the h323-credit-time attribute.
			assertTrue(accepted(type, pinCall("7001", NUMBER)).contains("h323-credit-time=4980"));
		}
	}

	@Test
	void gnuGkAuthorisesWithSessionTimeout() throws Exception {
		// Type 3 gives the same seconds as Session-Timeout, attribute 27.
		assertTrue(accepted(3, pinCall("7001", NUMBER)).contains("27=4980"));
	}

	@Test
	void ciscoAuthorisesWithCreditTime() throws Exception {
		for (int type : new int[] { 4, 10, 11 }) {
			// Each type dials its own number built from the type, such as 88017114 for type 4, all
			// under destination 880.
			assertTrue(accepted(type, ipCall("8801711" + type)).contains("h323-credit-time=4980"));
		}
	}

	@Test
	void mvtsAuthorisesANumberRequestWithCreditTime() throws Exception {
		for (int type : new int[] { 5, 6 }) {
			// These types are sent a request marked xpgk-request-type=number.
			List<String> reply = accepted(type, attr(1, "7001"), attr(30, NUMBER), attr(31, "5551"), cisco(1, "xpgk-request-type=number"));
			assertTrue(reply.contains("h323-credit-time=4980"), reply.toString());
		}
	}

	@Test
	void serAuthorisesWithSessionTimeout() throws Exception {
		assertTrue(accepted(7, ipCall(NUMBER)).contains("27=4980"));
	}

	@Test
	void asteriskAuthorisesWithCreditTime() throws Exception {
		assertTrue(accepted(8, pinCall("7001", NUMBER)).contains("h323-credit-time=4980"));
	}

	@Test
	void sipspAuthorisesWithCreditTime() throws Exception {
		assertTrue(accepted(9, pinCall("7001", NUMBER)).contains("h323-credit-time=4980"));
	}

	@Test
	void nexToneAuthorisesWithCreditTime() throws Exception {
		assertTrue(accepted(13, pinCall("7001", NUMBER)).contains("h323-credit-time=4980"));
	}

	@Test
	void smsServerAuthorisesTheSmsDestination() throws Exception {
		List<String> reply = accepted(15, pinCall("7001", NUMBER));
		// The SMS destination added in load is rated, and only the figure 4980 is looked for
		// anywhere in the reply.
		assertTrue(reply.toString().contains("4980"), reply.toString());
	}

	@Test
	void aRequestWithoutANumberAuthenticatesTheUser() throws Exception {
		// Without a Called-Station-Id the user is only authenticated, and the balance is reported
		// as credit amount 100.00.
		assertTrue(accepted(4, attr(1, "7001"), attr(31, "5551")).contains("h323-credit-amount=100.00"));
		for (int type : new int[] { 7, 8, 9, 15 }) {
			accepted(type, attr(1, "7001"), attr(31, "5551"));
		}
		rejected(4, attr(1, "9999"), attr(31, "5551"));
		assertTrue(accepted(4, attr(1, "ipuser"), attr(31, "5551"), cisco(23, "h323-remote-address=10.0.0.5")).contains("h323-credit-amount=100.00"));
	}

	@Test
	void callsAreRefusedForAnUnknownUserNoBalanceABlockedClientOrANumberWithoutRate() throws Exception {
		// Return codes: 1 for an unknown pin, 4 for balance 0, 7 for client status 2, and 21 for a
		// number with no destination rate.
		assertTrue(rejected(4, pinCall("9999", NUMBER)).contains("h323-return-code=1"));
		assertTrue(rejected(4, pinCall("7003", NUMBER)).contains("h323-return-code=4"));
		assertTrue(rejected(4, pinCall("7004", NUMBER)).contains("h323-return-code=7"));
		assertTrue(rejected(4, pinCall("7001", "4471234")).contains("h323-return-code=21"));
	}

	@Test
	void aPinOfABatchIsOnlyAuthorisedOnTheGatewaysOfItsBatch() throws Exception {
		// Pin 7002 is in batch 5, which is bound only to gateway 10, so type 4 refuses it and type
		// 10 accepts it.
		rejected(4, pinCall("7002", NUMBER));
		accepted(10, pinCall("7002", NUMBER));
	}

	@Test
	void noCallIsAuthorisedOnceTheTotalCallLimitOfRow19IsReached() throws Exception {
		// Fills vbRunningCall with 1001 rows, IDs 1000000 to 1001000, so the limit in
		// configuration row 19 is reached.
		Db.exec("insert into vbRunningCall (ID) select seq from seq_1000000_to_1001000");
		try {
			assertTrue(rejected(4, pinCall("7001", "8801711999")).contains("h323-return-code=99"));
		} finally {
			// The rows are removed even on failure so that later tests in the class are not
			// refused.
			Db.exec("delete from vbRunningCall where ID >= 1000000");
		}
		// Once below the limit again, the same call is accepted.
		accepted(4, pinCall("7001", "8801711999"));
	}
}
