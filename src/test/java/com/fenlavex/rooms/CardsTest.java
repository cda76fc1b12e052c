/*
 * Exercises the Cards room's pack flow: drawing a free pack, paging to the drawn card, dragging it
 * into its slot, and buying a pack once the free ones are gone. State is read and set through
 * reflection on the room, and RoomBase.drawAndOpen does the tap and the swipe.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;
import static com.fenlavex.GameHarness.set;

import java.util.Arrays;

import org.junit.Test;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

public class CardsTest extends RoomBase {
	Object room;

	/** Three free packs; a swipe opens one; the card placed in its slot on its own page gives +50 exp. */
	@Test
	public void drawOpenPlace() {
		open(5);
		room = g.cards;
		assertEquals(3, get(room, "cardsAvailable"));
		// Fixing the seed before the draw makes cardBeingPlaced the same on every run.
		MathUtils.random.setSeed(5);
		drawAndOpen();
		assertEquals(2, get(room, "cardsAvailable"));
		int c = (Integer) get(room, "cardBeingPlaced");
		float exp = (Float) get(g.stats, "experience");
		// Cards sit nine to a page, so card c is on page c / 9 in slot c % 9. For example, card 20
		// is page 2, slot 2, reached with two swipes.
		for (int p = 0; p < c / 9; p++) {
			h.drag(400, 550, 100, 550, 6);
			h.seconds(1.5f);
		}
		assertEquals(c / 9, get(room, "page"));
		Rectangle r = ((Rectangle[]) get(room, "placeCardRect"))[c % 9];
		// Drags from where the drawn card rests to the centre of its slot rectangle.
		h.drag(417, 60, r.x + r.width / 2, r.y + r.height / 2, 10);
		assertTrue(((boolean[]) get(room, "cardObtained"))[c]);
		assertEquals(exp + 50, (Float) get(g.stats, "experience"), 0.01f);
		assertEquals(-1, get(room, "cardBeingPlaced"));
		exit(432, 660);
	}

	/** With no free pack a pack costs 850: refused with 849 coins or with every card owned; bought it brings the one missing. */
	@Test
	public void buyPack() {
		open(5);
		room = g.cards;
		set(room, "cardsAvailable", 0);
		g.coins = 849;
		h.tap(50, 60);
		assertFalse((Boolean) call(get(room, "spine"), "active"));
		boolean[] owned = (boolean[]) get(room, "cardObtained");
		Arrays.fill(owned, true);
		g.coins = 900;
		h.tap(50, 60);
		// With every card owned the tap charges nothing, even though 900 covers the 850 price.
		assertEquals(900, g.coins);
		assertFalse((Boolean) call(get(room, "spine"), "active"));
		owned[20] = false;
		drawAndOpen();
		assertEquals(50, g.coins);
		// 900 - 850 = 50, and card 20 is the only one not owned, so it is the one drawn.
		assertEquals(20, get(room, "cardBeingPlaced"));
	}
}
