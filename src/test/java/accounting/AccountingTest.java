/*
 * Sends Accounting-Request packets straight to the processor with a NAS address and its shared
 * secret, then checks the RADIUS reply code (5 is Accounting-Response, null is no reply) and the
 * rows left in the database. load prepares the data once for all tests: it sets configuration row
 * 22, gives client 100 the calling ID 99 and starts the failed-call thread. Because the tests
 * share that state, each one uses its own session IDs and dialled numbers.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Radius.attr;
import static support.Radius.cisco;
import static support.Radius.ip;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.RadiusAccountingRequestProcessor;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;

import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Data;
import support.Db;
import support.Radius;

/**
 * Accounting-Requests through RadiusAccountingRequestProcessor, as the accounting worker hands
 * them on.
 */
class AccountingTest {

	/**
	 * Suffix of the CDR tables: the count of whole 30-day periods since the epoch, so
	 * 1,700,000,000,000 ms / 2,592,000,000 = 655 gives "_655".
	 */
	static final String PERIOD = "_" + (System.currentTimeMillis() / (30L * 24 * 60 * 60 * 1000));
	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@BeforeAll
	static void load() throws Exception {
		Db.reset();
		Data.billing();
		Db.exec("insert into vbRadiusConfiguration (configurationID, configurationValue) values (22, '1')",
				"insert into vbCallingID (ciCallingIDID, ciAccountID, ciCallingIDCode, ciCallingIDType) values (1, 100, '99', 1)");
		RadiusFailedCallProcessorThread.getInstance().start();
	}

	/**
	 * Puts Acct-Status-Type (40) and Acct-Session-Id (44) first, signs the packet with Data.SECRET
	 * and processes it with the secret SharedSecret holds for nas; statusType 1 is Start, 2 Stop,
	 * 3 Interim-Update, 7 On and 8 Off.
	 */
	static DatagramPacket send(String nas, int statusType, String session, byte[]... more) throws Exception {
		List<byte[]> attributes = new ArrayList<byte[]>(Arrays.asList(attr(40, statusType), attr(44, session)));
		attributes.addAll(Arrays.asList(more));
		DatagramPacket request = Radius.accounting(Data.SECRET, attributes.toArray(new byte[0][]));
		return new RadiusAccountingRequestProcessor().processAccountingRequest(request, nas, SharedSecret.getInstance().getSharedSecret(nas));
	}

	static byte[][] call(String number, String remoteAddress, int seconds) throws Exception {
		long disconnect = System.currentTimeMillis() - 5000;
		List<byte[]> a = new ArrayList<byte[]>(Arrays.asList(attr(1, "user"), attr(30, number), attr(31, "5551"), ip(4, "10.0.0.2"),
				cisco(29, "h323-disconnect-time=" + TIME.format(new Date(disconnect))), cisco(30, "h323-disconnect-cause=10")));
		if (remoteAddress != null) {
			a.add(cisco(23, "h323-remote-address=" + remoteAddress));
		}
		if (seconds > 0) {
			// The connect time is set that many seconds before the disconnect, so 90 gives a
			// connect 95 s ago; seconds 0 leaves it out, which marks a call that never connected.
			a.add(cisco(28, "h323-connect-time=" + TIME.format(new Date(disconnect - seconds * 1000L))));
		}
		return a.toArray(new byte[0][]);
	}

	/**
	 * Returns one column of the CDR row for that session, or null when there is none, as the test
	 * for row 22 relies on.
	 */
	static String cdr(String column, String session) throws Exception {
		return Db.string("select " + column + " from vbSuccessfulCDR" + PERIOD + " where acctSessionID = '" + session + "'");
	}

	static double balance(long account) throws Exception {
		return Db.number("select cbBalance from vbClientBalance where cbAccountID = " + account);
	}

	@Test
	void startInterimAndOnOffAreAnsweredAndTrackTheRunningCall() throws Exception {
		String cisco = Data.nas(4);
		assertEquals(5, Radius.code(send(cisco, 1, "start-1", call("8801711000", "10.0.0.1", 0))));
		assertEquals("100", Db.string("select orgClientAccountID from vbRunningCall where acctSessionId = 'start-1'"));

		// Backdates the row so the interim update has to move acctUpdateTime visibly past 1.
		Db.exec("update vbRunningCall set acctUpdateTime = 1 where acctSessionId = 'start-1'");
		assertEquals(5, Radius.code(send(cisco, 3, "start-1", call("8801711000", "10.0.0.1", 0))));
		assertTrue(Db.number("select acctUpdateTime from vbRunningCall where acctSessionId = 'start-1'") > 1);

		// Accounting-On and Accounting-Off carry only a session ID and still get a reply.
		assertEquals(5, Radius.code(send(cisco, 7, "on")));
		assertEquals(5, Radius.code(send(cisco, 8, "off")));
	}

