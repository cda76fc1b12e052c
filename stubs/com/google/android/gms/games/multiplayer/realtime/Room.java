// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class Room {

	public final String roomId;
	public final List<Participant> participants;

	public Room(String roomId, List<Participant> participants) {
		this.roomId = roomId;
		this.participants = new ArrayList<Participant>(participants);
	}

	public String getRoomId() {
		return roomId;
	}

	// A fresh copy each call, like a snapshot of the room.
	public ArrayList<Participant> getParticipants() {
		return new ArrayList<Participant>(participants);
	}

	// The participant id that the given player has in this room, or null if absent.
	public String getParticipantId(String playerId) {
		for (Participant p : participants)
			if (p.playerId != null && p.playerId.equals(playerId)) return p.getParticipantId();
		return null;
	}
}
