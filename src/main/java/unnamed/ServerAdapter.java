/*
 * Spinner adapter over JSONObject items that shows each item's Name field, both in the closed
 * spinner and in its drop-down.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ServerAdapter extends ArrayAdapter
{
	public ServerAdapter(Context context, List items)
	{
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return showName(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return showName(super.getDropDownView(position, convertView, parent), position);
	}

	private View showName(View view, int position)
	{
		((TextView) view).setText(((JSONObject) getItem(position)).optString("Name"));
		return view;
	}
}
