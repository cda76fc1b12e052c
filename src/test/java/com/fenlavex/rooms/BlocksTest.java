/*
 * Drives the Blocks room (slot 7) with GameHarness input and checks its state by reading fields
 * reflectively. It places shapes from a paged side menu, drags a placed body, pans the camera,
 * paints and resets, and checks the rules for drops over the menu and for the floor. Each test
 * opens a fresh harness through RoomBase.open, so no state carries over from one test to the next.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;

import org.junit.Test;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

public class BlocksTest extends RoomBase {
	/** Place shapes from the side menu (two pages), drag one, pan, paint, reset. */
	@Test
	public void placeDragPanPaintReset() {
		open(7);
		Object room = g.app;
		// blocks is the room's live Array, so its size reflects later placements and the reset
		// without being fetched again.
		Array<?> blocks = (Array<?>) get(room, "blocks");
		h.drag(50, 305, 400, 250, 8);
		h.tap(50, 27);
		h.drag(50, 205, 600, 250, 8);
		h.tap(50, 382);
		assertEquals(0, get(room, "blockMenu"));
		assertEquals(2, blocks.size);
		assertEquals(4, get(blocks.get(1), "shape"));
		h.seconds(3);
		OrthographicCamera cam = (OrthographicCamera) get(room, "cam");
		Body body = (Body) get(blocks.get(0), "body");
		Vector2 at = body.getPosition().cpy();
		// Projects the body's world position into the 800x480 screen space the harness taps use,
		// so the drag starts on the block itself.
		Vector3 s = cam.project(new Vector3(at.x, at.y, 0), 0, 0, 800, 480);
		h.drag(s.x, s.y, s.x + 100, s.y + 100, 20);
		// The block must follow the drag by more than 5 world units on x; a drag that missed it
		// would leave x near at.x.
		assertTrue(body.getPosition().x > at.x + 5);
		h.seconds(3);
		float camX = cam.position.x;
		h.drag(700, 450, 400, 450, 6);
		assertTrue(cam.position.x > camX + 20);
		h.tap(149, 369);
		h.seconds(1);
		h.tap(149, 235);
		h.drag(50, 305, 400, 250, 8);
		// The block placed after the painting taps must hold the very GUY_CLRS object as its
		// colour, so assertSame checks identity, not equal values.
		assertSame(get(room, "GUY_CLRS"), get(blocks.get(2), "color"));
		h.tap(752, 303);
		assertEquals(0, blocks.size);
		exit(752, 383);
	}

	/** A shape let go over the menu is not placed; the menu wraps from the first page to the last; the floor cannot be dragged. */
	@Test
	public void menuAndFloorRules() {
		open(7);
		Object room = g.app;
		h.drag(50, 305, 80, 200, 6);
		assertEquals(0, ((Array<?>) get(room, "blocks")).size);
		h.tap(50, 382);
		assertEquals(2, get(room, "blockMenu"));
		h.touchDown(400, 10);
		h.frame();
		// A touch at the top of the screen, where the floor lies, must pick no body and create no
		// mouse joint.
		assertNull(get(room, "hitBody"));
		assertNull(get(room, "mouseJoint"));
		h.touchUp();
		h.frame();
		// -1 makes exit press BACK instead of tapping.
		exit(-1, 0);
	}
}
