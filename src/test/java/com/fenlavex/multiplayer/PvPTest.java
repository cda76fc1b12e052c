/*
 * Joins `PvP` to `Main` as the launcher does and stands in for the Play Games service. Tests fire
 * the client's connect callbacks, the room and invitation listeners, and incoming real-time
 * messages by hand, then read what `PvP` recorded on the static `Games.RealTimeMultiplayer` and
 * `Games.Achievements` objects. Each test follows the same order: sign in, open a room's
 * multiplayer, let `connectRoom` create and connect the room, then trade handshake bytes and
 * encoded messages. Main-looper idling and harness frames pass each callback's effect on to the
 * game.
 */
package com.fenlavex.multiplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.fenlavex.GameHarness;
import com.fenlavex.android.AndroidLauncher;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Main;
import com.fenlavex.utils.multiplayer.BomberEncoding;
import com.fenlavex.utils.multiplayer.OutdoorEncoding;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer.SentMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

/** PvP joined to Main as AndroidLauncher joins it; the tests play the Play Games service. */
@RunWith(RobolectricTestRunner.class)
public class PvPTest {
	/**
	 * The service objects are static and outlive each test, so `setUp` clears their recorded lists
	 * first.
	 */
	static final RealTimeMultiplayer rtm = Games.RealTimeMultiplayer;
	AndroidLauncher act;
	GameHarness h;
	Game g;
	PvP pvp;
	GoogleApiClient client;
	// p0 is this player; sorted ids make its index 0, the Bomber host
	Participant[] ps = {part("p0", "local_player"), part("p1", "x1"), part("p2", "x2"), part("p3", "x3")};
	Room room = new Room("room", Arrays.asList(ps));
	/**
	 * Set by `connectRoom` or a test from the last room config, so that incoming messages and peer
	 * events go to the listeners `PvP` supplied.
	 */
	RoomConfig cfg;

	@Before
	public void setUp() {
		for (List<?> l : Arrays.asList(rtm.created, rtm.joined, rtm.leftRoomIds, rtm.declinedInvitationIds, rtm.reliableSent, rtm.unreliableSent, Games.Achievements.unlocked))
			l.clear();
		act = Robolectric.buildActivity(AndroidLauncher.class).get();
		// `Gdx.app` is swapped for the Android proxy before `join` and start-up, so the rooms
		// build their multiplayer buttons.
		h = android(new GameHarness());
		pvp = join(act, h.main);
		// `join` builds the client inside `PvP`'s constructor, so `lastBuilt` is read right after
		// it.
		client = GoogleApiClient.lastBuilt;
		g = h.startInMainRoom().main.g;
	}

	// What AndroidLauncher.onCreate does before initialize(), which needs EGL
	static PvP join(AndroidLauncher act, Main main) {
		// `PvP` takes the activity and `Main`, and `Main` is handed the `PvP`. The activity's
		// private fields are then set by reflection.
		PvP pvp = new PvP(act, main);
		main.setPvPCom(pvp);
		set(act, "main", main);
		set(act, "pvp", pvp);
		return pvp;
	}

	static void set(Object o, String name, Object value) {
		GameHarness.set(o, name, value);
	}

	static Participant part(String id, String player) {
		// The id doubles as the display name, and every participant starts out joined.
		return new Participant(id, player, id, Participant.STATUS_JOINED);
	}

