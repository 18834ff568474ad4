/*
 * A process-wide singleton shared by the services and activities. The tunnel publishes its state
 * and a check through it, activities listen for changes, and the Monitor thread polls the check.
 * Fields are volatile because service threads write them while the main and monitor threads read
 * them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the tunnel's state (a string resource id) and hands each change to the listeners on the
 * main thread.
 */
public class VpnManager
{
	private static final VpnManager instance = new VpnManager();

	/**
	 * Copy-on-write so listeners can be added or removed while a notification loop iterates.
	 */
	private final List<VpnEventListener> listeners = new CopyOnWriteArrayList<>();
	private final Monitor monitor = new Monitor();
	private volatile int state;
	private volatile boolean enabled;
	private volatile Runnable check;

	public static VpnManager getInstance()
	{
		return instance;
	}

	public int getState()
	{
		return state;
	}

	public void setState(final int newState)
	{
		state = newState;
		// Each post carries its own newState, so listeners see every change in order, even if
		// state moves on before the post runs.
		new Handler(Looper.getMainLooper()).post(() ->
		{
			for (VpnEventListener listener : listeners)
			{
				listener.onStateChanged(newState);
			}
		});
	}

	/**
	 * Gates the monitor: the check runs only while this is true.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setCheck(Runnable check)
	{
		this.check = check;
	}

	public void addListener(VpnEventListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(VpnEventListener listener)
	{
		listeners.remove(listener);
	}

	public Monitor getMonitor()
	{
		return monitor;
	}

	/**
	 * While started, runs the tunnel's check every few seconds.
	 */
	public class Monitor implements Runnable
	{
		private Thread thread;

		public synchronized void start()
		{
			// A second start while a thread is running does nothing.
			if (thread == null)
			{
				thread = new Thread(this);
				thread.start();
			}
		}

		public synchronized void stop()
		{
			if (thread != null)
			{
				thread.interrupt();
				// Cleared at once so start can create a fresh thread even before the old one
				// exits.
				thread = null;
			}
		}

		@Override
		public void run()
		{
			try
			{
				// An interrupt during sleep throws and leaves through the catch; one that arrives
				// between sleeps is seen here.
				while (!Thread.interrupted())
				{
					Thread.sleep(3000);
					// Read once, so a concurrent setCheck(null) cannot clear it between the null
					// test and the call.
					Runnable current = check;
					if (enabled && current != null)
					{
						current.run();
					}
				}
			}
			catch (InterruptedException e)
			{}
		}
	}
}
