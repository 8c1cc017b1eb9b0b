package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanlevik.esgps.stub.TrackingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does Android's part for the tests: a tracking-server stand-in on loopback that the settings point at,
 * and SSLService created and handed to every bindService, as the system would. Legacy graphics (no native
 * graphics on Arm): bitmaps keep a description of how they were drawn, not pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public abstract class AppTest {
	protected static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	protected TrackingServer server;
	protected Globals app;
	protected SSLService service;

	@Before
	public void startServer() throws Exception {
		// the seed's times fall on the day the server starts: a test must not run into the next day
		LocalTime now = LocalTime.now();
		if (now.isAfter(LocalTime.of(23, 59, 30)))
			Thread.sleep(Duration.between(now, LocalTime.MAX).toMillis() + 1000);
		controllers.clear();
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

	/** Signs in and watches tracker 1 live; the list gets what the service receives from the server's answer on. */
	protected List<JSONObject> signInWatchingLive() throws Exception {
		signIn("demo", "demo");
		List<JSONObject> got = new CopyOnWriteArrayList<>();
		service.setOnMessageReceived(got::add);
		send(new JSONObject().put("target", "set_live_member").put("members", new JSONArray().put("356000000000001")));
		waitFor(() -> got.size() == 1);
		return got;
	}

	/** LoginActivity as the launcher starts it, once its service is connected. */
	protected static LoginActivity openLogin() {
		LoginActivity login = start(LoginActivity.class, intent(LoginActivity.class));
		waitFor(() -> login.mBoundService != null);
		return login;
	}

	/** Fills in the sign-in form and presses the button. */
	protected static void signIn(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	/** Waits, letting the main looper's clock run (redirect and keep-alive are delayed), for the next screen started. */
	protected Intent next() {
		Intent[] next = new Intent[1];
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
		});
		return next[0];
	}

	/** Sends a request (the "data" object) through the service, as the screens do. */
	protected void send(JSONObject data) throws Exception {
		service.SendMessage(new JSONObject().put("data", data.toString()));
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

	/** Lets replies already under way arrive, then runs what they posted: only for checking that nothing comes. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 400;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return started(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Keeps the controller of a screen brought up, for back(). */
	protected static <T extends Activity> T started(ActivityController<T> controller) {
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	protected static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** Starts the screen a request is for, after checking it is cls. */
	protected static <T extends Activity> T open(Class<T> cls, Intent request) {
		assertEquals(cls.getName(), request.getComponent().getClassName());
		return start(cls, request);
	}

	/** Clicks a view and returns what it started for a result (null for none). */
	protected static Intent tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return startedForResult(activity);
	}

	/** Taps a cell of a MartixActivity grid and returns what it started for a result (null for none). */
	protected static Intent cell(Activity grid, int position) {
		((GridView) grid.findViewById(R.id.gridViewMartix)).performItemClick(null, position, 0);
		return startedForResult(grid);
	}

	private static Intent startedForResult(Activity activity) {
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		return next == null ? null : next.intent;
	}

	/** Android's part when a screen started for a result ends: the caller pauses, gets the result and resumes. */
	protected static void back(Activity caller, Intent request, Activity callee) {
		assertTrue(callee.isFinishing());
		ActivityController<?> controller = controllers.get(caller);
		controller.pause();
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle(); // the service connects again
	}

	/** The map a screen's map fragment hands over. */
	protected static GoogleMap map(FragmentActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	/** The message of the latest alert dialog. */
	protected static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A field's value: a check box's state, a spinner's position or a text. */
	protected static Object get(Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof CheckBox ? (Object) ((CheckBox) v).isChecked()
				: v instanceof Spinner ? (Object) ((Spinner) v).getSelectedItemPosition() : ((TextView) v).getText().toString();
	}

	protected static void set(Activity a, int id, Object value) {
		View v = a.findViewById(id);
		if (v instanceof CheckBox)
			((CheckBox) v).setChecked((Boolean) value);
		else if (v instanceof Spinner)
			((Spinner) v).setSelection((Integer) value);
		else
			((TextView) v).setText((String) value);
	}

	/** Presses a form's button and waits for the form to close with RESULT_OK, as after the server's answer. */
	protected static void save(Activity form, int button) {
		form.findViewById(button).performClick();
		waitFor(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	/** Waits until the field shows the value. */
	protected static void shows(Activity a, int id, Object expected) {
		waitFor(() -> expected.equals(get(a, id)));
	}

	/** The "data" object of a message the app received or sent. */
	protected static JSONObject data(JSONObject message) throws Exception {
		return new JSONObject(message.getString("data"));
	}
}
