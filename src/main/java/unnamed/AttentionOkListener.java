/*
 * Asks for storage read access when the attention dialog is confirmed, and routes both Android
 * paths to Main's permission result with request code 1.
 */
package unnamed;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import renz.javacodez.vpn.Main;

public class AttentionOkListener implements DialogInterface.OnClickListener
{
	private final Main main;

	public AttentionOkListener(Main main)
	{
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// Before Android 6 the permission is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			main.requestPermissions(permissions, 1);
		}
		else
		{
			// Feeding the result in directly lets Main handle old and new versions in one
			// callback.
			main.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
		}
	}
}
