/*
 * Finishes the activity when the app's recorded installer equals the given package name; installer
 * must not be null.
 */
package unnamed;

import android.app.Activity;

public class SecurityCheck
{
	public static void verify(Activity activity, String installer)
	{
		if (installer.equals(activity.getPackageManager().getInstallerPackageName(activity.getPackageName())))
		{
			activity.finish();
		}
	}
}
