package com.lanlevik.esgps;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 11: the tracker settings screens, opened from the settings menu, against the stand-in server. */
public class SettingsTest extends AppTest {
	/** Menu position, field, its value from the seed (Alice, account demo), the value saved. */
	private static final Object[][] SCREENS = {
			{1, R.id.editTextPhone1, "+15550100", "+15550199"},
			{2, R.id.editTextPhone5, "", "+15550105"}, // read back from "1.<n>,...,5.<n>"
			{3, R.id.spinnerTimeInterval, 1, 2},
			{4, R.id.hibernateCheckBox, false, true},
			{5, R.id.spinnerTimezone, 1, 3},
			{8, R.id.movCheckBox, true, false}};

	/**
	 * Opens a settings screen with the intent the settings menu builds for that item. Fields (id, value pairs) are
	 * set before the screen asks for the current values, so a field showing another value shows the reply.
	 */
	static ActivityController<? extends Activity> screen(int position, Object... fields) throws Exception {
		Intent next = cell(start(MartixActivity.class, intent(MartixActivity.class).putExtra("type", 2)), position);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
		for (int i = 0; i < fields.length; i += 2)
			set(c.get(), (Integer) fields[i], fields[i + 1]);
		started(c.start().postCreate(null).resume().visible());
		return c;
	}

	static Activity open(int position, Object... fields) throws Exception {
		return screen(position, fields).get();
	}

	/** Presses Update and returns the field's error. */
	private static CharSequence error(Activity a, int field) {
		a.findViewById(R.id.btnUpdate).performClick();
		return ((EditText) a.findViewById(field)).getError();
	}

	@Test
	public void showsAndSavesEachSetting() throws Exception {
		signIn("demo", "demo");
		Activity a = open(7);
		set(a, R.id.editTextPassword, "new_pw1");
		set(a, R.id.editTextRetypePassword, "new_pw1");
		a.findViewById(R.id.btnUpdate).performClick();
		assertEquals(RESULT_OK, shadowOf(a).getResultCode());
		for (Object[] s : SCREENS) {
			int position = (Integer) s[0], id = (Integer) s[1];
			a = open(position, id, s[3]);
			shows(a, id, s[2]);
			set(a, id, s[3]);
			save(a, R.id.btnUpdate);
			if (position == 8) { // the alert checkboxes are only ever checked by a reply
				shows(a = open(position), R.id.batteryCheckBox, true);
				assertEquals(false, get(a, id));
			} else
				shows(open(position, id, s[2]), id, s[3]);
		}
		// the password was sent before the replies waited for above: the server has it
		app.GroupMemberJson = null;
		signIn("demo", "new_pw1");
	}

	@Test
	public void saveTimesOutWithoutReply() throws Exception {
		signIn("demo", "demo");
		Activity a = open(4, R.id.hibernateCheckBox, true);
		shows(a, R.id.hibernateCheckBox, false);
		server.close();
		waitFor(() -> !service.isRun());
		a.findViewById(R.id.btnUpdate).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.load_status).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(a.getString(R.string.update_time_interval_timeout), message());
		assertEquals(View.GONE, a.findViewById(R.id.load_status).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void fieldChecksStopTheSave() throws Exception {
		signIn("demo", "demo");
		Activity a = open(7);
		set(a, R.id.editTextPassword, "abc");
		set(a, R.id.editTextRetypePassword, "abd");
		assertEquals(a.getString(R.string.error_password_not_match), error(a, R.id.editTextPassword));
		set(a, R.id.editTextPassword, "ab-c");
		set(a, R.id.editTextRetypePassword, "ab-c");
		assertEquals(a.getString(R.string.error_password_illegal), error(a, R.id.editTextPassword));
		assertFalse(a.isFinishing());

		shows(a = open(1), R.id.editTextPhone1, "+15550100");
		set(a, R.id.editTextPhone1, "555-0100");
		assertEquals(a.getString(R.string.error_phone_number), error(a, R.id.editTextPhone1));
		assertEquals(View.GONE, a.findViewById(R.id.load_status).getVisibility());

		// a '.' or ',' would break the "n.<number>," list; only the first bad slot is marked
		shows(a = open(2), R.id.editTextPhone1, "+15550100");
		set(a, R.id.editTextPhone3, "1.2");
		set(a, R.id.editTextPhone4, "3,4");
		assertEquals(a.getString(R.string.error_phone_number), error(a, R.id.editTextPhone3));
		assertNull(((EditText) a.findViewById(R.id.editTextPhone4)).getError());
		assertEquals(View.GONE, a.findViewById(R.id.load_status).getVisibility());
		assertFalse(a.isFinishing());
	}
}
