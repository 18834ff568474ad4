/*
 * Callbacks that Main supplies for the expiry date, a generated payload and re-enabling network
 * selection.
 */
package unnamed;

public interface StatusListener
{
	void onExpireDateLoaded(String date);

	void onPayloadGenerated(String payload);

	void enableNetworkSelection();
}
