/*
 * Checks the MartixActivity grids. Picking a group and then a tracker from the live map makes that
 * tracker current, and a fresh sign-in comes back to it. A cancelled group pick keeps the group
 * already shown. Every menu cell opens its own screen. A picker opens from the intent that a tap
 * or cell returns, and back(...) hands its result to the screen that asked for it.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

/** Jobs 6 (pick a tracker, remembered) and 9 (main and settings menus reach every screen). */
public class MenuTest extends AppTest {
	/**
	 * Has the adapter build the cell's view for that position, so the label is read whether or not
	 * the cell is laid out on screen.
	 */
	static String label(MartixActivity grid, int position) {
		GridView view = grid.findViewById(R.id.gridViewMartix);
		return text(view.getAdapter().getView(position, null, view), R.id.grid_item_label);
	}

	@Test
	public void pickedTrackerIsCurrentAndRemembered() throws Exception {
		signIn("demo", "demo");
		MainActivity live = start(MainActivity.class, intent(MainActivity.class));
		// The intent from the tracker button is kept so that the picked tracker can be returned to
		// the live map at the end.
		Intent request = tap(live, R.id.imageButton_tracker_select);
		MartixActivity members = open(MartixActivity.class, request);
		// Before a group is picked, Bob is at position 2 in the member grid; its cell 0 opens the
		// group picker.
		assertEquals("Bob", label(members, 2));
		Intent groupRequest = cell(members, 0);
		MartixActivity groups = open(MartixActivity.class, groupRequest);
		assertEquals("Fleet", label(groups, 1));
		// Picking Fleet and returning it refills the member grid with Fleet's trackers, Truck at
		// position 1.
		cell(groups, 1);
		back(members, groupRequest, groups);
		assertEquals("Truck", label(members, 1));
		cell(members, 1);
		// Returning the member pick makes Truck current; the map is then expected to show one
		// marker, titled Truck.
		back(live, request, members);
		assertEquals("Truck", app.GetCurrentMember().getString("name"));
		GoogleMap map = map(live);
		waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getTitle().equals("Truck"));

		// the next sign-in (the app started afresh) comes back to the picked tracker and its group
		app.GroupMemberJson = null;
		// The current group and member are cleared as well as the list, so the values checked
		// below come from what was remembered.
		app.currentGroupJson = app.currentMemberJson = null;
		// Sends the sign-in straight through the service; waitFor then blocks until the reply has
		// refilled GroupMemberJson.
		service.SendAuthorization("demo", "demo", null, (byte) 0);
		waitFor(() -> app.GroupMemberJson != null);
		// 201 and 2 are the ids the test expects for Truck and its group Fleet.
		assertEquals(201, app.GetCurrentMember().getInt("member_id"));
		assertEquals(2, app.GetCurrentGroup().getInt("group_id"));
	}

	@Test
	public void cancelledGroupPickKeepsTheGroupShown() throws Exception {
		signIn("demo", "demo");
		// With the extras fullscreen and type 1, the grid opens as the member picker, whose cell 0
		// opens the group picker.
		MartixActivity members = start(MartixActivity.class, intent(MartixActivity.class).putExtra("fullscreen", true).putExtra("type", 1));
		Intent groupRequest = cell(members, 0);
		MartixActivity groups = open(MartixActivity.class, groupRequest);
		cell(groups, 1);
		back(members, groupRequest, groups);
		// the picker is left with Back
		(groups = open(MartixActivity.class, groupRequest = cell(members, 0))).onBackPressed();
		back(members, groupRequest, groups);
		assertEquals("Van", label(members, 2));
		cell(members, 2);
		assertEquals("Van", app.GetCurrentMember().getString("name"));
		assertEquals("Fleet", app.GetCurrentGroup().getString("group_name"));
	}

	@Test
	public void menusReachEveryScreen() {
		signIn("demo", "demo");
		MartixActivity main = start(MartixActivity.class, intent(MartixActivity.class));
		// The main menu's four cells, in order.
		reach(main, MainActivity.class, EventActivity.class, HistoryActivity.class, MartixActivity.class);
		// Settings is cell 3 of the main menu; it is started rather than opened because reach goes
		// on to tap its cells.
		MartixActivity settings = start(MartixActivity.class, cell(main, 3));
		reach(settings, MartixActivity.class, UpdatePhoneActivity.class, UpdateSMSActivity.class, UpdateIntervalActivity.class,
				UpdateHibernateActivity.class, UpdateTimeZoneActivity.class, UpdateGeofenceActivity.class,
				UpdatePasswordActivity.class, UpdateNotifyActivity.class, WakeUpActivity.class);
		// Settings cell 0 opens the group and member menu.
		MartixActivity groupMember = start(MartixActivity.class, cell(settings, 0));
		reach(groupMember, AddGroupActivity.class, UpdateGroupActivity.class, AddMemberActivity.class, UpdateMemberActivity.class);
	}

	/** Each cell in turn starts its screen, which comes up and stays. */
	@SuppressWarnings("unchecked")
	private static void reach(MartixActivity menu, Class<?>... screens) {
		// Matching the cell count to the list means every cell is tried and none is left over.
		assertEquals(screens.length, ((GridView) menu.findViewById(R.id.gridViewMartix)).getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// The unchecked cast only fits open's generic signature.
			Activity screen = open((Class<Activity>) screens[i], cell(menu, i));
			// A screen that finishes while coming up fails here; its simple name tells which one.
			assertFalse(screens[i].getSimpleName(), screen.isFinishing());
		}
	}
}
