/*
 * Callbacks that UpdateChecker delivers on the main thread with the outcome of a remote config
 * check.
 */
package unnamed;

public interface ConfigListener
{
	void onUpdateAvailable(String version);

	void onNoUpdate(String version);

	void onError(String message);
}
