/*
 * Implementations release their resources in shutDown, which ShutDownService calls from its hook
 * thread.
 */
package shutdown;

public interface ShutDownListener {

	void shutDown();
}
