/*
 * Uses a Robolectric `AndroidLauncher` as the game's communicator while `Main` runs on the
 * harness. It checks that the game's requests reach Android: permission requests, the store
 * intent, alarms and notifications, the share chooser and toasts. It also feeds permission results
 * back into the activity and checks their effect on the game. `setUp` wires the activity into
 * `Main` before start-up, so the first-launch calls already go to it.
 */
package com.fenlavex.multiplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.badlogic.gdx.Gdx;
import com.fenlavex.GameHarness;
import com.fenlavex.android.AndroidLauncher;

/** AndroidLauncher as the game's Communicator (initialize() needs EGL, so Main runs on the harness). */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
	AndroidLauncher act;
	GameHarness h;

	@Before
	public void setUp() {
		// The activity is built but not created, so `join` below fills in what its create step
		// would set.
		act = Robolectric.buildActivity(AndroidLauncher.class).get();
		h = new GameHarness();
		// The communicator is set before `startInMainRoom`, so the permission request made at
		// start-up goes through the activity.
		h.main.communicator = act;
		PvPTest.join(act, h.main);
		h.startInMainRoom();
	}

	/** First launch asks for permissions; rate opens the store; pause schedules notifications, resume cancels them. */
	@Test
	public void communicatorCallsReachAndroid() {
		// Start-up asked for the microphone permission with request code 1 and set a portrait
		// orientation.
		PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
		assertEquals(1, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
		h.menuButton(4);
		h.seconds(1);
		h.tap(140, 256);
		// The rate button in settings starts a view intent for the store URI.
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.fenlavex.bear", view.getDataString());

		h.main.pause();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
		// Pausing schedules two alarms. The one at index 1 is the gift alarm, whose saved intent
		// is handed straight to the receiver.
		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm gift = alarms.getScheduledAlarms().get(1);
		new AndroidLauncher.NotificationReceiver().onReceive(act, shadowOf(gift.operation).getSavedIntent());
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// The receiver posts the gift notification under id 5.
		assertEquals("Gift for your Bear!", shadowOf(shadowOf(nm).getNotification(5)).getContentTitle());
		h.main.resume();
		// `resume` cancels every scheduled alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/** A refused share asks for storage, whose grant shares; saving toasts; the microphone grant starts recording. */
	@Test
	public void permissionGrantsReachTheGame() {
		h.openApp(1, 14);
		// A directory in place of the drawing file makes the first share fail, and that failure
		// leads to a storage request with code 2.
		Gdx.files.external("meep/drawing.png").mkdirs();
		h.tap(25, 440);
		assertEquals(2, shadowOf(act).getLastRequestedPermission().requestCode);
		// The directory is removed so that the share made after the grant can write the drawing.
		Gdx.files.external("meep/drawing.png").deleteDirectory();
		// A storage grant under code 2 retries the share. After the wait it starts a chooser whose
		// inner intent carries the share text.
		act.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		h.seconds(0.6f);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Happy Bear"));

		h.tap(25, 600);
		h.seconds(1);
		h.tap(140, 460);
		assertEquals("Saved drawing!", ShadowToast.getTextOfLatestToast());

		// A denied microphone result under code 3 leaves the music volume above zero.
		act.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
		h.frame();
		assertTrue(h.main.MUSIC_VOLUME > 0);
		// A granted result under code 3 starts recording, which drops the music volume to 0.
		act.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		h.frame();
		assertEquals(0, h.main.MUSIC_VOLUME, 0);
	}
}
