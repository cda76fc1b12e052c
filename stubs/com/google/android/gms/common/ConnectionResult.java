// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public final int errorCode;
	public final boolean resolvable;
	// Set by startResolutionForResult: the sign-in UI the game asked for.
	public Activity resolutionActivity;
	public int resolutionRequestCode = -1;

	public ConnectionResult(int errorCode, boolean resolvable) {
		this.errorCode = errorCode;
		this.resolvable = resolvable;
	}

	public boolean hasResolution() {
		return resolvable;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!resolvable)
			throw new IntentSender.SendIntentException("no resolution");
		// Only records these, whereas the real call starts the resolution's intent through the
		// activity.
		resolutionActivity = activity;
		resolutionRequestCode = requestCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolvable + "}";
	}
}
