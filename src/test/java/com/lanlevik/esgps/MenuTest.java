package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 6 (pick a tracker, remembered) and 9 (main and settings menus reach every screen). */
public class MenuTest extends AppTest {
	/** Taps a grid cell and returns what it started (null for none). */
	static IntentForResult cell(MartixActivity grid, int position) {
		((GridView) grid.findViewById(R.id.gridViewMartix)).performItemClick(null, position, 0);
		return shadowOf(grid).getNextStartedActivityForResult();
	}

	static IntentForResult tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Hands the finished callee's result to its caller, as Android does. */
	static void back(Activity caller, IntentForResult request, Activity callee) {
		assertTrue(callee.isFinishing());
		shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	static <T extends Activity> T open(Class<T> cls, IntentForResult request) {
		assertEquals(cls.getName(), request.intent.getComponent().getClassName());
		return start(cls, request.intent);
	}

	static String label(MartixActivity grid, int position) {
		GridView view = grid.findViewById(R.id.gridViewMartix);
		return ((TextView) view.getAdapter().getView(position, null, view).findViewById(R.id.grid_item_label)).getText().toString();
	}

	@Test
	public void pickedTrackerIsCurrentAndRemembered() throws Exception {
		signIn("demo", "demo");
		MainActivity live = start(MainActivity.class, intent(MainActivity.class));
		live.getActionBar().getCustomView().findViewById(R.id.imageButton_tracker_select).performClick();
		IntentForResult request = shadowOf(live).getNextStartedActivityForResult();
		MartixActivity members = open(MartixActivity.class, request);
		assertEquals("Bob", label(members, 2));
		IntentForResult groupRequest = cell(members, 0);
		MartixActivity groups = open(MartixActivity.class, groupRequest);
		assertEquals("Fleet", label(groups, 1));
		cell(groups, 1);
		back(members, groupRequest, groups);
		assertEquals("Truck", label(members, 1));
		cell(members, 1);
		back(live, request, members);
		assertEquals("Truck", app.GetCurrentMember().getString("name"));
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) live.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0].getMarkers().size() == 1 && map[0].getMarkers().get(0).getTitle().equals("Truck"));

		// the next sign-in (the app started afresh) comes back to the picked tracker and its group
		app.GroupMemberJson = null;
		app.currentGroupJson = app.currentMemberJson = null;
		service.SendAuthorization("demo", "demo", null, (byte) 0);
		waitFor(() -> app.GroupMemberJson != null);
		assertEquals(201, app.GetCurrentMember().getInt("member_id"));
		assertEquals(2, app.GetCurrentGroup().getInt("group_id"));
	}

	@Test
	public void cancelledGroupPickKeepsTheGroupShown() throws Exception {
		signIn("demo", "demo");
		MartixActivity members = start(MartixActivity.class, intent(MartixActivity.class).putExtra("fullscreen", true).putExtra("type", 1));
		IntentForResult groupRequest = cell(members, 0);
		MartixActivity groups = open(MartixActivity.class, groupRequest);
		cell(groups, 1);
		back(members, groupRequest, groups);
		groupRequest = cell(members, 0);
		shadowOf(members).callOnActivityResult(groupRequest.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("Van", label(members, 2));
		cell(members, 2);
		assertEquals("Van", app.GetCurrentMember().getString("name"));
		assertEquals("Fleet", app.GetCurrentGroup().getString("group_name"));
	}

	@Test
	public void menusReachEveryScreen() {
		signIn("demo", "demo");
		MartixActivity main = start(MartixActivity.class, intent(MartixActivity.class));
		reach(main, MainActivity.class, EventActivity.class, HistoryActivity.class, MartixActivity.class);
		MartixActivity settings = start(MartixActivity.class, cell(main, 3).intent);
		reach(settings, MartixActivity.class, UpdatePhoneActivity.class, UpdateSMSActivity.class, UpdateIntervalActivity.class,
				UpdateHibernateActivity.class, UpdateTimeZoneActivity.class, UpdateGeofenceActivity.class,
				UpdatePasswordActivity.class, UpdateNotifyActivity.class, WakeUpActivity.class);
		MartixActivity groupMember = start(MartixActivity.class, cell(settings, 0).intent);
		reach(groupMember, AddGroupActivity.class, UpdateGroupActivity.class, AddMemberActivity.class, UpdateMemberActivity.class);
	}

	/** Each cell in turn starts its screen, which comes up and stays. */
	@SuppressWarnings("unchecked")
	private static void reach(MartixActivity menu, Class<?>... screens) {
		assertEquals(screens.length, ((GridView) menu.findViewById(R.id.gridViewMartix)).getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			Activity screen = open((Class<Activity>) screens[i], cell(menu, i));
			assertFalse(screens[i].getSimpleName(), screen.isFinishing());
		}
	}
}
