/*
 * Splits the builder's two exits: create hands back an empty dialog of the subclass, while show
 * builds a dialog from everything set on this builder.
 */
package unnamed;

import android.content.Context;

public class AlertDialogBuilder extends android.app.AlertDialog.Builder
{
	public AlertDialogBuilder(Context context)
	{
		super(context);
	}

	/**
	 * Returns an empty dialog for the caller to fill; show() builds from this builder instead.
	 */
	@Override
	public AlertDialog create()
	{
		return new AlertDialog(getContext());
	}

	@Override
	public android.app.AlertDialog show()
	{
		// super.create applies the title, items and buttons set on the builder, all of which the
		// overridden create ignores.
		android.app.AlertDialog dialog = super.create();
		dialog.show();
		return dialog;
	}
}
