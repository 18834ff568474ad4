/*
 * Base activity that gives screens the stored config's server and network arrays, the shared
 * VpnManager state, and a way to stop both services. attachService registers the activity as a
 * listener and refreshes at once, so a screen shows the current state without waiting for the next
 * change. Each attachService must be paired with detachService, or the manager keeps the activity
 * in its list. refreshState and onStateChanged do nothing here and exist to be overridden.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.SSHTunnelCore;

public class BaseActivity extends Activity implements VpnEventListener
{
	public JSONObject getConfig() throws JSONException
	{
		return AppInitializer.getConfig(this);
	}

	public JSONArray getServers() throws JSONException
	{
		return getConfig().getJSONArray("Servers");
	}

	public JSONArray getWifiNetworks() throws JSONException
	{
		return getConfig().getJSONArray("WifiNetworks");
	}

	public JSONArray getDataNetworks() throws JSONException
	{
		return getConfig().getJSONArray("DataNetworks");
	}

	public int getCurrentState()
	{
		return VpnManager.getInstance().getState();
	}

	public void refreshState()
	{
	}

	@Override
	public void onStateChanged(int state)
	{
	}

	public void showMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void attachService()
	{
		VpnManager.getInstance().addListener(this);
		refreshState();
	}

	public void detachService()
	{
		VpnManager.getInstance().removeListener(this);
	}

	public void stopTunnel()
	{
		// Cleared first so the monitor's check, which requires an active config, does not
		// reconnect while the services stop.
		VpnConfig.getInstance(this).setActive(false);
		startService(new Intent(this, InjectorService.class).setAction("STOP"));
		startService(new Intent(this, SSHTunnelCore.class).setAction("STOP"));
	}
}
