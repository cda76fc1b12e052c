// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer;

public class Participant {

	public static final int STATUS_JOINED = 2;

	public final String participantId, playerId, displayName;
	public int status;

	public Participant(String participantId, String playerId, String displayName, int status) {
		this.participantId = participantId;
		this.playerId = playerId;
		this.displayName = displayName;
		this.status = status;
	}

	public String getParticipantId() {
		return participantId;
	}

	public int getStatus() {
		return status;
	}

	public String getDisplayName() {
		return displayName;
	}
}
