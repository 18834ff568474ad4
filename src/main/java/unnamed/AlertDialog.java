/*
 * A plain subclass, so that AlertDialogBuilder.create can return this type.
 */
package unnamed;

import android.content.Context;

/**
 * A dialog that Main fills itself: title, view and listeners are set on it after create().
 */
public class AlertDialog extends android.app.AlertDialog
{
	public AlertDialog(Context context)
	{
		super(context);
	}
}
