package com.fenlavex.multiplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Main;
import com.fenlavex.interfaces.PvPCommunicator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PvP
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
RoomStatusUpdateListener, RealTimeMessageReceivedListener, RoomUpdateListener, PvPCommunicator, RealTimeMultiplayer.ReliableMessageSentCallback, OnInvitationReceivedListener {
	Main main;
	Activity activity;
	static final boolean DEBUG = false;

	final static String TAG = "VPG Multiplayer";

	private static final int RC_SIGN_IN = 9001;

	// Request codes for the UIs that we show with startActivityForResult:
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;

	// Show the achievements once the client has connected
	boolean onConnectedShowAchievements;

	// Achievements request
	final static int REQUEST_ACHIEVEMENTS = 548786;

	// Client used to sign in with Google APIs
	private GoogleApiClient mGoogleApiClient;

	private boolean mResolvingConnectionFailure = false;
	// Reconnect on resume once a sign in has succeeded
	private boolean signInOnResume = false;

	ArrayList<Participant> mParticipants = null;
	boolean searchingForQuickGame;
	boolean tryingToEstablishRoomConnection;
	boolean leaveOnRoomCreated = false;
	String mMyId = null;
	String mRoomId = null; // current room that we are playing in
	String friendsName = null;

	boolean startedQuickGameSearch;
	boolean tryToAcceptMultiplayerInvitation;
	String mIncomingInvitationId;


	Array<FailedMessage> failedMessages = new Array<FailedMessage>();

	// Active multiplayer game room type
	private int activeRoom = 11;

	public PvP(Activity activity, Main main) {
		this.activity = activity;
		this.main = main;
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Games.API).addScope(Games.SCOPE_GAMES)
		.build();
	}

	public void onActivityResult(int requestCode, int response, Intent data) {
		switch (requestCode) {
		case RC_SELECT_PLAYERS:
			handleSelectPlayersResult(response, data);
			break;
		case RC_INVITATION_INBOX:
			if (response == Activity.RESULT_OK && data != null) {
				Invitation inv = data.getParcelableExtra("invitation");
				if (inv != null && inv.getInvitationId() != null) {
					mIncomingInvitationId = inv.getInvitationId();
					onInvitationAccepted();
				}
			}
			break;
		case RC_SIGN_IN:
			Log.d(TAG, "onActivityResult with requestCode == RC_SIGN_IN, responseCode=" + response + ", intent=" + data);
			// The sign-in UI has finished, so onConnectionFailed may start a new resolution again.
			mResolvingConnectionFailure = false;
			if (response == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				showToast("Unable to establish internet connection.");
				disconnect();
			}
			break;
		}
	}

	@Override
	public void searchForQuickGame(int opponents, int room) {
		// Guards against starting a second room while a create is pending. onRoomCreated and
		// disconnect() clear the flag.
		if (!startedQuickGameSearch) {
			// Old failures belong to the previous room, so they must not count toward a disconnect
			// in the new one.
			failedMessages.clear();
			startedQuickGameSearch = true;
			activeRoom = room;
			leaveOnRoomCreated = false;
			searchingForQuickGame = true;
			tryingToEstablishRoomConnection = false;

			if (mGoogleApiClient.isConnected()) {
				// quick-start: automatch
				final int MIN_OPPONENTS = opponents, MAX_OPPONENTS = opponents;
				Bundle autoMatchCriteria = RoomConfig
						.createAutoMatchCriteria(MIN_OPPONENTS, MAX_OPPONENTS,
								0);

				RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
				rtmConfigBuilder.setMessageReceivedListener(this);
				rtmConfigBuilder.setRoomStatusUpdateListener(this);
				rtmConfigBuilder.setVariant(room);
				rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
				RoomConfig roomConfig = rtmConfigBuilder.build();
				Games.RealTimeMultiplayer
						.create(mGoogleApiClient, roomConfig);

			}
		}
	}
	

	@Override
	public void disconnect() {
		startedQuickGameSearch = false;
		tryingToEstablishRoomConnection = false;
		tryToAcceptMultiplayerInvitation = false;
		searchingForQuickGame = false;
		// leave() needs a connected client and a room id. The game is notified only after Main has
		// finished initializing.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRoomId != null) {
			if (main != null && main.initializationDone)
				sendSimpleMessageToGame(3);
			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this,
					mRoomId);
			// clear any mention of the room we were just in
			mRoomId = null;
		}
		
	}
	void leaveRoomSilently() {
		tryingToEstablishRoomConnection = false;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRoomId != null) {
			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this,
					mRoomId);
			// clear any mention of the room we were just in
			mRoomId = null;
		}
	}

	@Override
	public void showToast(final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// Handle the result of the "Select players UI". We react by creating a room with those players.
	private void handleSelectPlayersResult(int response, Intent data) {
		if (response == Activity.RESULT_OK && isConnected()) {
			failedMessages.clear();
			searchingForQuickGame = false;
			tryingToEstablishRoomConnection = false;
			leaveOnRoomCreated = false;
			Log.d(TAG, "Select players UI succeeded.");

			// get the invitee list
			final ArrayList<String> invitees = data
					.getStringArrayListExtra("players");
			Log.d(TAG, "Invitee count: " + invitees.size());

			// get the automatch criteria
			Bundle autoMatchCriteria = null;
			int minAutoMatchPlayers = data.getIntExtra(
					"min_automatch_players", 0);
			int maxAutoMatchPlayers = data.getIntExtra(
					"max_automatch_players", 0);
			// Automatch criteria are added only when the selection UI asked for extra automatched
			// players. With both extras at 0, only the invitees are placed in the room.
			if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
						minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				Log.d(TAG, "Automatch criteria: " + autoMatchCriteria);
			}

			// create the room
			Log.d(TAG, "Creating room...");
			RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
			rtmConfigBuilder.addPlayersToInvite(invitees);
			rtmConfigBuilder.setVariant(activeRoom);
			rtmConfigBuilder.setMessageReceivedListener(this);
			rtmConfigBuilder.setRoomStatusUpdateListener(this);
			if (autoMatchCriteria != null) {
				rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			}
			RoomConfig roomConfig = rtmConfigBuilder.build();
			Games.RealTimeMultiplayer.create(mGoogleApiClient,
					roomConfig);
			
			// Only variant 2 tells its game that a friends match has started.
			if (activeRoom == 2) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						main.g.bomber.onVsFriendsGameInitiated();						
					}
					
				});
			}
		} else {
			// user canceled
			Log.w(TAG, "*** select players UI cancelled, " + response);
			sendSimpleMessageToGame(3);
		}
	}

	// Called when someone disconnects from the game. checks if match is valid.
	@Override
	public void onP2PDisconnected(String participantId) {
		// During setup a quick-match search leaves quietly so it can retry. An invited game ends
		// entirely.
		if (tryingToEstablishRoomConnection) {
			if (searchingForQuickGame) {
				leaveRoomSilently();
			} else disconnect();
		} else {
			if (activeRoom == 2 || activeRoom == 1) {
				if (mParticipants.size() < 2) {
					// less than 2 people
					disconnect();
				} else {
					// 2 or more players
					handleParticipantLeft(participantId);

				}
			} else disconnect();
		}
	}

	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
		// The participants are refreshed first, so the size check below already excludes the peers
		// that left.
		updateRoom(room);
		if (tryingToEstablishRoomConnection) {
			if (searchingForQuickGame) {
				leaveRoomSilently();
			} else disconnect();
		} else {
			if (activeRoom == 2 || activeRoom == 1) {
				// Fewer than 2 participants leaves no one to play with, so the room is closed.
				// With more, each departure is reported by its sorted index.
				if (mParticipants.size() < 2 || tryingToEstablishRoomConnection) {
					// less than 2 people
					disconnect();
				} else {
					// 2 or more players, show message
					for (String p : peersWhoLeft) {
						handleParticipantLeft(p);
					}

				}
			} else disconnect();
		}
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		updateRoom(room);
		if (tryingToEstablishRoomConnection) {
			if (searchingForQuickGame) {
				leaveRoomSilently();
			} else disconnect();
		} else {
			if (activeRoom == 2 || activeRoom == 1) {
				if (mParticipants.size() < 2 || tryingToEstablishRoomConnection) {
					// less than 2 people
					disconnect();
				} else {
					// 2 or more players, show message
					for (String p : peers) {
						handleParticipantLeft(p);
					}

				}
			} else disconnect();
		}
	}
	// Called when an invitation was declined.
	@Override
	public void onPeerDeclined(Room room, List<String> peers) {
		showToast("Invitation declined :(");
		updateRoom(room);
		if (tryingToEstablishRoomConnection) {
			if (searchingForQuickGame) {
				leaveRoomSilently();
			} else disconnect();
		}
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		updateRoom(room);
	}


	@Override
	public void onRoomConnecting(Room room) {
		updateRoom(room);
	}

	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		updateRoom(room);
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peers) {
		updateRoom(room);
	}

	@Override
	public void onP2PConnected(String peer) {
		
	}

	@Override
	public void onPeerJoined(Room room, List<String> peers) {
		updateRoom(room);

	}

	@Override
	public void onConnectedToRoom(Room room) {
		Log.d(TAG, "onConnectedToRoom");

		// While this flag is true, peer losses leave or cancel the room instead of being reported
		// as a player leaving.
		tryingToEstablishRoomConnection = true;

		// update participants
		updateRoom(room);

		// save room ID if it's not initialized in onRoomCreated() so we can
		// leave cleanly before the game starts.
		mMyId = room.getParticipantId(Games.Players
				.getCurrentPlayerId(mGoogleApiClient));
		// onRoomCreated may already have set the id. It is only filled here when joining through
		// an invitation.
		if (mRoomId == null) mRoomId = room.getRoomId();
		Log.d(TAG, "Room ID: " + mRoomId);
		Log.d(TAG, "My ID " + mMyId);

		Log.d(TAG, "<< CONNECTED TO ROOM>>");
	}

	// Called when we've joined a room by accepting an invitation.
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		updateRoom(room);
		tryingToEstablishRoomConnection = true;
		// A non-zero status means the join failed, so the room is closed.
		if (statusCode != 0) {
			if (mRoomId == null) sendSimpleMessageToGame(3);
			disconnect();
		}
	}

	// On Disconnection
	@Override
	public void onDisconnectedFromRoom(Room room) {
		// Until onRoomConnected clears searchingForQuickGame, a dropped room restarts matchmaking
		// with 3 opponents in the same variant instead of reporting to the game.
		updateRoom(room);
		mRoomId = null;
		tryingToEstablishRoomConnection = false;
		if (searchingForQuickGame) {
			searchForQuickGame(3, activeRoom);
		} else {
			sendSimpleMessageToGame(3);
		}
	}

	@Override
	public void onLeftRoom(int statusCode, String externalRoomId) {
		// Set by onInvitationAccepted when we were still in a room. The invitation is accepted
		// only here, after leave() has completed, so the old room is gone before join() starts.
		if (tryToAcceptMultiplayerInvitation) {
			if (mIncomingInvitationId != null) acceptInviteToRoom(mIncomingInvitationId);
			tryToAcceptMultiplayerInvitation = false;
		} else {
			// A quick game that is still searching keeps retrying with 3 opponents. Otherwise the
			// game is notified that the room was left.
			if (searchingForQuickGame) {
				searchForQuickGame(3, activeRoom);
			} else {
				sendSimpleMessageToGame(7);
			}
		}
	}
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		Log.d(TAG, "onRoomConnected(" + statusCode + ", " + room + ")");
		if (statusCode != 0) {
			disconnect();
		} else {
			// let the user start the game or wait for others
			searchingForQuickGame = false;
			// The room is now complete, so later peer losses go to handleParticipantLeft rather
			// than ending the setup.
			tryingToEstablishRoomConnection = false;
			updateRoom(room);
			failedMessages.clear();
			sendSimpleMessageToGame(25);


		}
	}
	// Called when room has been created
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		startedQuickGameSearch = false;
		// When creation fails the search flag is already cleared, and the game is notified.
		if (statusCode != 0) {
			disconnect();
			sendSimpleMessageToGame(3);

		} else {
			// save room ID so we can leave cleanly before the game starts.
			mRoomId = room.getRoomId();
			updateRoom(room);
			tryingToEstablishRoomConnection = true;
			// setLeaveOnRoomCreated may be called while create() is still pending, so the room is
			// left as soon as its id is known.
			if (leaveOnRoomCreated) {
				disconnect();
			} else {			
				// The game may have switched to another multiplayer room while create() was
				// pending. In that case the new room is left.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// leave if the game is no longer in this multiplayer room
						if (activeRoom != main.g.getMultiplayerRoom()) disconnect();
					}
				});
			}
		}
	}
	@Override
	public void startGame() {
		// A game needs at least two participants. Otherwise the room is closed.
		if (mParticipants.size() < 2) {
			disconnect();
		} else {
			sendSimpleMessageToGame(24);
		}
	}
	// Returns the player's index among the participants sorted by id
	@Override
	public int getPlayerIndex() {
		return getParticipantIndex(mMyId);
	}


	// passes a simple message to the game on the UI thread
	void sendSimpleMessageToGame(final int... msg) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				main.g.simpleMessageFromPvP(msg);
				
			}
			
		});
	}

	// passes an encoded message to the game on the UI thread
	void sendEncodedMessageToGame(final byte... msg) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				main.g.messageFromPvP(msg);
			}
			
		});
	}

	/*
	 * COMMUNICATIONS SECTION. Methods that implement the game's network
	 * protocol.
	 */

	@Override
	public void sendReliableMsg(byte... message) {
		broadcastMsg(message);
	}

	@Override
	public void sendUnreliableMsg(byte... message) {
		broadcastUnreliableMsg(message);	
	}

	// Broadcast a reliable message to every other joined participant.
	void broadcastMsg(byte[] message) {
		// Without a room id there is no one to send to, so the game is told instead of the message
		// being sent.
		if (mRoomId == null || mRoomId.length() == 0) {
			sendSimpleMessageToGame(3);
			return;
		}

		// Send to every other participant.
		for (Participant p : mParticipants) {
			// Messages go only to other participants that have joined. Our own id and invited,
			// declined or left peers are skipped.
			if (p.getParticipantId().equals(mMyId))
				continue;
			if (p.getStatus() != Participant.STATUS_JOINED)
				continue;
			try {
				Games.RealTimeMultiplayer.sendReliableMessage(
						mGoogleApiClient, this,  message,
						mRoomId, p.getParticipantId());
			} catch (Exception e) {
				sendSimpleMessageToGame(3);
				return;
			}
		}
	}

	// Broadcast an unreliable message to every other joined participant.
	void broadcastUnreliableMsg(byte[] message) {
		if (mRoomId == null || mRoomId.length() == 0) {
			sendSimpleMessageToGame(3);
			return;
		}

		// Send to every other participant.
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			if (p.getStatus() != Participant.STATUS_JOINED)
				continue;
			try {
				Games.RealTimeMultiplayer.sendUnreliableMessage(mGoogleApiClient, message, mRoomId, p.getParticipantId());
			} catch (Exception e) {
				sendSimpleMessageToGame(3);
				return;
			}
		} 
	}
	// Called when we get a message from a peer in the room.
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		byte[] bytes = rtm.getMessageData();
		Log.d(TAG, "Message received");
		sendEncodedMessageToGame(bytes);
	}
	/*
	 * UI SECTION. Methods that implement the game's UI.
	 */

	// Create a room with the friends the user selects
	@Override
	public void inviteFriends(int players, int room) {
		activeRoom = room;
		searchingForQuickGame = false;
		tryingToEstablishRoomConnection = false;

		if (mGoogleApiClient.isConnected()) {
			// show list of invitable players
			// up to the max minus Me
			Intent intent = Games.RealTimeMultiplayer
					.getSelectOpponentsIntent(mGoogleApiClient, 1, players, true);
			activity.startActivityForResult(intent, RC_SELECT_PLAYERS);
		}
	}

	// Open the "view challenges" User Interface
	@Override
	public void viewChallenges() {

		if (mGoogleApiClient.isConnected()) {
			Intent intent = Games.Invitations
					.getInvitationInboxIntent(mGoogleApiClient);
			activity.startActivityForResult(intent, RC_INVITATION_INBOX);
		}
	}

	/*
	 * MISC SECTION. Miscellaneous methods.
	 */

	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId,
			String recipientParticipantId) {
		// A status of 0 means delivered. Only failures are tracked.
		if (statusCode != 0) {
			checkForCompleteFailToSendMsg(tokenId, recipientParticipantId);
		}

	}

	private void checkForCompleteFailToSendMsg(int token,
			String participantId) {
		// With no peer left there is nothing to retry or count, so the room is closed.
		if (mParticipants == null || mParticipants.size() < 2) {
			disconnect();
			return;
		}
		// Failures are grouped by message token, so each token gets one FailedMessage that
		// collects every recipient that reported a failure for it.
		for (int i = 0; i < failedMessages.size; i++) {
			FailedMessage fm = failedMessages.get(i);
			if (fm.token == token) { // token already exists, add new fail message
				fm.addParticipant(participantId);
				return;
			}
		}
		failedMessages.add(new FailedMessage(token, participantId));
	}


	@Override
	public void onInvitationAccepted() {

		if (mRoomId != null) {
			disconnect(); // already in room
			// The flag is read in onLeftRoom, which runs after the asynchronous leave, so setting
			// it after disconnect() still takes effect.
			tryToAcceptMultiplayerInvitation = true;
		} else {
			if (mIncomingInvitationId != null) acceptInviteToRoom(mIncomingInvitationId);
		}
	}

	@Override
	public void onInvitationDeclined() {
		if (mIncomingInvitationId != null) Games.RealTimeMultiplayer
		.declineInvitation(mGoogleApiClient, mIncomingInvitationId);
	}

	void acceptInviteToRoom(String invId) {
		failedMessages.clear();
		leaveOnRoomCreated = false;
		searchingForQuickGame = false;
		tryingToEstablishRoomConnection = false;
		Log.d(TAG, "Accepting invitation: " + invId);
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
		roomConfigBuilder.setInvitationIdToAccept(invId)
		.setMessageReceivedListener(this)
		.setRoomStatusUpdateListener(this);
		// The id is consumed so a later accept or decline cannot reuse this invitation.
		mIncomingInvitationId = null;
		Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfigBuilder.build());
	}

	@Override
	public int getPlayersConnected() {
		// Reports 1, meaning only the local player, when there is no room or participant list.
		if (mParticipants == null || mRoomId == null) return 1;
		return mParticipants.size();
	}

	@Override
	public void onInvitationReceived(final Invitation invitation) {
		mIncomingInvitationId = invitation.getInvitationId();
		final int room = invitation.getVariant();
		friendsName = invitation.getInviter().getDisplayName();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				main.showInvitation(friendsName, room);
				
			}
			
		});
	}


	@Override
	public void onInvitationRemoved(String invitationId) {
		// Only the invitation currently shown is revoked. Removal of any other id is ignored.
		if (mIncomingInvitationId != null && invitationId != null
				&& mIncomingInvitationId.equals(invitationId)) {
			mIncomingInvitationId = null;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					main.revokeInvitation();
					
				}
				
			});
		}
	}



	@Override
	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}

	@Override
	public void connect() {
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting())mGoogleApiClient.connect();
	}
	@Override
	public void unlockAchievement(String achievement_id) {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) Games.Achievements.unlock(mGoogleApiClient, achievement_id);
	}
	@Override
	public void showAchievements() {
		// Check to see if the user is currently connected to Games
		
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Call the built in method to show achievements
			activity.startActivityForResult(
					Games.Achievements.getAchievementsIntent(mGoogleApiClient),
					REQUEST_ACHIEVEMENTS);
		} else {
			// Call on connect with show achievements set, this will only trigger
			// once upon connecting, then will turn back to this false
			connect();
			// onConnected reads this flag, shows the achievements once, and then clears it.
			onConnectedShowAchievements = true;
		}
	}


	// Refresh the participant list from the room.
	void updateRoom(Room room) {
		if (room != null) mParticipants = room.getParticipants();
	}

	// Tell the game which participant left, unless the room is still being established.
	void handleParticipantLeft(String participantId) {
		if (!tryingToEstablishRoomConnection) {
			sendSimpleMessageToGame(53, getParticipantIndex(participantId));
		}
	}


	// Returns the index of the participant.
	private int getParticipantIndex(String participantId) {
		String[] names = new String[mParticipants.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mParticipants.get(i).getParticipantId();
		}
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(participantId)) return i;
		}
		return 0;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The connection to Google Play services was successful, so we can proceed
		// with checking for a pending invitation and animating sign in in the Main Menu.

		signInOnResume = true;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				main.enableAutoSignIn();
				
			}
			
		});
		
		// register listener so we are notified if we receive an invitation to play
		// while we are in the game
		Games.Invitations.registerInvitationListener(mGoogleApiClient, this);
		if (onConnectedShowAchievements) {
			showAchievements();
			onConnectedShowAchievements = false;
		}
		// get connection hint from the intent that started this activity (in case it was an invitation)
		if (connectionHint != null) {
			Log.d(TAG, "onConnected: connection hint provided. Checking for invite.");
			Invitation invitation =
					connectionHint.getParcelable("invitation");

			if (invitation != null && invitation.getInvitationId() != null) {
				// retrieve and cache the invitation ID
				mIncomingInvitationId = invitation.getInvitationId();
				final int room = invitation.getVariant();
				friendsName = invitation.getInviter().getDisplayName();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						main.showInvitation(friendsName, room);
						
					}
					
				});
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
		// Reconnects right away and tells the game, because any room running over the suspended
		// connection cannot continue.
		mGoogleApiClient.connect();
		sendSimpleMessageToGame(3);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);

		// Prevents launching a second sign-in UI while one is already showing.
		if (mResolvingConnectionFailure) {
			// already resolving
			Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		// launch appropriate UI flow (which might, for example, be the sign-in
		// flow)
		mResolvingConnectionFailure = GameServicesUtils
				.resolveConnectionFailure(activity, mGoogleApiClient, connectionResult, RC_SIGN_IN);

	}

	// Tracks the participants a reliable message failed to reach
	class FailedMessage {
		Array<String> participants = new Array<String>();
		int token;
		FailedMessage(int token, String participantId) {
			this.token = token;
			addParticipant(participantId);
		}
		void addParticipant(String pId) {
			participants.add(pId);
			// Disconnects once this token has failed for every other participant. With 4
			// participants the third failure triggers it (3 >= 4 - 1).
			if (participants.size >= mParticipants.size() - 1) {
				disconnect();			
			}
		}
	}

	@Override
	public void onPause() {
		// Leaving the app leaves the current room. Invitations are not listened for while paused.
		// onResume registers the listener again.
		if (main != null) disconnect();


		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Invitations.unregisterInvitationListener(mGoogleApiClient);
		}
	}
	@Override
	public void onResume() {
		// Reconnects automatically only after an earlier successful sign-in.
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && signInOnResume)
			mGoogleApiClient.connect();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Invitations.registerInvitationListener(mGoogleApiClient,
					this);
		}
	}

	@Override
	public void setLeaveOnRoomCreated() {
		leaveOnRoomCreated = true;		
	}


}
