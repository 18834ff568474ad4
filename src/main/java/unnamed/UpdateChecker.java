/*
 * Fetches a remote config on a new thread, compares its Version with the stored one, and posts the
 * outcome to the listener on the main thread. The source and listener must be set before check is
 * called.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

import org.json.JSONObject;

public class UpdateChecker
{
	/**
	 * The fetched document of a newer version, until it is applied or dropped.
	 */
	public static String pending;

	private final Context context;
	private String source;
	private ConfigListener listener;

	public UpdateChecker(Context context)
	{
		this.context = context;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public void setListener(ConfigListener listener)
	{
		this.listener = listener;
	}

	public void check()
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() ->
		{
			try
			{
				String document = AppInitializer.read(new URL(source).openStream());
				String version = new JSONObject(document).getString("Version");
				String current = AppInitializer.getConfig(context).optString("Version");
				// Plain string equality, so any different value, older or newer, counts as an
				// update. Example: stored "2" and fetched "3" sets pending and reports "3".
				if (version.equals(current))
				{
					handler.post(() -> listener.onNoUpdate(current));
				}
				else
				{
					// Stored before the post, so the listener's confirm path can find it.
					pending = document;
					handler.post(() -> listener.onUpdateAvailable(version));
				}
			}
			catch (Exception e)
			{
				// Reached on fetch or parse failures, and when the fetched document has no
				// Version.
				handler.post(() -> listener.onError(e.getMessage()));
			}
		}).start();
	}
}
