/*
 * Moves between the three rooms by tab taps through Care.room and by flings sent straight to the
 * GestureDetector listener behind the current input processor, then reads mainRoom.room. The
 * fridge case checks that an open fridge blocks the change.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.input.GestureDetector;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class RoomChangeTest {
	/** A fling as the room's GestureDetector reports it, in pixels per second. */
	static void fling(GameHarness h, float vx) {
		((GestureDetector.GestureListener) Care.get(h.input.processor, "listener")).fling(vx, 0, 0);
		h.seconds(1.2f);
	}

	/** The three tabs and a fling left or right change the room. */
	@Test
	public void tabsAndFlingsChangeTheRoom() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		Care.room(h, 2);
		assertEquals(2, g.mainRoom.room);
		Care.room(h, 1);
		assertEquals(1, g.mainRoom.room);
		fling(h, -2000);
		assertEquals(2, g.mainRoom.room);
		// A negative velocity moves to the next room; room 2 has no next room, so the bear stays
		// there.
		fling(h, -2000);
		assertEquals(2, g.mainRoom.room);
		fling(h, 2000);
		fling(h, 2000);
		assertEquals(0, g.mainRoom.room);
		// A fling at 500 changes nothing while 2000 does, so the speed needed lies between them.
		fling(h, -500);
		assertEquals(0, g.mainRoom.room);
	}

	/** The room stays while the fridge is open. */
	@Test
	public void noRoomChangeWhileTheFridgeIsOpen() {
		GameHarness h = new GameHarness().startInMainRoom();
		FeedTest.fridge(h);
		Care.room(h, 1);
		assertEquals(0, h.main.g.mainRoom.room);
	}
}