	@Test
	void aStartWithOnlyItsSetupTimeKeepsThatTimeAndItsOriginatingPrefix() throws Exception {
		long setup = System.currentTimeMillis() - 60000;
		assertEquals(5, Radius.code(send(Data.nas(7), 1, "start-2", attr(1, "user"), attr(30, "998801711000"), cisco(23, "h323-remote-address=10.0.0.1"),
				cisco(25, "h323-setup-time=" + TIME.format(new Date(setup)) + ".123456"))));
		// The seconds of the setup time are kept and the first three digits of the six-digit
		// fraction become milliseconds: a setup of 1,000,500 ms is stored as 1,000,000 + 123.
		assertEquals(setup / 1000 * 1000 + 123, (long) Db.number("select setupTime from vbRunningCall where acctSessionId = 'start-2'"));
		// The number 998801711000 starts with client 100's calling ID 99, which goes to
		// incomingCallingID and leaves 8801711000 as the called number.
		assertEquals("99", Db.string("select incomingCallingID from vbRunningCall where acctSessionId = 'start-2'"));
		assertEquals("8801711000", Db.string("select calledStationID from vbRunningCall where acctSessionId = 'start-2'"));
	}

	@Test
	void aConnectedStopIsRatedChargedOnceUpTheResellerChainAndEndsTheRunningCall() throws Exception {
		String cisco = Data.nas(4);
		double client = balance(100), reseller = balance(300);
		send(cisco, 1, "call-1", call("8801711001", "10.0.0.1", 0));
		assertNotNull(Db.string("select ID from vbRunningCall where acctSessionId = 'call-1'"));

		// Connected for 90 s and billed as 120 s, that is two 60-second steps at 1.2 = 2.4,
		// charged to client 100.
		assertEquals(5, Radius.code(send(cisco, 2, "call-1", call("8801711001", "10.0.0.1", 90))));
		assertEquals("100", cdr("orgClientAccountID", "call-1"));
		assertEquals("200", cdr("terClientAccountID", "call-1"));
		assertEquals("880", cdr("orgDestCode", "call-1"));
		assertEquals("120", cdr("orgBilledDuration", "call-1"));
		assertEquals(2.4, Double.parseDouble(cdr("orgBilledAmount", "call-1")), 1e-9);
		assertEquals(0.6, Double.parseDouble(cdr("terBilledAmount", "call-1")), 1e-9);
		assertEquals(client - 2.4, balance(100), 1e-9);
		String cdrID = cdr("cdrID", "call-1");
		// Reseller 300 above client 100 gets its own CDR for the same cdrID, 1.2 for this call,
		// and that amount comes off its balance.
		assertEquals(1.2, Db.number("select orgBilledAmount from vbResellerCDR" + PERIOD + " where CDRID = " + cdrID + " and resellerAccountID = 300 and childAccountID = 100"), 1e-9);
		assertEquals(reseller - 1.2, balance(300), 1e-9);
		assertNull(Db.string("select ID from vbRunningCall where acctSessionId = 'call-1'"));

		// A repeated stop for the same session gets a reply but neither charges again nor writes a
		// second CDR.
		assertEquals(5, Radius.code(send(cisco, 2, "call-1", call("8801711001", "10.0.0.1", 90))));
		assertEquals(client - 2.4, balance(100), 1e-9);
		assertEquals(reseller - 1.2, balance(300), 1e-9);
		assertEquals("1", Db.string("select count(*) from vbSuccessfulCDR" + PERIOD + " where acctSessionID = 'call-1'"));
	}

	@Test
	void aStopThatNeverConnectedIsWrittenAsAFailedCall() throws Exception {
		// With no connect time, the stop goes to vbFailedCDR, which is read with Db.poll rather
		// than Db.string.
		assertEquals(5, Radius.code(send(Data.nas(4), 2, "failed-1", call("8801711002", "10.0.0.1", 0))));
		assertEquals("100", Db.poll("select orgClientAccountID from vbFailedCDR" + PERIOD + " where acctSessionID = 'failed-1'"));
		assertEquals("880", Db.string("select orgDestCode from vbFailedCDR" + PERIOD + " where acctSessionID = 'failed-1'"));
	}

