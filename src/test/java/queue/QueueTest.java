/*
 * Checks the four request queues as blocking buffers. With two consumers parked on an empty queue,
 * one push must wake exactly one of them. With two producers parked on a full queue, one pop must
 * admit exactly one, and every held item must still come out. Each queue is wrapped in a record of
 * lambdas so both tests loop over all four singletons, and each test drains what it pushed, which
 * leaves the shared queues empty.
 */
package queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.RadiusAccountingQueue;
import com.zenratix.utils.RadiusAuthenticationQueue;
import com.zenratix.utils.RadiusFailedCallsQueue;
import com.zenratix.utils.RadiusRoutingQueue;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * The four request queues, each with two threads blocked on the same side.
 */
class QueueTest {

	record Queue(String name, Runnable push, Supplier<Object> pop, BooleanSupplier isFull) {
	}

	/**
	 * One one-byte packet is pushed repeatedly; the tests only count items and check they are
	 * non-null.
	 */
	static final DatagramPacket PACKET = new DatagramPacket(new byte[1], 1);

	static final List<Queue> QUEUES = List.of(
			new Queue("accounting", () -> RadiusAccountingQueue.getInstance().push(PACKET), () -> RadiusAccountingQueue.getInstance().pop(), () -> RadiusAccountingQueue.getInstance().isFull()),
			new Queue("authentication", () -> RadiusAuthenticationQueue.getInstance().push(PACKET), () -> RadiusAuthenticationQueue.getInstance().pop(), () -> RadiusAuthenticationQueue.getInstance().isFull()),
			new Queue("failed calls", () -> RadiusFailedCallsQueue.getInstance().push(new AccountingRequestDTO()), () -> RadiusFailedCallsQueue.getInstance().pop(), () -> RadiusFailedCallsQueue.getInstance().isFull()),
			new Queue("routing", () -> RadiusRoutingQueue.getInstance().push(PACKET), () -> RadiusRoutingQueue.getInstance().pop(), () -> RadiusRoutingQueue.getInstance().isFull()));

	/** Starts a thread that runs the step once, and returns when it blocks. */
	static Thread blocked(Runnable step) throws Exception {
		Thread thread = new Thread(step);
		thread.setDaemon(true);
		thread.start();
		// Stops on WAITING or when the thread has already ended, so a step that returns at once
		// cannot spin this loop forever; the daemon flag keeps a thread that never returns from
		// holding the JVM open.
		while (thread.getState() != Thread.State.WAITING && thread.isAlive()) {
			Thread.sleep(10);
		}
		return thread;
	}

	@Test
	void onePushWakesOneOfTwoWaitingConsumersAndTheOtherWaitsOn() throws Exception {
		for (Queue queue : QUEUES) {
			List<Object> taken = Collections.synchronizedList(new ArrayList<Object>());
			// Both consumers are parked before anything is pushed, so the first push has two
			// candidates.
			Thread first = blocked(() -> taken.add(queue.pop().get()));
			Thread second = blocked(() -> taken.add(queue.pop().get()));
			queue.push().run();
			// The pause gives a wrongly woken second consumer time to take something; one item
			// means the other consumer is still waiting.
			Thread.sleep(300);
			assertEquals(1, taken.size(), queue.name());
			queue.push().run();
			// The second push frees the remaining consumer; bounded joins turn a hang into a
			// failed count instead of a stalled run.
			first.join(2000);
			second.join(2000);
			assertEquals(2, taken.size(), queue.name());
			assertNotNull(taken.get(0), queue.name());
			assertNotNull(taken.get(1), queue.name());
		}
	}

	@Test
	void onePopLetsOneOfTwoBlockedProducersInAndNoHeldItemIsLost() throws Exception {
		for (Queue queue : QUEUES) {
			int held = 0;
			// Pushing until isFull counts the capacity into held without the test knowing it.
			while (!queue.isFull().getAsBoolean()) {
				queue.push().run();
				held++;
			}
			Thread first = blocked(queue.push());
			Thread second = blocked(queue.push());
			queue.pop().get();
			Thread.sleep(300);
			// One pop freed one slot; being full again after the pause shows exactly one producer
			// entered while the other still waits.
			assertEquals(true, queue.isFull().getAsBoolean(), queue.name());
			// The queue holds held items again and the waiting producer adds one more as soon as a
			// slot frees, so held + 1 pops drain it, each returning an item.
			for (int i = 0; i <= held; i++) {
				assertNotNull(queue.pop().get(), queue.name());
			}
			first.join(2000);
			second.join(2000);
		}
	}
}
