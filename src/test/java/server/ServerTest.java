package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Radius.attr;
import static support.Radius.cisco;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import support.Data;
import support.Db;
import support.Radius;

/**
 * The server as it is started from the project root, spoken to over UDP.
 */
class ServerTest {

	/**
	 * Binding to the given local address lets a test speak as a known or unknown client; no reply
	 * within three seconds yields null, so a dropped request reads as null.
	 */
	static DatagramPacket exchange(String from, int port, DatagramPacket request) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
			socket.setSoTimeout(3000);
			// The packet builders address requests to port 40000, so the destination is
			// overwritten here.
			request.setAddress(InetAddress.getByName("127.0.0.1"));
			request.setPort(port);
			socket.send(request);
			// 4096 bytes is the largest RADIUS packet.
			DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
			try {
				socket.receive(reply);
				return reply;
			} catch (SocketTimeoutException noReply) {
				return null;
			}
		}
	}

	@Test
	void theStartedServerAnswersAccountingAndRoutingDropsAccessRequestsBehindTheLicenceAndStopsOnSigterm() throws Exception {
		Db.reset();
		Data.billing();
		Db.exec("update vbRadiusConfiguration set configurationValue = '1' where configurationID = 20");
		Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.zenratix.RadiusServerApp")
				.redirectErrorStream(true).start();
		List<String> output = new CopyOnWriteArrayList<String>();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(output::add));
		reader.start();
		try {
			// Waits up to 300 × 100 ms = 30 seconds for the startup message.
			for (int i = 0; i < 300 && output.stream().noneMatch(l -> l.contains("started successfully")); i++) {
				Thread.sleep(100);
			}
			assertTrue(output.stream().anyMatch(l -> l.contains("started successfully")), output.toString());
			for (int port : new int[] { 1812, 1813, 1814 }) {
				// Binding each port must fail, which shows the server holds all three.
				assertThrows(BindException.class, () -> new DatagramSocket(port).close());
			}

			// The PIN Access-Request on 1812 gets no reply at all; only the log shows
			// UnAuthorized.
			assertEquals(null, exchange("127.0.0.1", 1812, Radius.access(attr(1, "7001"), attr(30, "8801711000"))));
			assertTrue(output.stream().anyMatch(l -> l.contains("UnAuthorized")), output.toString());

			assertEquals(5, Radius.code(exchange("127.0.0.1", 1813, Radius.accounting(Data.SECRET, attr(40, 7), attr(44, "on")))));
			assertEquals(null, exchange("127.0.0.5", 1813, Radius.accounting(Data.SECRET, attr(40, 7), attr(44, "on"))));
			assertTrue(output.stream().anyMatch(l -> l.contains("Received Request from :127.0.0.1")), output.toString());

			// The route is added while the server runs, and the next request expects it in the
			// reply.
			Db.exec("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus) values (1, 100, 100, 1, 1, 3, 1, 1)");
			DatagramPacket routes = exchange("127.0.0.1", 1814, Radius.access(attr(1, "u"), attr(30, "8801711000"), cisco(1, "h323-gw-address=10.0.0.1")));
			assertEquals(List.of("h323-ivr-in=SquireBilling:8801711000@10.0.0.3:5060"), Radius.values(routes));
			assertEquals(null, exchange("127.0.0.5", 1814, Radius.access(attr(1, "u"), attr(30, "8801711000"), cisco(1, "h323-gw-address=10.0.0.1"))));
		} finally {
			server.destroy();
		}
		// destroy sends SIGTERM; the process must have exited within five seconds.
		assertTrue(server.waitFor(5, TimeUnit.SECONDS), "the server did not stop on SIGTERM");
	}

	@Test
	void aStartThatCannotTakeItsPortEndsWithAFailureStatus() throws Exception {
		Db.reset();
		// Holding 1813 makes the server's bind fail; its output is discarded because only the exit
		// status is checked.
		try (DatagramSocket taken = new DatagramSocket(1813)) {
			Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.zenratix.RadiusServerApp")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(1, server.exitValue());
		}
	}
}
