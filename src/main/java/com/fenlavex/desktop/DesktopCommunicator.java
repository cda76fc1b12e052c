/*
 * Answers the game's platform calls on desktop. The language comes from the JVM locale, links open
 * through Gdx.net and orientation resizes the window. Permissions, sharing, notifications and
 * toasts are only written to the log.
 */
package com.fenlavex.desktop;

import com.badlogic.gdx.Gdx;
import com.fenlavex.services.Ads;
import com.fenlavex.services.Analytics;
import com.fenlavex.services.Billing;

import java.util.Locale;

/**
 * The desktop's part of each platform call. It has no permission prompts, share sheet or
 * notification centre, so those calls report what they would do.
 */
public class DesktopCommunicator implements Ads, Billing, Analytics {
	static final String TAG = "Desktop";

	@Override
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	// No Android API level here.
	@Override
	public int getAPI() {
		return 0;
	}

	@Override
	public void requestPermissions() {
		Gdx.app.log(TAG, "permissions requested; the desktop has no prompts");
	}

	@Override
	public void requestPermissionStorage() {
		Gdx.app.log(TAG, "storage permission requested; the desktop has no prompts");
	}

	// A missing microphone is no missing permission, so nothing is granted.
	@Override
	public void requestPermissionMicrophone() {
		Gdx.app.log(TAG, "microphone permission requested; the desktop has no prompts");
	}

	@Override
	public void share(String title, String subject, String text, String imagePath) {
		Gdx.app.log(TAG, "share \"" + title + "\": " + subject + " | " + text + " | " + imagePath);
	}

	@Override
	public void setNotification(String title, String text, int minutes, int id) {
		Gdx.app.log(TAG, "notification " + id + " in " + minutes + " min: " + title + " | " + text);
	}

	@Override
	public void cancelNotification() {
		Gdx.app.log(TAG, "notifications cancelled");
	}

	@Override
	public void openURL(String url) {
		// openURI hands the link to the system's default handler; its boolean result is ignored.
		Gdx.net.openURI(url);
	}

	@Override
	public void showToast(String message, boolean longDuration) {
		// Logged under the tag Toast; longDuration has no effect.
		Gdx.app.log("Toast", message);
	}

	@Override
	public void setOrientation(boolean portrait) {
		// Switches between the 480x800 start size and its landscape form, 800x480.
		Gdx.graphics.setWindowedMode(portrait ? 480 : 800, portrait ? 800 : 480);
	}

}
