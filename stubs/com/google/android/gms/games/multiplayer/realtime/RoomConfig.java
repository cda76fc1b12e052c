// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class RoomConfig {

	public final RoomUpdateListener roomUpdateListener;
	public final RealTimeMessageReceivedListener messageReceivedListener;
	public final RoomStatusUpdateListener roomStatusUpdateListener;
	public final int variant;
	public final Bundle autoMatchCriteria;
	public final List<String> invitedPlayerIds;
	public final String invitationId;

	RoomConfig(Builder b) {
		roomUpdateListener = b.roomUpdateListener;
		messageReceivedListener = b.messageReceivedListener;
		roomStatusUpdateListener = b.roomStatusUpdateListener;
		variant = b.variant;
		autoMatchCriteria = b.autoMatchCriteria;
		invitedPlayerIds = new ArrayList<String>(b.invitedPlayerIds);
		invitationId = b.invitationId;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static class Builder {
		final RoomUpdateListener roomUpdateListener;
		RealTimeMessageReceivedListener messageReceivedListener;
		RoomStatusUpdateListener roomStatusUpdateListener;
		int variant = -1;
		Bundle autoMatchCriteria;
		final List<String> invitedPlayerIds = new ArrayList<String>();
		String invitationId;

		/**
		 * This stub stores a null listener as given, unlike Play Games, whose builder rejects a
		 * null RoomUpdateListener when it is made.
		 */
		Builder(RoomUpdateListener listener) {
			roomUpdateListener = listener;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			roomStatusUpdateListener = listener;
			return this;
		}

		public Builder setVariant(int variant) {
			this.variant = variant;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			this.invitationId = invitationId;
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
