/*
 * Seeds the default preferences with the bundled config.json on first run, and parses the stored
 * config text back into JSON for the rest of the app.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInitializer
{
	public static void init(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs only when the key is absent, so a config installed by an update or a file import
		// survives restarts.
		if (!preferences.contains("CONFIG"))
		{
			try
			{
				preferences.edit().putString("CONFIG", read(context.getAssets().open("config.json"))).apply();
			}
			catch (IOException e)
			{
				Logger.log("AppInitializer", e.getMessage());
			}
		}
	}

	public static JSONObject getConfig(Context context) throws JSONException
	{
		// With no stored config the result is an empty object, and lookups such as getJSONArray
		// then throw JSONException.
		return new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("CONFIG", "{}"));
	}

	/**
	 * Reads a stream whole as UTF-8 text and closes it.
	 */
	public static String read(InputStream stream) throws IOException
	{
		try (Scanner scanner = new Scanner(stream, "UTF-8"))
		{
			// \A matches only the start of input, so the first token is the whole stream; an empty
			// stream makes next() throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
