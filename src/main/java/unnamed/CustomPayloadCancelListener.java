/*
 * Undoes a custom payload choice when its dialog is cancelled: the switch and the stored flag
 * return to off, and network selection is enabled again.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.Main;

public class CustomPayloadCancelListener implements DialogInterface.OnCancelListener
{
	private final Main main;

	public CustomPayloadCancelListener(Main main)
	{
		this.main = main;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Main.getCustomPayloadSwitch(main).setChecked(false);
		Main.getVpnConfig(main).setCustomPayloadEnabled(false);
		main.enableNetworkSelection();
	}
}
