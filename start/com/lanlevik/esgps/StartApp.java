/*
 * Starts the app once under Robolectric as a device would. It runs a local TrackingServer on a
 * free port, points the app's preferences at it and binds SSLService by hand. It then fills
 * LoginActivity from system properties and submits it. The main looper is pumped in real time
 * until the login progress view goes away. The screen that was started, or the login screen if
 * none was, is then built; its visible texts are printed and a PNG of it is saved. The server is
 * closed in finally.
 */
package com.lanlevik.esgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlevik.esgps.stub.TrackingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as Android's launcher would do it: stub server on 127.0.0.1, the service, LoginActivity;
 * signs in with -Daccount/-Dpassword and prints the screen it lands on (target/start-screen.png).
 * Run: mvn -q test -Dtest=StartApp -Daccount=demo -Dpassword=demo
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back with port().
		TrackingServer server = TrackingServer.start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// commit() writes synchronously, so the address and port are stored before the service
			// or LoginActivity reads them.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("myurl", "127.0.0.1").putInt("myport", server.port()).commit();
			// Android creates and binds the service; Robolectric does neither by itself.
			SSLService service = Robolectric.buildService(SSLService.class).create().get();
			IBinder binder = service.onBind(new Intent(app, SSLService.class));
			// Registering the binder makes the activities' bindService calls connect to this
			// service instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSLService.class), binder);

			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// 300 ms of pumping lets LoginActivity's startup work finish before the fields are
			// filled.
			pump(300, null);
			((EditText) login.findViewById(R.id.account)).setText(System.getProperty("account", ""));
			((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
			login.findViewById(R.id.sign_in_button).performClick();
			// The answer comes on the socket thread, then runs on the main looper.
			pump(15000, login.findViewById(R.id.login_status));

			Activity screen = login;
			// Null means sign-in started no screen, on an error or with no reply, so the login
			// screen is the one printed.
			Intent next = shadowOf(login).getNextStartedActivity();
			if (next != null) {
				// The started screen is built from its own intent with setup(), so it runs through
				// resume; 3 s of pumping then lets its first replies arrive.
				screen = (Activity) Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				pump(3000, null);
			}
			View decor = screen.getWindow().getDecorView();
			System.out.println("Screen: " + screen.getClass().getSimpleName()
					+ (next != null && next.hasExtra("badge") ? " (badge)" : ""));
			print(decor);
			if (ShadowToast.getTextOfLatestToast() != null)
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			screenshot(decor, new File("target/start-screen.png"));
		} finally {
			server.close();
		}
	}

	/** Runs the main looper for up to ms; stops early once busy (if given) is no longer shown. */
	private static void pump(long ms, View busy) throws InterruptedException {
		// Each round runs 100 ms of looper time, then sleeps 100 ms so the socket thread can post;
		// 15000 ms allows up to about 150 rounds.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// With busy null, the loop always runs for the whole time.
			if (busy != null && busy.getVisibility() != View.VISIBLE)
				return;
			Thread.sleep(100);
		}
	}

	private static void print(View v) {
		// isShown() also checks the ancestors, so a hidden view and all its children are skipped.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString();
			// Password fields print one '*' per character; the regex "." matches any character
			// except a line terminator.
			if ((t.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
				s = s.replaceAll(".", "*");
			// An empty field prints its hint in brackets; a view is printed only if it has text or
			// an error.
			if (s.length() == 0 && t.getHint() != null)
				s = "[" + t.getHint() + "]";
			if (s.length() > 0 || t.getError() != null)
				System.out.println("  " + v.getClass().getSimpleName() + ": " + s
						+ (t.getError() != null ? "  (error: " + t.getError() + ")" : ""));
		}
		// Recurses depth first, so views print in layout order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	private static void screenshot(View v, File file) throws Exception {
		// A decor view not yet laid out has width 0; it is measured at exactly 480x800 and laid
		// out before drawing.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		// The bitmap matches the view's size; PNG is lossless, so the quality value of 100 does
		// not change the output.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		// Creates the target directory if it is missing, so the write does not fail.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
