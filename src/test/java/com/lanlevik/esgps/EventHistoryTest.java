/*
 * Exercises the event list and the history track screens against the demo account's data, checking
 * list rows, map markers, circles and the seek bar. Most tests sign in, open an activity, wait for
 * the asynchronous replies to fill both the list and the map, then drive clicks, dialogs or seek
 * events and check what the map shows. One test only creates the activities and connects the
 * service by hand, so the requests have to wait for a map that arrives late. Another reports two
 * events before signing in, so the next sign-in opens the events in badge mode.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventHistoryTest extends AppTest {

	/**
	 * Compares a map position to expected coordinates within 1e-9 degrees, far below the
	 * four-decimal precision of the test positions, so rounding in the app's arithmetic does not
	 * fail an equal position.
	 */
	private static void assertAt(double lat, double lng, LatLng p) {
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}

	@Test
	public void eventsForDateRange() throws Exception {
		signIn("demo", "demo");
		EventActivity a = start(EventActivity.class, intent(EventActivity.class));
		ListView list = a.findViewById(R.id.event_list_view);
		GoogleMap map = map(a);
		// The list and the map fill separately, so the test waits on both: three events in the
		// default range and one geofence circle.
		waitFor(() -> list.getCount() == 3 && map.getCircles().size() == 1);
		assertEquals("Alice", text(a, R.id.textViewMemberName));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alice " + a.getString(R.string.battery_Low), text(row, R.id.message));
		// an event without its type and validity still has a row, with the time it does have
		JSONArray bare = new JSONArray().put(new JSONObject().put("imei", "356000000000001").put("data_time", "2026-01-01 00:00:00"));
		// An adapter built on a one-item array with only imei and data_time shows that a missing
		// type and validity don't break getView; the time column still shows the local conversion
		// of data_time.
		assertEquals(Util.getLocalCDate("2026-01-01 00:00:00"), text(new EventListAdapter(a, bare).getView(0, null, list), R.id.date_time));
		assertAt(25.0352, 121.5615, map.getMarkers().get(0).getPosition());
		// A translucent red fill with alpha 0x20.
		assertEquals(0x20FF0000, map.getCircles().get(0).getFillColor());
		// Clicking the third row replaces the single marker with that event's position, while the
		// one circle stays.
		shadowOf(list).performItemClick(2);
		assertEquals(1, map.getMarkers().size());
		assertAt(25.0390, 121.5640, map.getMarkers().get(0).getPosition());
		assertEquals(1, map.getCircles().size());
		// yesterday only: nothing, and the map is cleared
		a.findViewById(R.id.imageButton_calendar).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Yesterday comes from the device clock, and both pickers are set to it, so the range
		// covers that one day only.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		for (int id : new int[] { R.id.datePickerStart, R.id.datePickerEnd })
			((DatePicker) d.findViewById(id)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String noData = a.getString(R.string.no_data);
		// The no_data toast shows that the reply has arrived, so only after it can the emptied
		// list and map be checked.
		waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getCount());
		assertTrue(map.getMarkers().isEmpty());
	}

	/** The map may come after the service (the real one often does): the requests wait for it. */
	@Test
	public void eventsAndHistoryWaitForALateMap() {
		signIn("demo", "demo");
		// The activity is only created, never started, and its service connection is made by hand
		// with the test service's binder, so the service connects before the activity goes any
		// further.
		ActivityController<EventActivity> events = Robolectric.buildActivity(EventActivity.class, intent(EventActivity.class)).create();
		events.get().onServiceConnected(null, service.onBind(null));
		ListView eventList = events.get().findViewById(R.id.event_list_view);
		waitFor(() -> eventList.getCount() == 3);
		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, intent(HistoryActivity.class)).create();
		history.get().onServiceConnected(null, service.onBind(null));
		ListView historyList = history.get().findViewById(R.id.history_list_view);
		// The history of the same member has six track points.
		waitFor(() -> historyList.getCount() == 6);
	}

	@Test
	public void badgeModeAfterSignIn() throws Exception {
		// two tracker events while signed out make the badge of the next sign-in
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The report time is an hour ahead of now and formatted in UTC, so these two events are
		// newer than any the account already holds.
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String later = utc.format(new Date(System.currentTimeMillis() + 3600000));
		server.report("356000000000001", new JSONObject().put("type", "S").put("latitude", 25.0390).put("longitude", 121.5640).put("time", later));
		server.report("356000000000003", new JSONObject().put("type", "G").put("specific", "2").put("latitude", 25.0160).put("longitude", 121.5385).put("time", later));
		// The reports are made while signed out, so they count toward the badge of this sign-in.
		signIn(openLogin(), "demo", "demo");
		EventActivity a = open(EventActivity.class, next());
		ListView list = a.findViewById(R.id.event_list_view);
		GoogleMap map = map(a);
		// a badge of 2: the two newest events of all members, Alice's SOS then Truck's fence exit
		waitFor(() -> list.getCount() == 2 && map.getCircles().size() == 1);
		// In badge mode the badge count is back to 0 and the date range row is hidden.
		assertEquals(0, app.badge);
		assertEquals(View.GONE, a.findViewById(R.id.linear_during).getVisibility());
		assertEquals("Truck " + a.getString(R.string.out) + " ", text(list.getAdapter().getView(1, null, list), R.id.message));
		assertAt(25.0390, 121.5640, map.getMarkers().get(0).getPosition());
		// Truck's fence-exit event places its marker but draws no circle.
		shadowOf(list).performItemClick(1);
		// Lets the click's work finish before the markers are counted.
		settle();
		assertEquals(1, map.getMarkers().size());
		assertAt(25.0160, 121.5385, map.getMarkers().get(0).getPosition());
		assertTrue(map.getCircles().isEmpty());
	}

	@Test
	public void historyTrackListSeekAndPlayback() {
		signIn("demo", "demo");
		HistoryActivity a = start(HistoryActivity.class, intent(HistoryActivity.class));
		ListView list = a.findViewById(R.id.history_list_view);
		SeekBar bar = a.findViewById(R.id.history_bar);
		GoogleMap map = map(a);
		waitFor(() -> list.getCount() == 6);
		assertEquals(View.GONE, a.findViewById(R.id.load_status).getVisibility());
		// The polyline holds all six points, and the seek bar runs from 0 to 5, one step for each
		// point index.
		assertEquals(6, map.getPolylines().get(0).getPoints().size());
		assertEquals(5, bar.getMax());
		LatLng first = map.getMarkers().get(0).getPosition();
		assertAt(25.0330, 121.5600, first);
		assertTrue(map.getCameraPosition().zoom > 10);
		// A row click sets the bar to that row's index and moves the marker to that point.
		shadowOf(list).performItemClick(2);
		assertEquals(2, bar.getProgress());
		assertAt(25.0371, 121.5628, map.getMarkers().get(0).getPosition());
		// a drag ending at 4 moves the marker there and labels the time
		bar.setProgress(4);
		// The end of a drag is simulated by calling the registered listener's onStopTrackingTouch
		// after setting the progress.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertAt(25.0405, 121.5648, map.getMarkers().get(0).getPosition());
		// The date label shows the same time as row 4 of the list.
		assertEquals(text(list.getAdapter().getView(4, null, list), R.id.date_time), text(a, R.id.date_message));
		// playback steps one point on, to the last, and stops
		a.findViewById(R.id.history_play).performClick();
		// From 4, playback steps to 5, the last index, and then stops, which restores the
		// player_play drawable.
		waitFor(() -> bar.getProgress() == 5);
		assertAt(25.0418, 121.5654, map.getMarkers().get(0).getPosition());
		waitFor(() -> shadowOf(((ImageView) a.findViewById(R.id.history_play)).getDrawable()).getCreatedFromResId() == R.drawable.player_play);
	}
}
