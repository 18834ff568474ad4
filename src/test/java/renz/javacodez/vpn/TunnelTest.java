/*
 * Runs the tunnel end to end in one JVM. An SSHD server on loopback records each password login
 * and can be made to refuse it, and a VpnManager listener collects every state id. Small CONNECT
 * proxies, plain or TLS from test.p12, record the headers they receive. Robolectric does not run
 * started services by itself, so runServices builds SSHTunnelCore and InjectorService once each
 * and hands them the queued intents. Tests call it again after any step that starts or stops a
 * service. Teardown sends STOP to each built service, stops the monitor and the SSH server.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import app.replacetunnelprotection.vpn.R;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.SSHTunnelCore;

import unnamed.VpnManager;

/**
 * Connect, disconnect, the injector, the custom payload, the device check and reconnecting, from
 * Main's buttons against an SSH server on loopback.
 */
public class TunnelTest extends AppTest
{
	private final SshServer sshd = SshServer.setUpDefaultServer();
	/**
	 * Written from server and proxy threads and read on the test thread, hence the copy-on-write
	 * lists.
	 */
	private final List<String> logins = new CopyOnWriteArrayList<>();
	private final List<Integer> states = new CopyOnWriteArrayList<>();
	/**
	 * Each entry is one proxied request header, prefixed with the SNI host and a space when it
	 * arrived over TLS.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by class name, so later intents reach the same instance, as they would reach a running
	 * service.
	 */
	private final Map<String, Service> services = new HashMap<>();
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	/**
	 * Read on each login attempt. A test sets it to false before connecting to make the server
	 * refuse.
	 */
	private boolean accept = true;
	/**
	 * Uses the same keystore as key material and as trust, so both the proxies and Main's HTTPS
	 * client accept the test certificate.
	 */
	private SSLContext tls;

	@Before
	public void setUp() throws Exception
	{
		sshd.setHost(loopback.getHostAddress());
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// list.add always returns true, so an attempt is recorded even when accept makes the
		// server refuse it.
		sshd.setPasswordAuthenticator((user, password, session) -> logins.add(user + ":" + password) && accept);
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		// The listener receives the R.string state ids that the tests compare against.
		VpnManager.getInstance().addListener(states::add);
		// The host's package service, which VpnService.Builder asks about the disallowed app.
		ShadowServiceManager.addBinderService("package", IPackageManager.class, () -> null);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/test.p12"), "testpass".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, "testpass".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops what the test left running, as Disconnect does.
		services.values().forEach(service -> service.onStartCommand(new Intent("STOP"), 0, 2));
		VpnManager.getInstance().getMonitor().stop();
		sshd.stop(true);
	}

	/**
	 * Clicks Connect, grants the VPN permission and hands the started services their intents.
	 */
	private Main connect(String config, int network) throws Exception
	{
		Main main = start(config);
		select(main, network);
		main.findViewById(R.id.connect).performClick();
		// The started activity is the VPN consent request, and answering it with RESULT_OK stands
		// for the user granting it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		// Main reacts to the grant by starting its services, which only run once delivered here.
		runServices();
		return main;
	}

	private void select(Main main, int network) throws InterruptedException
	{
		Spinner networks = spinner(main, R.id.networks);
		networks.setSelection(network);
		// Main saves the choice from the spinner callback, which runs later. Waiting for
		// SELECTED_NETWORK to hold the chosen Name keeps Connect from reading the old network.
		waitFor(() -> ((JSONObject) networks.getSelectedItem()).optString("Name").equals(PreferenceManager.getDefaultSharedPreferences(app).getString("SELECTED_NETWORK", "")));
	}

