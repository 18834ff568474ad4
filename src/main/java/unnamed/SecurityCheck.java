package unnamed;

import android.app.Activity;

public class SecurityCheck
{
	/**
	 * Closes the activity when the app was installed by the given package.
	 */
	public static void verify(Activity activity, String installer)
	{
		if (installer.equals(activity.getPackageManager().getInstallerPackageName(activity.getPackageName())))
		{
			activity.finish();
		}
	}
}
