/*
 * Applies a config document, whether it was fetched and held in UpdateChecker.pending or read from
 * a file.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.Main;

public class UpdateConfirmListener implements DialogInterface.OnClickListener
{
	private final Main main;
	private final String version;

	public UpdateConfirmListener(Main main, String version)
	{
		this.main = main;
		this.version = version;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		apply(main, UpdateChecker.pending, version);
		// Cleared after use so the same document is never applied twice.
		UpdateChecker.pending = null;
	}

	public static void apply(Main main, String document, String version)
	{
		// The stored text is replaced first, so the reloads below read the new servers and
		// networks.
		Main.getEditor(main).putString("CONFIG", document).apply();
		main.loadServers();
		main.loadNetworks();
		Main.getConfigVersionText(main).setText(version);
		Main.runServerUpdateCheck(main);
	}
}
