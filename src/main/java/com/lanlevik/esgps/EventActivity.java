/*
 * Shows a tracked member's events as a list under a map, either for a chosen date range or for the
 * events tied to a notification badge. Requests go out through mBoundService once both the map and
 * the service are ready. Replies come back through messageReceived and are passed to MyHandler.
 * processMessage then parses them: it fills the list and draws the first event, and for geofence
 * replies it draws circles. Tapping a row moves the marker there and starts GetAddressTask to fill
 * mAddress. The bBadge flag, read once in onCreate, switches modes: badge mode hides the date
 * range and asks for badge events once, while normal mode asks for the current member's events and
 * geofences.
 */
package com.lanlevik.esgps;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends BaseFragmentActivity implements OnMapReadyCallback {

	private GoogleMap myMap;
	public static final int MESSAGE_RECEIVE = 1;
	private LinearLayout mEventLinearLayout;
	private boolean mShowEventMenu = true;
	/**
	 * Latest event list, shared with the adapter and indexed by list position. It is null until
	 * the first request, and that lets onServiceConnected and onMapReady send the badge request
	 * only once.
	 */
	private JSONArray events;
	private ListView mEventListView;
	private ImageView mBottomTag;
	/**
	 * Cached height of the expanded list panel. -1 means not yet measured, and setListView resets
	 * it so the rows of a new adapter are measured again.
	 */
	private int mListViewHeight = -1;
	/**
	 * Months use Calendar's 0-based values, hence the +1 wherever they are formatted. Both ends of
	 * the range start at today in init.
	 */
	private int mYear, mMonth, mDay;
	private int mYearEnd, mMonthEnd, mDayEnd;
	private TextView mDuring;
    private TextView textViewMemberName;
	public TextView mAddress;
	private boolean bBadge = false;
	/**
	 * IMEI that requestGeofence asks about. requestEvent sets it from the current member, and
	 * drawMap sets it from the shown event. While it is null, no geofence request is sent.
	 */
	private String myimei = null;

	public Marker myMarker;
	/**
	 * Holds the activity only weakly, so a queued reply does not keep a closed activity alive.
	 * Once the activity is collected, replies are dropped.
	 */
	private static class MyHandler extends Handler {
	    private final WeakReference<EventActivity> mActivity; 

	    MyHandler(EventActivity activity) {
	        mActivity = new WeakReference<EventActivity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	EventActivity activity = mActivity.get();
	        if (activity != null) {
	        	switch (msg.what) {
				case MESSAGE_RECEIVE:
					activity.processMessage((JSONObject)msg.obj);
					break;
				}
	        }
	    }
	};
	/**
	 * Created with the activity, so it delivers on the looper of the thread that constructed it.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	
	
	@Override
	protected int getLayoutResourceId(){
		return R.layout.activity_event;
	} 	
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		checkOnMessage = true;
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// Defaults to false when the extra is absent, which selects the date-range mode.
			bBadge = bundle.getBoolean("badge", false);
		}
		if(bBadge)
		{
			// Opened for a badge, so all of the app's shown notifications are cancelled.
			NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if(nManager != null)
			{
				nManager.cancelAll();
			}
			super.customActionBar(getString(R.string.event), false);
		}
		else
			super.customActionBar(getString(R.string.event), true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then myMap is null, and no request that draws
        // on it is sent.
        mapFragment.getMapAsync(this);
        // Each mode writes the address into a different TextView; normal mode also hides address2.
        if(!bBadge)
        {
        	findViewById(R.id.address2).setVisibility(View.GONE);
			mAddress = (TextView)findViewById(R.id.address);
        }
        else
        {
        	mAddress = (TextView)findViewById(R.id.address2);
        }
        setBottomMenu();
        init();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from member selection reloads the events and then the geofences for the newly
		// current member.
		if(resultCode == RESULT_OK && requestCode == WAIT_MEMBER_SELECT){
			requestEvent();
			requestGeofence();
		}
	}
	
	@Override
	protected void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// The requests draw on the map: until it is ready, onMapReady makes them.
		if(myMap == null)
			return;
		if(bBadge)
		{
			// requestBadgeEvent makes events non-null at once, so a later reconnect of the service
			// does not ask again.
			if(events == null)
				requestBadgeEvent();
		}
		else
		{
			requestEvent();
			requestGeofence();
		}
	}
	
	@Override
	protected void messageReceived(JSONObject jsonMessage){
		// Posting to mHandler makes processMessage and all its view work run on the handler's
		// thread, whatever thread called this.
		Message.obtain(mHandler, MESSAGE_RECEIVE, jsonMessage).sendToTarget();
	}
	
	/**
	 * Clears the map, the labels and the list, then asks for the current member's events from the
	 * start day at 00:00:00 to the end day at 23:59:59. It also sets myimei, so requestGeofence
	 * must be called after it. With no current member nothing is sent, and the cleared views stay
	 * empty.
	 */
	private void requestEvent(){
		myMap.clear();
        textViewMemberName.setText("");
        mAddress.setText("");
		events = new JSONArray();
		setListView();
		Globals appState = ((Globals)getApplicationContext());
		//send request events
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonData = new JSONObject();
		try{
			JSONObject device = appState.GetCurrentMember();       	
			if(device != null){
				myimei = device.getString("imei");
                textViewMemberName.setText(device.getString("name"));
	    		jsonData.put("target", "get_events");
	    		jsonData.put("imei", device.getString("imei"));
	            // For example, mMonth 0 and mDay 5 give the month and day parts "01-05". Both
	            // texts pass through Util.getUTCDate before they are sent.
	            String start_time = String.format(Locale.US, "%d-%02d-%02d  00:00:00", mYear  , mMonth + 1, mDay  );
	            String stop_time  = String.format(Locale.US, "%d-%02d-%02d  23:59:59", mYearEnd, mMonthEnd + 1, mDayEnd);
	            jsonData.put("start_t", Util.getUTCDate(start_time));				
	            jsonData.put("stop_t", Util.getUTCDate(stop_time));

	            // The payload travels as a JSON string nested under "data", which processMessage
	            // parses a second time on reply.
	            jsonObject.put("data", jsonData.toString());
				mBoundService.SendMessage(jsonObject);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The reply is drawn by drawGeofence on top of whatever is already on the map.
	 */
	private void requestGeofence() {
		try{
			if(myimei != null)
			{
	            JSONObject jsonObject = new JSONObject();
				JSONObject jsonData = new JSONObject();
				jsonData.put("target", "get_geofence");
				jsonData.put("imei", myimei);
		        jsonObject.put("data", jsonData.toString());
				mBoundService.SendMessage(jsonObject);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks for the events linked to appState.badge. Setting events first keeps onServiceConnected
	 * and onMapReady from sending this twice.
	 */
	private void requestBadgeEvent(){
        myMap.clear();
		events = new JSONArray();
		setListView();
		Globals appState = ((Globals)getApplicationContext());
		//send request events
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonData = new JSONObject();
		try{
			jsonData.put("target", "get_events_from_badge");
			jsonData.put("badge", appState.badge);

            jsonObject.put("data", jsonData.toString());
			mBoundService.SendMessage(jsonObject);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Places a single marker at event i and zooms to it at level 16. Badge mode clears the whole
	 * map, circles included, which is why its callers request geofences again afterwards. Normal
	 * mode removes only the previous marker, so the circles stay. An out-of-range i leaves the map
	 * without a marker.
	 */
	private void drawMap(int i){
        if(bBadge)
			myMap.clear();
		else
		{
			if(myMarker != null)
			{
				myMarker.remove();
				myMarker = null;
			}
		}
		if(events == null || events.length() <= i) return;
		try{
			JSONObject event = events.getJSONObject(i);
			String imei = event.getString("imei");
			// Remembers this event's IMEI, so a following requestGeofence targets this device.
			myimei = imei;
			LatLng location = new LatLng(event.getDouble("latitude"), event.getDouble("longitude"));
			int memberId = ((Globals)getApplicationContext()).GetMemberId(imei);
			// A positive member id gets that member's icon from Util.getIcon; otherwise the
			// generic vehicle drawable is used.
			if(memberId > 0)
				myMarker = myMap.addMarker(new MarkerOptions()
				.position(location).anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromBitmap(Util.getIcon(this, memberId))));
			else
				myMarker = myMap.addMarker(new MarkerOptions()
				.position(location).anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle)));
			myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16.0f));
		}
		catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws one circle for each geofence whose alert_mode is positive and whose distance, a radius
	 * in meters, is positive. Bit 0x01 of alert_mode turns the translucent fill from green to red,
	 * and bit 0x02 turns the opaque outline red. For example, alert_mode 2 gives a green fill with
	 * a red outline, and 3 makes both red. An exception stops the loop, and circles already drawn
	 * stay.
	 */
	private void drawGeofence(JSONArray geofences) {
		try	{
			for (int i = 0; i < geofences.length(); i++) {
				JSONObject geofence = geofences.getJSONObject(i);
				if(geofence.getInt("alert_mode") > 0)
				{
					int radius = geofence.getInt("distance");
					if (radius > 0)
					{
						int fillColor  = 0x2000FF00;
						if((geofence.getInt("alert_mode") & 0x01) == 0x01)
							fillColor = 0x20FF0000;
						int strokeColor = 0xFF00FF00;
						if((geofence.getInt("alert_mode") & 0x02) == 0x02)
							strokeColor = 0xFFFF0000;
						LatLng latLng = new LatLng(geofence.getDouble("latitude"), geofence.getDouble("longitude"));
	                	// Instantiates a new CircleOptions object and defines the center and radius
	                	CircleOptions circleOptions = new CircleOptions()
	                    .center(latLng)
	                    .radius(radius) // In meters
	                    .fillColor(fillColor)
	                    .strokeColor(strokeColor)
	                    .strokeWidth(5); // In pixels
	                	// Get back the mutable Circle
	                	myMap.addCircle(circleOptions);
	                }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets both ends of the range to today, shows it as start~end, and binds the views that
	 * requestEvent uses later. Badge mode hides the range row entirely.
	 */
	private void init(){		
		Calendar c = Calendar.getInstance();
        mYear = mYearEnd = c.get(Calendar.YEAR);
        mMonth = mMonthEnd = c.get(Calendar.MONTH);
        mDay = mDayEnd = c.get(Calendar.DAY_OF_MONTH);
		mDuring = (TextView)findViewById(R.id.event_during);
		mDuring.setText(String.format(Locale.US, "%d/%02d/%02d~%d/%02d/%02d", mYear, mMonth + 1, mDay, mYearEnd, mMonthEnd + 1, mDayEnd));
		findViewById(R.id.imageButton_calendar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});  
        textViewMemberName = (TextView)findViewById(R.id.textViewMemberName);

		if(bBadge)
			findViewById(R.id.linear_during).setVisibility(View.GONE);
	}
	
	private void processMessage(JSONObject jsonMessage){
		try {
			// Messages that carry a "type" key are ignored here.
			if (jsonMessage.has("type"))
				return;
			
			if (jsonMessage.has("data")){
				JSONObject jsonData = new JSONObject (jsonMessage.getString("data"));

				// Both event targets share this path. The list is rebuilt only when events are
				// present, so an empty reply leaves the list cleared by the request and shows
				// no_data.
				if (jsonData.has("target") && (jsonData.getString("target").equalsIgnoreCase("get_events") || 
						jsonData.getString("target").equalsIgnoreCase("get_events_from_badge")) &&
						jsonData.has("events")){
                    events = jsonData.getJSONArray("events");
					int eventCount = events.length();
					if (eventCount > 0){
						setListView();
						// The first event is shown at once. Badge mode then asks for geofences,
						// since drawMap cleared the map and only now is myimei known.
						drawMap(0);
						if(bBadge)
							requestGeofence();
						// A reply of exactly 6000 events also shows the over_query_limit toast.
						if(eventCount == 6000)
							Toast.makeText(getApplicationContext(), getString(R.string.over_query_limit), Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();	
					}
					// The badge counter is reset after any badge reply, with or without events.
					if(jsonData.getString("target").equalsIgnoreCase("get_events_from_badge"))
						((Globals)getApplicationContext()).badge = 0;
				}
				
				if (jsonData.has("target") && jsonData.getString("target").equalsIgnoreCase("get_geofence") &&
						jsonData.has("geofences")){
					drawGeofence(jsonData.getJSONArray("geofences"));
				}
			}
		} 
		catch (Exception ex){
			ex.printStackTrace();
		}	
	}
	
	/**
	 * The tag toggles the list panel between height 0 and the measured list height, and flips the
	 * arrow icon. The height is measured on the first expand and reused until setListView resets
	 * it.
	 */
	private void setBottomMenu(){	
		mEventLinearLayout = (LinearLayout)findViewById(R.id.history_linear_layout);
		mBottomTag = (ImageView)findViewById(R.id.history_bottom_tag);
		mBottomTag.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if(mShowEventMenu){
					mShowEventMenu = false;
					mBottomTag.setImageResource(R.drawable.up_arrow);
		    		mEventLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
		    				LinearLayout.LayoutParams.MATCH_PARENT, 0));
				} else {
					if(mListViewHeight < 0)
						mListViewHeight = Util.getTotalHeightofListView(mEventListView, 5);
					mShowEventMenu = true;
					mBottomTag.setImageResource(R.drawable.down_arrow);
						
					mEventLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				        		LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
				}
			}
		});
	}
	
	/**
	 * Rebinds the list to the current events with a fresh adapter, resizes the panel if it is
	 * expanded, and sets the row click handler. It must run after setBottomMenu, because it uses
	 * mEventLinearLayout.
	 */
	private void setListView(){
        mListViewHeight = -1;
		mEventListView = (ListView) findViewById(R.id.event_list_view);
		mEventListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		EventListAdapter eventListAdapter = new EventListAdapter(this, events);
		mEventListView.setAdapter(eventListAdapter);
	
		if(mShowEventMenu){
			if(mListViewHeight < 0)
				mListViewHeight = Util.getTotalHeightofListView(mEventListView, 5);
			mEventLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				        		LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
		}
		mEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
            // A row tap redraws the marker at that event, titles it with the raw coordinate
            // strings, clears the old address, and starts a reverse lookup whose result fills
            // mAddress later.
            try {
                drawMap(position);
                if(bBadge)
                    requestGeofence();
					
                JSONObject event = events.getJSONObject(position);
                if(myMarker != null) {
                    myMarker.setTitle(event.getString("latitude") + "," + event.getString("longitude"));
                    myMarker.showInfoWindow();
                }
                LatLng position_latlng = new LatLng(event.getDouble("latitude"), event.getDouble("longitude"));
                mAddress.setText("");
                Locale current = Locale.getDefault();
                // Passes latitude, longitude and the device language as strings. A new task starts
                // on each tap.
                new GetAddressTask(EventActivity.this).execute(String.valueOf(position_latlng.latitude),String.valueOf(position_latlng.longitude), current.getLanguage());
            } 
            catch (JSONException e) {
                    e.printStackTrace();
            }	
		}
            
    	});
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		myMap = googleMap;
		// Zoom buttons are hidden. In normal mode the camera starts at the member's last cached
		// position, if one is stored.
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		myMap.getUiSettings().setZoomControlsEnabled(false);
		if(!bBadge)
		{
			LatLng start = loadLastPositionFromCache();
			if(start != null)
				myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 16));
		}
		// The service connected first: its requests waited for the map.
		if(mBoundService != null && bBadge && events == null)
			requestBadgeEvent();
		else if(mBoundService != null && !bBadge)
		{
			requestEvent();
			requestGeofence();
		}
	}
	
	/**
	 * Opens a dialog with start and end pickers preset to the current range. OK copies both dates,
	 * updates the range text, and reloads the events and then the geofences; Cancel changes
	 * nothing.
	 */
	public void showDatePicker(){
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.date_picker, null);
		adb.setView(view);
		final DatePicker datePickerStart = (DatePicker)view.findViewById(R.id.datePickerStart);
		final DatePicker datePickerEnd = (DatePicker)view.findViewById(R.id.datePickerEnd);
		datePickerStart.init(mYear, mMonth, mDay, null);		
		datePickerEnd.init(mYearEnd, mMonthEnd, mDayEnd, null);
		
		adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
  		  	@Override
  		  	public void onClick(DialogInterface dialog, int which) {
  		  		dialog.dismiss();
  		  	}
  		});
		
	  	adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	  		@Override
	  		public void onClick(DialogInterface dialog, int which) {
	  			mYear = datePickerStart.getYear();
	  			mMonth = datePickerStart.getMonth();
	  			mDay = datePickerStart.getDayOfMonth();
	  			
	  			mYearEnd = datePickerEnd.getYear();
	  			mMonthEnd = datePickerEnd.getMonth();
	  			mDayEnd = datePickerEnd.getDayOfMonth();
	  			
	  			mDuring.setText(String.format(Locale.US, "%d/%02d/%02d~%d/%02d/%02d", mYear, mMonth + 1, mDay, mYearEnd, mMonthEnd + 1, mDayEnd));
	  			requestEvent();
				requestGeofence();
				dialog.dismiss();
	  		}
	  	});
	  	AlertDialog dialog = adb.create();
	  	dialog.show();
	}
	
	/**
	 * Reads the current member's last position, stored as JSON under its IMEI. It returns null
	 * when there is no current member, nothing is stored, or the stored text lacks valid latitude
	 * and longitude.
	 */
	private LatLng loadLastPositionFromCache() {
		try {
			JSONObject jsonPos = null;
			Globals appState = ((Globals)getApplicationContext());
			JSONObject jObj = appState.GetCurrentMember();
			if (jObj == null) 
				return null;
			
			String imei = jObj.getString("imei");
			
			SharedPreferences settings =
			    getSharedPreferences("EASYTRACKME_LAST_POS", Context.MODE_PRIVATE);
			String s = settings.getString(imei, "");
			if (s.length() > 0) 
				jsonPos = new JSONObject(s);
			else
				return null;
			
			return new LatLng(jsonPos.getDouble("latitude"), jsonPos.getDouble("longitude"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reverse-geocodes one point off the main thread and writes the first address line into
	 * mAddress. The activity is held weakly, so the task does not keep it alive.
	 */
	private static class GetAddressTask extends AsyncTask<String, Void, String>  
	{  
		private final WeakReference<EventActivity> activityReference; 
	    private Geocoder geocoder;  
	    
	    GetAddressTask(EventActivity context) {
	    	super();
	    	this.activityReference = new WeakReference<EventActivity>(context);
	    	
	    	this.geocoder = new Geocoder(context, Locale.getDefault());
	    }  
	    @Override
	    protected String doInBackground(String... params) {  
	       
	        try {
				double latitude = Double.parseDouble(params[0]);
				double longitude = Double.parseDouble(params[1]);
				// Asks for at most one result. No result, or any failure, yields an empty string,
				// which leaves mAddress blank.
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
		        if (addresses != null && addresses.size() > 0)
					return addresses.get(0).getAddressLine(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
	         
	        return "";  
	    }  
	          
	    @Override  
	    protected void onPostExecute(String address) {  
	       EventActivity activity = activityReference.get();
	       // Skips the update when the activity is gone or closing.
	       if (activity == null || activity.isFinishing()) return;
		   
	       activity.mAddress.setText(address); 
	    }  
  
	}  
}
