/*
 * Forwards the stored config's ExpireDate to OnInitListener, whose listener must be set first. A
 * missing date throws JSONException and a malformed one throws ParseException, both to the caller.
 */
package unnamed;

import android.content.Context;

import java.text.ParseException;

import org.json.JSONException;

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
		listener.onInit(AppInitializer.getConfig(context).getString("ExpireDate"));
	}
}
