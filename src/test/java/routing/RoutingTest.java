package routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.Radius.attr;
import static support.Radius.cisco;

import com.zenratix.routing.RadiusRoutingRequestProcessor;

import java.net.DatagramPacket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Data;
import support.Db;
import support.Radius;

/**
 * Routing requests of the SVI switch 127.0.0.1 (switch id 100) through
 * RadiusRoutingRequestProcessor, as the routing worker hands them on.
 */
class RoutingTest {

	@BeforeAll
	static void load() throws Exception {
		Db.reset();
		Data.billing();
		Db.exec("insert into vbDestination (dtDestID, dtDestCode) values (3, '881'), (4, '882')",
				"insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (4, '10.0.0.4', 2, 200, 5061)",
				"insert into vbClient (clAccountID, clCustomerType, clParentAccountID, clRatePlanID, clAuthenticationType) values (105, 1, 300, 1, 16777216)",
				"insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID) values (5, '10.0.0.5', 1, 105)",
				"insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus) values "
						+ "(1, 100, 100, 1, 2, 2, 1, 1), (2, 100, 100, 1, 1, 3, 1, 1), (3, 100, 100, 3, 1, 3, 1, 1), (4, 100, 100, 3, 1, 4, 1, 1), (5, 300, 100, 1, 1, 4, 1, 1)");
	}

	static DatagramPacket route(String gateway, String number) throws Exception {
		// User-Name, Called-Station-Id with the dialled number, and the Cisco h323-gw-address
		// naming the calling gateway.
		DatagramPacket request = Radius.access(attr(1, "switchuser"), attr(30, number), cisco(1, "h323-gw-address=" + gateway));
		return new RadiusRoutingRequestProcessor().processRoutingRequest(request, "127.0.0.1", Data.SECRET);
	}

	static List<String> routes(String gateway, String number) throws Exception {
		DatagramPacket reply = route(gateway, number);
		// Code 2 is Access-Accept; on any other code the reply's values appear in the failure
		// message.
		assertEquals(2, Radius.code(reply), Radius.values(reply).toString());
		return Radius.values(reply);
	}

	@Test
	void routesOfDifferentPriorityComeInPriorityOrderWithTheirGatewaysPort() throws Exception {
		// Route 2 (priority 1, gateway 3, port 5060) comes before route 1 (priority 2, gateway 2,
		// whose port 0 prints as :0).
		assertEquals(List.of("h323-ivr-in=SquireBilling:8801711000@10.0.0.3:5060", "h323-ivr-in=SquireBilling:8801711000@10.0.0.2:0"),
				routes("10.0.0.1", "8801711000"));
	}

	@Test
	void routesOfTheSamePriorityAlternate() throws Exception {
		// Routes 3 and 4 both have priority 1 for 881, so the second request swaps their order and
		// the third restores the first.
		List<String> first = routes("10.0.0.1", "8811234");
		List<String> second = routes("10.0.0.1", "8811234");
		assertEquals(2, first.size());
		assertEquals(first.get(0), second.get(1));
		assertEquals(first.get(1), second.get(0));
		assertEquals(first, routes("10.0.0.1", "8811234"));
	}

	@Test
	void aClientWithoutRoutesGetsThoseOfItsParent() throws Exception {
		assertEquals(List.of("h323-ivr-in=SquireBilling:8801711000@10.0.0.4:5061"), routes("10.0.0.5", "8801711000"));
	}

	@Test
	void aNumberWithoutRouteIsRejected() throws Exception {
		// 882 is a destination, but no route serves it, so the reply is Access-Reject, code 3.
		assertEquals(3, Radius.code(route("10.0.0.1", "8821234")));
	}
}
