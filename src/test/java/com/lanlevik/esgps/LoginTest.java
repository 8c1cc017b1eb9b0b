package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanlevik.esgps.stub.TrackingServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private LoginActivity open() {
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		waitFor(() -> login.mBoundService != null);
		return login;
	}

	private static void signIn(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	/** Waits, letting the main looper's clock run (redirect and keep-alive are delayed), for the next screen. */
	private Intent next() {
		Intent[] next = new Intent[1];
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
		});
		return next[0];
	}

	@Test
	public void signInOpensMenuAndIsRemembered() {
		LoginActivity login = open();
		((CheckBox) login.findViewById(R.id.checkbox_login)).setChecked(true);
		signIn(login, "demo", "demo");
		Intent next = next();
		// badge mode when the server counts unseen events, the main menu otherwise
		assertEquals((app.badge > 0 ? EventActivity.class : MartixActivity.class).getName(), next.getComponent().getClassName());
		assertEquals(app.badge > 0, next.getBooleanExtra("badge", false));
		assertEquals(true, login.isFinishing());
		assertEquals(2, app.GroupMemberJson.length());
		LoginActivity again = start(LoginActivity.class, intent(LoginActivity.class));
		assertEquals("demo", ((EditText) again.findViewById(R.id.account)).getText().toString());
		assertEquals("demo", ((EditText) again.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void failuresEndInTheirMessage() {
		LoginActivity login = open();
		EditText account = login.findViewById(R.id.account), password = login.findViewById(R.id.password);
		View form = login.findViewById(R.id.login_form);
		signIn(login, " ", "demo");
		assertEquals(login.getString(R.string.error_field_required), account.getError());
		assertEquals(View.VISIBLE, form.getVisibility());
		signIn(login, "demo", "wrong");
		waitFor(() -> password.getError() != null);
		assertEquals(login.getString(R.string.error_incorrect_password), password.getError());
		assertNull(account.getError());
		signIn(login, "expired", "expired");
		waitFor(() -> account.getError() != null);
		assertEquals(login.getString(R.string.error_account_expired), account.getError());
		assertEquals(View.VISIBLE, form.getVisibility());
		// the server goes away: its port is closed
		server.close();
		settle();
		signIn(login, "demo", "demo");
		String none = login.getString(R.string.server_not_available);
		waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, form.getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		TrackingServer second = TrackingServer.start(0);
		try {
			server.redirect("demo", "127.0.0.1", second.port());
			signIn(open(), "demo", "demo");
			next();
			assertEquals(second.port(), PreferenceManager.getDefaultSharedPreferences(app).getInt("myport", 0));
			assertEquals(true, service.isRun());
		} finally {
			second.close();
		}
	}
}
