/*
 * Live map screen that shows the current tracked member, or every member of the current group, as
 * markers built from location replies of the bound service, plus geofence circles and an optional
 * compass-driven search mode. Requests go out through mBoundService.SendMessage with a JSON string
 * under "data"; replies arrive in messageReceived, are handed to MyHandler, and processMessage
 * dispatches them by their "target" to getLocation, changeState or drawGeofence. The member tables
 * are rebuilt by requestLastPosition, and getLocation only draws members whose profile is already
 * there. Search mode registers accelerometer, magnetometer and GPS updates, rotates the camera to
 * the heading and zooms so the device and all markers fit around the device's own position.
 */
package com.lanlevik.esgps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for location fixes, sensor events, marker taps and map
 * readiness; each callback is registered against this from inside the class.
 */
public class MainActivity extends BaseFragmentActivity implements LocationListener, SensorEventListener, OnMarkerClickListener, OnMapReadyCallback {
	private static final String TAG  = "MainActivity";
	/**
	 * Passed to MartixActivity as the "type" extra when the setting button opens it.
	 */
	private static final int TYPE_SETTING = 2;
	/**
	 * Message.what codes for MyHandler: MESSAGE_RECEIVE carries a reply JSONObject,
	 * ADDRESS_REQUEST an address string.
	 */
	public final static int MESSAGE_RECEIVE = 1;
	public final static int ADDRESS_REQUEST = 2;
	/**
	 * Request codes matched in onRequestPermissionsResult.
	 */
	public final static int MY_LOCATION_PERMISSION = 3;
	public final static int MY_POST_NOTIFICATIONS_PERMISSION = 5;

	// The minimum time between updates in milliseconds
	private static final int MIN_TIME = 1000 * 30;
	// The minimum distance to change Updates in meters
	private static final int MIN_DISTANCE = 10;

	/**
	 * Set only in onMapReady, which the map fragment calls asynchronously after onCreate.
	 */
	private GoogleMap myMap;
	private TextView mydata_time;
	private TextView myaddress;
	/**
	 * The device's own marker and its accuracy circle, created on the first fix in search mode and
	 * removed when search mode is turned off.
	 */
	private Marker myMarker;
	private Circle myAccuracyCircle;
	/**
	 * The marker that navigation and street view act on: set by a marker click, or by those
	 * buttons in single view, and cleared whenever its marker is removed from the map.
	 */
	private Marker target = null;
	private SensorManager sensorManager;
	private Sensor sensorAccelerometer;
	private Sensor sensorMagneticField;

	/**
	 * Last low-pass-filtered readings of each sensor; both feed getRotationMatrix on every sensor
	 * event.
	 */
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;

	/**
	 * Reused output buffers: the 3x3 rotation and inclination matrices and the azimuth, pitch and
	 * roll triple from getOrientation.
	 */
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;
	/**
	 * mbSearch means compass-driven search mode is on; mbGroup means the whole current group is
	 * shown rather than the single current member.
	 */
	private boolean mbSearch = false;
	private boolean mbGroup = false;
	/**
	 * Geofence circles currently on the map, kept so they can be removed before a redraw.
	 */
	private List<Circle> geofenceList = new ArrayList<>();
	/**
	 * All three tables are keyed by the member's "imei" string: markers on the map, profile JSON
	 * taken from Globals (the list getLocation checks before drawing), and the last location JSON
	 * received.
	 */
	private Hashtable<String, Marker> membersTable = new Hashtable<String, Marker>();
	private Hashtable<String, JSONObject> membersProfileTable = new Hashtable<String, JSONObject>();
	private Hashtable<String, JSONObject> membersDataTable = new Hashtable<String, JSONObject>();
	private TextView myspeed;
	private ImageView myspeedImage;
	private ImageView mTopTag;
	private ImageView mBottomTag;
	private TextView myTip;
	private ImageView myTipImage;
	/**
	 * Last heading in degrees the camera was rotated to; new headings within 1 degree of it are
	 * ignored.
	 */
	private float azimuth = 0;

	/**
	 * Declination source, built from the first fix after entering search mode and reset when
	 * leaving it; being static, it is shared by every instance of the activity.
	 */
	private static GeomagneticField gmf;

	// Declaring a Location Manager
	private static LocationManager locationMgr;
	/**
	 * Set by createSearchBounds and cleared by onSensorChanged, so a heading change reframes the
	 * map at most once per createSearchBounds call.
	 */
	private LatLngBounds searchBounds = null;
	//using private static class to avoid memory leak
	private final MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		checkOnMessage = true;
		super.onCreate(savedInstanceState);
		super.customActionBar(getString(R.string.live), true);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady; until then myMap is null.
		mapFragment.getMapAsync(this); // async

		// Each set* call below appends one command button to live_linear_layout, so the call order
		// is the button order.
		setTopMenu();
		setBottomMenu();

		setSelectTracker();

