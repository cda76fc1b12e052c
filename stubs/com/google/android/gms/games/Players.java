// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {

	// The signed-in player's id; a Participant with this player id is the local player.
	public String currentPlayerId = "local_player";

	/**
	 * Ignores the client and returns the field above.
	 */
	public String getCurrentPlayerId(GoogleApiClient client) {
		return currentPlayerId;
	}
}
