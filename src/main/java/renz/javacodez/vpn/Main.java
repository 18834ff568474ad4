/*
 * Drives the main VPN screen: it fills a server spinner and a network spinner from the app's JSON
 * config and remembers each choice by name in the default shared preferences. On connect it picks
 * a username, gets VPN permission, copies the chosen server and network into the shared VpnConfig,
 * and starts either SSHTunnelCore or InjectorService. State callbacks then swap the connect and
 * disconnect buttons and lock or unlock the controls. Static accessors at the end let the helper
 * listener classes, which are built with this activity, reach its private fields.
 */
package renz.javacodez.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.replacetunnelprotection.vpn.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.SSHTunnelCore;

import unnamed.SecurityCheck;
import unnamed.FileDialogProperties;
import unnamed.FilePickerDialog;
import unnamed.JsonFileSelectListener;
import unnamed.OnInitListener;
import unnamed.AttentionOkListener;
import unnamed.UpdateConfirmListener;
import unnamed.UpdateCancelListener;
import unnamed.CustomPayloadListener;
import unnamed.CustomPayloadCancelListener;
import unnamed.ClearDataConfirmListener;
import unnamed.BaseActivity;
import unnamed.ServerUpdateChecker;
import unnamed.VpnEventListener;
import unnamed.VpnManager;
import unnamed.NetworkAdapter;
import unnamed.ConnectionListener;
import unnamed.ServerAdapter;
import unnamed.UpdateChecker;
import unnamed.Logger;
import unnamed.VpnConfig;
import unnamed.DeviceChecker;
import unnamed.ConfigListener;
import unnamed.UpdateLoader;
import unnamed.AppInitializer;
import unnamed.UpdateSource;
import unnamed.AlertDialog;
import unnamed.AlertDialogBuilder;
import unnamed.StatusListener;

/**
 * One activity serves as the listener for its own buttons, spinners and switch, and for the
 * update, config and connection-state callbacks. Each handler first tells its sources apart by
 * view or request id.
 */
public class Main extends BaseActivity implements VpnEventListener, ConnectionListener, BottomNavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, ConfigListener, StatusListener
{

	/**
	 * Shared singleton from VpnConfig.getInstance; startSelectedTunnel fetches the same instance
	 * again and fills it before starting a service.
	 */
	private VpnConfig vpnConfig;

	private Spinner networksSpinner;
	private Spinner serverSpinner;
	private Spinner proxyPortSpinner;
	private Switch customPayloadSwitch;

	private EditText customPayloadEdit;

	private Button connectButton;
	private Button disconnectButton;

	private TextView statusText;
	private TextView expireDateText;
	private TextView configVersionText;
	
	private AdView adView;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private String usernameKey = "VPN_USERNAME";
	private String passwordKey = "VPN_PASSWORD";
	/**
	 * Server and network choices are saved by their Name value, not by spinner position, and
	 * getSelectedServerIndex and getSelectedNetworkIndex turn a name back into a position.
	 */
	private String selectedServerKey = "SELECTED_SERVER";
	private String selectedNetworkKey = "SELECTED_NETWORK";
	private String usePayloadKey = "USE_PAYLOAD";

	/**
	 * Set true in onCreate and false by the disconnect button; the "Connected Success" message in
	 * onStateChanged only appears while it is false.
	 */
	private boolean connectRequested = false;
	/**
	 * Stays false for the start-up update check, so onNoUpdate shows its dialog only after the
	 * user picks the update menu item.
	 */
	private boolean updateRequested;

	/**
	 * Holds JSONObjects; after loadServers, index 0 is always the synthetic "Auto Select Server"
	 * entry, so spinner position k above 0 is entry k-1 of getServers().
	 */
	private List servers;
	/**
	 * After loadNetworks, index 0 is the synthetic Direct SSH entry with TunnelType 2, followed by
	 * all Wi-Fi networks and then all data networks.
	 */
	private List networks;
	private ServerAdapter serverAdapter;
	public NetworkAdapter networkAdapter;

