/*
 * Checks shared server foundations against a database reloaded once before all tests: unique ids
 * from the sequencer under two concurrent callers, a client cache picking up a change written and
 * stamped directly in the database, shutdown listeners running when a child JVM gets SIGTERM, and
 * dotted-quad IP conversion in both directions.
 */
package foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.ClientRepository;

import com.solnetro.db.manager.DatabaseManager;
import com.zenratix.utils.IPConvert;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import shutdown.ShutDownService;
import support.Db;

class FoundationTest {

	/** A process whose shutdown listener writes a file and then exits, as RadiusServerApp does. */
	public static class ShutDownProbe {
		/**
		 * Runs in its own JVM; the sleep only keeps it alive for the parent's signal, so if
		 * shutdown handling failed it would outlive the parent's five-second wait.
		 */
		public static void main(String[] args) throws Exception {
			ShutDownService.getInstance().addShutDownListener(() -> {
				try {
					Files.writeString(Path.of(args[0]), "stopped");
				} catch (Exception e) {
				}
				System.exit(0);
			});
			// The parent blocks reading the first byte of this line, so the listener is already
			// registered when the signal comes.
			System.out.println("ready");
			Thread.sleep(60000);
		}
	}

	@BeforeAll
	static void load() throws Exception {
		Db.reset();
	}

	@Test
	void sequenceIdsAreNewAndPositiveUnderConcurrentCallersAndAMissingRowIsAdded() throws Exception {
		Set<Long> ids = ConcurrentHashMap.newKeySet();
		Runnable take = () -> {
			for (int i = 0; i < 50; i++) {
				try {
					// Two threads of 50 calls make 100 ids; the set is concurrent, so any
					// duplicate id shrinks it below 100.
					long id = DatabaseManager.getInstance().getNextSequenceId("vbTestSequence");
					assertTrue(id > 0);
					ids.add(id);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		Thread a = new Thread(take), b = new Thread(take);
		a.start();
		b.start();
		a.join();
		b.join();
		assertEquals(100, ids.size());
		// A stored last id of exactly 100 shows that every call advanced the row once.
		assertEquals("100", Db.string("select table_LastID from vbSequencer where table_name = 'vbTestSequence'"));
	}

	@Test
	void aRowChangedAndStampedIsSeenByItsCacheAfterTheNextRefresh() throws Exception {
		Db.exec("insert into vbClient (clAccountID, clCustomerID, clCustomerType) values (10, 'c10', 1)",
				"insert into vbClientBalance (cbAccountID, cbBalance) values (10, 5)");
		assertEquals(5.0, ClientRepository.getInstance().getClient(10).getBalance());

		long now = System.currentTimeMillis();
		// The change bypasses the repository and is stamped both on the row and on the table's
		// sequencer entry, so only a cache refresh can make the repository report 7.
		Db.exec("update vbClientBalance set cbBalance = 7, cbLastModificationTime = " + now + " where cbAccountID = 10",
				"update vbSequencer set table_LastModificationTime = " + now + " where table_name = 'vbClientBalance'");
		// Polls every 200 ms for up to 20 seconds; if the value is still stale, the final assert
		// reports it.
		long deadline = System.currentTimeMillis() + 20000;
		while (ClientRepository.getInstance().getClient(10).getBalance() != 7.0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(7.0, ClientRepository.getInstance().getClient(10).getBalance());
	}

	@Test
	void sigtermRunsTheShutdownListenersAndTheProcessEndsThoughAListenerCallsExit() throws Exception {
		Path marker = Files.createTempFile("shutdown", ".txt");
		// Deleting the reserved temp file means it exists afterwards only if the child's listener
		// wrote it.
		Files.delete(marker);
		Process probe = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ShutDownProbe.class.getName(), marker.toString()).start();
		probe.getInputStream().read();
		// destroy requests normal termination (SIGTERM on Unix), which starts JVM shutdown
		// handling; the listener then calls exit itself, and the process must still end within the
		// wait.
		probe.destroy();
		assertTrue(probe.waitFor(5, TimeUnit.SECONDS));
		assertEquals("stopped", Files.readString(marker));
	}

	@Test
	void ipAddressesConvertBothWaysAndJunkGivesZero() {
		assertEquals(3232235521L, IPConvert.stringToLong("192.168.0.1"));
		assertEquals(4294967295L, IPConvert.stringToLong("255.255.255.255"));
		assertEquals("192.168.0.1", IPConvert.longToString(3232235521L));
		assertEquals("255.255.255.255", IPConvert.longToString(4294967295L));
		// Each malformed input must give 0 rather than throw, and the input itself is the failure
		// message.
		for (String junk : new String[] { null, "", "Unknown", "1.2.3", "1.2.3.4.5", "1.2.3.256", "a.b.c.d", "1..2.3", "-1" }) {
			assertEquals(0, IPConvert.stringToLong(junk), String.valueOf(junk));
		}
	}
}
