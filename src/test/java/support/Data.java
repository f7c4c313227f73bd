/*
 * Inserts the reference rows that the billing, routing and server tests share. These are three
 * rate plans for destination 880 at 1.2, 0.6 and 0.3 per 60-second first and increment interval,
 * the four accounts with their balances, the PIN, three gateways, and one shared-secret row per
 * sending address. It uses fixed ids and deletes nothing, so it expects a freshly reset database.
 */
package support;

/**
 * Reference data of a small carrier: reseller 300 above client 100 (authenticated by the IP of its
 * gateway 10.0.0.1), PIN client 101 (PIN 7001), terminating client 200 behind gateway 10.0.0.2 (any
 * port) and 10.0.0.3 port 5060, and destination 880 rated 1.2 per minute for the clients, 0.6 for the reseller and
 * 0.3 for the terminating side, in whole minutes. NAS of type t sends from 127.0.1.t, and the
 * switch 127.0.0.1 is of type 5 (SVI); all with the secret "secret".
 */
public class Data {

	/**
	 * Every shared-secret row uses this value, and Radius.accounting signs requests with it.
	 */
	public static final String SECRET = "secret";

	public static String nas(int type) {
		// Type 3 gives 127.0.1.3.
		return "127.0.1." + type;
	}

	public static void billing() throws Exception {
		Db.exec("insert into vbRatePlan (rpID) values (1), (2), (3)",
				"insert into vbDestination (dtDestID, dtDestCode, dtDestName) values (1, '880', 'Bangladesh')",
				"insert into vbCallRate (crCallRateID, crFlatRate, crFirstInterval, crIncrementInterval) values (1, 1.2, 60, 60), (2, 0.6, 60, 60), (3, 0.3, 60, 60)",
				"insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpEffectiveDate) values (1, 1, 1, 1, 1000), (2, 1, 2, 2, 1000), (3, 1, 3, 3, 1000)",
				"insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clTerRatePlan, clAuthenticationType) values "
						+ "(300, 'reseller', 4, -1, 2, -1, 0), (100, 'ipclient', 1, 300, 1, -1, 16777216), (101, 'pinclient', 1, -1, 1, -1, 1), (200, 'carrier', 2, -1, -1, 3, 0)",
				"insert into vbClientBalance (cbAccountID, cbBalance) values (300, 50), (100, 100), (101, 100), (200, 0)",
				"insert into vbPin (pinID, pinAccountID, pinNO, pinLastModificationTime) values (1, 101, '7001', 1)",
				"insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (1, '10.0.0.1', 1, 100, 0), (2, '10.0.0.2', 2, 200, 0), (3, '10.0.0.3', 2, 200, 5060)",
				"insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID) values (100, '127.0.0.1', 'secret', 5)");
		// One secret row per NAS type 1–15, with ids 1–15, so they stay clear of the switch row's
		// id 100.
		for (int type = 1; type <= 15; type++) {
			Db.exec("insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID) values (" + type + ", '" + nas(type) + "', 'secret', " + type + ")");
		}
	}
}
