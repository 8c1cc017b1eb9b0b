package com.lanlevik.esgps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanlevik.esgps.stub.TrackingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Does Android's part for the tests: a tracking-server stand-in on loopback that the settings point at,
 * and SSLService created and handed to every bindService, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected TrackingServer server;
	protected Globals app;
	protected SSLService service;

	@Before
	public void startServer() throws Exception {
		app = (Globals) RuntimeEnvironment.getApplication();
		server = TrackingServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("myurl", "127.0.0.1").putInt("myport", server.port()).commit();
		service = Robolectric.buildService(SSLService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SSLService.class), service.onBind(null));
	}

	@After
	public void stopServer() {
		service.onDestroy();
		server.close();
	}

	/** Signs in through the service, as LoginActivity does, and waits for the groups. */
	protected void signIn(String account, String password) {
		service.KeepAlive(true);
		service.SendAuthorization(account, password, null, (byte) 0);
		waitFor(() -> service.isRun() && app.GroupMemberJson != null);
	}

	/** Runs the main looper until the condition holds; replies arrive on the socket thread first. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertTrue("timed out", false);
	}

	/** Lets replies already under way arrive, then runs what they posted. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 400;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	protected static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** The "data" object of a message the app received or sent. */
	protected static JSONObject data(JSONObject message) throws Exception {
		return new JSONObject(message.getString("data"));
	}
}
