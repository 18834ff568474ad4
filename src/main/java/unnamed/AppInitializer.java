package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInitializer
{
	public static void init(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!preferences.contains("CONFIG"))
		{
			try
			{
				preferences.edit().putString("CONFIG", new Scanner(context.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next()).apply();
			}
			catch (IOException e)
			{
				Logger.log("AppInitializer", e.getMessage());
			}
		}
	}

	public static JSONObject getConfig(Context context) throws JSONException
	{
		return new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("CONFIG", "{}"));
	}
}
