/*
 * Base for Robolectric tests of Main, with helpers that write a config, start the activity, serve
 * fixed HTTP bodies and poll for conditions.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import app.replacetunnelprotection.vpn.R;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a config pointing at loopback servers, starting Main, and waiting while
 * the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected final Application app = RuntimeEnvironment.getApplication();

	protected static String config(String version, String expireDate, int sshPort, int sslPort, int proxyPort)
	{
		// Keys go unquoted and strings use single quotes, which org.json's lenient parser accepts.
		// The config has one server, a type 0 proxy network on proxyPort, and a type 1 TLS network
		// with an SNI host.
		return String.format("{Version:'%s',ExpireDate:'%s',Users:[{Username:'tester'}],"
			+ "Servers:[{Name:'Local',ServerIPHost:'127.0.0.1',OpenVPNTCPPort:'%d',OpenVPNSSLPort:'%d'}],"
			+ "WifiNetworks:[{Name:'Proxy',TunnelType:0,Payload:'CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]',ProxySettings:{Squid:'127.0.0.1',Port:'%d'}}],"
			+ "DataNetworks:[{Name:'TLS',TunnelType:1,SNIHost:'network.example'}]}", version, expireDate, sshPort, sslPort, proxyPort);
	}

	protected Main start(String config)
	{
		if (config != null)
		{
			// commit writes synchronously before the activity starts, so Main reads this config;
			// with null, the preferences are left as they are.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CONFIG", config).commit();
		}
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Serves the body to every request and returns the server's port.
	 */
	protected static int serve(HttpServer server, String body) throws IOException
	{
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			// The length is the character count, which matches the byte count for ASCII bodies.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 300 rounds of 50 ms, about 15 seconds, each idling the main looper so posted
		// callbacks run.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
	}

	protected static String text(Main main, int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected static Spinner spinner(Main main, int id)
	{
		return (Spinner) main.findViewById(id);
	}
}
