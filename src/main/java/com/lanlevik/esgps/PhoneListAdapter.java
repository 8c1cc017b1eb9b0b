/*
 * Supplies a list view with rows that pair a name and a phone number, taken from two parallel
 * lists at the same index. The names list alone sets the row count, so phones must be at least as
 * long. Each row is newly inflated from phone_list_item; convertView is not reused.
 */
package com.lanlevik.esgps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PhoneListAdapter extends BaseAdapter{
	private Context context;
	List<String> names;
	List<String> phones;
	
	public PhoneListAdapter(Context context, List<String>names, List<String> values) {
        this.context = context;
	    this.names = names;
		this.phones = values;
	}
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the name or number, so a caller reading the selected
		// item gets an Integer index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.phone_list_item, parent, false);
			
			TextView viewName = (TextView) rowView.findViewById(R.id.phone_list_item_name);
			TextView viewNumber = (TextView) rowView.findViewById(R.id.phone_list_item_number);			
			viewName.setText(names.get(position));
			viewNumber.setText(phones.get(position));
			
			return rowView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


}
