/*
 * Reads ExpireDate from the stored config and hands it to the listener synchronously on the
 * calling thread. The listener must be set first; a missing date is only logged and the listener
 * is not called.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;

public class ServerUpdateChecker
{
	private final Context context;
	private StatusListener listener;

	public ServerUpdateChecker(Context context)
	{
		this.context = context;
	}

	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	public void check()
	{
		try
		{
			listener.onExpireDateLoaded(AppInitializer.getConfig(context).getString("ExpireDate"));
		}
		catch (JSONException e)
		{
			Logger.log("ServerUpdateChecker", e.getMessage());
		}
	}
}
