/*
 * Tests the geofence settings form and the tracker wake-up form, each opened through
 * SettingsTest.screen. The place helper opens GeofenceActivity with the intent the form starts,
 * lets a lambda act on its map, confirms with OK and delivers the result back to the form. A stub
 * content provider, registered under the contacts authority, supplies two phone-book entries. The
 * wake-up test then checks the SMS and call intents the form starts and how it finishes.
 */
package com.lanlevik.esgps;

import static android.app.Activity.RESULT_OK;
import static com.lanlevik.esgps.SettingsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BiConsumer;

/** Jobs 12 and 13: geofences placed on the map and saved; waking a tracker up by call or SMS. */
public class GeofenceWakeUpTest extends AppTest {
	/** Places a fence on GeofenceActivity, started as the form starts it, and hands it back to the form. */
	static GoogleMap place(Activity form, BiConsumer<GeofenceActivity, GoogleMap> user) {
		// tap returns the intent the form started; the same intent goes to open and to back, so
		// the result is matched to that request.
		Intent request = tap(form, R.id.select_geofence);
		GeofenceActivity g = open(GeofenceActivity.class, request);
		GoogleMap map = map(g);
		user.accept(g, map);
		g.findViewById(R.id.btnOK).performClick();
		back(form, request, g);
		return map;
	}

	/**
	 * Joins name, latitude, longitude and radius with spaces, so one equality check covers all
	 * four fields of the form.
	 */
	static String fence(Activity form) {
		return get(form, R.id.editTextGeofenceName) + " " + get(form, R.id.textViewGeofenceLatitude) + " "
				+ get(form, R.id.textViewGeofenceLongitude) + " " + get(form, R.id.textViewGeofenceRadius);
	}

	@Test
	public void geofencesArePlacedAddedAndUpdated() throws Exception {
		signIn("demo", "demo");
		Activity form = screen(6).get();
		shows(form, R.id.editTextGeofenceName, "Home");
		GoogleMap map = place(form, (g, m) -> {
			// The map opens with two markers: the fence centre at index 0 and its resize handle at
			// index 1.
			Marker centre = m.getMarkers().get(0), resize = m.getMarkers().get(1);
			assertEquals(200, m.getCircles().get(0).getRadius(), 0);
			// A tap while a fence exists must not add a second one; the circle count of 1 after OK
			// proves it.
			m.getOnMapClickListener().onMapClick(new LatLng(25.04, 121.57)); // a fence is there: no second one
			GoogleMap.OnMarkerDragListener drag = m.getOnMarkerDragListener();
			// The drag runs as start, move, drag, end; after the end the resize handle has
			// followed to the centre's new latitude.
			drag.onMarkerDragStart(centre);
			centre.setPosition(new LatLng(25.035, 121.561));
			drag.onMarkerDrag(centre);
			drag.onMarkerDragEnd(centre);
			assertEquals(25.035, resize.getPosition().latitude, 1e-9);
			resize.setPosition(new LatLng(25.038, 121.561)); // 0.003 degrees north: 333 m
			// The radius comes from the handle's distance to the centre, so the form reads 333
			// after OK.
			drag.onMarkerDragEnd(resize);
		});
		assertEquals(1, map.getCircles().size());
		assertEquals(new LatLng(25.035, 121.561), map.getCircles().get(0).getCenter());
		assertEquals("Home 25.035 121.561 333", fence(form));
		save(form, R.id.btnUpdate);

		// the update is kept; a fence placed by a tap on the cleared map is added as the second
		shows(form = screen(6).get(), R.id.textViewGeofenceRadius, "333");
		assertEquals("Home 25.035 121.561 333", fence(form));
		// Clear removes the fence, so the tap places a new one with the default radius of 100.
		place(form, (g, m) -> {
			g.findViewById(R.id.btnClear).performClick();
			m.getOnMapClickListener().onMapClick(new LatLng(25.04, 121.57));
		});
		set(form, R.id.editTextGeofenceName, "Park");
		assertEquals("Park 25.04 121.57 100", fence(form));
		save(form, R.id.btnAdd);

		// both are listed; a third is refused
		Activity a = screen(6).get();
		// The spinner fills asynchronously after the reload, so the test waits for both fences.
		waitFor(() -> ((Spinner) a.findViewById(R.id.spinnerGeofenceName)).getCount() == 2);
		((Spinner) a.findViewById(R.id.spinnerGeofenceName)).setSelection(1);
		shows(a, R.id.editTextGeofenceName, "Park");
		// With two fences already saved, Add is refused with the geofence_over message.
		a.findViewById(R.id.btnAdd).performClick();
		assertEquals(a.getString(R.string.geofence_over), message());

		// Truck, picked next, has no fences: update has none to send
		MartixActivity members = open(MartixActivity.class, tap(a, R.id.select_member));
		Intent groupRequest = cell(members, 0);
		MartixActivity groups = open(MartixActivity.class, groupRequest);
		cell(groups, 1);
		back(members, groupRequest, groups);
		cell(members, 1);
		// Robolectric keys a result by its intent, and the group picker's (code 0) equals the member
		// picker's: this result goes by its code, 1
		controllers.get(a).pause();
		shadowOf(a).callOnActivityResult(1, RESULT_OK, shadowOf(members).getResultIntent());
		controllers.get(a).resume();
		shows(a, R.id.textViewMemberName, "Truck");
		settle();
		a.findViewById(R.id.btnUpdate).performClick();
		// With no fence to send, the update never shows its progress view.
		assertEquals(View.GONE, a.findViewById(R.id.progress_status).getVisibility());
	}

