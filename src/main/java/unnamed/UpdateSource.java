/*
 * Holds the default location string for fetching a remote config document.
 */
package unnamed;

public class UpdateSource
{
	public static final String DEFAULT = "http://api.example/ding/config.json";
}