	/**
	 * Index into getServers(), not into servers, since that array has no auto entry.
	 */
	private int randomServerIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SecurityCheck.verify(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		AppInitializer.init(this);

		// One editor is kept for the activity's life; each write through it is followed by
		// apply().
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		vpnConfig = VpnConfig.getInstance(this);
		
		servers = new ArrayList();
		networks = new ArrayList();
		
		serverSpinner = (Spinner) findViewById(R.id.server_list);
		networksSpinner = (Spinner) findViewById(R.id.networks);
		proxyPortSpinner = (Spinner) findViewById(R.id.proxy_ports_spin);
		customPayloadSwitch = (Switch) findViewById(R.id.custom_payload_switch);
		connectButton = (Button) findViewById(R.id.connect);
		disconnectButton = (Button) findViewById(R.id.disconnect);

		statusText = (TextView) findViewById(R.id.status);
		expireDateText = (TextView) findViewById(R.id.expire_date);
		configVersionText = (TextView) findViewById(R.id.config_version);
		adView = (AdView) findViewById(R.id.adView);
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

		AdRequest adRequest = new AdRequest.Builder()
			.build();
			adView.loadAd(adRequest);

		// The adapters must be attached before loadServers and loadNetworks, because both notify
		// their adapter and set the spinner selection.
		serverAdapter = new ServerAdapter(this, servers);
		serverSpinner.setAdapter(serverAdapter);
		serverSpinner.setDropDownVerticalOffset(50);
		loadServers();
		
		networkAdapter = new NetworkAdapter(this, networks);
		networksSpinner.setAdapter(networkAdapter);
		networksSpinner.setDropDownVerticalOffset(50);
		loadNetworks();
		
		// If the config has no Version, the text view keeps its layout text.
		try
		{
			configVersionText.setText(getConfig().getString("Version"));
		}
		catch (JSONException js)
		{}

		// The switch reacts to clicks rather than checked changes, so the setChecked call below
		// restores its state without opening the custom payload dialog.
		customPayloadSwitch.setOnClickListener(this);

		serverSpinner.setOnItemSelectedListener(this);
		proxyPortSpinner.setOnItemSelectedListener(this);
		networksSpinner.setOnItemSelectedListener(this);

		connectButton.setOnClickListener(this);
		disconnectButton.setOnClickListener(this);

		// Restores the position that onItemSelected stored for the proxy port spinner.
		proxyPortSpinner.setSelection(preferences.getInt("ProxyPortIndex", 0));
		customPayloadSwitch.setChecked(vpnConfig.isCustomPayloadEnabled());

		connectRequested = true;
		VpnManager.getInstance().setEnabled(true);

		updateRequested = false;
		
		// Runs while updateRequested is false, so a "no update" result stays silent at start-up.
		startUpdateCheck();

		attachService();
		
		try
		{
			// A failed copy of the binary is only reported; start-up goes on.
			installGoBinary();
		}
		catch (Exception ex)
		{
			showMessage(ex.getMessage());
		}
		
		final UpdateLoader updateLoader = new UpdateLoader(this);
		updateLoader.setListener(new OnInitListener(this));
		try
		{
			updateLoader.load();
		}
		catch (Exception ex) {}
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Setting the flag before the check makes onNoUpdate show its dialog for this
			// user-started check.
			case R.id.menu_update:
				updateRequested = true;
				startUpdateCheck();
				break;
			case R.id.menu_clear_datea:
				showClearDataDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Errors from detachService are ignored so that super.onDestroy is still reached.
			detachService();
		}
		catch (Exception e)
		{}
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		return true;
	}

	public void showAttentionDialog(String message)
	{
		// Not cancelable, so only the Ok button, handled by AttentionOkListener, closes it.
		new AlertDialogBuilder(this)
			.setTitle("Attention")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Ok", new AttentionOkListener(this))
			.show();
	}

	private void showJsonFilePicker()
	{
		FileDialogProperties properties = new FileDialogProperties();
		properties.selectionMode = 0;
		properties.selectionType = 0;
		// The picker starts browsing at the external storage root; the chosen file goes to
		// JsonFileSelectListener.
		properties.root = Environment.getExternalStorageDirectory();

		FilePickerDialog dialog = new FilePickerDialog(this, properties);
		dialog.setTitle("Select JsonFile");

		dialog.setSelectionListener(new JsonFileSelectListener(this));

		dialog.setPositiveButtonText("Select");
		dialog.setNegativeButtonText("Cancel");
		dialog.show();
	}

	private void showCustomPayloadDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.custom_payload, null);
		// Kept in a field so that onPayloadGenerated can write a generated payload into this
		// dialog's edit box.
		customPayloadEdit = (EditText) dialogView.findViewById(R.id.custom_payload_edit);
		EditText customSNIEdit = (EditText) dialogView.findViewById(R.id.custom_sni_edit);
		Button customPayloadGenerate = (Button) dialogView.findViewById(R.id.custom_payload_generate);
		Button customPayloadSave = (Button) dialogView.findViewById(R.id.custom_payload_save);
		Button customPayloadCancel = (Button) dialogView.findViewById(R.id.custom_payload_cancel);
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle("Custom Payload");
		dialog.setView(dialogView);
		dialog.setCancelable(false);

		// Both boxes start from the values last saved under custom_payload_edit and
		// custom_sni_edit, or empty.
		customPayloadEdit.setText(preferences.getString("custom_payload_edit", ""));
		customSNIEdit.setText(preferences.getString("custom_sni_edit", ""));

		// One listener serves the generate, save and cancel buttons and tells them apart itself.
		CustomPayloadListener listener = new CustomPayloadListener(this, dialog, customSNIEdit);

		customPayloadGenerate.setOnClickListener(listener);
		customPayloadSave.setOnClickListener(listener);
		customPayloadCancel.setOnClickListener(listener);

		dialog.setOnCancelListener(new CustomPayloadCancelListener(this));
		dialog.show();
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		if (id == R.id.connect)
		{
			// pickUsername returns an empty string when no username can be chosen, and that case
			// lands in the error branch below.
			String username = pickUsername();
			String password = "YOUR_VPN_PASSWORD";

			if (!username.isEmpty() && !password.isEmpty())
			{
				vpnConfig.setUsername(username);
				vpnConfig.setPassword(password);
				requestVpnPermission();
			}
			else
			{
				showMessage("Username or Password empty!");
			}
		}
		else if (id == R.id.disconnect)
		{
			// Cleared before resetState, so a later connect shows the "Connected Success" message.
			connectRequested = false;
			resetState();
		}
		else if (id == R.id.custom_payload_switch)
		{
			// Turning the switch on locks network selection, because a custom payload replaces the
			// network's payload and SNI; turning it off unlocks it and updates the config.
			if (customPayloadSwitch.isChecked())
			{
				setNetworksEnabled(false);
				showCustomPayloadDialog();
			}
			else
			{
				vpnConfig.setCustomPayloadEnabled(false);
				setNetworksEnabled(true);
			}
		}
	}

	private void requestVpnPermission()
	{
		// prepare returns null once the user has already granted VPN access; then the result
		// handler is called directly with RESULT_OK, so both paths start the tunnel through the
		// same code.
		Intent intent = VpnService.prepare(this);
		if (intent != null)
		{
			startActivityForResult(intent, 2);
		}
		else
		{
			onActivityResult(2, Activity.RESULT_OK, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 2:
				// A refused permission starts nothing and leaves the controls as they were.
				if (resultCode == Activity.RESULT_OK)
				{
					startSelectedTunnel();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-enables the controls but leaves button visibility alone; that follows from the next state
	 * change passed to onStateChanged.
	 */
	private void resetState()
	{
		stopTunnel();
		VpnManager.getInstance().getMonitor().stop();
		setControlsEnabled(true);
	}

	private void startSelectedTunnel()
	{
		try
		{
			// Drawn on every call, even when a server is picked by hand; an empty server array
			// makes nextInt throw, and the outer catch shows that error as a message.
			randomServerIndex = new Random().nextInt(getServers().length());

			final VpnConfig config = VpnConfig.getInstance(this);
			// The network is found by its saved name rather than the spinner's current position;
			// with no matching name it falls back to index 0, Direct SSH.
			JSONObject network = (JSONObject) networks.get(getSelectedNetworkIndex());
			JSONObject selectedServer;
			// The first entry is "Auto Select Server", which picks a random server
			if (serverSpinner.getSelectedItemPosition() == 0)
			{
				selectedServer = getServers().getJSONObject(randomServerIndex);
			}
			else
			{
				selectedServer = (JSONObject) serverSpinner.getSelectedItem();
			}
			String serverName = selectedServer.getString("Name");
			String serverIp = selectedServer.getString("ServerIPHost");

			config.setServerName(serverName);
			config.setServerHost(serverIp);
			config.setTcpPort(selectedServer.getString("OpenVPNTCPPort"));
			config.setSslPort(selectedServer.getString("OpenVPNSSLPort"));
			config.setCustomPayloadEnabled(customPayloadSwitch.isChecked());
			config.setActive(true);

			// A network without TunnelType throws here and is reported by the outer catch.
			final int tunnelType = network.getInt("TunnelType");
			config.setTunnelType(tunnelType);

			// Tunnel type 2 is direct SSH
			if (tunnelType == 2)
			{
				startService(new Intent(this, SSHTunnelCore.class).setAction("START"));
			}
			else
			{
				try
				{
					// SNIHost and Payload are each set only when the network defines them.
					if (network.has("SNIHost"))
					{
						config.setSniHost(network.getString("SNIHost"));
					}
					if (network.has("Payload"))
					{
						config.setPayload(network.getString("Payload"));
					}
					if (network.has("ProxySettings"))
					{
						JSONObject proxySettings = network.getJSONObject("ProxySettings");
						String proxySquid = proxySettings.getString("Squid");
						String proxyPort = proxySettings.getString("Port");

						config.setProxyPort(proxyPort);
						// A Squid value containing "Default", or an empty one, sends proxy traffic
						// to the server itself. For example, Squid "Default" with Port "8080"
						// gives the server's ServerIPHost as proxy host and 8080 as port.
						if (proxySquid.contains("Default") || proxySquid.isEmpty())
						{
							config.setProxyHost(serverIp);
						}
						else
						{
							config.setProxyHost(proxySquid);
						}
					}
					else
					{
						// Without ProxySettings, the server is the proxy and the port is the
						// string shown in the proxy port spinner.
						config.setProxyHost(selectedServer.getString("ServerIPHost"));
						config.setProxyPort((String) proxyPortSpinner.getSelectedItem());
					}

					// When the switch is on, the saved custom values replace the network's payload
					// and SNI, even if they are empty strings.
					if (customPayloadSwitch.isChecked())
					{
						config.setPayload(preferences.getString("custom_payload_edit", ""));
						config.setSniHost(preferences.getString("custom_sni_edit", ""));
					}

					startService(new Intent(this, InjectorService.class).setAction("START"));
				}
				catch (Exception injectorError)
				{
					// Errors while filling the proxy and payload settings get this prefix; errors
					// from the server or network lookup are caught by the outer block without it.
					showMessage("Start VPN Error: " + injectorError.getMessage());
				}
			}
		}
		catch (Exception selectedTunnelError)
		{
			showMessage(selectedTunnelError.getMessage());
		}
	}

	/**
	 * With a non-empty Users array in the config, a random entry's Username is used; otherwise a
	 * random name comes from VpnConfig.USERNAMES. Any exception, such as an entry without
	 * Username, returns "", which onClick rejects.
	 */
	private String pickUsername()
	{
		String username = "";

		try
		{
			if (getConfig().has("Users"))
			{
				if (getConfig().getJSONArray("Users").length() != 0)
				{
					JSONArray arr = getConfig().getJSONArray("Users");
					JSONObject obj = arr.getJSONObject(new Random().nextInt(arr.length()));
					username = obj.getString("Username");
				}
				else
				{
					username = VpnConfig.USERNAMES[new Random().nextInt(VpnConfig.USERNAMES.length)];
				}
			}
			else
			{
				username = VpnConfig.USERNAMES[new Random().nextInt(VpnConfig.USERNAMES.length)];
			}
		}
		catch (Exception ex)
		{}

		return username;
	}

	@Override
	public void onNothingSelected(AdapterView parent)
	{
	}

	@Override
	public void onItemSelected(AdapterView spinner, View selected, int position, long id)
	{
		switch (spinner.getId())
		{
			case R.id.networks:
				try
				{
					// Picking the auto entry saves "Auto Select Server" as the name, which
					// getSelectedServerIndex later matches back to position 0.
					JSONObject selectedNetwork = (JSONObject) spinner.getSelectedItem();
					preferencesEditor.putString(selectedNetworkKey, selectedNetwork.getString("Name")).apply();
				}
				catch (Exception e)
				{}
				break;
			case R.id.server_list:
				try
				{
					JSONObject selectedServerItem = (JSONObject) spinner.getSelectedItem();
					String serverName = selectedServerItem.getString("Name");
					preferencesEditor.putString(selectedServerKey, serverName).apply();
				}
				catch (Exception e)
				{}
				break;
			case R.id.proxy_ports_spin:
				// Unlike the other spinners, the proxy port is saved by position, which onCreate
				// restores with setSelection.
				preferencesEditor.putInt("ProxyPortIndex", position).apply();
				break;
		}
	}

	@Override
	public void refreshState()
	{
		// A state of 0 means no state has been reported yet, and it is shown as disconnected.
		if (getCurrentState() != 0)
		{
			onStateChanged(getCurrentState());
		}
		else
		{
			onStateChanged(R.string.state_disconnected);
		}
		super.refreshState();
	}

	@Override
	public void onStateChanged(int state)
	{
		// state is a string resource id shown directly in the status text; 0 is skipped because it
		// names no resource.
		if (state != 0)
		{
			statusText.setText(state);
		}
		switch (state)
		{
			case R.string.state_auth:
			case R.string.state_reconnecting:
				setConnectionButtonsVisible(false);
				setControlsEnabled(false);
				break;
			case R.string.state_connected:
				if (!connectRequested)
				{
					showMessage("Connected Success");
				}
				// Each connected state starts a new device registration check.
				checkDeviceRegistration();
				setConnectionButtonsVisible(false);
				setControlsEnabled(false);
				break;
			case R.string.state_connecting:
				// The monitor runs from connecting until disconnected, auth failed or resetState
				// stops it.
				VpnManager.getInstance().getMonitor().start();
				setConnectionButtonsVisible(false);
				setControlsEnabled(false);
				break;
			case R.string.state_disconnected:
				VpnManager.getInstance().getMonitor().stop();
				if (vpnConfig.getTunnelType() == 2)
				{
					setConnectionButtonsVisible(true);
					setControlsEnabled(true);
				}
				else
				{
					// For injector tunnels the controls stay locked while
					// InjectorService.isRunning is true; the Direct SSH tunnel, type 2, unlocks
					// them at once.
					setConnectionButtonsVisible(!InjectorService.isRunning);
					setControlsEnabled(!InjectorService.isRunning);
				}
				break;
			case R.string.state_auth_failed:
				VpnManager.getInstance().getMonitor().stop();
				if (vpnConfig.getTunnelType() == 2)
				{
					setConnectionButtonsVisible(true);
					setControlsEnabled(true);
				}
				else
				{
					setConnectionButtonsVisible(!InjectorService.isRunning);
					setControlsEnabled(!InjectorService.isRunning);
				}
				break;
		}
		super.onStateChanged(state);
	}

	private void checkDeviceRegistration()
	{
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		DeviceChecker checker = new DeviceChecker();
		// Each value is URL-encoded separately, so characters such as & or = in a password cannot
		// break the query string.
		checker.setUrl(String.format("https://api.example/ding/device_check?username=%s&password=%s&device_id=%s", encodeQueryValue(vpnConfig.getUsername()), encodeQueryValue(vpnConfig.getPassword()), encodeQueryValue(deviceId)));
		checker.check(this);
	}

	private static String encodeQueryValue(String value)
	{
		try
		{
			// String.valueOf turns a null value into the text "null" before encoding; UTF-8 is
			// always supported, so the checked exception is rethrown unchecked.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onPayloadGenerated(String payload)
	{
		// Null until showCustomPayloadDialog has run once, so a payload that arrives before then
		// is dropped.
		if (customPayloadEdit != null)
			customPayloadEdit.setText(payload);
	}

	@Override
	public void onDisconnectRequested(String message)
	{
		resetState();
		// The snackbar is anchored to the status text view, which must be attached to the layout.
		Snackbar.make(statusText, message, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onNotice(String message)
	{
	}

	@Override
	public void onUpdateAvailable(String version)
	{
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle("Update Available");
		builder.setMessage("New Server Update Available Version: " + version + " do you want to update this?");
		builder.setPositiveButton("Update", new UpdateConfirmListener(this, version));
		// The dialog cannot be cancelled, so the user has to pick Update or Cancel.
		builder.setNegativeButton("Cancel", new UpdateCancelListener(this)).setCancelable(false);
		builder.show();
	}

	@Override
	public void onNoUpdate(String version)
	{
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle("No Update");
		builder.setMessage("Sorry there's no Update Available. Your current Server Version is " + version);
		builder.setPositiveButton("Ok", null);
		// The dialog is always built but only shown for a check started from the menu.
		if (updateRequested)
		{
			builder.show();
		}
	}

	@Override
	public void onError(String msg)
	{
		showMessage(msg);
	}

	@Override
	public void onExpireDateLoaded(String expireDate)
	{
		expireDateText.setText(formatDaysLeft(expireDate));
	}

	private String formatDaysLeft(String expireDate)
	{
		// Expects "year-month-day"; a part that is not a number throws NumberFormatException, and
		// fewer than three parts throws ArrayIndexOutOfBoundsException.
		String[] separated = expireDate.split("-");
		Calendar c = Calendar.getInstance();
		// Calendar months start at zero, hence the minus one; the time of day is kept from the
		// current moment.
		c.set(Integer.valueOf(separated[0]), Integer.valueOf(separated[1]) - 1, Integer.valueOf(separated[2]));
		// The millisecond gap is divided by 86,400,000 and cut toward zero. An expiry 36 hours
		// ahead gives 1, one 12 hours past gives 0, and later expired dates give negative counts.
		long days = (c.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / (1000 * 60 * 60 * 24);
		return String.format("%s Days Left", days);
	}

	@Override
	public void enableNetworkSelection()
	{
		setNetworksEnabled(true);
	}

	private void setControlsEnabled(boolean enabled)
	{
		serverSpinner.setEnabled(enabled);
		proxyPortSpinner.setEnabled(enabled);
		customPayloadSwitch.setEnabled(enabled);
		// While a custom payload is active, the network spinner stays disabled even when the other
		// controls are enabled.
		if (customPayloadSwitch.isChecked())
		{
			networksSpinner.setEnabled(false);
		}
		else
		{
			networksSpinner.setEnabled(enabled);
		}
	}

	private void setNetworksEnabled(boolean enabled)
	{
		networksSpinner.setEnabled(enabled);
	}

	private void setConnectionButtonsVisible(boolean visible)
	{
		// Exactly one of the two buttons is visible at any time.
		if (visible)
		{
			connectButton.setVisibility(View.VISIBLE);
			disconnectButton.setVisibility(View.GONE);
		}
		else
		{
			connectButton.setVisibility(View.GONE);
			disconnectButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Code 1 is the storage request for offline update. A PERMISSION_GRANTED result opens
			// the JSON picker, once for each granted permission.
			case 1:
				if (grantResults.length > 0)
				{
					for (int i = 0; i < grantResults.length; i++)
					{
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
							showJsonFilePicker();
						}
						else
						{
							showMessage("You need to Grant the permission to use Offline update");
						}
					}
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private int getSelectedServerIndex()
	{
		try
		{
			// Linear search by saved name; with duplicate names the first match wins, and no match
			// or any error gives 0, the auto entry.
			for (int i = 0; i < servers.size(); i++)
			{
				String serverName = ((JSONObject) servers.get(i)).getString("Name");
				String selectedServer = preferences.getString(selectedServerKey, "");
				if (selectedServer.equals(serverName))
				{
					return i;
				}
			}
		}
		catch (Exception e)
		{}
		return 0;
	}

	private int getSelectedNetworkIndex()
	{
		try
		{
			// Same lookup for networks; the fallback 0 is the Direct SSH entry.
			for (int i = 0; i < networks.size(); i++)
			{
				String networkName = ((JSONObject) networks.get(i)).getString("Name");
				String selectedNetwork = preferences.getString(selectedNetworkKey, "");
				if (selectedNetwork.equals(networkName))
				{
					return i;
				}
			}
		}
		catch (Exception e)
		{}
		return 0;
	}

	private void installGoBinary() throws IOException
	{
		String destPath = getFilesDir().getAbsolutePath() + "/go";
		InputStream src;
		// Android 5.0 and later only run position-independent executables, so the asset under
		// bin/pie is used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			src = getAssets().open("bin/pie/go");
		}
		else
		{
			src = getAssets().open("bin/go");
		}
		if (src != null)
		{
			File dest = new File(destPath);

			// An existing file is left as it is, so a newer asset never replaces it; the
			// try-with-resources closes both streams after copying.
			if (!dest.exists())
			{
				try (InputStream in = src; FileOutputStream out = new FileOutputStream(dest))
				{
					copyStream(in, out);
					// The boolean flags limit execute, read and write permission to the owner.
					dest.setExecutable(true, true);
					dest.setReadable(true, true);
					dest.setWritable(true, true);
				}
			}
			// This close matters when the file already existed and the copy block never ran.
			src.close();

			// The chmod calls run on every start, whether or not the file was just copied; their
			// results are not checked.
			runShellCommand("chmod 771 " + getFilesDir().getAbsolutePath());
			runShellCommand("chmod 700 " + getFilesDir().getAbsolutePath() + "/go");
		}
	}

	private void startUpdateCheck()
	{
		UpdateChecker updateChecker = new UpdateChecker(this);
	    // Results come back to this activity, which is registered as the listener.
	    updateChecker.setSource(UpdateSource.DEFAULT);
		updateChecker.setListener(this);
		updateChecker.check();
	}

	/**
	 * Reached from outside only through the static runServerUpdateCheck.
	 */
	private void checkLocalUpdate()
	{
		ServerUpdateChecker updateChecker = new ServerUpdateChecker(this);
		updateChecker.setListener(this);
		updateChecker.check();
	}

	public void loadServers()
	{
		try
		{
			// Clearing and notifying first keeps the adapter in step with the list while it is
			// rebuilt.
			if (servers.size() > 0)
			{
				servers.clear();
				serverAdapter.notifyDataSetChanged();
			}

			JSONObject defaultServerItem = new JSONObject();
			defaultServerItem.put("Name", "Auto Select Server");
			defaultServerItem.put("Category", "Auto");
			servers.add(defaultServerItem);

			JSONArray serverList = getServers();
			for (int i = 0; i < serverList.length(); i++)
			{
				servers.add(serverList.getJSONObject(i));
			}

			serverAdapter.notifyDataSetChanged();
			// Restores the saved server name; the spinner falls back to the auto entry when the
			// name is gone.
			serverSpinner.setSelection(getSelectedServerIndex());
		}
		catch (Exception ex)
		{
			showMessage("Loading Servers Error: " + ex.getMessage());
		}
	}
	
	public void loadNetworks()
	{
		try
		{
			if (!networks.isEmpty())
			{
				networks.clear();
			}

  			// The synthetic Direct SSH entry carries TunnelType 2, which startSelectedTunnel and
  			// onStateChanged treat as the SSH path.
  			JSONObject directSSHObject = new JSONObject();
			directSSHObject.put("Name", "Direct SSH");
			directSSHObject.put("Info", "Wifi & Data");
			directSSHObject.put("TunnelType", 2);
			networks.add(directSSHObject);
			JSONArray wifiNetworks = getWifiNetworks();
			for (int i = 0; i < wifiNetworks.length(); i++)
			{
				networks.add(wifiNetworks.getJSONObject(i));
			}
			JSONArray dataNetworks = getDataNetworks();
			for (int i = 0; i < dataNetworks.length(); i++)
			{
				networks.add(dataNetworks.getJSONObject(i));
			}
			// The adapter is notified once, after the whole list has been rebuilt.
			networkAdapter.notifyDataSetChanged();
			networksSpinner.setSelection(getSelectedNetworkIndex());
		}
		catch (Exception e)
		{
			showMessage(e.getMessage());
		}
	}

	private void showClearDataDialog()
	{
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle("Clear Data?");
		builder.setMessage("Are you sure you want to Reset All Data?");
		builder.setPositiveButton("Ok", new ClearDataConfirmListener(this));
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	/**
	 * These static accessors let helper classes, built with this activity, read or change its
	 * private fields and call its private methods.
	 */
	public static SharedPreferences.Editor getEditor(Main main)
	{
		return main.preferencesEditor;
	}

	public static VpnConfig getVpnConfig(Main main)
	{
		return main.vpnConfig;
	}

	public static EditText getCustomPayloadEdit(Main main)
	{
		return main.customPayloadEdit;
	}

	public static void setNetworksEnabled(Main main, boolean enabled)
	{
		main.setNetworksEnabled(enabled);
	}

	public static Switch getCustomPayloadSwitch(Main main)
	{
		return main.customPayloadSwitch;
	}

	public static TextView getConfigVersionText(Main main)
	{
		return main.configVersionText;
	}
	
	/**
	 * Copies chunks of up to 2048 bytes until read returns -1; neither stream is closed here, so
	 * the caller owns both.
	 */
	public static void copyStream(InputStream is, FileOutputStream fos) throws IOException
	{
		byte[] buffer = new byte[2048];
		int count;

		while ((count = is.read(buffer, 0, 2048)) != -1)
		{
			fos.write(buffer, 0, count);
		}
	}
	
	public static boolean runShellCommand(String command)
	{
		Process cmdProcess = null;
		DataOutputStream cmdOutputStream = null;

		try
		{
			// Starts a plain sh and feeds it the command followed by exit, so the shell ends and
			// waitFor returns.
			cmdProcess = Runtime.getRuntime().exec("sh");
			cmdOutputStream = new DataOutputStream(cmdProcess.getOutputStream());
			cmdOutputStream.writeBytes(command + "\n");
			cmdOutputStream.writeBytes("exit\n");
			cmdOutputStream.flush();

			cmdProcess.waitFor();

			// true only means the shell ran and ended; the command's exit status is not checked.
			return true;
		}
		catch (Exception ex)
		{
			// Any failure is logged with an empty tag and reported as false.
			Logger.log("", ex.getMessage());
			return false;
		}
		finally
		{
			// Closes the input stream and destroys the process whatever the outcome; errors during
			// cleanup are ignored.
			try
			{
				if (cmdOutputStream != null)
				{
					cmdOutputStream.close();
				}
				cmdProcess.destroy();
			}
			catch (Exception ex2) {}
		}
	}

	/**
	 * Static bridge so that outside listeners can start the check, which checkLocalUpdate keeps
	 * private.
	 */
	public static void runServerUpdateCheck(Main main)
	{
		main.checkLocalUpdate();
	}
}
