/*
 * Callbacks that DeviceChecker delivers on the main thread: a disconnect the server requests, or a
 * notice.
 */
package unnamed;

public interface ConnectionListener
{
	void onDisconnectRequested(String message);

	void onNotice(String message);
}