	// Gdx.app as on Android: the rooms show their multiplayer buttons
	static GameHarness android(GameHarness h) {
		// The proxy answers `getType` as Android and forwards every other call to the harness app.
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class}, (p, m, a) -> {
			if (m.getName().equals("getType")) return Application.ApplicationType.Android;
			try {
				return m.invoke(h.app, a);
			} catch (InvocationTargetException e) {
				// The cause is rethrown, so the harness app's own exception reaches the caller
				// instead of the reflection wrapper.
				throw e.getCause();
			}
		});
		return h;
	}

	void idle() {
		// Listener effects are posted to the main looper, so they only take place once it is
		// idled.
		ShadowLooper.idleMainLooper();
	}

	void signIn() {
		// A null hint means the sign-in carries no invitation.
		client.deliverConnected(null);
		idle();
	}

	void receive(byte... data) {
		// Each incoming message is handled on the looper and then given a frame, so the game acts
		// on it before the next check.
		cfg.messageReceivedListener.onRealTimeMessageReceived(new RealTimeMessage(data));
		idle();
		h.frame();
	}

	// The service creates and connects the room; the ping then starts the game, which sends byte 24 and its room code.
	void connectRoom(Room r) {
		// The config is read from the last create or join, so this must follow the tap that
		// started the search.
		cfg = rtm.lastConfig;
		cfg.roomUpdateListener.onRoomCreated(0, r);
		idle();
		cfg.roomStatusUpdateListener.onConnectedToRoom(r);
		cfg.roomUpdateListener.onRoomConnected(0, r);
		idle();
		// The 1.6 seconds let the ping run and the game send its handshake.
		h.seconds(1.6f);
		idle();
	}

	List<String> sent(int action, boolean outdoor) {
		// Lists the recipients, in send order, of reliable messages whose decoded first int equals
		// `action`. A recipient appears once for each matching message.
		return sent(rtm.reliableSent, action, outdoor);
	}

	static List<String> sent(List<SentMessage> l, int action, boolean outdoor) {
		List<String> to = new ArrayList<>();
		for (SentMessage m : l)
			if ((outdoor ? OutdoorEncoding.decodeMessage(m.data) : BomberEncoding.decodeMessage(m.data))[0] == action)
				to.add(m.recipientParticipantId);
		return to;
	}

	static Object f(Object o, String name) {
		// Reads a private field by reflection, for game objects the tests cannot reach otherwise.
		return GameHarness.get(o, name);
	}

	Object friend(int index) {
		// Outdoor's friends are searched by their `index` field rather than by list position, and
		// an `AssertionError` is thrown if none matches.
		for (Object fr : (Iterable<?>) f(g.outdoor, "friends"))
			if ((Integer) f(fr, "index") == index) return fr;
		throw new AssertionError("no friend " + index);
	}

	Object bomberPlayer(int index) {
		// Unlike friends, Bomber players are looked up by position in their array.
		return ((com.badlogic.gdx.utils.Array<?>) f(g.bomber, "players")).get(index);
	}

	void startOutdoorGame() {
		signIn();
		h.openApp(1, 15);
		h.tap(660, 440);
		connectRoom(room);
		// The first receive answers the handshake with Outdoor's variant 1. The second is peer 1's
		// action-5 message, which activates that friend and starts the game.
		receive(new byte[]{24, 1});
		receive(OutdoorEncoding.encodeMessage(5, 1, 300, -20));
	}

	void startBomberGame() {
		signIn();
		h.openApp(1, 0);
		h.tap(204, 273);
		connectRoom(room);
		// One handshake arrives for each of the three peers, and the host starts only after the
		// last one.
		for (int i = 0; i < 3; i++) receive(new byte[]{24, 2});
		h.seconds(3.5f); // "Starting in 3"
	}

	/** A sign-in failure is resolved through the activity, its result reconnects, and the next start signs in by itself. */
	@Test
	public void signInResolvesThroughTheActivityAndIsAutomaticNextTime() {
		h.openApp(1, 0);
		// The connect count is read before the tap, so only the tap's own connect is measured.
		int requests = client.connectRequests;
		h.tap(204, 273);
		assertEquals(requests + 1, client.connectRequests);
		// This failure has a resolution, so `PvP` starts it on the activity under request code
		// 9001.
		ConnectionResult failure = new ConnectionResult(4, true);
		client.deliverFailed(failure);
		assertEquals(9001, failure.resolutionRequestCode);
		assertSame(act, failure.resolutionActivity);
		// An OK result under 9001 connects again.
		shadowOf(act).callOnActivityResult(9001, Activity.RESULT_OK, null);
		assertEquals(requests + 2, client.connectRequests);
		signIn();
		assertTrue(pvp.isConnected());
		// After sign-in, `PvP` is registered as the invitation listener.
		assertSame(pvp, Games.Invitations.listener);
		h.main.pause();
		// The saved preferences are copied into a fresh harness. On start-up its new client
		// connects once by itself, which is the automatic sign-in.
		Map<String, ?> saved = h.prefs().get();

		GameHarness next = android(new GameHarness());
		next.prefs().put(saved);
		join(act, next.main);
		next.startInMainRoom();
		assertEquals(1, GoogleApiClient.lastBuilt.connectRequests);
	}

	/** No resolution stays silent; a cancelled sign-in tells the player and lets the next failure be resolved again. */
	@Test
	public void cancelledSignInShowsToastAndAllowsANewAttempt() {
		// `none` has no resolution and `failure` does. `again` arrives while the resolution for
		// `failure` is still pending.
		ConnectionResult none = new ConnectionResult(7, false), failure = new ConnectionResult(4, true), again = new ConnectionResult(4, true);
		client.deliverFailed(none);
		assertEquals(-1, none.resolutionRequestCode);
		client.deliverFailed(failure);
		client.deliverFailed(again);
		// A failure that comes while a resolution is pending is not resolved again.
		assertEquals(-1, again.resolutionRequestCode);
		// Cancelling shows the toast and clears the pending resolution, so the next `again` is
		// resolved under 9001.
		shadowOf(act).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Unable to establish internet connection.", ShadowToast.getTextOfLatestToast());
		client.deliverFailed(again);
		assertEquals(9001, again.resolutionRequestCode);
		assertFalse(pvp.isConnected());
		h.seconds(1);
		// A cancelled sign-in stores no `autoSignIn` flag.
		assertFalse(h.main.prefs.contains("autoSignIn"));
	}

	/** Outdoor's quick game makes a 4-player room; the handshake and a peer's arrival start the multiplayer game. */
	@Test
	public void outdoorQuickMatchStartsThroughTheRoomHandshake() {
		signIn();
		h.openApp(1, 15);
		h.tap(660, 440);
		assertTrue(g.outdoor.multiplayerSearch);
		RoomConfig c = rtm.lastConfig;
		// Outdoor uses variant 1 and auto-matches exactly 3 others: 3 + this player = 4.
		assertEquals(1, c.variant);
		assertEquals(3, c.autoMatchCriteria.getInt("min_automatch_players"));
		assertEquals(3, c.autoMatchCriteria.getInt("max_automatch_players"));
		connectRoom(room);
		// The handshake goes to the three peers only, never to p0.
		assertEquals(Arrays.asList("p1", "p2", "p3"), sent(24, true));
		assertArrayEquals(new byte[]{24, 1}, rtm.reliableSent.get(0).data);
		// A matching handshake makes every peer receive the action-5 message.
		receive(new byte[]{24, 1});
		assertEquals(Arrays.asList("p1", "p2", "p3"), sent(5, true));
		receive(OutdoorEncoding.encodeMessage(5, 1, 300, -20));
		assertTrue(g.outdoor.multiplayer);
		assertFalse(g.outdoor.multiplayerSearch);
		assertTrue((Boolean) f(friend(1), "active"));
		// a peer from another room is booted
		receive(new byte[]{24, 2});
		assertEquals(Arrays.asList("room"), rtm.leftRoomIds);
		assertFalse(g.outdoor.multiplayer);
	}

	/** Bomber's quick match: the host starts the game once every peer has answered the handshake. */
	@Test
	public void bomberQuickMatchStartsThroughTheRoomHandshake() {
		signIn();
		h.openApp(1, 0);
		h.tap(204, 273);
		assertTrue(g.bomber.multiplayerSearch);
		// Bomber uses variant 2.
		assertEquals(2, rtm.lastConfig.variant);
		connectRoom(room);
		assertArrayEquals(new byte[]{24, 2}, rtm.reliableSent.get(0).data);
		// The host waits until each of the three peers has answered, then sends actions 42 and 43
		// to all of them.
		for (int i = 0; i < 3; i++) receive(new byte[]{24, 2});
		assertFalse(g.bomber.multiplayerSearch);
		assertTrue((Boolean) f(g.bomber, "multiplayer"));
		assertEquals(Arrays.asList("p1", "p2", "p3"), sent(42, false));
		assertEquals(Arrays.asList("p1", "p2", "p3"), sent(43, false));
	}

	/** The select-players result, forwarded by the activity, creates the room with the chosen friend; its game starts. */
	@Test
	public void inviteFriendsCreatesTheRoomFromThePickerResult() {
		signIn();
		h.openApp(1, 0);
		h.tap(595, 273);
		IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
		// The picker is started under request code 10000, and its result is forwarded through the
		// activity with the chosen ids under "players".
		assertEquals(10000, picker.requestCode);
		assertEquals(RealTimeMultiplayer.ACTION_SELECT_OPPONENTS, picker.intent.getAction());
		shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players", new ArrayList<>(Arrays.asList("friend"))));
		idle();
		RoomConfig c = rtm.lastConfig;
		assertEquals(Arrays.asList("friend"), c.invitedPlayerIds);
		assertEquals(2, c.variant);
		// An invited room has no auto-match criteria.
		assertNull(c.autoMatchCriteria);
		assertTrue(g.bomber.multiplayerSearch);
		// The room has two participants, so one handshake completes the setup and action 43 goes
		// to p1 alone.
		connectRoom(new Room("room", Arrays.asList(ps[0], ps[1])));
		receive(new byte[]{24, 2});
		assertEquals(Arrays.asList("p1"), sent(43, false));
	}

	/** A cancelled picker ends Outdoor's search. */
	@Test
	public void cancelledFriendPickerEndsTheSearch() {
		signIn();
		h.openApp(1, 15);
		h.tap(570, 440);
		assertTrue(g.outdoor.multiplayerSearch);
		IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
		shadowOf(act).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(g.outdoor.multiplayerSearch);
		// Cancelling ends the search without creating any room.
		assertTrue(rtm.created.isEmpty());
	}

	/** An invitation that came with the sign-in shows; accept opens Bomber and joins the invited room. */
	@Test
	public void acceptedInvitationOpensBomberAndJoinsTheRoom() {
		Bundle hint = new Bundle();
		// The invitation comes in the sign-in hint with variant 2, so accepting it opens Bomber.
		hint.putParcelable("invitation", new Invitation("inv", 2, part("px", "friend")));
		client.deliverConnected(hint);
		idle();
		h.frame();
		assertTrue(h.main.showInvitation);
		h.tap(240, 324);
		h.loaded(() -> g.app == g.bomber && !g.bomber.loadingAssets);
		// The room is joined only a couple of frames after Bomber has finished loading its assets.
		h.frames(2);
		assertEquals("inv", rtm.joined.get(0).invitationId);
		assertTrue(g.bomber.multiplayerSearch);
	}

	/** Accepted inside a room, the room is left first and the invitation joined once it is gone. */
	@Test
	public void invitationAcceptedInsideARoomLeavesItFirst() {
		signIn();
		h.openApp(1, 15);
		h.tap(660, 440);
		cfg = rtm.lastConfig;
		// The room is created but never connected, so the search is still in the room when the
		// invitation comes.
		cfg.roomUpdateListener.onRoomCreated(0, room);
		idle();
		Games.Invitations.listener.onInvitationReceived(new Invitation("inv", 1, part("px", "friend")));
		idle();
		h.frames(2);
		h.tap(400, 155);
		h.frames(2);
		assertEquals(Arrays.asList("room"), rtm.leftRoomIds);
		// Nothing is joined until the left-room callback confirms that the old room is gone.
		assertTrue(rtm.joined.isEmpty());
		rtm.lastLeaveListener.onLeftRoom(0, "room");
		assertEquals("inv", rtm.joined.get(0).invitationId);
	}

	/** Decline dismisses and declines; a withdrawn invitation disappears, another id's removal does not. */
	@Test
	public void invitationDeclinedOrWithdrawn() {
		signIn();
		Games.Invitations.listener.onInvitationReceived(new Invitation("a", 2, part("px", "friend")));
		idle();
		h.frame();
		h.tap(415, 480);
		assertFalse(h.main.showInvitation);
		assertEquals(Arrays.asList("a"), rtm.declinedInvitationIds);
		// Declining opens no app.
		assertNull(g.app);
		Games.Invitations.listener.onInvitationReceived(new Invitation("b", 1, part("px", "friend")));
		idle();
		// Removing the already dismissed "a" leaves "b" showing. Removing "b" hides it.
		Games.Invitations.listener.onInvitationRemoved("a");
		idle();
		assertTrue(h.main.showInvitation);
		Games.Invitations.listener.onInvitationRemoved("b");
		idle();
		assertFalse(h.main.showInvitation);
	}

	/** Messages reach the open Outdoor through OutdoorEncoding; its moves go to every peer. */
	@Test
	public void outdoorMessagesGoBothWays() {
		startOutdoorGame();
		Object friend = friend(2);
		receive(OutdoorEncoding.encodeMessage(5, 2, -700, 400));
		receive(OutdoorEncoding.encodeMessage(6, 2, 'A', 'l'));
		assertEquals("Al", f(friend, "name"));
		// The friend's bounds take the encoded x of -700, within a tolerance of 1.
		assertEquals(-700, ((com.badlogic.gdx.math.Rectangle) f(friend, "bounds")).x, 1);
		// Earlier unreliable sends are cleared, so only this touch's messages are counted.
		rtm.unreliableSent.clear();
		h.touchDown(55, 50);
		h.frame();
		h.touchUp();
		assertEquals(Arrays.asList("p1", "p2", "p3"), sent(rtm.unreliableSent, 10, true));
		// The touch sends `{10, 0}` unreliably to all three peers.
		assertArrayEquals(new int[]{10, 0}, OutdoorEncoding.decodeMessage(rtm.unreliableSent.get(0).data));
	}

	/** Bomber's peers' moves arrive through BomberEncoding. */
	@Test
	public void bomberMessagesReachThePlayers() {
		startBomberGame();
		receive(BomberEncoding.encodeMessage(51, 1, 'A', 'l'));
		// Action 40 sets player 1's target position rather than moving it at once.
		receive(BomberEncoding.encodeMessage(40, 1, 420, 300));
		Object p1 = bomberPlayer(1);
		assertEquals("Al", f(p1, "name"));
		assertEquals(new com.badlogic.gdx.math.Vector2(420, 300), f(p1, "targetPos"));
	}

	/** A peer who leaves the game is taken out of it and gets no more messages. */
	@Test
	public void peerLeavingIsTakenOutOfTheGame() {
		startBomberGame();
		// p2's status is changed from joined before the callback, so the room as reported shows p2
		// gone.
		ps[2].status = 4;
		cfg.roomStatusUpdateListener.onPeerLeft(room, Arrays.asList("p2"));
		idle();
		assertFalse((Boolean) f(bomberPlayer(2), "active"));
		rtm.reliableSent.clear();
		// Action 57 from p1 draws replies. None of them is an action-44 message to p2.
		receive(BomberEncoding.encodeMessage(57, 1));
		assertFalse(rtm.reliableSent.isEmpty());
		assertEquals(0, sent(44, false).stream().filter("p2"::equals).count());
	}

	/** A peer dropping while a quick match is set up leaves the room quietly and searches again. */
	@Test
	public void peerDroppingDuringSetupSearchesAgain() {
		signIn();
		h.openApp(1, 0);
		h.tap(204, 273);
		cfg = rtm.lastConfig;
		cfg.roomUpdateListener.onRoomCreated(0, room);
		cfg.roomStatusUpdateListener.onConnectedToRoom(room);
		// A peer dropping before the room is connected makes `PvP` leave quietly.
		cfg.roomStatusUpdateListener.onP2PDisconnected("p3");
		assertEquals(Arrays.asList("room"), rtm.leftRoomIds);
		rtm.lastLeaveListener.onLeftRoom(0, "room");
		// The left-room callback starts a second room, so the search continues.
		assertEquals(2, rtm.created.size());
		idle();
		assertTrue(g.bomber.multiplayerSearch);
	}

	/** An achievement is unlocked once; the achievements screen opens after signing in. */
	@Test
	public void achievementUnlockedOnlyOnce() {
		startOutdoorGame();
		Achievements ach = Games.Achievements;
		// Starting the Outdoor game unlocked the achievement once.
		assertEquals(Arrays.asList("ACHIEVEMENT_ID"), ach.unlocked);
		ach.unlocked.clear();
		receive(OutdoorEncoding.encodeMessage(5, 2, 0, 0));
		assertTrue(ach.unlocked.isEmpty());
		// Another peer's arrival unlocks nothing new, because the unlock is remembered in
		// preferences as "unlocked".
		assertEquals("unlocked", h.main.prefs.getString("ACHIEVEMENT_ID"));
	}

	/** The settings' achievements button signs in first, then shows the achievements. */
	@Test
	public void achievementsScreenOpensOnceSignedIn() {
		h.menuButton(4);
		h.seconds(1);
		int requests = client.connectRequests;
		h.tap(340, 256);
		assertEquals(requests + 1, client.connectRequests);
		// Before sign-in completes, no achievements screen is started, only a connect request.
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		signIn();
		IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
		// The achievements screen is started under request code 548786.
		assertEquals(548786, screen.requestCode);
		assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
	}

	/** On the desktop Bomber's buttons ask to sign in, Outdoor shows none, and both rooms keep running. */
	@Test
	public void desktopAsksToSignInAndNothingBreaks() {
		// This plain harness skips the Android proxy, so the rooms run as on the desktop.
		GameHarness d = new GameHarness().startInMainRoom();
		d.openApp(1, 0);
		// The log lines are counted before the taps, so that each Bomber button is shown to add
		// exactly one sign-in request.
		long asked = d.logs.stream().filter(s -> s.contains("sign-in requested")).count();
		d.tap(204, 273);
		d.tap(595, 273);
		assertEquals(asked + 2, d.logs.stream().filter(s -> s.contains("sign-in requested")).count());
		assertFalse(d.main.g.bomber.multiplayerSearch);
		d.seconds(1);
		d.tap(770, 450);
		// Leaving Bomber may take a long while, so the limit here is 2000.
		d.until(() -> d.main.g.app == null && !d.main.g.appTransition.active(), 2000);
		d.openApp(1, 15);
		d.tap(660, 440);
		d.seconds(1);
		// Outdoor has no multiplayer buttons here, so its tap adds no request.
		assertEquals(asked + 2, d.logs.stream().filter(s -> s.contains("sign-in requested")).count());
		assertFalse(d.main.g.outdoor.multiplayerSearch);
	}
}
