// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

// Records every request the game makes; nothing is sent anywhere and no callback fires by itself.
public class RealTimeMultiplayer {

	public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";

	public final List<RoomConfig> created = new ArrayList<RoomConfig>();
	public final List<RoomConfig> joined = new ArrayList<RoomConfig>();
	public final List<String> leftRoomIds = new ArrayList<String>();
	public final List<String> declinedInvitationIds = new ArrayList<String>();
	public final List<SentMessage> reliableSent = new ArrayList<SentMessage>();
	public final List<SentMessage> unreliableSent = new ArrayList<SentMessage>();
	public RoomConfig lastConfig;
	public RoomUpdateListener lastLeaveListener;
	int nextToken = 1;

	public void create(GoogleApiClient client, RoomConfig config) {
		created.add(config);
		lastConfig = config;
	}

	public void join(GoogleApiClient client, RoomConfig config) {
		joined.add(config);
		lastConfig = config;
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		leftRoomIds.add(roomId);
		lastLeaveListener = listener;
	}

	public void declineInvitation(GoogleApiClient client, String invitationId) {
		declinedInvitationIds.add(invitationId);
	}

	// Returns the token the callback will later be told about.
	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] data,
			String roomId, String recipientParticipantId) {
		// Tokens count up from 1 and the callback is dropped, so unlike the real service, no
		// onRealTimeMessageSent follows.
		SentMessage m = new SentMessage(nextToken++, data, roomId, recipientParticipantId);
		reliableSent.add(m);
		return m.token;
	}

	// Returns 0, the success status.
	public int sendUnreliableMessage(GoogleApiClient client, byte[] data, String roomId, String recipientParticipantId) {
		unreliableSent.add(new SentMessage(0, data, roomId, recipientParticipantId));
		return 0;
	}

	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		return new Intent(ACTION_SELECT_OPPONENTS).putExtra("min_players", minPlayers)
				.putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
	}

	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	public static class SentMessage {
		public final int token;
		public final byte[] data;
		public final String roomId, recipientParticipantId;

		SentMessage(int token, byte[] data, String roomId, String recipientParticipantId) {
			this.token = token;
			this.data = data.clone();
			this.roomId = roomId;
			this.recipientParticipantId = recipientParticipantId;
		}
	}
}