	private void runServices()
	{
		// Drains every queued start, so stop requests sent by Disconnect are delivered the same
		// way.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			// A component class name ending in Core goes to SSHTunnelCore, and every other one
			// goes to InjectorService.
			Class<? extends Service> type = intent.getComponent().getClassName().endsWith("Core") ? SSHTunnelCore.class : InjectorService.class;
			// computeIfAbsent means create runs only once per service type, even across several
			// runServices calls.
			services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get())
				.onStartCommand(intent, 0, 1);
		}
	}

	private String config(int sslPort, int proxyPort)
	{
		// Version 1 with a far expiry, pointing at the live SSH server. A port of 0 is passed
		// where a test uses no proxy.
		return config("1", "2099-1-1", sshd.getPort(), sslPort, proxyPort);
	}

	/**
	 * A CONNECT proxy: records the request (after the SNI host, over TLS), answers 200 and relays
	 * to the port it names, or to the given one.
	 */
	private int proxy(ServerSocket server, int target)
	{
		new Thread(() ->
		{
			try
			{
				// Serves clients one after another until accept throws, which ends the thread
				// quietly.
				while (true)
				{
					Socket client = server.accept();
					String header = "";
					// The header is read one byte at a time so that nothing past the blank line is
					// consumed, because those bytes belong to the relayed stream.
					while (!header.endsWith("\r\n\r\n"))
					{
						header += (char) client.getInputStream().read();
					}
					int port = target > 0 ? target : Integer.parseInt(header.split("[: ]")[2]);
					if (client instanceof SSLSocket)
					{
						// Robolectric's TLS provider, Conscrypt, keeps the SNI host in a hidden method.
						Method sni = Class.forName("org.conscrypt.ConscryptSession").getMethod("getRequestedServerName");
						sni.setAccessible(true);
						header = sni.invoke(((SSLSocket) client).getSession()) + " " + header;
					}
					received.add(header);
					// The upstream connection is opened before the 200 is sent, so the client only
					// starts its tunnel once there is somewhere to relay to.
					Socket remote = new Socket(loopback, port);
					client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
					relay(client, remote);
					relay(remote, client);
				}
			}
			catch (Exception e)
			{}
		}).start();
		return server.getLocalPort();
	}

	private static void relay(Socket from, Socket to)
	{
		new Thread(() ->
		{
			// Closing both sockets when one direction ends makes the opposite relay's copy fail
			// and exit as well.
			try (Socket in = from; Socket out = to)
			{
				in.getInputStream().transferTo(out.getOutputStream());
			}
			catch (Exception e)
			{}
		}).start();
	}

	@Test
	public void directSshConnectsWithTheConfigsUser() throws Exception
	{
		Main main = connect(config(0, 0), 0);
		waitFor(() -> text(main, R.id.status).equals("Connected"));
		// Exactly these three states, in this order, with none in between.
		assertEquals(Arrays.asList(R.string.state_connecting, R.string.state_auth, R.string.state_connected), states);
		// Exactly one login, with the user and password from the generated config.
		assertEquals("[tester:YOUR_VPN_PASSWORD]", logins.toString());
		assertFalse(main.findViewById(R.id.connect).isShown());
		assertFalse(spinner(main, R.id.server_list).isEnabled());
	}

	@Test
	public void aRefusedPasswordUnlocksTheControls() throws Exception
	{
		// The refused login is still recorded, because the authenticator adds it before checking
		// accept.
		accept = false;
		Main main = connect(config(0, 0), 0);
		waitFor(() -> text(main, R.id.status).equals("Auth Failed"));
		assertTrue(main.findViewById(R.id.connect).isShown());
		assertTrue(spinner(main, R.id.server_list).isEnabled());
	}

	@Test
	public void disconnectStopsTheTunnel() throws Exception
	{
		Main main = connect(config(0, 0), 0);
		waitFor(() -> text(main, R.id.status).equals("Connected"));
		main.findViewById(R.id.disconnect).performClick();
		// Disconnect only queues a stop intent, and this delivers it.
		runServices();
		waitFor(() -> text(main, R.id.status).equals("Disconnected"));
		// Also confirms the server side saw the session closed.
		waitFor(() -> sshd.getActiveSessions().isEmpty());
		assertTrue(spinner(main, R.id.networks).isEnabled());
	}

	@Test
	public void theInjectorSendsTheNetworksPayloadToTheProxy() throws Exception
	{
		// A target of 0 makes the proxy relay to the port named in the CONNECT line, which is the
		// SSH server's.
		int proxyPort = proxy(new ServerSocket(0, 5, loopback), 0);
		Main main = connect(config(0, proxyPort), 1);
		waitFor(() -> text(main, R.id.status).equals("Connected"));
		// Network 1 sends its payload to the proxy port from the config. The Host header carries
		// the address without the port.
		assertEquals("[CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n]", received.toString());
	}

	@Test
	public void aSavedCustomPayloadGoesOverTlsWithItsSniHost() throws Exception
	{
		int sslPort = proxy(tls.getServerSocketFactory().createServerSocket(0, 5, loopback), 0);
		Main main = start(config(sslPort, 0));
		select(main, 2);
		// Turning the switch on opens the custom payload dialog and locks the network choice.
		main.findViewById(R.id.custom_payload_switch).performClick();
		assertFalse(spinner(main, R.id.networks).isEnabled());
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.custom_sni_edit)).setText("sni.example");
		dialog.findViewById(R.id.custom_payload_generate).performClick();
		dialog.findViewById(R.id.custom_payload_save).performClick();
		main.findViewById(R.id.connect).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		runServices();
		waitFor(() -> text(main, R.id.status).equals("Connected"));
		// The TLS proxy saw the typed SNI host, and the generated payload uses it for Host and
		// X-Online-Host while still targeting the SSH port.
		assertEquals("[sni.example CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1\r\nHost: sni.example\r\nX-Online-Host: sni.example\r\n\r\n]", received.toString());

		main.findViewById(R.id.custom_payload_switch).performClick();
		// Switching off and on again reopens the dialog, and cancelling it is expected to unlock
		// the networks.
		main.findViewById(R.id.custom_payload_switch).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_payload_cancel).performClick();
		waitFor(() -> spinner(main, R.id.networks).isEnabled());
	}

	@Test
	public void aRefusingDeviceCheckDisconnects() throws Exception
	{
		HttpsServer https = HttpsServer.create();
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Main's HTTPS client then trusts the test certificate served by the HTTPS server.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", loopback.getHostAddress());
		// HTTPS requests go through a plain CONNECT proxy that always relays to the HTTPS server.
		// org.json reads the unquoted keys and single quotes in the reply.
		System.setProperty("https.proxyPort", "" + proxy(new ServerSocket(0, 5, loopback), serve(https, "{allowed:false,message:'Device blocked'}")));
		Main main = connect(config(0, 0), 0);
		waitFor(() -> "Device blocked".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal queues a stop, delivered here before the status can return to Disconnected.
		runServices();
		waitFor(() -> text(main, R.id.status).equals("Disconnected"));
		System.clearProperty("https.proxyHost");
	}

	@Test
	public void aDroppedSessionIsConnectedAgain() throws Exception
	{
		Main main = connect(config(0, 0), 0);
		waitFor(() -> text(main, R.id.status).equals("Connected"));
		// Closing immediately drops the connection without a clean logout, as a lost network
		// would.
		sshd.getActiveSessions().forEach(session -> session.close(true));
		waitFor(() -> states.contains(R.string.state_reconnecting) && text(main, R.id.status).equals("Connected"));
		// The reconnect logs in again, giving the first login plus one.
		assertEquals(2, logins.size());
	}
}
