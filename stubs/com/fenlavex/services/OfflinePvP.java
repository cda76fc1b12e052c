// A plain stand-in for Play Games on machines that lack it: never signed in, so no rooms or achievements.
package com.fenlavex.services;

import com.badlogic.gdx.Gdx;
import com.fenlavex.interfaces.PvPCommunicator;

public class OfflinePvP implements PvPCommunicator {

	@Override
	public void connect() {
		Gdx.app.log("PvP", "sign-in requested; Play Games is not on this machine");
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void startGame() {
	}

	@Override
	public int getPlayerIndex() {
		return 0;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public int getPlayersConnected() {
		return 0;
	}

	@Override
	public void sendReliableMsg(byte... data) {
	}

	@Override
	public void sendUnreliableMsg(byte... data) {
	}

	@Override
	public void inviteFriends(int players, int room) {
	}

	@Override
	public void viewChallenges() {
	}

	@Override
	public void searchForQuickGame(int opponents, int room) {
	}

	@Override
	public void showToast(String message) {
		Gdx.app.log("Toast", message);
	}

	@Override
	public void onInvitationAccepted() {
	}

	@Override
	public void onInvitationDeclined() {
	}

	@Override
	public void unlockAchievement(String achievementId) {
	}

	@Override
	public void showAchievements() {
		connect();
	}

	@Override
	public void setLeaveOnRoomCreated() {
	}
}
