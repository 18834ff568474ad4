// Stand-in for the design library's Snackbar (served only as an AAR that needs the whole support
// library merged in): show() puts the text up as a Toast.
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public class Snackbar
{
	public static final int LENGTH_LONG = 0;

	private final Toast toast;

	private Snackbar(Toast toast)
	{
		this.toast = toast;
	}

	public static Snackbar make(View view, CharSequence text, int duration)
	{
		// The duration argument is ignored, where the library's make honours it.
		return new Snackbar(Toast.makeText(view.getContext(), text, Toast.LENGTH_LONG));
	}

	public void show()
	{
		toast.show();
	}
}
