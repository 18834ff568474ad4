/*
 * Drops the fetched update when the user declines, so a later confirmation cannot apply it; the
 * Main argument is not kept.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.Main;

public class UpdateCancelListener implements DialogInterface.OnClickListener
{
	public UpdateCancelListener(Main main)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		UpdateChecker.pending = null;
	}
}
