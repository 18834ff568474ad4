package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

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
			listener.onExpireDateLoaded(new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("CONFIG", "{}")).getString("ExpireDate"));
		}
		catch (JSONException e)
		{
			Logger.log("ServerUpdateChecker", e.getMessage());
		}
	}
}
