/*
 * Checks that running calls whose last Start or Interim-Update is older than the interval in
 * configuration row 5 are deleted, and that a deleted session can start again.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.Radius.attr;
import static support.Radius.cisco;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.RadiusAccountingRequestProcessor;

import org.junit.jupiter.api.Test;

import support.Data;
import support.Db;
import support.Radius;

class RunningCallPurgeTest {

	/**
	 * Sends one Start or Interim-Update from NAS type 7 and ignores the reply.
	 */
	static void send(int statusType, String session, String number) throws Exception {
		String nas = Data.nas(7);
		new RadiusAccountingRequestProcessor().processAccountingRequest(Radius.accounting(Data.SECRET, attr(40, statusType), attr(44, session),
				attr(1, "user"), attr(30, number), cisco(23, "h323-remote-address=10.0.0.1")), nas, SharedSecret.getInstance().getSharedSecret(nas));
	}

	@Test
	void runningCallsNotRefreshedWithinTheIntervalOfRow5AreDeleted() throws Exception {
		// Resets the data here because this class has no @BeforeAll and needs row 5 set to 1.
		Db.reset();
		Data.billing();
		Db.exec("update vbRadiusConfiguration set configurationValue = '1' where configurationID = 5");
		send(1, "stale", "8801711100");
		send(1, "refreshed", "8801711101");
		assertEquals("2", Db.string("select count(*) from vbRunningCall"));
		// Eight interim updates 400 ms apart span about 3.2 s, which keeps "refreshed" recent
		// while "stale" ages past the interval.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(400);
			send(3, "refreshed", "8801711101");
		}
		assertEquals("[refreshed]", Db.strings("select acctSessionId from vbRunningCall").toString());
		// A new Start brings the deleted session back; ordering by ID makes the list order fixed.
		send(1, "stale", "8801711100");
		assertEquals("[refreshed, stale]", Db.strings("select acctSessionId from vbRunningCall order by acctSessionId").toString());
	}
}
