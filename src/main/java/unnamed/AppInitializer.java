package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Scanner;

public class AppInitializer
{
	/**
	 * Stores the bundled config on the first start, or after the data was cleared.
	 */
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
}
