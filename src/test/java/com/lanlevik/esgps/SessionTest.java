/*
 * Checks how the app treats sessions. A push message posts a notification whose tap opens
 * LoginActivity. Logging out, not being signed in, or losing the server connection each send the
 * user to LoginActivity. A destroyed service receives no more reports. Keep-alive messages go out
 * every 30 seconds while a screen is bound, and stop after unbinding. The tests drive the main
 * looper's clock by hand through Robolectric's shadow looper.
 */
package com.lanlevik.esgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SessionTest extends AppTest {

	@Test
	public void pushMessagePostsNotificationOpeningLogin() {
		// Robolectric builds and creates the messaging service, so onMessageReceived can be called
		// directly with a RemoteMessage made from a Bundle.
		MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		Bundle b = new Bundle();
		b.putString("title", "Alice");
		b.putString("message", "Alice " + app.getString(R.string.mov));
		// The id "7" becomes the notification id, read back with getNotification(7).
		b.putString("id", "7");
		s.onMessageReceived(new RemoteMessage(b));
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
		assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Alice " + app.getString(R.string.mov), n.extras.getString(Notification.EXTRA_TEXT));
		// The sound URI's last segment is a raw resource id; its entry name shows that a message
		// ending in R.string.mov gets the "move" sound.
		assertEquals("move", app.getResources().getResourceEntryName(Integer.parseInt(n.sound.getLastPathSegment())));
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// a message's own sound: Android 8+ plays the channel's, so the channel has it
		b.putString("sound", "move");
		b.putString("message", "Alice");
		// A new id keeps the first notification and posts this one beside it.
		b.putString("id", "8");
		s.onMessageReceived(new RemoteMessage(b));
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification own = shadowOf(manager).getNotification(8);
		assertEquals(own.sound, manager.getNotificationChannel(own.getChannelId()).getSound());
		// a content intent without FLAG_IMMUTABLE throws on Android 12+ (Robolectric does not check)
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
	}

	/** The next screen started must be LoginActivity. */
	private void assertLogin() {
		// Each call takes the next started intent, so repeated calls each check a new start.
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void logoutAndLostSessionOpenLogin() {
		// not signed in: a screen goes straight to LoginActivity
		start(MartixActivity.class, intent(MartixActivity.class));
		assertLogin();
		signIn("demo", "demo");
		MartixActivity menu = start(MartixActivity.class, intent(MartixActivity.class));
		// Waiting for the bound service lets logout go through it; nothing must have been started
		// before the tap.
		waitFor(() -> menu.mBoundService != null);
		assertNull(shadowOf(app).getNextStartedActivity());
		menu.getActionBar().getCustomView().findViewById(R.id.imageButton_logout).performClick();
		assertLogin();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // else the live map asks for it
		MainActivity live = start(MainActivity.class, intent(MainActivity.class));
		waitFor(() -> live.mBoundService != null);
		assertNull(shadowOf(app).getNextStartedActivity());
		live.getActionBar().getCustomView().findViewById(R.id.imageButton_logout).performClick();
		assertLogin();
		// the server closes the connection
		server.close();
		// With the connection gone, LoginActivity is started without any tap.
		assertLogin();
	}

	@Test
	public void destroyedServiceClosesItsConnection() throws Exception {
		// The count staying at one after the server's later report shows that the destroyed
		// service took in nothing more.
		List<JSONObject> got = signInWatchingLive();
		service.onDestroy();
		server.report("356000000000001", new JSONObject().put("latitude", 25.05).put("longitude", 121.57));
		// settle() gives that report time to arrive, had the connection still been open.
		settle();
		assertEquals(1, got.size());
	}

	@Test
	public void keepAliveWhileBound() throws Exception {
		signIn("demo", "demo");
		ActivityController<MartixActivity> menu = Robolectric.buildActivity(MartixActivity.class, intent(MartixActivity.class)).setup();
		waitFor(() -> menu.get().mBoundService != null);
		AtomicInteger alive = new AtomicInteger(), other = new AtomicInteger();
		// Every incoming message counts as a keep-alive if its data contains "keep_alive",
		// otherwise as other.
		service.setOnMessageReceived(m -> (m.optString("data").contains("keep_alive") ? alive : other).incrementAndGet());
		// a request is answered after every keep-alive sent before it: count from here
		send(new JSONObject().put("target", "get_notify"));
		waitFor(() -> other.get() == 1);
		// Keep-alives sent before the reply are already counted out, so the count starts from zero
		// here.
		alive.set(0);
		// Each 30 seconds of main-looper time brings one keep-alive: 30 s gives 1, 60 s gives 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> alive.get() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> alive.get() == 2);
		// the last screen unbinds; Android then calls onUnbind
		menu.pause();
		// After unbinding, 90 s would bring three more at the same rate. The get_notify reply
		// comes after any keep-alive already sent, so the count staying at 2 shows that none went
		// out.
		service.onUnbind(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		send(new JSONObject().put("target", "get_notify"));
		waitFor(() -> other.get() == 2);
		assertEquals(2, alive.get());
	}
}
