/*
 * Collects listeners in one instance whose constructor registers the JVM hook, so the hook exists
 * from the first getInstance call. At shutdown, the listeners run in registration order on one
 * helper thread, and each failure is logged without stopping the rest.
 */
package shutdown;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the registered listeners from a JVM shutdown hook. A listener may itself call System.exit,
 * which never returns inside a hook, so they run on a daemon thread that the hook waits for a few
 * seconds at most.
 */
public class ShutDownService {

	static Logger logger = LoggerFactory.getLogger(ShutDownService.class);

	/**
	 * Milliseconds the hook waits; listeners still running then may be cut off when the JVM halts,
	 * because their thread is a daemon.
	 */
	public static final long MAX_WAIT = 3000;

	private static ShutDownService shutDownService = null;

	private final ArrayList<ShutDownListener> listeners = new ArrayList<ShutDownListener>();

	private ShutDownService() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::runListeners, "ShutDownHook"));
	}

	public static synchronized ShutDownService getInstance() {
		if (shutDownService == null) {
			shutDownService = new ShutDownService();
		}
		return shutDownService;
	}

	public synchronized void addShutDownListener(ShutDownListener listener) {
		listeners.add(listener);
	}

	private void runListeners() {
		Thread thread = new Thread(() -> {
			ArrayList<ShutDownListener> list;
			// Same monitor as addShutDownListener, so the copy holds a complete list even while a
			// listener is being added.
			synchronized (this) {
				list = new ArrayList<ShutDownListener>(listeners);
			}
			for (ShutDownListener listener : list) {
				try {
					listener.shutDown();
				} catch (Exception e) {
					logger.error("Shutdown listener failed", e);
				}
			}
		}, "ShutDownListeners");
		thread.setDaemon(true);
		thread.start();
		try {
			// An interrupt just ends the wait early and is not reported.
			thread.join(MAX_WAIT);
		} catch (InterruptedException e) {
		}
	}
}
