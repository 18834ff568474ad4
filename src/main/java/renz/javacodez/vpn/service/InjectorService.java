/*
 * Opens a loopback listener on a port the system picks, publishes that port and a running flag in
 * static fields, and only then starts SSHTunnelCore, which reads them to dial this listener
 * instead of the server. The accept loop runs on a thread of its own and gives each client another
 * thread. There, inject opens the upstream socket, writes the expanded payload first, and then
 * pipes bytes both ways using one extra thread per connection. A STOP, or any other action, closes
 * the listener, which ends the accept loop, and then stops the service.
 */
package renz.javacodez.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.Logger;
import unnamed.VpnConfig;

/**
 * Listens on a loopback port for SSHTunnelCore; each connection goes to the HTTP proxy, or over
 * TLS with the SNI host to the server's SSL port, sends the payload and relays both ways.
 */
public class InjectorService extends Service implements Runnable
{
	/**
	 * Read by SSHTunnelCore to choose its target; true only between a successful bind and the next
	 * start command.
	 */
	public static boolean isRunning;
	/**
	 * The port the system assigned at bind time; it has meaning only while isRunning is true.
	 */
	public static int port;

	private ServerSocket server;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cleared before anything else, so a failed bind or a STOP leaves SSHTunnelCore dialing
		// the server directly.
		isRunning = false;
		try
		{
			if (server != null)
			{
				// Closing the old listener makes its accept() throw, which ends that accept thread
				// before a new listener takes its place.
				server.close();
			}
			if ("START".equals(intent.getAction()))
			{
				// Port 0 asks for any free port; binding to loopback means only processes on this
				// device can connect.
				server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				port = server.getLocalPort();
				isRunning = true;
				new Thread(this).start();
				// Started after isRunning and port are set, because the tunnel reads them when its
				// thread runs.
				startService(new Intent(this, SSHTunnelCore.class).setAction("START"));
				return START_NOT_STICKY;
			}
		}
		catch (IOException e)
		{
			Logger.log("InjectorService", e.getMessage());
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void run()
	{
		// Captured so this thread keeps serving the listener it was started for, even after
		// onStartCommand swaps in a new one.
		ServerSocket listener = server;
		try
		{
			while (true)
			{
				Socket local = listener.accept();
				// One thread per connection, so a slow upstream never holds up accept().
				new Thread(() -> inject(local)).start();
			}
		}
		catch (IOException e)
		{
			Logger.log("InjectorService", e.getMessage());
		}
	}

	private void inject(Socket local)
	{
		VpnConfig config = VpnConfig.getInstance(this);
		String host = config.getServerHost();
		String sshPort = config.getTcpPort();
		try
		{
			Socket remote;
			// Type 1 is TLS to the server's SSL port; every other value, including the default 2,
			// goes through the HTTP proxy.
			if (config.getTunnelType() == 1)
			{
				int sslPort = Integer.parseInt(config.getSslPort());
				// The SNI host is the name the TLS layer sends; certificates are not checked.
				remote = trustAll().getSocketFactory().createSocket(new Socket(host, sslPort), config.getSniHost(), sslPort, true);
			}
			else
			{
				remote = new Socket(config.getProxyHost(), Integer.parseInt(config.getProxyPort()));
			}
			String payload = config.getPayload().replace("[host_port]", host + ":" + sshPort).replace("[host]", host).replace("[port]", sshPort).replace("[crlf]", "\r\n");
			// The payload reaches the upstream before any client bytes, because relaying starts
			// only after this write.
			remote.getOutputStream().write(payload.getBytes("UTF-8"));
			new Thread(() -> relay(local, remote)).start();
			// This thread carries upstream-to-client traffic, while the new thread carries
			// client-to-upstream traffic.
			relay(remote, local);
		}
		catch (Exception e)
		{
			Logger.log("InjectorService", e.getMessage());
			// Only the client is closed here, since the upstream socket may not exist yet.
			close(local);
		}
	}

	/**
	 * Copies from one socket to the other until either ends, then closes both.
	 */
	private static void relay(Socket from, Socket to)
	{
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, count);
			}
		}
		catch (IOException e)
		{}
		// Closing both sockets makes the opposite relay's blocked read fail, so the pair of
		// threads ends together.
		close(from, to);
	}

	private static void close(Socket... sockets)
	{
		for (Socket socket : sockets)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{}
		}
	}

	private static SSLContext trustAll() throws Exception
	{
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[]{new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		}}, null);
		return context;
	}
}
