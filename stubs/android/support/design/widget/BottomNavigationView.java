// Stand-in for the design library's BottomNavigationView: only the listener interface Main implements.
package android.support.design.widget;

import android.view.MenuItem;

/**
 * Extends nothing here, whereas the design library's class is a FrameLayout.
 */
public class BottomNavigationView
{
	public interface OnNavigationItemSelectedListener
	{
		boolean onNavigationItemSelected(MenuItem item);
	}
}
