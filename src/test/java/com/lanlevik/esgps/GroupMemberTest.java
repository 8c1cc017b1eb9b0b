/*
 * Drives the group and member grid, opened with type 3, through the add and update forms for
 * groups and members and the member icon picker. Each grid cell returns the intent it starts,
 * which open and back use to carry results back to the form. The groups helper renders
 * app.GroupMemberJson as text, so the tests can wait until the server's replies have changed the
 * held groups.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: groups and members from the settings' group/member grid, and member icons. */
public class GroupMemberTest extends AppTest {
	private MartixActivity menu;

	@Before
	public void openMenu() {
		signIn("demo", "demo");
		// From their use in the tests, cells 0 to 3 open the add-group, update-group, add-member
		// and update-member forms.
		menu = start(MartixActivity.class, intent(MartixActivity.class).putExtra("fullscreen", true).putExtra("type", 3));
	}

	/** "group: member, member" of every group the app holds, as the server's replies left them. */
	private String groups() throws Exception {
		// Builds text such as "Family: Alice Bob;Fleet: Truck Van;": each member follows a space
		// and each group ends with a semicolon, so an empty group reads "Pets:;".
		StringBuilder s = new StringBuilder();
		JSONArray groups = app.GroupMemberJson;
		for (int i = 0; i < groups.length(); i++) {
			s.append(groups.getJSONObject(i).getString("group_name")).append(":");
			JSONArray members = groups.getJSONObject(i).getJSONArray("members");
			for (int j = 0; j < members.length(); j++)
				s.append(" ").append(members.getJSONObject(j).getString("name"));
			s.append(";");
		}
		return s.toString();
	}

	/** Picks a group (or member, or icon) on the grid a button of the form opens. */
	private static void pick(Activity form, int button, int position) {
		Intent request = tap(form, button);
		MartixActivity grid = open(MartixActivity.class, request);
		cell(grid, position);
		back(form, request, grid);
	}

