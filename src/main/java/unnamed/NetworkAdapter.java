/*
 * Spinner adapter for network entries that renders each JSON item by its Name, exactly as
 * ServerAdapter does.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class NetworkAdapter extends ServerAdapter
{
	public NetworkAdapter(Context context, List items)
	{
		super(context, items);
	}
}
