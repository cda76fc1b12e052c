/*
 * Drives the paint app with GameHarness taps and drags at fixed screen points, then checks the
 * result in canvas pixels (read through pixel), files, log lines and preferences. Preferences are
 * read only after h.main.pause().
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class PaintTest {

	/**
	 * RGBA8888 ints, the format Pixmap.getPixel returns, with alpha in the low byte.
	 */
	static final int RED = 0xc83737ff, YELLOW = 0xffdd55ff, WHITE = 0xffffffff;

	/** The canvas pixel under the screen point (x, y). */
	static int pixel(Game g, int x, int y) {
		Pixmap p = GarageTest.get(g.paint, "pixmap");
		// The canvas starts 55 px right of the screen origin, and its y runs the opposite way,
		// with row 0 at screen y 650. For example, screen (200, 300) reads pixmap (145, 350).
		return p.getPixel(x - 55, 650 - y);
	}

	/** Draw in a chosen colour, brush sizes, fill and clear. */
	@Test
	public void drawsWithColoursAndBrushesFillsAndClears() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.openApp(1, 14);
		h.tap(457, 581); // red
		h.drag(150, 300, 300, 300, 15);
		assertEquals(RED, pixel(g, 200, 300));
		assertEquals(RED, pixel(g, 200, 290)); // brush 0 is 15 wide
		h.tap(244, 45); // smallest brush
		h.tap(200, 500);
		assertEquals(RED, pixel(g, 200, 500));
		// 0 is the untouched canvas, not white; clearing below fills it WHITE.
		assertEquals(0, pixel(g, 200, 490));
		h.tap(457, 452); // yellow
		h.tap(341, 46); // fill
		assertEquals(YELLOW, pixel(g, 60, 90));
		h.tap(422, 46); // clear
		assertEquals(WHITE, pixel(g, 200, 300));
		h.main.pause();
		// Both are stored as indices: the smallest brush is 2 and yellow is 3.
		assertEquals(2, h.prefs().getInteger("paintBrush"));
		assertEquals(3, h.prefs().getInteger("currentColor"));
	}

	/** Save a drawing in slot 0, load it back over a cleared canvas, draw on it, and share it. */
	@Test
	public void savesLoadsAndSharesADrawing() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.openApp(1, 14);
		h.tap(457, 581);
		h.tap(200, 300);
		h.tap(25, 600); // save
		h.seconds(1);
		h.tap(139, 466); // slot 0
		assertTrue(Gdx.files.local("bin/img/pixmap0.cim").exists());
		assertTrue(h.logged("Saved drawing!"));
		h.seconds(1);
		h.tap(422, 46);
		assertEquals(WHITE, pixel(g, 200, 300));
		h.tap(25, 520); // load
		h.seconds(1);
		h.tap(139, 466);
		assertEquals(RED, pixel(g, 200, 300));
		h.seconds(1);
		h.tap(200, 400); // a stroke after loading keeps the chosen colour
		assertEquals(RED, pixel(g, 200, 400));
		h.tap(25, 442); // share
		assertTrue(Gdx.files.external("meep/drawing.png").exists());
		assertTrue(h.logged("share \"Share your drawing!\""));
		h.main.pause();
		assertTrue(h.prefs().getBoolean("saveSlotUsed0"));
	}
}