		PackageManager manager = getPackageManager();
		boolean hasGPS = manager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		boolean hasCompass = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);  
		boolean hasAccelerometer = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		// Search mode needs GPS for the position and both compass and accelerometer for the
		// heading, so its button is offered only when all three features exist.
		if(hasGPS && hasCompass && hasAccelerometer) {
			setSearchMode();	
		}

		setHistory();//歷史記錄
		setEvent();//事件回報
		setSetting();
		setNavigation();
		setStreetView();
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);            
		// The wake-up button is added only on devices with a phone radio; a null manager or
		// PHONE_TYPE_NONE skips it.
		if((telephonyManager != null) && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			setWakeup();
		}

		// Sensor buffers are allocated here; sensors are registered only from onStart, the
		// search-mode toggle or a permission grant, all of which run after onCreate.
		valuesAccelerometer = new float[3];
		valuesMagneticField = new float[3];

		matrixR = new float[9];
		matrixI = new float[9];
		matrixValues = new float[3];
		askNotificationPermission();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sensors and GPS updates run only while the screen is visible and search mode is on;
		// onStop undoes this.
		if(mbSearch) {
			registerSensor();
		}
		// The screen is kept on while the activity is visible; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	} 
	@Override
	protected void onStop() {
		super.onStop();
		if(mbSearch) {
			unregisterSensor();
		}
		// Persists each member's last location JSON so onMapReady can open the map at the current
		// member's position next time.
		saveMemberDataToCache();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		Log.i("MainActivity", "onServiceConnected");
		// Order matters: requestLastPosition clears the map and fills membersProfileTable first,
		// because getLocation drops replies for members not in that table.
		requestLastPosition();
		requestLive();
		requestGeofence();
	}
	@Override
	protected void messageReceived(JSONObject result) {
		// Posting to mHandler runs processMessage on the looper of the thread that created the
		// activity, whatever thread calls messageReceived.
		Message.obtain(mHandler, MESSAGE_RECEIVE, result).sendToTarget();
	}
	/**
	 * Redraws one member from a location JSON: the old marker is replaced, the icon reflects
	 * online state and expiry, the top panel is updated in single view, and the camera is moved.
	 * Replies for an imei with no profile in membersProfileTable are dropped.
	 */
	private void getLocation(JSONObject dataJson){
		try
		{ 
			String imei = dataJson.getString("imei");
			Marker marker = null;
			if(membersProfileTable.containsKey(imei)) {
				JSONObject memberProfile = membersProfileTable.get(imei);
				LatLng latLng = new LatLng(dataJson.getDouble("latitude"), dataJson.getDouble("longitude"));

				boolean isNewMarker = false;
				// The old marker is removed and a fresh one added; target is cleared first if it
				// pointed at the marker being removed.
				if(membersTable.containsKey(imei)) {
					if(target != null && target.equals(membersTable.get(imei))) {
						target = null;
					}
					membersTable.get(imei).remove();	
				} else {
					// Only a member's first marker gets its info window opened by markerClick
					// below.
					isNewMarker = true;
				}
				Bitmap memberBitmap = Util.getIcon(this, memberProfile.getInt("member_id"));
				// Battery percent from the last decimal digit of status in steps of 25, e.g.
				// status 13 gives 3 * 25 = 75. When status2 is present it wins: its value mod 32
				// in steps of 5, capped at 100, e.g. 22 gives 110, shown as 100.
				int batt_level = dataJson.getInt("status") % 10 * 25;
				if(dataJson.has("status2"))
					batt_level = Math.min(100, dataJson.getInt("status2") % 32 * 5);
				// Only an explicit online=false grays the icon; a missing flag leaves it in
				// colour.
				if(dataJson.has("online")) {
					if(!dataJson.getBoolean("online")) {
						memberBitmap = Util.toGrayscale(memberBitmap);
					}
				}
				String sExpire = null;
				// The first Util.compareDate check that passes picks the overlay and label. The 0
				// check is tried before the 30 check.
				if(memberProfile.has("expire_date")) {						
					if(Util.compareDate(0, memberProfile.getString("expire_date"))) {
						Bitmap face = BitmapFactory.decodeResource(getResources(), R.drawable.no);
						memberBitmap = Util.expireImages(memberBitmap, face);
						sExpire = getString(R.string.expired) + ":" + Util.getSimpleLocalCDate(memberProfile.getString("expire_date"));
					} else if(Util.compareDate(30, memberProfile.getString("expire_date"))) {
						Bitmap face = BitmapFactory.decodeResource(getResources(), R.drawable.help);
						memberBitmap = Util.expireImages(memberBitmap, face);
						sExpire = getString(R.string.will_expire) + ":" + Util.getSimpleLocalCDate(memberProfile.getString("expire_date"));
					}
				}
				BitmapDescriptor bfit = BitmapDescriptorFactory.fromBitmap(memberBitmap);
				// anchor(0.5, 0.5) centers the icon on the position instead of standing it on its
				// bottom edge.
				marker = myMap.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(bfit));

				marker.setTitle(memberProfile.getString("name"));
				String sDataTime = Util.getLocalCDate(dataJson.getString("data_time"));
				// In group view the snippet shows the data time; the expiry text is used only in
				// single view.
				if(sExpire != null && !mbGroup) {
					marker.setSnippet(sExpire);
				} else {
					marker.setSnippet(sDataTime);
				}
				membersTable.put(imei, marker);
				membersDataTable.put(imei, dataJson);
				// The top info panel describes one member, so it is filled only in single view,
				// where it is visible.
				if(!mbGroup){
					mydata_time.setText(sDataTime);
					myspeed.setText(dataJson.getString("speed") + "/km");
					myTipImage.setVisibility(View.VISIBLE);
					myTip.setText(" " + String.format("%3d", batt_level) + "% ");
					// When both low bits of validity are set, e.g. validity 7 (7 & 3 = 3), the
					// cell icon replaces the speed icon and the speed text is blanked.
					if((dataJson.getInt("validity") & 3) == 3) {
						myspeedImage.setImageResource(R.drawable.cell);
						myspeed.setText("");
					} else {
						myspeedImage.setImageResource(R.drawable.speed);
						myspeed.setText(dataJson.getString("speed") + "/km");
					}
				}

				if(!mbSearch){
					if(mbGroup) {
						// Group view fits every member marker with 50 px padding; the set always
						// holds the marker just added, so the bounds are never empty.
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						Enumeration<String> enumerator = membersTable.keys();
						while(enumerator.hasMoreElements()) {
							// The loop reuses imei and marker, so after it they no longer refer to
							// the member just drawn.
							imei = enumerator.nextElement();
							marker = membersTable.get(imei);
							boundsBuilder.include(marker.getPosition());
						}
						CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50);
						myMap.moveCamera(update);
					} else {
						// Single view centers on the member at zoom 16 and runs the click handling
						// so the address and target follow the latest fix.
						myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
						markerClick(marker, isNewMarker);
					}
				} else {
					// In search mode the camera framing is left to createSearchBounds, which also
					// includes this device.
					createSearchBounds();
				}
			}     
		}
		catch (Exception e)
		{   
			e.printStackTrace();
		} 
	}
	/**
	 * Records the new online flag in the cached location JSON and redraws the member through
	 * getLocation, which grays or restores its icon. An imei with no location received yet is
	 * ignored.
	 */
	private void changeState(String imei, boolean state){
		try
		{ 
			if(membersDataTable.containsKey(imei)) {
				JSONObject dataJson = membersDataTable.get(imei);
				try {
					dataJson.put("online", state);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getLocation(dataJson);
			}
		}
		catch (Exception e)
		{   
			e.printStackTrace();
		}  
	}
	private void clearMarker(){
		try
		{ 
			// target is cleared because every member marker is about to be removed from the map.
			target = null;
			if(!membersTable.isEmpty()) {
				Enumeration<String> enumerator = membersTable.keys();
				while(enumerator.hasMoreElements()) {
					String imei = enumerator.nextElement();
					membersTable.get(imei).remove();					
				}
				membersTable.clear();
			}

			for(int i=0; i<geofenceList.size(); i++) {
				geofenceList.get(i).remove();
			}
			geofenceList.clear();

			// With the profile table empty, replies arriving after this are dropped until
			// requestLastPosition refills it.
			membersProfileTable.clear();
			membersDataTable.clear();
		}
		catch (Exception e)
		{   
			Log.e("Live", "clearMarker: Error", e);
		} 
	}
	/**
	 * Clears the map and tables, registers the profiles of the members to show, then asks the
	 * service for their last positions: one get_last_positions request by group_id in group view,
	 * one get_last_position by imei in single view. With no current group or member nothing is
	 * sent and the map stays empty.
	 */
	private void requestLastPosition(){
		try
		{ 
			clearMarker();
			Globals globals = ((Globals) getApplicationContext());
			JSONObject content = new JSONObject();
			JSONObject dataJson = new JSONObject();
			JSONObject member;
			if(mbGroup) {
				JSONObject group = globals.GetCurrentGroup();
				if(group != null) {
					dataJson.put("target", "get_last_positions");
					dataJson.put("group_id", group.getInt("group_id"));
					// The payload is a JSON string nested under "data", the same shape
					// processMessage parses from replies.
					content.put("data", dataJson.toString());
					if(group.has("members")) {
						JSONArray members = group.getJSONArray("members");
						for(int i=0; i<members.length(); i++) {
							member = members.getJSONObject(i);
							membersProfileTable.put(member.getString("imei"), member);
						}
					}
					mBoundService.SendMessage(content);
				}
			}
			else {
				member = globals.GetCurrentMember();
				if(member != null){
					membersProfileTable.put(member.getString("imei"), member);
					dataJson.put("target", "get_last_position");
					dataJson.put("imei", member.getString("imei"));
					content.put("data", dataJson.toString());
					mBoundService.SendMessage(content);
				}
			}
		}
		catch (Exception e)
		{   
			Log.e("Live", "S: Error", e);
		} 
	}
	/**
	 * Tells the service which imeis to stream live updates for; the request is sent even when the
	 * list is empty, e.g. with no current member or a group without members.
	 */
	private void requestLive(){
		try
		{ 
			Globals globals = ((Globals) getApplicationContext());
			JSONObject content = new JSONObject();
			JSONObject dataJson = new JSONObject();
			JSONArray ary = new JSONArray();

			dataJson.put("target", "set_live_member");
			if(mbGroup) {
				JSONObject group = globals.GetCurrentGroup();
				if(group != null && group.has("members")) {
					JSONArray members = group.getJSONArray("members");
					for(int i=0; i<members.length(); i++) {
						ary.put(members.getJSONObject(i).getString("imei"));
					}
				}
			}
			else {
				JSONObject member = globals.GetCurrentMember();
				if(member != null){
					ary.put(member.getString("imei"));
				}
			}
			dataJson.put("members", ary);
			content.put("data", dataJson.toString());
			mBoundService.SendMessage(content);
		}
		catch (Exception e)
		{   
			Log.e("Live", "S: Error", e);
		} 
	}
	private void setTopMenu() {
		mydata_time =  (TextView) findViewById(R.id.top_menu_item_1_caption);
		myspeed =  (TextView) findViewById(R.id.top_menu_item_2_caption);
		myaddress =  (TextView) findViewById(R.id.top_menu_item_3_caption);
		myTip = (TextView) findViewById(R.id.textTip);
		mTopTag =  (ImageView) findViewById(R.id.live_top_tag);
		myspeedImage = (ImageView) findViewById(R.id.top_menu_item_2_icon);
		myTipImage = (ImageView) findViewById(R.id.tip);
		// Collapses or expands the top group and flips the arrow to match.
		mTopTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout myLayout = (LinearLayout)findViewById(R.id.live_top_group);
				if (myLayout.getVisibility() == View.VISIBLE) {					
					mTopTag.setImageResource(R.drawable.down_arrow);
					myLayout.setVisibility(LinearLayout.GONE);    
				}
				else {  
					mTopTag.setImageResource(R.drawable.up_arrow);
					myLayout.setVisibility(LinearLayout.VISIBLE);                
				}
			}
		});
	}
	private void setBottomMenu() {	
		mBottomTag =  (ImageView) findViewById(R.id.live_bottom_tag);
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		// The bottom toggle uses the opposite arrows to the top one: up while the command bar is
		// hidden.
		mBottomTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layoutGroup.getVisibility() == View.VISIBLE) {
					layoutGroup.setVisibility(View.GONE);   
					mBottomTag.setImageResource(R.drawable.up_arrow);
				} else {
					layoutGroup.setVisibility(View.VISIBLE);
					mBottomTag.setImageResource(R.drawable.down_arrow);
				}
			}
		});
	}
	private void setSearchMode() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.live_mode, getString(R.string.normal));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving search mode: stop sensors and GPS, drop the own marker and circle, reset
				// declination and heading so the next session starts fresh, then turn the map
				// north-up and reframe for normal view.
				if(mbSearch) {
					myMap.getUiSettings().setCompassEnabled(false);
					myCommandView.imageView.setImageResource(R.drawable.live_mode);
					mbSearch = !mbSearch;
					myCommandView.textView.setText(getString(R.string.normal));
					unregisterSensor();
					if(myMarker != null) {
						myMarker.remove();
					}
					if(myAccuracyCircle != null) {
						myAccuracyCircle.remove();
					}
					myAccuracyCircle = null;
					myMarker = null;
					gmf = null;
					azimuth = 0;

					updateCamera(0);
					normalBounds();
				} else {		//search Mode
					myMap.getUiSettings().setCompassEnabled(true);
					myCommandView.imageView.setImageResource(R.drawable.search_mode);
					mbSearch = !mbSearch;
					myCommandView.textView.setText(getString(R.string.search_mode));
					// Without location permission registerSensor only requests it; rotation starts
					// once its listeners deliver data.
					registerSensor();
				}
			}
		});

	}
	private void setSelectTracker() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.single, getString(R.string.single_view));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching view rebuilds everything: the info panel is shown only in single view,
				// and the three requests reload markers, live members and geofences for the new
				// mode.
				LinearLayout layout = (LinearLayout) findViewById(R.id.top_menu_linear_info);
				if(mbGroup) {
					myCommandView.imageView.setImageResource(R.drawable.single);
					myCommandView.textView.setText(getString(R.string.single_view));
					layout.setVisibility(View.VISIBLE);
				} else {		//group view
					myCommandView.imageView.setImageResource(R.drawable.group);
					myCommandView.textView.setText(getString(R.string.group_view));
					layout.setVisibility(View.GONE);
				}
				mbGroup = !mbGroup;
				requestLastPosition();
				requestLive();
				requestGeofence();
			}
		});

	}
	private void setHistory() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.history, getString(R.string.history));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
				startActivity(intent);
			}
		});	
	}
	private void setEvent() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.location, getString(R.string.event));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, EventActivity.class);
				startActivity(intent);
			}
		});
	}
	private void setNavigation() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.navigation, getString(R.string.navigation));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In single view the loop leaves target at the last marker enumerated, which is
				// the shown member's marker when the table holds only it. In group view the target
				// is the last marker clicked.
				if(!mbGroup && (membersTable.size() > 0)) {
					Enumeration<String> enumerator = membersTable.keys();
					while(enumerator.hasMoreElements()) {
						String imei = enumerator.nextElement();
						target = membersTable.get(imei);
					}
				}
				// null means no marker was drawn or clicked, or the clicked marker was since
				// replaced.
				if (target == null) {
					Util.showWarning(MainActivity.this, getString(R.string.no_target_warning));
				} else {
					// Hands the target coordinates to an external map app as a directions
					// destination through ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + String.valueOf(target.getPosition().latitude) + "," + String.valueOf(target.getPosition().longitude)));
					startActivity(intent);
				}
			}
		});	
	}
	private void setStreetView() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.street, getString(R.string.street_view));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Target choice mirrors the navigation button.
				if(!mbGroup && (membersTable.size() > 0)) {
					Enumeration<String> enumerator = membersTable.keys();
					while(enumerator.hasMoreElements()) {
						String imei = enumerator.nextElement();
						target = membersTable.get(imei);
					}
				}
				if (target == null) {
					Util.showWarning(MainActivity.this, getString(R.string.no_target_warning));
				} else {
					Intent intent = new Intent(MainActivity.this, StreetViewActivity.class);
					intent.putExtra("latitude", target.getPosition().latitude);
					intent.putExtra("longitude", target.getPosition().longitude);
					startActivity(intent);
				}
			}
		});	
	}
	private void setWakeup() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.wakeup_small_g, getString(R.string.wake_up));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, WakeUpActivity.class);
				startActivity(intent);
			}
		});
	}
	private void setSetting() {
		final LinearLayout layoutGroup = (LinearLayout) findViewById(R.id.live_linear_layout);
		final CommandView myCommandView = new CommandView(this, R.drawable.setting, getString(R.string.setting));
		layoutGroup.addView(myCommandView);

		myCommandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MartixActivity.class);
				intent.putExtra("type", TYPE_SETTING);
				startActivity(intent); 
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only WAIT_MEMBER_SELECT with RESULT_OK reloads positions, live members and geofences.
		if(resultCode == RESULT_OK){
			if (requestCode == WAIT_MEMBER_SELECT) {
				requestLastPosition();
				requestLive();	
				//get geofence
				requestGeofence();
			} 
		}
	}
	/**
	 * The stored flag stays 0 until onRequestPermissionsResult sees a reply for
	 * MY_POST_NOTIFICATIONS_PERMISSION, so the prompt is shown only until the first answer, allow
	 * or deny. Older platforms skip it, as POST_NOTIFICATIONS is a runtime permission only from
	 * TIRAMISU on.
	 */
	@TargetApi(Build.VERSION_CODES.TIRAMISU)
	private void askNotificationPermission(){
		SharedPreferences preference = getSharedPreferences("ESGPS", Context.MODE_PRIVATE);
		int ask_notification_permission = preference.getInt("ask_notification_permission", 0);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ask_notification_permission == 0) {
			if(ApiCompat.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ApiCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_POST_NOTIFICATIONS_PERMISSION);
			}
		}
	}
	/**
	 * Starts the heading and position inputs for search mode. When neither fine nor coarse
	 * location is granted it requests both and returns; onRequestPermissionsResult calls it again
	 * if the first result is a grant. Any failure unregisters whatever was registered.
	 */
	private void registerSensor() {
		try
		{ 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Check Permissions Now
				if (ApiCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ApiCompat.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// ask for permission

					ApiCompat
							.requestPermissions(
									this,
									new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
									MY_LOCATION_PERMISSION);
					return;
				}
			}
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (sensorAccelerometer != null) {
				sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (sensorMagneticField != null) {
				sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
			}

			locationMgr = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			if(locationMgr != null) {
				// GPS updates at most every 30 s and 10 m (MIN_TIME, MIN_DISTANCE) go to
				// onLocationChanged.
				locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
				Location lastGPSLocation = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location lastNetworkLocation = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 

				// The last known fix seeds the own marker at once instead of waiting for the first
				// update; GPS is preferred over network.
				if (lastGPSLocation != null) {
					onLocationChanged(lastGPSLocation);
				} else if (lastNetworkLocation != null) {
					onLocationChanged(lastNetworkLocation);
				}
			}
		}
		catch (Exception e)
		{    
			// Rolls back a partial registration so no listener stays attached after a failure.
			try
			{
				if(sensorManager != null) {		
					sensorManager.unregisterListener(this, sensorAccelerometer);
					sensorManager.unregisterListener(this, sensorMagneticField);
					sensorManager = null;
				}
				if(locationMgr != null) {
					locationMgr.removeUpdates(this);
					locationMgr = null;
				}
			}
			catch (Exception e2)
			{    
				e2.printStackTrace();
			}
		}	
	}

	/**
	 * Detaches this activity from both sensors and the location updates, and nulls the managers so
	 * registerSensor fetches them again.
	 */
	private void unregisterSensor() {
		try
		{ 
			if (sensorAccelerometer != null) {
				sensorManager.unregisterListener(this, sensorAccelerometer);
			}
			if (sensorMagneticField != null) {
				sensorManager.unregisterListener(this, sensorMagneticField);
			}
			sensorManager = null;
			locationMgr.removeUpdates(this);
			locationMgr = null;
		}
		catch (Exception e)
		{   
			e.printStackTrace();
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		// Each fix first pans the camera to the device, then updates the own marker, and
		// createSearchBounds rezooms around it.
		LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
		myMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
		try
		{
			
			// Declination is computed once, from the first fix, and kept until search mode is
			// left.
			if(gmf == null) {
				gmf = new GeomagneticField(
				         (float)location.getLatitude(),
				         (float)location.getLongitude(),
				         (float)location.getAltitude(),
				         System.currentTimeMillis()
				 );
			}

			if(myMarker == null) {
				// The circle radius is the fix accuracy in meters, so a fix with accuracy 25 gets
				// a 25 m circle.
				CircleOptions circleOptions = new CircleOptions().center(pos).radius(location.getAccuracy()).strokeColor(Color.BLUE).strokeWidth(5);
				myAccuracyCircle = myMap.addCircle(circleOptions);
				myMarker = myMap.addMarker(new MarkerOptions().position(pos).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));
				myMarker.setTitle(getString(R.string.me));	
			} else {
				myAccuracyCircle.setCenter(pos);
				myAccuracyCircle.setRadius(location.getAccuracy());
				myMarker.setPosition(pos);	
			}
			createSearchBounds();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}  
	}


	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * Keeps target, zoom and tilt and changes only the bearing; 0 turns the map north-up.
	 */
	private void updateCamera(float bearing) {
		try {
			CameraPosition oldPos = myMap.getCameraPosition();
			CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
			myMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		try
		{ 
			// alpha 0.5 is handed to LowPassFilter.filter with the new values and the previous
			// filtered ones; the result is copied into the stored arrays so the same buffers keep
			// feeding getRotationMatrix.
			final float alpha = 0.5f;  
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				//Low-pass filter
				float[] input = LowPassFilter.filter(alpha, 1, event.values, valuesAccelerometer);
				for(int i=0; i<3; i++) {
					valuesAccelerometer[i] = input[i];
				}
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				//Low-pass filter
				float[] input2 = LowPassFilter.filter(alpha, 1, event.values, valuesMagneticField);
				for(int i=0; i<3; i++) {
					valuesMagneticField[i] = input2[i];
				}
				break;
			}
			// Runs on every event of either sensor, using the newest filtered values of both.
			boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField);

			if (success) {
				float fAzimuth;

				SensorManager.getOrientation(matrixR, matrixValues);
				// getOrientation gives azimuth in radians from -pi to pi; adding 360 degrees and
				// taking mod 360 maps it to 0..360, e.g. -90 becomes 270. Until the first fix sets
				// gmf, the declination step throws and the catch skips the event, so the camera
				// does not rotate before a position is known.
				fAzimuth = (float) (Math.toDegrees(matrixValues[0]) + 360) % 360;

				// correct magnetic heading by the local declination
				fAzimuth += gmf.getDeclination();
				// Changes of 1 degree or less are dropped so sensor noise does not keep rotating
				// the camera; e.g. with azimuth 270, a new 270.8 is ignored and 272 rotates.
				if(Math.abs(azimuth - fAzimuth) > 1f) {
					azimuth = fAzimuth;
					updateCamera(fAzimuth); // compass needle
					// After a real turn, reframe once. searchBounds stays null until the next
					// createSearchBounds call sets it.
					if(searchBounds != null) {
						createSearchBounds();
						searchBounds = null;
					}
				}	
			}
		}
		catch (Exception e)
		{   
			e.printStackTrace();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		try
		{   
			// A null sensor is turned into an exception so the catch logs it; only an unreliable
			// magnetometer is reported.
			if (sensor == null) throw new NullPointerException();
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
				Log.e(TAG, "Compass data unreliable");
			}
		}
		catch (Exception e)
		{  
			e.printStackTrace();
		}  
	}

	/**
	 * Shared by map taps and getLocation: makes the marker the target, clears the old address, and
	 * starts a reverse-geocode lookup for its position. In group view the clicked member also
	 * becomes globals.currentMemberJson and its member_id is saved to preferences.
	 */
	private boolean markerClick(Marker marker, boolean infoWindows) {
		try {
			if(infoWindows) marker.showInfoWindow();
			myaddress.setText("");
			LatLng latLng = marker.getPosition();
			target = marker;
			String imei = getImeiByMarker(marker);
			// Markers with no imei, such as the own search-mode marker, skip the member switch.
			if (mbGroup && imei != null && membersProfileTable.containsKey(imei)) {
				Globals globals = ((Globals) getApplicationContext());
				globals.currentMemberJson = membersProfileTable.get(imei);
				//for restore status
				SharedPreferences preference = getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();		
				editor.putInt("member_id", globals.currentMemberJson.getInt("member_id"));
				editor.commit();
			}
			// The lookup runs off the UI thread; its result reaches processAddress through
			// onPostExecute.
			new GetAddressTask(this).execute(String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
		} catch(Exception e) {
			e.printStackTrace();
		}
		// false because we want the labels as well as default behavior (info windows)
		return false;	
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		return markerClick(marker, true);
	}
	private void processAddress(String address) {
		myaddress.setText(address);
	}
	private void drawGeofence(JSONArray array) {
		try 
		{        
			// A reply holds all the member's geofences: it replaces the circles drawn before.
			for(int i=0; i<geofenceList.size(); i++) {
				geofenceList.get(i).remove();
			}
			geofenceList.clear();
			for(int i=0; i<array.length(); ++i)
			{
				JSONObject zone = array.getJSONObject(i);
				// Zones with alert_mode or distance of 0 or less are not drawn. Bit 0 of
				// alert_mode switches the fill from translucent green to translucent red and bit 1
				// the outline from green to red, e.g. mode 1 gives a red fill with a green
				// outline, mode 3 red on both.
				int alertMode = zone.getInt("alert_mode");
				if(alertMode > 0) {
					int distance = zone.getInt("distance");
					if(distance > 0) {
						int fillColor = 0x2000ff00;
						if((alertMode & 1) == 1) fillColor = 0x20ff0000;
						int lineColor = Color.GREEN;
						if((alertMode & 2) == 2) lineColor = Color.RED;
						LatLng latLng = new LatLng(zone.getDouble("latitude"), zone.getDouble("longitude"));

						// distance is used directly as the circle radius in meters.
						CircleOptions circleOptions = new CircleOptions().center(latLng).radius(distance).fillColor(fillColor).strokeColor(lineColor).strokeWidth(5);
						Circle circle = myMap.addCircle(circleOptions);
						geofenceList.add(circle);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The reply's "data" is itself a JSON string and is parsed again. Dispatch by "target",
	 * case-insensitive: get_last_position and location carry one "location", get_last_positions a
	 * "locations" array, online an imei and flag, get_geofence a "geofences" array. Other targets,
	 * or a known target missing its payload key, are ignored.
	 */
	private void processMessage(JSONObject content){
		try
		{ 
			if(content.has("data")) 
			{
				JSONObject dataJson = new JSONObject(content.getString("data"));
				if(dataJson.has("target")) 
				{
					String target = dataJson.getString("target");
					if((target.equalsIgnoreCase("get_last_position") || target.equalsIgnoreCase("location")) && dataJson.has("location")) {
						JSONObject locationJson = dataJson.getJSONObject("location");
						getLocation(locationJson);
					} else if(target.equalsIgnoreCase("online")) {
						changeState(dataJson.getString("imei"), dataJson.getBoolean("online"));
					}  else if(target.equalsIgnoreCase("get_last_positions") && dataJson.has("locations")) {
						JSONArray array = dataJson.getJSONArray("locations");
						for(int i=0; i<array.length(); i++) {
							JSONObject locationJson = array.getJSONObject(i);
							getLocation(locationJson);
						}
					} else if(target.equalsIgnoreCase("get_geofence") && dataJson.has("geofences")) {
						JSONArray array = dataJson.getJSONArray("geofences");
						drawGeofence(array);
					}
				}

			}

		}
		catch (Exception e)
		{   
			e.printStackTrace();
		}
	}
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_main;
	}

	//using private static class to avoid memory leak
	private static class MyHandler extends Handler {
		/**
		 * Weak reference so a pending message does not keep a finished activity alive.
		 */
		private final WeakReference<MainActivity> mActivity; 

		MyHandler(MainActivity activity) { 
			mActivity = new WeakReference<MainActivity>(activity); 
		} 
		/**
		 * Messages are dropped once the activity has been collected; what codes other than the two
		 * below do nothing.
		 */
		@Override 
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				switch(msg.what){
				case MESSAGE_RECEIVE: {
					JSONObject result = (JSONObject)msg.obj;
					activity.processMessage(result);
					break;
				}
				case ADDRESS_REQUEST: {
					String address = (String)msg.obj;
					activity.processAddress(address);
					break;
				}
				}
			}
		}
	}
	/**
	 * Linear scan of membersTable by marker; null when the marker is not a member's.
	 */
	private String getImeiByMarker(Marker marker) {
		String ret = null;
		try {
			for (Map.Entry<String, Marker> pair : membersTable.entrySet()) {
				if(marker.equals(pair.getValue())) {
					ret = pair.getKey();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Reframes after leaving search mode: group view fits all markers with 30 px padding, single
	 * view centers on each marker at zoom 16 so the last one wins. With no markers in group view
	 * build() throws and the catch leaves the camera as it is.
	 */
	private void normalBounds() {
		try {
			if(mbGroup) {
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				Enumeration<String> enumerator = membersTable.keys();
				while(enumerator.hasMoreElements()) {
					String imei = enumerator.nextElement();
					Marker marker = membersTable.get(imei);
					boundsBuilder.include(marker.getPosition());
				}
				CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 30);
				myMap.moveCamera(update);
			} else {
				for (Map.Entry<String, Marker> pair : membersTable.entrySet()) {
					Marker marker = pair.getValue();
					myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Zooms so the device and every member fit while keeping the device at the center. The bounds'
	 * diameter is measured around the device, the visible map's smaller side gives the room
	 * available, and each zoom level halves the ground distance shown, so zoomDelta = log2(inner /
	 * outer): inner 1000 and outer 4000 give -2, two levels out. Zoom is capped at 18; nothing
	 * happens outside search mode or before the first fix.
	 */
	private void createSearchBounds() {
		try {
			if(mbSearch && myMarker != null) {
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				Enumeration<String> enumerator = membersTable.keys();
				while(enumerator.hasMoreElements()) {
					String imei = enumerator.nextElement();
					Marker marker = membersTable.get(imei);
					boundsBuilder.include(marker.getPosition());
				}
				LatLng latLng = myMarker.getPosition();
				boundsBuilder.include(latLng);
				// Stored so onSensorChanged can reframe once after the next heading change.
				searchBounds = boundsBuilder.build();
				double innerD = getInnerDiameterOfMap(myMap);
				double outerD = getOuterDiameterOfBounds(searchBounds, latLng);
				//The center of the bounds and the center of the map should be at the same point.
				float zoomDelta = (float) (Math.log(innerD / outerD) / Math.log(2));
				float zoom = Math.min(18, myMap.getCameraPosition().zoom + zoomDelta);

				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(myMarker.getPosition(), zoom);
				myMap.moveCamera(update);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Twice the larger distance from the center to either bounds corner, each plus a 50 margin:
	 * distances 300 and 500 give max(350, 550) * 2 = 1100, in Util.getDistance's unit. Returns 0
	 * if that throws.
	 */
	private double getOuterDiameterOfBounds(LatLngBounds bounds, LatLng center) {
		double outerSize = 0;
		try {
			outerSize = Math.max(Util.getDistance(bounds.northeast, center) + 50,
					Util.getDistance(center, bounds.southwest) + 50);
			return outerSize * 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outerSize;
	}
	/**
	 * Smaller of the visible region's near-edge width and its left-side height, so the result fits
	 * either way. Returns 0 if the projection fails.
	 */
	private double getInnerDiameterOfMap(GoogleMap map) {
		double innerSize = 0;
		try {
			VisibleRegion vr = map.getProjection().getVisibleRegion();
			innerSize = Math.min(Util.getDistance(vr.nearLeft, vr.nearRight), Util.getDistance(vr.farLeft, vr.nearLeft));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return innerSize;
	}
	/**
	 * One string entry per imei holding its last location JSON; entries for members no longer
	 * shown are left untouched.
	 */
	private void saveMemberDataToCache() {
		try {
			SharedPreferences preference = getSharedPreferences("EASYTRACKME_LAST_POS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			Enumeration<String> enumerator = membersDataTable.keys();
			while(enumerator.hasMoreElements()) {
				String imei = enumerator.nextElement();
				JSONObject json = membersDataTable.get(imei);
				editor.putString(imei, json.toString());

			}
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the current member's cached location; null when there is no current member, no stored
	 * entry, or JSON without both coordinates.
	 */
	private LatLng loadLastPositionFromCache() {
		try {
			Globals globals = ((Globals) getApplicationContext());
			JSONObject member = globals.GetCurrentMember();
			if(member == null) return null;
			String imei = member.getString("imei");
			SharedPreferences preference = getSharedPreferences("EASYTRACKME_LAST_POS", Context.MODE_PRIVATE);
			String s = preference.getString(imei, "");
			if(s.length() > 0) {
				JSONObject json = new JSONObject(s);
				return new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Only the first result is checked; registerSensor itself proceeds with either fine or
		// coarse granted.
		case MY_LOCATION_PERMISSION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				registerSensor();
			}
		}
		break;
		case MY_POST_NOTIFICATIONS_PERMISSION: {
			// Any reply, grant or deny, records that the question was asked, which stops
			// askNotificationPermission from asking again.
			SharedPreferences preference = getSharedPreferences("ESGPS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putInt("ask_notification_permission", 1);
			editor.apply();
		}
		break;
		}
	}

	//request geofences of the current member
	private void requestGeofence() {
		// Geofences are fetched only in single view; in group view the circles cleared by
		// requestLastPosition stay gone.
		try {
			if(!mbGroup) {
				Globals globals = ((Globals) getApplicationContext());
				JSONObject member = globals.GetCurrentMember();
				if(member != null){
					JSONObject objContent = new JSONObject();
					JSONObject objData = new JSONObject();
					objData.put("target", "get_geofence");
					objData.put("imei", member.getString("imei"));
					objContent.put("data", objData.toString());
					mBoundService.SendMessage(objContent);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverse geocodes a latitude and longitude given as strings into the first address line on a
	 * background thread; the weak reference lets the activity be collected while the lookup runs.
	 */
	private static class GetAddressTask extends AsyncTask<String, Void, String> {
		private final WeakReference<MainActivity> activityReference;
		private Geocoder mGeocoder;
		GetAddressTask(MainActivity context) { 
			super();
			activityReference = new WeakReference<MainActivity>(context);
			mGeocoder = new Geocoder(context, Locale.getDefault());
		} 
		@Override 
		protected String doInBackground(String... params) {
			// Output stays empty on no result or any failure, which blanks the address text.
			String addressOutput = "";
			Address address = null;
			try {
				// params[0] is the latitude and params[1] the longitude, as passed by markerClick.
				double lat = Double.parseDouble(params[0]);
				double lng = Double.parseDouble(params[1]);
				List<Address> addresses = mGeocoder.getFromLocation(lat, lng, 1);

				if(addresses != null && addresses.size() > 0) {
					address = addresses.get(0);

					// Use the first line of the address.
					addressOutput = address.getAddressLine(0);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return addressOutput;
		}

		/**
		 * A method that's called once doInBackground() completes. Set the text of the
		 * UI element that displays the address. This method runs on the UI thread.
		 */
		@Override
		protected void onPostExecute(String address) {
			// Get a reference to the activity if it is still there
			MainActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return;
			activity.processAddress(address);
		}
	}

	/**
	 * Configures the map with zoom controls and compass off, routes marker taps to onMarkerClick,
	 * and opens at the current member's cached position at zoom 16, or on the whole world (0,0 at
	 * zoom 1) when there is none.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		try {
			myMap = map;
			myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			myMap.getUiSettings().setZoomControlsEnabled(false);
			myMap.getUiSettings().setCompassEnabled(false);

			myMap.setOnMarkerClickListener(this);

			LatLng lastLocation = loadLastPositionFromCache();

			if(lastLocation != null) {
				myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, 16));
			} else {
				myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
