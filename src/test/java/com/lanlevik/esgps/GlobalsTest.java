/*
 * Loads the demo account's groups from seed.json straight into Globals, without signing in, and
 * checks how the current group and member fall back and how lookups by IMEI search all groups.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Globals' lookups over the seed account's groups (Family: Alice, Bob; Fleet: Truck, Van). */
@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
	private static final String TRUCK = "356000000000003";
	private Globals app;

	@Before
	public void loadGroups() throws Exception {
		app = (Globals) RuntimeEnvironment.getApplication();
		String seed = new String(getClass().getResourceAsStream("/seed.json").readAllBytes(), StandardCharsets.UTF_8);
		// Only GroupMemberJson is set, so the first GetCurrentMember call has to choose the group
		// and member itself.
		app.GroupMemberJson = new JSONObject(seed).getJSONObject("accounts").getJSONObject("demo").getJSONArray("groups");
	}

	@Test
	public void currentGroupAndMemberFallBackToTheFirst() throws Exception {
		// That call also sets currentGroupJson to the first group, Family.
		assertEquals("Alice", app.GetCurrentMember().getString("name"));
		assertEquals("Family", app.currentGroupJson.getString("group_name"));
		app.currentGroupJson = app.GroupMemberJson.getJSONObject(1);
		// Switching the group alone keeps Alice as the set member; only once the member is cleared
		// does it fall back to the group's first member, Truck.
		assertEquals("Alice", app.GetCurrentMember().getString("name"));
		app.currentMemberJson = null;
		assertEquals("Truck", app.GetCurrentMember().getString("name"));
		app.currentMemberJson = null;
		app.currentGroupJson = new JSONObject().put("group_name", "Empty").put("members", new JSONArray());
		// A group with no members gives no current member.
		assertNull(app.GetCurrentMember());
		app.GroupMemberJson = new JSONArray();
		app.currentGroupJson = null;
		assertNull(app.GetCurrentGroup());
	}

	/** EventActivity's icons and EventListAdapter's names look a member up in every group, not only the current one. */
	@Test
	public void lookupsByImeiSearchEveryGroup() {
		assertEquals(201, app.GetMemberId(TRUCK));
		// An IMEI in no group gives the id -1 and an empty name.
		assertEquals(-1, app.GetMemberId("356000000000005"));
		assertEquals("", app.GetMemberName("356000000000005"));
	}
}