	/** The phone book: two contacts with a number each. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns the same two rows, name and number, whatever uri, projection or
			// selection it gets.
			MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
			c.addRow(new Object[] {"Ann", "+15550141"});
			c.addRow(new Object[] {"Ben", "+15550142"});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void trackerIsWokenUpByCallOrSms() throws Exception {
		// Registering the stub under ContactsContract.AUTHORITY sends the phone book's contact
		// queries to it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// Both permissions are granted before the screens open, so picking a contact and placing a
		// call can go ahead.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
		signIn("demo", "demo");
		Activity wake = screen(9).get();
		Intent request = tap(wake, R.id.select_phone_book);
		Activity book = open(PhoneBookActivity.class, request);
		((ListView) book.findViewById(R.id.phone_list_view)).performItemClick(null, 1, 1);
		back(wake, request, book);
		assertEquals("+15550142", get(wake, R.id.editTextPhoneNumber));
		wake.findViewById(R.id.btnSendSMS).performClick();
		Intent sms = shadowOf(wake).getNextStartedActivity();
		// A single string checks the action, the sms: uri and the body together.
		assertEquals(Intent.ACTION_SENDTO + " sms:+15550142 PWD000000;POS;",
				sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));
		// Sending the SMS leaves the form with RESULT_OK.
		assertEquals(RESULT_OK, shadowOf(wake).getResultCode());

		// the number is kept for Alice's tracker; Bob's has none and is hibernating
		ActivityController<? extends Activity> controller = screen(9);
		wake = controller.get();
		assertEquals("+15550142", get(wake, R.id.editTextPhoneNumber));
		request = tap(wake, R.id.select_member);
		Activity members = open(MartixActivity.class, request);
		// Cell 2 of the member grid is Bob.
		cell(members, 2);
		back(wake, request, members);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(wake.getString(R.string.hibernate_alert), message());
		assertEquals(1, ShadowDialog.getShownDialogs().size()); // none for Alice's tracker
		assertEquals("Bob ", get(wake, R.id.textViewMemberName) + " " + get(wake, R.id.editTextPhoneNumber));
		// With an empty number the call is refused with the phone_empty message and no intent
		// starts.
		wake.findViewById(R.id.btnPhoneCall).performClick();
		assertEquals(wake.getString(R.string.phone_empty), message());
		set(wake, R.id.editTextPhoneNumber, "+15550177");
		wake.findViewById(R.id.btnPhoneCall).performClick();
		Intent call = shadowOf(wake).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:+15550177", call.getAction() + " " + call.getData());
		controller.pause().resume(); // back from the call
		// On resuming after the call, the form sets RESULT_OK and finishes.
		assertEquals(RESULT_OK, shadowOf(wake).getResultCode());
		assertEquals(true, wake.isFinishing());
	}
}
