/*
 * Fetches a JSON answer from the set URL on a new thread and posts the outcome to the main thread;
 * the URL must be set before check is called.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;

import org.json.JSONObject;

public class DeviceChecker
{
	private String url;

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void check(final ConnectionListener listener)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() ->
		{
			try
			{
				JSONObject answer = new JSONObject(AppInitializer.read(new URL(url).openStream()));
				// A missing field counts as allowed, so only an explicit false asks for a
				// disconnect.
				if (!answer.optBoolean("allowed", true))
				{
					handler.post(() -> listener.onDisconnectRequested(answer.optString("message")));
				}
			}
			catch (Exception e)
			{
				// valueOf turns a null exception message into text.
				handler.post(() -> listener.onNotice(String.valueOf(e.getMessage())));
			}
		}).start();
	}
}
