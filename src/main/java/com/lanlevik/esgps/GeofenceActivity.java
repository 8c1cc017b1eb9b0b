/*
 * Lets the user place one circular area on a Google map and hands its center and radius back to
 * the calling activity as the result. The map loads asynchronously, and onMapReady draws a
 * starting circle when the intent carries latitude, longitude and radius; otherwise a tap on the
 * map draws one. The circle has two draggable markers: the center marker moves it, and the resize
 * marker sets its radius from its distance to the center. bMarker records whether a circle is
 * drawn and gates tapping, the result extras and the last-position request. Service replies are
 * posted through a handler, and a get_last_position reply moves the camera to the member's
 * location.
 */
package com.lanlevik.esgps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GeofenceActivity extends BaseFragmentActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
	public static final int MESSAGE_RECEIVE = 1;
	boolean bMarker = false; // flag for draw marker
	private GoogleMap myMap;
	private Circle myCircle;
	private Marker myMarkerCenter;
	private Marker myMarkerResize;
	private TextView textViewRadius;

	private final MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		checkOnMessage = true;

		super.onCreate(savedInstanceState);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// myMap stays null until onMapReady runs, so anything that uses it earlier must check for
		// that.
		mapFragment.getMapAsync(this);

		init();
	}

	private void init() {
		textViewRadius = findViewById(R.id.textViewRadius);
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_CANCELED, returnIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Intent returnIntent = new Intent();
					// With no circle drawn, OK still returns RESULT_OK but with no extras, so the
					// caller has to check that the keys are present.
					if (bMarker) {
						returnIntent.putExtra("latitude", myCircle.getCenter().latitude);
						returnIntent.putExtra("longitude", myCircle.getCenter().longitude);
						// The radius is cut to whole meters, so 123.9 m is returned as 123.
						returnIntent.putExtra("radius", (int) myCircle.getRadius());
					}
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// clear removes the circle and both markers together. Resetting bMarker lets
					// the next tap draw a new circle and stops OK from sending extras.
					myMap.clear();
					textViewRadius.setText("");
					bMarker = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void onServiceConnected(ComponentName name, IBinder binder) {
		super.onServiceConnected(name, binder);
		// Only ask for the last position when no geofence is shown, so the reply's camera move
		// cannot pull the view away from an existing circle. Before the map is ready, onMapReady
		// asks.
		if (!bMarker && myMap != null) {
			requestLastPosition();
		}
	}

	private void requestLastPosition() {
		try {
			// send request to get the current member's last position
			Globals mGlobals = (Globals) getApplicationContext();
			JSONObject jsonReq = new JSONObject();
			JSONObject jsonData = new JSONObject();
			JSONObject jsonCurMem = mGlobals.GetCurrentMember();
			// When no current member can be found, no request is sent and the camera stays where
			// it is.
			if (jsonCurMem != null) {
				jsonData.put("target", "get_last_position");
				jsonData.put("imei", jsonCurMem.getString("imei"));
				// The inner object is sent as a string under "data", the same shape that
				// processMessage parses from replies.
				jsonReq.put("data", jsonData.toString());

				mBoundService.SendMessage(jsonReq);
			}
		} catch (Exception e) {
			Log.e("Geofece", "S: Error", e);
		}
	}

	/**
	 * Adds markers and a circle without removing any existing ones, so callers only invoke it
	 * while no circle is on the map.
	 */
	private void drawMap(LatLng latlng, int radius) {
		LatLng marker2Latlng = getOffsetLatlng(latlng, radius);

		myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));

		myMarkerCenter = myMap.addMarker(new MarkerOptions().position(latlng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.center_arrow)));
		myMarkerCenter.setDraggable(true);
		myMarkerResize = myMap.addMarker(new MarkerOptions().position(marker2Latlng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.resize_arrow)));
		myMarkerResize.setDraggable(true);

		CircleOptions circleOptions = new CircleOptions().center(latlng).radius(radius) // In meters
				.fillColor(Color.argb(64, 255, 0, 0)).strokeColor(Color.BLUE).strokeWidth(5);

		// Get back the mutable Circle
		myCircle = myMap.addCircle(circleOptions);

		textViewRadius.setText(getString(R.string.radius) + ":" + String.valueOf(radius) + "m");
		// Set last so that onMapClick ignores further taps and OK includes the circle.
		bMarker = true;
	}

	// Approximate point at the given distance (meters) from latlng, in direction angle (0 = east)
	private LatLng getOffsetLatlng(LatLng latlng, int radius) {
		double lat = latlng.latitude * Math.PI / 180;
		double lon = latlng.longitude * Math.PI / 180;
		double angle = 0;
		double R = 6378100;
		double m = radius;
		double dx = angle;
		double d = m / R;
		double lat2 = Math.sin(dx) * d + lat;
		// With angle 0, sin is 0 and cos is 1, so the latitude is unchanged and the longitude
		// grows by d/cos(lat). For 100 m at the equator, d = 100/6378100 ≈ 1.568e-5 rad ≈
		// 0.000898°; at 60° latitude cos is 0.5, so the step is twice that.
		double lon2 = lon + d * Math.cos(dx) / Math.cos(lat);

		lat2 = lat2 * 180 / Math.PI;
		lon2 = lon2 * 180 / Math.PI;

		return new LatLng(lat2, lon2);
	}

	@Override
	public void onMapClick(LatLng latlng) {
		if (!bMarker) {
			// A tap always starts with a 100 m circle, which the resize marker can then change.
			int radius = 100;
			drawMap(latlng, radius);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default marker-click handling, which is to centre the
		// camera and show the info window.
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		if (marker.equals(myMarkerCenter)) {
			// During a drag only the circle follows the center marker; the resize marker is moved
			// once the drag ends.
			myCircle.setCenter(myMarkerCenter.getPosition());
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		if (marker.equals(myMarkerCenter)) {
			myCircle.setStrokeColor(Color.GREEN);
		}
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (marker.equals(myMarkerCenter)) {
			// The offset is taken from the new center at the current radius, so the resize marker
			// goes back to due east at the same distance.
			LatLng marker2Latlng = getOffsetLatlng(marker.getPosition(), (int) myCircle.getRadius());
			myCircle.setCenter(marker.getPosition());
			myMarkerResize.setPosition(marker2Latlng);
			myCircle.setStrokeColor(Color.BLUE);
		} else if (marker.equals(myMarkerResize)) {
			// The resize marker stays where it was dropped, and the new radius is its haversine
			// distance from the center, cut to whole meters.
			int radius = (int) distance(myMarkerCenter.getPosition(), marker.getPosition());

			myCircle.setRadius(radius);
			textViewRadius.setText(getString(R.string.radius) + ":" + String.valueOf(radius) + "m");
		}
	}

	private double distance(LatLng LatLng1, LatLng LatLng2) {
		double dLat = Math.toRadians(LatLng2.latitude - LatLng1.latitude);
		double dLon = Math.toRadians(LatLng2.longitude - LatLng1.longitude);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(LatLng1.latitude)) * Math.cos(Math.toRadians(LatLng2.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		// Haversine great-circle distance with an Earth radius of 6366000 m: c is the central
		// angle in radians, and the result is in meters.
		return 6366000 * c;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_geofence;
	}

	protected void messageReceived(JSONObject message) {
		// Posts the reply to mHandler so that processMessage runs on the handler's thread rather
		// than on the caller's.
		Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
	}

	private static class MyHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected while messages are still queued;
		 * once it is gone, those messages are dropped.
		 */
		private final WeakReference<GeofenceActivity> mActivity;

		MyHandler(GeofenceActivity activity) {
			mActivity = new WeakReference<GeofenceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GeofenceActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case MESSAGE_RECEIVE:
					activity.processMessage((JSONObject) msg.obj);
					break;
				}
			}
		}
	}

	private void processMessage(JSONObject jsonObj) {
		try {
			if (jsonObj.has("data")) {
				// "data" holds JSON text, which is parsed again here, while "location" inside it
				// is a nested object.
				JSONObject jsonData = new JSONObject(jsonObj.getString("data"));

				if (jsonData.has("target")) {
					if (jsonData.getString("target").equalsIgnoreCase("get_last_position")) {
						if (jsonData.has("location")) {
							JSONObject jsonLoc = jsonData.getJSONObject("location");
							LatLng latlng = new LatLng(jsonLoc.getDouble("latitude"), jsonLoc.getDouble("longitude"));

							// Only the camera moves; no circle is drawn from this position.
							myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		myMap = googleMap;
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		myMap.getUiSettings().setZoomControlsEnabled(false);
		myMap.getUiSettings().setCompassEnabled(false);

		myMap.setOnMapClickListener(this);
		myMap.setOnMarkerClickListener(this);
		myMap.setOnMarkerDragListener(this);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// All three extras are needed; if any is missing, no circle is drawn and the user must
			// tap to place one.
			if (bundle.containsKey("latitude") && bundle.containsKey("longitude") && bundle.containsKey("radius")) {
				double latitude = bundle.getDouble("latitude");
				double longitude = bundle.getDouble("longitude");
				int radius = bundle.getInt("radius");

				LatLng latlng = new LatLng(latitude, longitude);
				drawMap(latlng, radius);
			}
		}
		// The service connected first: its request waited for the map.
		if (!bMarker && mBoundService != null) {
			requestLastPosition();
		}
	}

}
