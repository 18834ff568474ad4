/*
 * Wipes every default preference, including the stored config and VPN settings, then restarts
 * Main.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import renz.javacodez.vpn.Main;

public class ClearDataConfirmListener implements DialogInterface.OnClickListener
{
	private final Main main;

	public ClearDataConfirmListener(Main main)
	{
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// commit writes synchronously, so the new Main cannot read stale values.
		PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
		// Started anew rather than recreated, so no saved view state brings a choice back.
		main.finish();
		main.startActivity(new Intent(main, Main.class));
	}
}
