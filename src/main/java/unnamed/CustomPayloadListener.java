/*
 * Handles the custom payload dialog's buttons. Generate fills in a CONNECT payload from the SNI
 * field, save stores both fields and turns the feature on, and any other button cancels.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import app.replacetunnelprotection.vpn.R;

import renz.javacodez.vpn.Main;

public class CustomPayloadListener implements View.OnClickListener
{
	private final Main main;
	private final AlertDialog dialog;
	private final EditText sniEdit;

	public CustomPayloadListener(Main main, AlertDialog dialog, EditText sniEdit)
	{
		this.main = main;
		this.dialog = dialog;
		this.sniEdit = sniEdit;
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.custom_payload_generate)
		{
			String sni = sniEdit.getText().toString();
			// Example: SNI network.example gives "CONNECT [host_port] HTTP/1.1[crlf]Host:
			// network.example[crlf]X-Online-Host: network.example[crlf][crlf]"; InjectorService
			// expands the placeholders when it connects.
			main.onPayloadGenerated("CONNECT [host_port] HTTP/1.1[crlf]Host: " + sni + "[crlf]X-Online-Host: " + sni + "[crlf][crlf]");
		}
		else if (id == R.id.custom_payload_save)
		{
			Main.getEditor(main)
				.putString("custom_payload_edit", Main.getCustomPayloadEdit(main).getText().toString())
				.putString("custom_sni_edit", sniEdit.getText().toString())
				.apply();
			Main.getVpnConfig(main).setCustomPayloadEnabled(true);
			// dismiss does not trigger the dialog's cancel listener, whereas cancel in the last
			// branch does.
			dialog.dismiss();
		}
		else
		{
			dialog.cancel();
		}
	}
}
