/*
 * Tests MainActivity's live map for one member or a whole group: the marker and info bar, pushed
 * reports, group view, search mode with a GPS fix and the compass, navigation and Street View,
 * geofence colours, and the warnings shown when there is no target. A Geocoder shadow returns one
 * fixed address, so the address caption can be checked. openLive signs in, can preset the last
 * picked member, and starts the activity; click finds a bottom-bar button by its caption, and
 * marker finds a map marker by its title.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs 2-5: the live map of one member or a group, search mode, navigation and Street View. */
@Config(shadows = LiveMapTest.AddressGeocoder.class)
public class LiveMapTest extends AppTest {
	private static final String ALICE = "356000000000001";
	private static final LatLng ALICE_AT = new LatLng(25.0418, 121.5654);
	private MainActivity live;
	private GoogleMap map;

	/** Robolectric's geocoder finds no address; this one names every place the same. */
	@Implements(Geocoder.class)
	public static class AddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 Main Street");
			return Collections.singletonList(address);
		}
	}

	/** Signs in (memberId, unless 0, as the last member picked) and opens the live map as the main menu does. */
	private void openLive(int memberId) {
		if (memberId != 0)
			app.getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", Context.MODE_PRIVATE).edit().putInt("member_id", memberId).commit();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		signIn("demo", "demo");
		// The live map needs a current member, so it opens only after one exists.
		waitFor(() -> app.GetCurrentMember() != null);
		live = start(MainActivity.class, intent(MainActivity.class));
		map = map(live);
	}

	/** Clicks the bottom bar button that shows this text. */
	private void click(int text) {
		LinearLayout bar = live.findViewById(R.id.live_linear_layout);
		// Buttons are matched by caption, not by position; the test fails if none matches.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((CommandView) bar.getChildAt(i)).textView.getText().toString().equals(live.getString(text))) {
				bar.getChildAt(i).performClick();
				return;
			}
		fail("no button " + live.getString(text));
	}

	private Marker marker(String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		return null;
	}

	/** Legacy graphics keep no colours: a greyed icon is the one drawn through a colour matrix. */
	private static boolean grey(Marker m) {
		// Robolectric's bitmap shadow records the drawing calls in its description, and this check
		// searches it for the filter.
		return shadowOf(m.getIcon().getBitmap()).getDescription().contains("ColorMatrixColorFilter");
	}

	@Test
	public void liveMemberShowsPositionBarAddressGeofenceAndPushes() throws Exception {
		openLive(0);
		// The marker, the fence circle and the address caption each load separately.
		waitFor(() -> marker("Alice") != null && map.getCircles().size() == 1 && text(live, R.id.top_menu_item_3_caption).length() > 0);
		assertEquals(ALICE_AT, marker("Alice").getPosition());
		assertEquals(ALICE_AT, map.getCameraPosition().target);
		// the seed's last report is 3000 s after local midnight
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 00:50:00", text(live, R.id.top_menu_item_1_caption));
		assertEquals("12/km", text(live, R.id.top_menu_item_2_caption));
		// The battery is padded to a fixed width: 100 gives " 100% " and 50 gives "  50% ".
		assertEquals(" 100% ", text(live, R.id.textTip));
		assertEquals("1 Main Street", text(live, R.id.top_menu_item_3_caption));
		Circle home = map.getCircles().get(0);
		assertEquals(new LatLng(25.0340, 121.5610), home.getCenter());
		assertEquals(200, home.getRadius(), 0);
		assertFalse(grey(marker("Alice")));

		// A pushed report moves the same marker rather than adding one, and updates speed and
		// battery.
		server.report(ALICE, new JSONObject().put("latitude", 25.05).put("longitude", 121.57).put("speed", 30).put("battery", 50));
		waitFor(() -> new LatLng(25.05, 121.57).equals(marker("Alice").getPosition()));
		assertEquals(1, map.getMarkers().size());
		assertEquals("30/km", text(live, R.id.top_menu_item_2_caption));
		assertEquals("  50% ", text(live, R.id.textTip));
		// Going offline greys the icon but keeps the marker.
		server.report(ALICE, new JSONObject().put("online", false));
		waitFor(() -> grey(marker("Alice")));
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void groupViewShowsEveryMemberAndATapMakesItCurrent() throws Exception {
		openLive(0);
		waitFor(() -> marker("Alice") != null);
		// Pressing single_view shows the whole group; group_view, pressed later, returns to one
		// member.
		click(R.string.single_view);
		waitFor(() -> map.getMarkers().size() == 2);
		// Group view hides the info bar and draws no fences.
		assertEquals(View.GONE, live.findViewById(R.id.top_menu_linear_info).getVisibility());
		assertTrue(map.getCircles().isEmpty());
		// The camera is framed so that both members' markers are inside the visible region.
		LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(seen.contains(marker("Alice").getPosition()) && seen.contains(marker("Bob").getPosition()));

		// Tapping Bob makes him current (id 102) and stores his id as the last member picked.
		map.getOnMarkerClickListener().onMarkerClick(marker("Bob"));
		assertEquals(102, app.GetCurrentMember().getInt("member_id"));
		assertEquals(102, app.getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", 0).getInt("member_id", 0));
		click(R.string.group_view);
		waitFor(() -> map.getMarkers().size() == 1 && marker("Bob") != null);
	}

	@Test
	public void searchModeFramesThisDeviceAndTurnsWithTheCompass() throws Exception {
		PackageManager pm = app.getPackageManager();
		// The device now reports GPS, a compass and an accelerometer.
		for (String feature : new String[] {PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_SENSOR_ACCELEROMETER})
			shadowOf(pm).setSystemFeature(feature, true);
		openLive(0);
		waitFor(() -> marker("Alice") != null);
		SensorManager sensors = (SensorManager) live.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(compass);
		// the first press asks for the location permission; granting it starts the sensors
		click(R.string.normal);
		// The first press only asks for permission; no sensor listener exists until the grant.
		assertEquals(MainActivity.MY_LOCATION_PERMISSION, shadowOf(live).getLastRequestedPermission().requestCode);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// A coarse grant with fine denied is enough to start the sensors.
		live.onRequestPermissionsResult(MainActivity.MY_LOCATION_PERMISSION, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.0330);
		fix.setLongitude(121.5400);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		// A fix with 30 m accuracy puts the "me" marker and the camera centre there, and draws an
		// accuracy circle of radius 30.
		shadowOf((LocationManager) live.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> marker(live.getString(R.string.me)) != null);
		LatLng here = new LatLng(25.0330, 121.5400);
		assertEquals(here, marker(live.getString(R.string.me)).getPosition());
		assertEquals(here, map.getCameraPosition().target);
		assertTrue(map.getCircles().stream().anyMatch(c -> here.equals(c.getCenter()) && c.getRadius() == 30));
		// framed: the view's smaller side spans twice Alice's distance plus 50 m
		VisibleRegion seen = map.getProjection().getVisibleRegion();
		// The span is the smaller of the view's width and height in metres, checked to within 2%.
		double span = Math.min(Util.getDistance(seen.nearLeft, seen.nearRight), Util.getDistance(seen.farLeft, seen.nearLeft));
		assertEquals(2 * (Util.getDistance(here, ALICE_AT) + 50), span, span / 50);
		assertTrue(seen.latLngBounds.contains(ALICE_AT));

		// phone lying flat, its top to magnetic east; the map turns to true east
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {-20, 0, -40}).build());
		float declination = new GeomagneticField(25.0330f, 121.5400f, 0, System.currentTimeMillis()).getDeclination();
		// The expected bearing adds the declination at the fix and wraps into 0–360; a declination
		// of -4 gives 86.
		assertEquals((90 + declination + 360) % 360, map.getCameraPosition().bearing, 1);

		// Pressing search_mode leaves search mode: the "me" marker is removed, the bearing returns
		// to 0 and the sensors are unregistered.
		click(R.string.search_mode);
		assertNull(marker(live.getString(R.string.me)));
		assertEquals(0, map.getCameraPosition().bearing, 0);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void navigationAndStreetViewGoToTheMember() throws Exception {
		openLive(0);
		waitFor(() -> marker("Alice") != null);
		click(R.string.navigation);
		Intent navigation = shadowOf(live).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// Navigation opens a directions URL to the member's latitude and longitude.
		assertEquals("http://maps.google.com/maps?f=d&daddr=25.0418,121.5654", navigation.getDataString());

		click(R.string.street_view);
		StreetViewActivity street = start(StreetViewActivity.class, shadowOf(live).getNextStartedActivity());
		controllers.get(live).pause().stop(); // Android stops the live map under Street View
		StreetViewPanorama[] panorama = new StreetViewPanorama[1];
		((SupportStreetViewPanoramaFragment) street.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama))
				.getStreetViewPanoramaAsync(p -> panorama[0] = p);
		assertEquals(ALICE_AT, panorama[0].getLocation().position);

		controllers.get(street).pause().stop().destroy(); // Back
		// Back from Street View the live map restarts and draws the marker again.
		controllers.get(live).restart().resume();
		waitFor(() -> marker("Alice") != null);
	}

	/** alert_mode bit 1 reddens the fill, bit 2 the outline; 0, or no radius, draws nothing. */
	@Test
	public void geofenceColoursFollowAlertMode() throws Exception {
		openLive(0);
		waitFor(() -> map.getCircles().size() == 1);
		// Alice's Home fence has both fill and outline red, so both alert bits are set.
		assertEquals(0x20ff0000, map.getCircles().get(0).getFillColor());
		assertEquals(0xffff0000, map.getCircles().get(0).getStrokeColor());

		// Bob's zones: School (1), Office (2), and two that draw nothing
		for (String zone : new String[] {"{alert_mode:0,distance:100}", "{alert_mode:3,distance:0}"})
			send(new JSONObject(zone).put("target", "add_geofence").put("imei", "356000000000002").put("latitude", 25).put("longitude", 121));
		// Bob picked on the action bar's picker
		Intent picker = tap(live, R.id.imageButton_tracker_select);
		MartixActivity members = open(MartixActivity.class, picker);
		cell(members, 2);
		back(live, picker, members);
		waitFor(() -> marker("Bob") != null && !map.getCircles().isEmpty());
		settle(); // the reload on return and the one on reconnecting must not draw Bob's zones twice
		// Only School and Office are drawn; School is the circle with radius 300.
		assertEquals(2, map.getCircles().size());
		assertEquals(1, map.getMarkers().size());
		for (Circle c : map.getCircles()) {
			boolean school = c.getRadius() == 300;
			// A colour without its alert bit is green: School has a red fill and green outline,
			// Office the reverse.
			assertEquals(school ? 0x20ff0000 : 0x2000ff00, c.getFillColor());
			assertEquals(school ? 0xff00ff00 : 0xffff0000, c.getStrokeColor());
		}
	}

	/** Without a position, or in group view before a tap, there is nowhere to go. */
	@Test
	public void noTargetWarns() throws Exception {
		openLive(202);
		settle();
		// No marker shows for the preset member 202.
		assertTrue(map.getMarkers().isEmpty());
		click(R.string.navigation);
		assertEquals(live.getString(R.string.no_target_warning), message());
		assertNull(shadowOf(live).getNextStartedActivity());

		// Resetting ensures the next message() reads the dialog the next click raises.
		ShadowAlertDialog.reset();
		click(R.string.single_view);
		waitFor(() -> marker("Truck") != null);
		click(R.string.street_view);
		assertEquals(live.getString(R.string.no_target_warning), message());
		assertNull(shadowOf(live).getNextStartedActivity());
		// Once Truck is tapped in group view, Street View has a target and starts.
		map.getOnMarkerClickListener().onMarkerClick(marker("Truck"));
		click(R.string.street_view);
		assertEquals(StreetViewActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
	}
}
