/*
 * Adapts a JSON array of locations to a ListView: the row count is the array's length, and each
 * row, inflated from history_list or reused, shows tm as local time text and la, ln as a position.
 */
package com.lanlevik.esgps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One history row per location (la, ln, tm): its local time and its position.
 */
public class LocationListAdapter extends BaseAdapter {
	private Context context;
	private JSONArray locations;

	LocationListAdapter(Context context, JSONArray locations) {
		this.context = context;
		this.locations = locations;
	}

	public int getCount() {
		return locations.length();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the location object; the id is the position too.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Inflates only when the list offers no row to reuse; passing parent with false sizes the
		// row without attaching it.
		if (rowView == null)
			rowView = LayoutInflater.from(context).inflate(R.layout.history_list, parent, false);
		try {
			// tm is seconds since 1970, turned into local text by Util; la and ln use Locale.US,
			// so 25.05 shows as 25.050000 with a dot in any phone language.
			JSONObject location = locations.getJSONObject(position);
			((TextView) rowView.findViewById(R.id.date_time)).setText(Util.getLocalCDate(location.getLong("tm")));
			((TextView) rowView.findViewById(R.id.message)).setText(String.format(Locale.US, "%.6f, %.6f",
					location.getDouble("la"), location.getDouble("ln")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowView;
	}
}
