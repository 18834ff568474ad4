/*
 * Builds the connection on a worker thread. It starts an Apache MINA SSH client, connects either
 * to InjectorService's loopback port or straight to the server, authenticates with the stored
 * password, and then opens dynamic (SOCKS) forwarding on a loopback port. Next it establishes a
 * VPN interface and, when that succeeds, starts the go executable and passes it the interface
 * descriptor, so IP traffic becomes SOCKS connections over SSH. State changes go to VpnManager,
 * and the check registered there lets the monitor thread reconnect a dropped session. close tears
 * everything down and is reached from STOP, from failures and from reconnects.
 */
package renz.javacodez.vpn.service;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.replacetunnelprotection.vpn.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;

import unnamed.Logger;
import unnamed.VpnConfig;
import unnamed.VpnManager;

/**
 * The SSH tunnel: password auth, SOCKS forwarding on loopback and the VPN interface, fed to the
 * go (tun2socks) executable where the interface exists.
 */
public class SSHTunnelCore extends VpnService implements Runnable
{
	/**
	 * Milliseconds allowed both for the connect and for authentication.
	 */
	private static final long TIMEOUT = 20000;

	private SshClient client;
	private ClientSession session;
	private ParcelFileDescriptor tun;
	private Process go;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ("STOP".equals(intent.getAction()))
		{
			close();
			VpnManager.getInstance().setState(R.string.state_disconnected);
			stopSelf();
		}
		else
		{
			new Thread(this).start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Synchronized so a reconnect started from check on the monitor thread and a start from
	 * onStartCommand never build the session at the same time.
	 */
	@Override
	public synchronized void run()
	{
		VpnManager manager = VpnManager.getInstance();
		VpnConfig config = VpnConfig.getInstance(this);
		try
		{
			manager.setState(R.string.state_connecting);
			client = SshClient.setUpDefaultClient();
			client.start();
			// While the injector runs, SSH goes through its local port.
			String host = InjectorService.isRunning ? InetAddress.getLoopbackAddress().getHostAddress() : config.getServerHost();
			int port = InjectorService.isRunning ? InjectorService.port : Integer.parseInt(config.getTcpPort());
			session = client.connect(config.getUsername(), host, port).verify(TIMEOUT).getSession();
			manager.setState(R.string.state_auth);
			session.addPasswordIdentity(config.getPassword());
			AuthFuture auth = session.auth();
			// A timeout (await returns false) and a rejected password both end here with the
			// auth-failed state, and no check is registered.
			if (!auth.await(TIMEOUT) || !auth.isSuccess())
			{
				close();
				manager.setState(R.string.state_auth_failed);
				return;
			}
			// Port 0 lets the SSH library choose a free local port; the returned address carries
			// the port it chose.
			SshdSocketAddress socks = session.startDynamicPortForwarding(new SshdSocketAddress(InetAddress.getLoopbackAddress().getHostAddress(), 0));
			tun = new Builder()
				.setSession(config.getServerName())
				.addAddress(InetAddress.getByName("10.0.0.2"), 24)
				.addRoute(InetAddress.getByName("0.0.0.0"), 0)
				.addDisallowedApplication(getPackageName())
				.establish();
			if (tun != null)
			{
				startGo(socks);
			}
			// Registered only after success, so the monitor checks a session that exists.
			manager.setCheck(this::check);
			manager.setState(R.string.state_connected);
		}
		catch (Exception e)
		{
			Logger.log("SSHTunnelCore", e.getMessage());
			close();
			manager.setState(R.string.state_disconnected);
		}
	}

	/**
	 * Starts tun2socks on the SOCKS port and hands it the interface over its local socket.
	 */
	private void startGo(SshdSocketAddress socks) throws Exception
	{
		String socketPath = new File(getFilesDir(), "sock_path").getAbsolutePath();
		go = new ProcessBuilder(getFilesDir() + "/go", "--netif-ipaddr", "10.0.0.1", "--netif-netmask", "255.255.255.0", "--socks-server-addr", socks.getHostName() + ":" + socks.getPort(), "--tunmtu", "1500", "--sock-path", socketPath).start();
		LocalSocket socket = new LocalSocket();
		// Polls every 100 ms while the process creates its socket; the 50th failure, after about
		// five seconds, is rethrown and run then reports disconnected.
		for (int attempt = 1; !socket.isConnected(); attempt++)
		{
			Thread.sleep(100);
			try
			{
				socket.connect(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
			}
			catch (IOException e)
			{
				if (attempt == 50)
				{
					throw e;
				}
			}
		}
		socket.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
		// The descriptor travels as ancillary data with this write, and a Unix socket needs at
		// least one data byte to carry it.
		socket.getOutputStream().write(42);
		socket.close();
	}

	/**
	 * The monitor's check: a session that dropped while the config is active is connected again.
	 */
	private void check()
	{
		// Session is null until a first connection succeeds, so nothing is reconnected before
		// that.
		if (VpnConfig.getInstance(this).isActive() && session != null && !session.isOpen())
		{
			VpnManager.getInstance().setState(R.string.state_reconnecting);
			close();
			// Runs on the monitor thread, which blocks here until the reconnect finishes, so no
			// further checks run in the meantime.
			run();
		}
	}

	private void close()
	{
		// Unregistered first so the monitor does not call check on a half-closed tunnel.
		VpnManager.getInstance().setCheck(null);
		try
		{
			if (go != null)
			{
				go.destroy();
			}
			if (tun != null)
			{
				tun.close();
			}
			if (session != null)
			{
				session.close(true);
			}
			if (client != null)
			{
				client.stop();
			}
		}
		catch (IOException e)
		{
			Logger.log("SSHTunnelCore", e.getMessage());
		}
		// Nulled even after an IOException, so a later close or check finds nothing left to
		// release.
		go = null;
		tun = null;
		session = null;
		client = null;
	}
}
