/*
 * Turns the events JSONArray into list rows. Each row shows the local time, a signal-source icon,
 * and the member name with an event description. Each row also has buttons that open Street View
 * or driving directions for the event's position. Every getView call inflates a new row without
 * reusing convertView. Items and ids are just positions; the activity reads events from its own
 * array by position.
 */
package com.lanlevik.esgps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray events;

	/**
	 * Keeps the array reference; the activity builds a new adapter whenever it replaces its array.
	 */
	EventListAdapter(Context context, JSONArray events) {
		this.context = context;
		this.events = events;
	}

	public int getCount() {
		return events.length();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}      

	/**
	 * When the event at this position lacks a required field, the row shows what was read before it.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {       
        View rowView = null;
		try {
			final JSONObject event = events.getJSONObject(position);
			Globals appState = ((Globals)context.getApplicationContext());
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	// Without an inflater no row can be built, so null is returned.
	    	if (inflater == null) return null;
	    	
	    	rowView = inflater.inflate(R.layout.event_list, parent, false);
	
			TextView textViewTime = (TextView) rowView.findViewById(R.id.date_time);
			final ImageView imageViewSignal = (ImageView) rowView.findViewById(R.id.accuracy);
			final TextView textViewMessage = (TextView) rowView.findViewById(R.id.message);
            
            String time = Util.getLocalCDate(event.getString("data_time"));
			textViewTime.setText(time);

			rowView.findViewById(R.id.street).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try	{
	          			// Street View opens at the event's coordinates in the Google Maps app
	          			// only. If it cannot start, the exception is printed and nothing else
	          			// happens.
	          			Uri gmmIntentUri = Uri.parse("google.streetview:cbll="+String.valueOf(event.getDouble("latitude"))+","+String.valueOf(event.getDouble("longitude"))); 
	          			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri); 
	          			mapIntent.setPackage("com.google.android.apps.maps");
			            context.startActivity(mapIntent);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
         
			rowView.findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try	{
						// Opens driving directions to the event's coordinates in whatever app
						// handles the maps web link.
						context.startActivity(new Intent( Intent.ACTION_VIEW,
				        	Uri.parse("http://maps.google.com/maps?f=d&daddr="+event.getString("latitude")+","+event.getString("longitude"))));
					}
	                catch(Exception ex) {
	                	ex.printStackTrace();
	                }
	            }
			});

			// When both low bits of validity are set, the row shows the cell icon; any other
			// value, for example 1 or 2, shows the satellite icon.
			if((event.getInt("validity") & 3)==3){
		    	imageViewSignal.setImageResource(R.drawable.cell);
		    }else{
		    	imageViewSignal.setImageResource(R.drawable.satellite);
	    	}

			String sType = event.getString("type");
			String strEventName = appState.GetMemberName(event.getString("imei"));
			Log.i("GetMemberName", strEventName);
			String sDesc = "";
			// Each known type code picks a description string. G instead appends in or out to the
			// member name, and an unknown code leaves the description empty.
			if(sType.equalsIgnoreCase("B"))
				sDesc = context.getString(R.string.battery_Low);
			else if(sType.equalsIgnoreCase("P"))
				sDesc = context.getString(R.string.sos);
			else if(sType.equalsIgnoreCase("G"))
			{
				if(event.has("specific"))
				{
					// specific is read as hexadecimal. "1" appends in and "2" appends out. "A"
					// (10, bits 0x02 and 0x08) also appends out, because bit 0x01 is checked first
					// and is clear.
					int specific = Integer.parseInt(event.getString("specific"), 16);
					if((specific & 0x01)==0x01)
						strEventName += " " + context.getString(R.string.in);
					else if((specific & 0x02)==0x02)
						strEventName += " " + context.getString(R.string.out);
				}
			}
			else if(sType.equalsIgnoreCase("S"))
				sDesc = context.getString(R.string.security_fence);
			else if(sType.equalsIgnoreCase("C"))
				sDesc = context.getString(R.string.sim);
			else if(sType.equalsIgnoreCase("MOV"))
				sDesc = context.getString(R.string.mov);
			else if(sType.equalsIgnoreCase("PON"))
				sDesc = context.getString(R.string.pon);
			else if(sType.equalsIgnoreCase("UPG"))
				sDesc = context.getString(R.string.upg);
			else if(sType.equalsIgnoreCase("AGP"))
				sDesc = context.getString(R.string.agp);
			textViewMessage.setText(strEventName + " " + sDesc);
	        
	    	return rowView;
		
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}			

		return rowView;
	}    
}