	@Test
	void aStopWithoutRemoteAddressIsRecordedFromTheNasAddress() throws Exception {
		byte[][] stop = call("8801711003", null, 30);
		// User-Name 7001 replaces "user", so client 101 is found by pin, and no remote address is
		// sent.
		stop[0] = attr(1, "7001");
		assertEquals(5, Radius.code(send(Data.nas(4), 2, "port-1", stop)));
		assertEquals("101", cdr("orgClientAccountID", "port-1"));
		assertEquals("10.0.0.2", com.zenratix.utils.IPConvert.longToString(Long.parseLong(cdr("nasIPAddress", "port-1"))));
		// 30 s rounds up to one 60-second step at 1.2, so 100 - 1.2 = 98.8.
		assertEquals(98.8, balance(101), 1e-9);
	}

	@Test
	void nexToneAnswerAndOriginateLegsArePairedIntoOneCdr() throws Exception {
		String nextone = Data.nas(13);
		byte[][] leg = call("8801711004", "10.0.0.1", 60);
		byte[] conf = cisco(1, "h323-incoming-conf-id=conf-13");
		assertEquals(5, Radius.code(send(nextone, 2, "leg-a", concat(leg, conf, cisco(26, "h323-call-origin=answer")))));
		leg = call("8801711004", "10.0.0.2", 60);
		assertEquals(5, Radius.code(send(nextone, 2, "leg-o", concat(leg, conf, cisco(26, "h323-call-origin=originate")))));
		// The paired CDR is stored under the conf ID, not under either leg's session ID.
		assertEquals("100", Db.poll("select orgClientAccountID from vbSuccessfulCDR" + PERIOD + " where acctSessionID = 'conf-13'"));
		assertEquals("200", cdr("terClientAccountID", "conf-13"));
		// Waits before checking that neither leg is still held in vbStopAnswerRequest or
		// vbStopOriginateRequest.
		Thread.sleep(500);
		assertEquals("0", Db.string("select count(*) from vbStopAnswerRequest"));
		assertEquals("0", Db.string("select count(*) from vbStopOriginateRequest"));
	}

	@Test
	void aNexToneStopThatCannotBeStoredGetsNoReplyAndOneWithoutACauseIsStored() throws Exception {
		String nextone = Data.nas(13);
		byte[][] leg = concat(call("8801711006", "10.0.0.2", 60), cisco(26, "h323-call-origin=originate"), cisco(1, "h323-incoming-conf-id=conf-bad"));
		// Index 5 is the disconnect cause from call(); a non-numeric cause gets no reply and
		// stores nothing.
		leg[5] = cisco(30, "h323-disconnect-cause=zz");
		assertNull(send(nextone, 2, "leg-bad", leg));
		assertEquals("0", Db.string("select count(*) from vbStopOriginateRequest where sessionID = 'conf-bad'"));
		// Putting Service-Type (6) in that slot leaves no cause at all, and the leg is then stored
		// with cause -1.
		leg[5] = attr(6, "1");
		assertEquals(5, Radius.code(send(nextone, 2, "leg-bad", leg)));
		assertEquals("-1", Db.string("select disconnectCauseCode from vbStopOriginateRequest where sessionID = 'conf-bad'"));
	}

	@Test
	void mvtsOnlyAnswersTheLegConfigurationRow22Skips() throws Exception {
		String mvts = Data.nas(6);
		byte[][] leg = call("8801711005", "10.0.0.1", 60);
		// With row 22 set in load, an originate leg gets a reply but writes no CDR, while the
		// answer leg of the same call writes one.
		assertEquals(5, Radius.code(send(mvts, 2, "mvts-o", concat(leg, cisco(26, "h323-call-origin=originate")))));
		assertNull(cdr("cdrID", "mvts-o"));
		assertEquals(5, Radius.code(send(mvts, 2, "mvts-a", concat(leg, cisco(26, "h323-call-origin=answer")))));
		assertNotNull(cdr("cdrID", "mvts-a"));
	}

	@Test
	void aRequestWithAWrongAuthenticatorOrNoSharedSecretGetsNoReply() throws Exception {
		// Signed with a different secret from the one checked, so the authenticator does not
		// match.
		DatagramPacket request = Radius.accounting("wrong", attr(40, 7), attr(44, "x"));
		assertNull(new RadiusAccountingRequestProcessor().processAccountingRequest(request, Data.nas(4), Data.SECRET));
		assertNull(SharedSecret.getInstance().getSharedSecret("127.0.9.9"));
		assertNull(new RadiusAccountingRequestProcessor().processAccountingRequest(Radius.accounting(Data.SECRET, attr(40, 7)), "127.0.9.9", null));
	}

	/**
	 * Appends extra attributes after a call's six, so indexes 0 to 5 keep their meaning.
	 */
	static byte[][] concat(byte[][] a, byte[]... b) {
		List<byte[]> all = new ArrayList<byte[]>(Arrays.asList(a));
		all.addAll(Arrays.asList(b));
		return all.toArray(new byte[0][]);
	}
}
