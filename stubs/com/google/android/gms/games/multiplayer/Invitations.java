// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Invitations {

	public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

	// The registered listener; a test delivers invitations through it. Null when unregistered.
	public OnInvitationReceivedListener listener;

	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_INVITATIONS);
	}

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		// Only stores the listener; the real call registers it with the service.
		this.listener = listener;
	}

	public void unregisterInvitationListener(GoogleApiClient client) {
		listener = null;
	}
}
