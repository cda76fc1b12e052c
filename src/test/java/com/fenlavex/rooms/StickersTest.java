/*
 * Exercises the Stickers room's pack flow the same way as the Cards tests. A seeded free pack is
 * opened, the drawn sticker is carried to its slot on its own page, and a pack is bought once the
 * free ones are gone. The room's fields are read and set by reflection.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;
import static com.fenlavex.GameHarness.set;

import java.util.Arrays;

import org.junit.Test;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

public class StickersTest extends RoomBase {
	Object room;

	/** Three free packs; a swipe opens one; the sticker placed on its own page's slot gives +50 exp. */
	@Test
	public void drawOpenPlace() {
		open(2);
		room = g.stickers;
		assertEquals(3, get(room, "stickersAvailable"));
		// Fixing the seed before the draw makes stickerBeingPlaced the same on every run.
		MathUtils.random.setSeed(5);
		drawAndOpen();
		assertEquals(2, get(room, "stickersAvailable"));
		int s = (Integer) get(room, "stickerBeingPlaced");
		float exp = (Float) get(g.stats, "experience");
		// Stickers sit seven to a page, so sticker 20 is on page 2 (20 / 7) in slot 6 (20 % 7),
		// two swipes away.
		for (int p = 0; p < s / 7; p++) {
			h.drag(400, 550, 100, 550, 6);
			h.seconds(1.5f);
		}
		assertEquals(s / 7, get(room, "page"));
		// pageBounds is indexed first by page, then by slot on that page.
		Rectangle r = ((Rectangle[][]) get(room, "pageBounds"))[s / 7][s % 7];
		h.drag(417, 60, r.x + r.width / 2, r.y + r.height / 2, 10);
		assertTrue(((boolean[]) get(room, "stickerObtained"))[s]);
		assertEquals(exp + 50, (Float) get(g.stats, "experience"), 0.01f);
		assertEquals(-1, get(room, "stickerBeingPlaced"));
		exit(432, 660);
	}

	/** With no free pack a pack costs 850: refused with 849 coins or with every sticker owned; bought it brings the one missing. */
	@Test
	public void buyPack() {
		open(2);
		room = g.stickers;
		set(room, "stickersAvailable", 0);
		g.coins = 849;
		h.tap(50, 60);
		// A pack refused for 849 coins never starts the spine animation.
		assertFalse((Boolean) call(get(room, "spine"), "active"));
		boolean[] owned = (boolean[]) get(room, "stickerObtained");
		Arrays.fill(owned, true);
		g.coins = 900;
		h.tap(50, 60);
		assertEquals(900, g.coins);
		assertFalse((Boolean) call(get(room, "spine"), "active"));
		owned[20] = false;
		drawAndOpen();
		// 900 - 850 = 50, and sticker 20, the only one not owned, is the one drawn.
		assertEquals(50, g.coins);
		assertEquals(20, get(room, "stickerBeingPlaced"));
	}
}
