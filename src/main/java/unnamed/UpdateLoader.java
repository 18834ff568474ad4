package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLoader
{
	private final Context context;
	private OnInitListener listener;

	public UpdateLoader(Context context)
	{
		this.context = context;
	}

	public void setListener(OnInitListener listener)
	{
		this.listener = listener;
	}

	public void load() throws JSONException, ParseException
	{
		listener.onInit(new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("CONFIG", "{}")).getString("ExpireDate"));
	}
}
