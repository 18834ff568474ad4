/*
 * Receives VpnManager state changes, each a string resource id, on the main thread.
 */
package unnamed;

public interface VpnEventListener
{
	void onStateChanged(int state);
}
