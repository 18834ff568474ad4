/*
 * Imports a config chosen from storage, requiring a Servers array before applying it.
 */
package unnamed;

import java.io.FileInputStream;

import org.json.JSONObject;

import renz.javacodez.vpn.Main;

public class JsonFileSelectListener implements FilePickerDialog.SelectionListener
{
	private final Main main;

	public JsonFileSelectListener(Main main)
	{
		this.main = main;
	}

	@Override
	public void onSelected(String path)
	{
		try
		{
			String document = AppInitializer.read(new FileInputStream(path));
			JSONObject config = new JSONObject(document);
			// Only a check: it throws JSONException when Servers is missing or not an array, which
			// leads to the error message.
			config.getJSONArray("Servers");
			// The file's original text is stored rather than a reserialized copy, and a missing
			// Version shows as empty.
			UpdateConfirmListener.apply(main, document, config.optString("Version"));
		}
		catch (Exception e)
		{
			main.showMessage("Not a JSON config file");
		}
	}
}
