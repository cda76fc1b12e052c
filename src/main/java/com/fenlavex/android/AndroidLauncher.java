/*
 * Runs the game on Android and answers its platform calls. onCreate builds Main and PvP, links
 * them and starts the libGDX app, and the interface methods serve Main from then on. Calls that
 * touch views, permissions or activities are posted to the UI thread with runOnUiThread.
 * Permission results come back through onRequestPermissionsResult and are passed to the game with
 * Gdx.app.postRunnable. Notifications are AlarmManager broadcasts keyed by id, and the nested
 * NotificationReceiver posts them when the alarm fires.
 */
package com.fenlavex.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.fenlavex.bear.Main;
import com.fenlavex.multiplayer.PvP;
import com.fenlavex.services.Ads;
import com.fenlavex.services.Analytics;
import com.fenlavex.services.Billing;

import java.util.Locale;

public class AndroidLauncher extends AndroidApplication implements Ads, Billing, Analytics {
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; each
	 * value must stay distinct.
	 */
	static final int RC_PERMISSIONS = 1, RC_STORAGE = 2, RC_MICROPHONE = 3;
	// Notification ids: 0-2 lowest stat (hungry, dirty, tired), 5 the gift
	static final int[] NOTIFICATION_IDS = {0, 1, 2, 5};
	/**
	 * Channel id for every notification; NotificationReceiver creates the channel under it on API
	 * 26 and above.
	 */
	static final String CHANNEL = "bear";
	Main main;
	PvP pvp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useAccelerometer = false;
		cfg.useCompass = false;
		// PvP takes Main in its constructor, so main is built first, and setPvPCom links the two
		// before initialize hands main to the backend.
		main = new Main(this);
		pvp = new PvP(this, main);
		main.setPvPCom(pvp);
		initialize(main, cfg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes to pvp, whatever its request code.
		pvp.onActivityResult(requestCode, resultCode, data);
	}

	// Grants asked for by the game are handed back on the GL thread; the first-launch request has no callback.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is read, because the storage and microphone requests each ask for
		// one permission. An empty array or a refusal ends here, and RC_PERMISSIONS matches
		// neither branch below.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
		if (requestCode == RC_STORAGE)
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					main.g.paint.onStoragePermissionGranted();
				}
			});
		else if (requestCode == RC_MICROPHONE)
			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					main.g.mainRoom.kitchen.onMicPermissionGranted();
				}
			});
	}

	private void ask(final int requestCode, final String... permissions) {
		// Runtime prompts exist only from API 23. Below that nothing is asked and no result
		// callback follows.
		if (Build.VERSION.SDK_INT >= 23) runOnUiThread(new Runnable() {

			@Override
			public void run() {
				requestPermissions(permissions, requestCode);
			}
		});
	}

	@Override
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	@Override
	public int getAPI() {
		return Build.VERSION.SDK_INT;
	}

	// Android 13 and above also ask before notifications may be posted.
	@Override
	public void requestPermissions() {
		if (Build.VERSION.SDK_INT >= 33)
			ask(RC_PERMISSIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
		else
			ask(RC_PERMISSIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void requestPermissionStorage() {
		ask(RC_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void requestPermissionMicrophone() {
		ask(RC_MICROPHONE, Manifest.permission.RECORD_AUDIO);
	}

	// The image was written with Gdx.files.external; other apps get it through the media store.
	@Override
	public void share(final String title, final String subject, final String text, final String imagePath) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				// The share starts as plain text and becomes an image share only if the media
				// store accepts the picture.
				intent.setType("text/plain");
				try {
					// insertImage copies the file into the media store and returns its content URI
					// string, or null on failure. An exception is caught below, so in either case
					// the text is still shared.
					String uri = MediaStore.Images.Media.insertImage(getContentResolver(), Gdx.files.external(imagePath).file().getAbsolutePath(), subject, text);
					if (uri != null) {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
						intent.setType("image/png");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} catch (Exception e) {
					Gdx.app.error("Share", "image not shared", e);
				}
				// The chooser opens in every case, even when the image part failed.
				startActivity(Intent.createChooser(intent, title));
			}
		});
	}

	@Override
	public void setNotification(String title, String text, int minutes, int id) {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("id", id);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The L suffix makes the product a long; 40000 minutes times 60000 would pass the int
		// limit. RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
		long time = System.currentTimeMillis() + minutes * 60000L;
		// The PendingIntent request code is id. Scheduling the same id again replaces the earlier
		// alarm, and FLAG_UPDATE_CURRENT puts the new title and text in it.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarm(this, id, intent));
	}

	@Override
	public void cancelNotification() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// A blank intent to the same receiver matches the scheduled one, because extras are
		// ignored when PendingIntents are compared. Only ids listed in NOTIFICATION_IDS are
		// cancelled, and notifications already on screen stay.
		for (int id : NOTIFICATION_IDS)
			alarmManager.cancel(alarm(this, id, new Intent(this, NotificationReceiver.class)));
	}

	static PendingIntent alarm(Context context, int id, Intent intent) {
		// setNotification and cancelNotification both build their PendingIntent here, so both
		// produce the same key for the same id. FLAG_IMMUTABLE is required from Android 12 on.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void openURL(final String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	@Override
	public void showToast(final String message, final boolean longDuration) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void setOrientation(final boolean portrait) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
	}

	// Posts a scheduled notification; a tap opens the game.
	public static class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Channels exist from API 26 on. Creating one again with the same id keeps the
			// existing channel, so this can run on every broadcast.
			if (Build.VERSION.SDK_INT >= 26) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Happy Bear", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL);
			} else {
				builder = new Notification.Builder(context);
			}
			// A tap reopens AndroidLauncher. Request code 0 is shared by every notification, since
			// this intent carries no extras.
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, AndroidLauncher.class), PendingIntent.FLAG_IMMUTABLE);
			// The id comes from the alarm's extra, or 0 if it is missing, so a new notification
			// with the same id replaces the one on screen. setAutoCancel removes the notification
			// when it is tapped.
			manager.notify(intent.getIntExtra("id", 0), builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
					.setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("text"))
					.setContentIntent(open).setAutoCancel(true).build());
		}
	}
}