	/**
	 * Deleting asks for confirmation, and this presses the positive button of the latest dialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void groupIsAddedRenamedAndDeleted() throws Exception {
		AddGroupActivity add = open(AddGroupActivity.class, cell(menu, 0));
		set(add, R.id.editTextGroupName, " fleet ");
		add.findViewById(R.id.btnAdd).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
		set(add, R.id.editTextGroupName, "Pets");
		add.findViewById(R.id.btnAdd).performClick();
		// The new group is added last, with no members.
		waitFor(() -> groups().endsWith("Pets:;"));

		UpdateGroupActivity update = open(UpdateGroupActivity.class, cell(menu, 1));
		assertEquals("Family", text(update, R.id.editTextGroupName));
		// Position 2 is the third group, Pets.
		pick(update, R.id.select_group, 2);
		assertEquals("Pets", text(update, R.id.editTextGroupName));
		set(update, R.id.editTextGroupName, "Animals");
		update.findViewById(R.id.btnUpdate).performClick();
		waitFor(() -> groups().endsWith("Animals:;"));

		update = open(UpdateGroupActivity.class, cell(menu, 1));
		pick(update, R.id.select_group, 2);
		update.findViewById(R.id.btnDelete).performClick();
		confirm();
		// After the delete, the groups are as they started.
		waitFor(() -> groups().equals("Family: Alice Bob;Fleet: Truck Van;"));
	}

	@Test
	public void memberIsAddedRenamedMovedAndDeleted() throws Exception {
		AddMemberActivity add = open(AddMemberActivity.class, cell(menu, 2));
		assertEquals("Family", text(add, R.id.textViewGroupName));
		// Group cell 1 is Fleet, so the new member goes there.
		pick(add, R.id.select_group, 1);
		set(add, R.id.editTextMemberName, "Rex");
		set(add, R.id.editTextAccount, "tracker5");
		set(add, R.id.editTextPassword, "4321");
		add.findViewById(R.id.btnAdd).performClick();
		// The password 4321 puts an error on its field and the form stays open; 1234 is then
		// accepted.
		waitFor(() -> ((TextView) add.findViewById(R.id.editTextPassword)).getError() != null);
		assertFalse(add.isFinishing());
		set(add, R.id.editTextPassword, "1234");
		add.findViewById(R.id.btnAdd).performClick();
		// Rex is added at the end of Fleet.
		waitFor(() -> add.isFinishing() && groups().contains("Fleet: Truck Van Rex;"));

		// Bob, picked on the form, is renamed and moved to Fleet
		UpdateMemberActivity update = open(UpdateMemberActivity.class, cell(menu, 3));
		assertEquals("Alice", text(update, R.id.editTextMemberName));
		pick(update, R.id.select_member, 2);
		assertEquals("Bob", text(update, R.id.editTextMemberName));
		pick(update, R.id.select_group, 1);
		assertEquals("Fleet", text(update, R.id.textViewGroupName));
		set(update, R.id.editTextMemberName, "Robert");
		update.findViewById(R.id.btnUpdate).performClick();
		// Bob leaves Family and, renamed, is added at the end of Fleet.
		waitFor(() -> groups().equals("Family: Alice;Fleet: Truck Van Rex Robert;"));

		// the form opens on him, the current member, in his new group; deleted, Alice is current again
		update = open(UpdateMemberActivity.class, cell(menu, 3));
		assertEquals("Robert", text(update, R.id.editTextMemberName));
		assertEquals("Fleet", text(update, R.id.textViewGroupName));
		update.findViewById(R.id.btnDelete).performClick();
		confirm();
		waitFor(() -> groups().equals("Family: Alice;Fleet: Truck Van Rex;"));
		// With the current member deleted, the current member falls back to Alice.
		assertEquals("Alice", app.GetCurrentMember().getString("name"));
	}

	@Test
	public void memberIconIsBuiltInOrPhoto() throws Exception {
		UpdateMemberActivity update = open(UpdateMemberActivity.class, cell(menu, 3));
		// Icon cell 4 is the built-in ambulance drawable.
		pick(update, R.id.select_icon, 4);
		Bitmap ambulance = BitmapFactory.decodeResource(app.getResources(), R.drawable.ambulance);
		assertTrue(icon(update).sameAs(ambulance));

		// the photo: the camera permission is asked first, then the camera app's photo is kept
		Intent request = tap(update, R.id.select_icon);
		MartixActivity icons = open(MartixActivity.class, request);
		// Icon cell 0 asks for the camera permission first, so the intent it returns is a
		// permission request.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, cell(icons, 0).getAction());
		String[] asked = shadowOf(icons).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.CAMERA, asked[0]);
		shadowOf(app).grantPermissions(asked);
		// The grant is delivered by hand with the request code of the recorded request.
		icons.onRequestPermissionsResult(shadowOf(icons).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent customRequest = shadowOf(icons).getNextStartedActivityForResult().intent;
		CustomIconActivity custom = open(CustomIconActivity.class, customRequest);
		Intent camera = shadowOf(custom).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The camera's reply is faked with a 400×300 bitmap in the "data" extra.
		shadowOf(custom).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		custom.findViewById(R.id.btnIconOK).performClick();
		// Results go back through two levels: custom icon to icon grid, then icon grid to form.
		back(icons, customRequest, custom);
		back(update, request, icons);
		// the square cut of the photo; Robolectric's bitmaps keep no pixels through it
		Bitmap shown = icon(update);
		// The icon is a 48 dp square in pixels; at a density of 2 it is 96×96.
		assertEquals((int) (48 * app.getResources().getDisplayMetrics().density), shown.getWidth());
		assertEquals(shown.getWidth(), shown.getHeight());
		assertFalse(shown.sameAs(ambulance) || shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.vehicle)));
	}

	private static Bitmap icon(Activity form) {
		// Reads the bitmap shown in the form's member_icon view, which is expected to hold a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) form.findViewById(R.id.member_icon)).getDrawable()).getBitmap();
	}
}
