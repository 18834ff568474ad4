/*
 * Typed access to the VPN settings kept in the default shared preferences. Every getInstance call
 * builds a new wrapper over the same store, so instances hold no state of their own and always
 * agree. Setters use apply, which updates the in-memory values at once and writes to disk later.
 * String getters return an empty string for keys that were never set.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VpnConfig
{
	public static final String[] USERNAMES = {"YOUR_VPN_USERNAME"};

	private final SharedPreferences preferences;

	private VpnConfig(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static VpnConfig getInstance(Context context)
	{
		return new VpnConfig(context);
	}

	private void put(String key, String value)
	{
		preferences.edit().putString(key, value).apply();
	}

	private String get(String key)
	{
		return preferences.getString(key, "");
	}

	public void setUsername(String username)
	{
		put("VPN_USERNAME", username);
	}

	public String getUsername()
	{
		return get("VPN_USERNAME");
	}

	public void setPassword(String password)
	{
		put("VPN_PASSWORD", password);
	}

	public String getPassword()
	{
		return get("VPN_PASSWORD");
	}

	public void setServerName(String name)
	{
		put("SERVER_NAME", name);
	}

	public String getServerName()
	{
		return get("SERVER_NAME");
	}

	public void setServerHost(String host)
	{
		put("SERVER_HOST", host);
	}

	public String getServerHost()
	{
		return get("SERVER_HOST");
	}

	public void setTcpPort(String port)
	{
		put("TCP_PORT", port);
	}

	public String getTcpPort()
	{
		return get("TCP_PORT");
	}

	public void setSslPort(String port)
	{
		put("SSL_PORT", port);
	}

	public String getSslPort()
	{
		return get("SSL_PORT");
	}

	public void setProxyHost(String host)
	{
		put("PROXY_HOST", host);
	}

	public String getProxyHost()
	{
		return get("PROXY_HOST");
	}

	public void setProxyPort(String port)
	{
		put("PROXY_PORT", port);
	}

	public String getProxyPort()
	{
		return get("PROXY_PORT");
	}

	public void setPayload(String payload)
	{
		put("PAYLOAD", payload);
	}

	public String getPayload()
	{
		return get("PAYLOAD");
	}

	public void setSniHost(String host)
	{
		put("SNI_HOST", host);
	}

	public String getSniHost()
	{
		return get("SNI_HOST");
	}

	public void setTunnelType(int type)
	{
		preferences.edit().putInt("TUNNEL_TYPE", type).apply();
	}

	public int getTunnelType()
	{
		// Returns 2 when the type was never set; InjectorService treats only 1 as TLS.
		return preferences.getInt("TUNNEL_TYPE", 2);
	}

	public void setCustomPayloadEnabled(boolean enabled)
	{
		// Set when the custom payload dialog is saved, and cleared when that dialog is cancelled.
		preferences.edit().putBoolean("USE_PAYLOAD", enabled).apply();
	}

	public boolean isCustomPayloadEnabled()
	{
		return preferences.getBoolean("USE_PAYLOAD", false);
	}

	public void setActive(boolean active)
	{
		preferences.edit().putBoolean("ACTIVE", active).apply();
	}

	public boolean isActive()
	{
		// Read by SSHTunnelCore's check, which reconnects a dropped session only while this is
		// true; BaseActivity.stopTunnel clears it.
		return preferences.getBoolean("ACTIVE", false);
	}
}
