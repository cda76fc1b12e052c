/*
 * Declares the operations a player-versus-player backend offers to the rest of the game:
 * connection lifecycle tied to pause and resume, player count and index, byte messaging,
 * invitation and quick-game menus, invitation replies, toasts and achievements.
 */
package com.fenlavex.interfaces;

public interface PvPCommunicator {

    // Networking
    void connect();

    void disconnect();

    void onPause();

    void onResume();

    void startGame();

    int getPlayerIndex();

    boolean isConnected();

    int getPlayersConnected();

    /**
     * The varargs parameter lets callers pass separate bytes or one byte array.
     */
    void sendReliableMsg(byte... data);

    void sendUnreliableMsg(byte... data);

    // Multiplayer menu
    void inviteFriends(int players, int room);

    void viewChallenges();

    void searchForQuickGame(int opponents, int room);

    void showToast(String message);

    // Accepting/declining invitations
    void onInvitationAccepted();

    void onInvitationDeclined();

    // Achievements
    void unlockAchievement(String achievementId);

    void showAchievements();

    // Other
    void setLeaveOnRoomCreated();
}
