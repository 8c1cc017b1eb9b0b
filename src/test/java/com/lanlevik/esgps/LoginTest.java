/*
 * Checks LoginActivity against the TrackingServer that AppTest supplies: a remembered sign-in,
 * field and server failures, and a server redirect. Each test fills the form through AppTest
 * helpers and waits for the server's reply. It then checks the screen started next, the field
 * errors or toast, or the saved preferences. The tests share app, server and service from AppTest.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanlevik.esgps.stub.TrackingServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	@Test
	public void signInOpensMenuAndIsRemembered() {
		LoginActivity login = openLogin();
		((CheckBox) login.findViewById(R.id.checkbox_login)).setChecked(true);
		signIn(login, "demo", "demo");
		Intent next = next();
		// no unseen events (badge 0): the main menu
		assertEquals(MartixActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, login.isFinishing());
		// The stored group list for the demo account has two entries once the sign-in reply is
		// processed.
		assertEquals(2, app.GroupMemberJson.length());
		// Joining account and password with a space checks both remembered fields in one assert.
		LoginActivity again = start(LoginActivity.class, intent(LoginActivity.class));
		assertEquals("demo demo", text(again, R.id.account) + " " + text(again, R.id.password));
	}

	@Test
	public void failuresEndInTheirMessage() {
		LoginActivity login = openLogin();
		EditText account = login.findViewById(R.id.account), password = login.findViewById(R.id.password);
		View form = login.findViewById(R.id.login_form);
		// A blank account fails before any request is sent, so the error is already set without
		// waitFor.
		signIn(login, " ", "demo");
		assertEquals(login.getString(R.string.error_field_required), account.getError());
		assertEquals(View.VISIBLE, form.getVisibility());
		signIn(login, "demo", "wrong");
		// The wrong-password error comes only with the server's reply, so the test waits for it;
		// the account error from the first try is cleared by then.
		waitFor(() -> password.getError() != null);
		assertEquals(login.getString(R.string.error_incorrect_password), password.getError());
		assertNull(account.getError());
		signIn(login, "expired", "expired");
		waitFor(() -> account.getError() != null);
		assertEquals(login.getString(R.string.error_account_expired), account.getError());
		assertEquals(View.VISIBLE, form.getVisibility());
		// the server goes away: its port is closed; the connection open since the last try ends
		server.close();
		// settle() runs the pending work, so the dropped connection is seen before the next
		// sign-in.
		settle();
		signIn(login, "demo", "demo");
		String none = login.getString(R.string.server_not_available);
		// With no server, the failure shows as a toast rather than a field error: the form stays
		// and no screen is started.
		waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, form.getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		// Port 0 lets the system pick a free port, read back with port().
		TrackingServer second = TrackingServer.start(0);
		try {
			// The first server sends the demo account on to the second one; "myport" must then
			// hold the second port and the service must be running again.
			server.redirect("demo", "127.0.0.1", second.port());
			signIn(openLogin(), "demo", "demo");
			next();
			assertEquals(second.port(), PreferenceManager.getDefaultSharedPreferences(app).getInt("myport", 0));
			assertEquals(true, service.isRun());
		} finally {
			second.close();
		}
	}
}
