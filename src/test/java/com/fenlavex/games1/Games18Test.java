/*
 * Tests six games opened from the games window by reading each running game's fields by name and
 * feeding it taps, drags, held keys or held points one frame at a time. Every test follows the
 * same path: open a slot, play until g.coins rises above coins, check the payment with paid(),
 * then force or wait for the game's end and its restart, and tap the exit button. The helpers hop
 * and stick turn the current game state into one input for the next frame. Frame limits are
 * written as 60 times a number of seconds.
 */
package com.fenlavex.games1;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

/** Frogger, HillClimb, BrickBreaker, GoldMiner, AngryBirds and Pirates played from the games window. */
public class Games18Test extends Base {

	/** Hops and swipes reach a coin on grass or road (7 coins); waiting lets the river scroll the frog away. */
	@Test
	public void frogger() {
		open(18);
		h.until(() -> {
			// Returning false while the game-over screen shows keeps polling without input until
			// the game starts again.
			if (is("gameOver")) return false;
			if (!is("started")) h.tap(240, 400);
			// While a hop is under way only a frame passes, so no second hop is queued in
			// mid-move.
			if (is("moving")) h.frame();
			else hop();
			return g.coins > coins;
		}, 60 * 120);
		paid();
		// With no more input the frog stays still until the game ends; the next wait checks that
		// the restart clears both flags.
		h.until(() -> is("gameOver"), 60 * 40);
		h.until(() -> !is("gameOver") && !is("started"), 300);
		exit(443, 660);
	}

	/** One hop toward the nearest coin ahead when the spot is free of traffic and not open water. */
	void hop() {
		// t becomes the target coin, and it stays null when no coin is ahead.
		Circle frog = (Circle) v("frogBounds"), t = null;
		for (Object c : (Array<?>) v("coins")) {
			Circle cb = (Circle) get(c, "bounds");
			// Keeps the lowest coin that is no more than 30 below the frog, which is the nearest
			// one in its row or ahead of it.
			if (cb.y > frog.y - 30 && (t == null || cb.y < t.y)) t = cb;
		}
		// The sideways offset only counts when the target is in the frog's own row, within 30 in
		// y.
		float dx = t == null || Math.abs(t.y - frog.y) > 30 ? 0 : t.x - frog.x;
		// An offset of 30 or more moves the frog 60 sideways and keeps its row. Otherwise it hops
		// 60 up. For example, with the frog at x 240 and a coin in its row at x 300, dx is 60 and
		// nx is 300. With the coin at x 250, dx is 10, so the frog hops up.
		float nx = frog.x + (Math.abs(dx) < 30 ? 0 : Math.signum(dx) * 60), ny = nx == frog.x ? frog.y + 60 : frog.y;
		// A coin in the frog's row and within 30 of it cancels the hop, so the frog waits for it.
		if (nx == frog.x && t != null && Math.abs(t.y - frog.y) < 30) ny = frog.y;
		boolean water = false, floater = false, traffic = false;
		for (Object tr : (Array<?>) v("terrain"))
			water |= get(tr, "texture") == v("waterR") && ny > (Float) get(tr, "posY") && ny < (Float) get(tr, "posY") + 120;
		for (Object o : (Array<?>) v("objects")) {
			Rectangle r = (Rectangle) get(o, "bounds");
			// Only objects whose vertical centre is within 30 of the target row matter.
			if (Math.abs(r.y + r.height / 2 - ny) > 30) continue;
			// A type 1 object carries the frog when nx lies at least 15 inside its ends. Any other
			// object counts as traffic within 140 of either end.
			if ((Integer) get(o, "type") == 1) floater |= nx > r.x + 15 && nx < r.x + r.width - 15;
			else traffic |= nx > r.x - 140 && nx < r.x + r.width + 140;
		}
		// Waits a frame for traffic, for water with nothing afloat, or when there is no move. A
		// tap hops up, and a 40-pixel drag swipes sideways.
		if (traffic || water && !floater || ny == frog.y && nx == frog.x) h.frame();
		else if (nx == frog.x) h.tap(240, 400);
		else h.drag(240, 400, 240 + Math.signum(dx) * 40, 400, 1);
	}

	/** Driving right collects hill coins (2 each); braking on an almost empty tank ends the run once the car stops; it restarts. */
	@Test
	public void hillClimb() {
		open(19);
		assertTrue(land);
		// Holding RIGHT drives the car for as long as the key stays in the set.
		h.input.keys.add(Keys.RIGHT);
		h.until(() -> g.coins > coins, 60 * 60);
		paid();
		h.until(() -> !is("gameOver"), 300);
		set(g.app, "fuel", 0.05f);
		h.input.keys.remove(Keys.RIGHT);
		h.input.keys.add(Keys.LEFT);
		h.until(() -> is("gameOver"), 60 * 40);
		h.input.keys.remove(Keys.LEFT);
		// The restart is recognised by the fuel being back at exactly 1.
		h.until(() -> !is("gameOver") && f("fuel") == 1, 300);
		exit(760, 370);
	}

	/** The paddle keeps the ball up and catches dropped coins (2 each); a lost ball ends the round, which starts again. */
	@Test
	public void brickBreaker() {
		open(20);
		// This first tap starts the ball. The loop then steers the paddle by holding a point at y
		// 150.
		h.tap(240, 150);
		h.until(() -> {
			Circle ball = (Circle) get(((Array<?>) v("ballArray")).first(), "bounds"), t = ball;
			// While the ball rises or is above y 300, the paddle leaves it to chase the lowest
			// coin item still above y 70. Otherwise it follows the ball's x.
			if ((Float) get(((Array<?>) v("ballArray")).first(), "velY") > 0 || ball.y > 300)
				for (Object it : (Array<?>) v("items")) {
					Circle c = (Circle) get(it, "bounds");
					if ((Boolean) get(it, "isCoin") && c.y > 70 && (t == ball || c.y < t.y)) t = c;
				}
			hold(t.x, 150);
			return g.coins > coins;
		}, 60 * 90);
		paid();
		// Letting go stops the paddle so the ball is lost and the round ends.
		release();
		h.until(() -> is("gameOver"), 60 * 20);
		h.until(() -> !is("gameOver") && !is("gameStarted"), 300);
		exit(450, 670);
	}

	/** The hook shot at a stone pulls it up for its value; a second visit loads a fresh field. */
	@Test
	public void goldMiner() {
		open(21);
		h.until(() -> {
			for (Object s : (Array<?>) v("stones")) {
				Circle c = (Circle) get(s, "bound");
				// The hook angle is compared with the direction from the pivot (240, 615) to each
				// stone, shifted by 360. For example, a stone at (240, 400) gives atan2(-215, 0) =
				// -90 degrees, which becomes 270.
				if (Math.abs(MathUtils.atan2(c.y - 615, c.x - 240) * MathUtils.radDeg + 360 - f("angle")) < 2) return true;
			}
			return false;
		}, 600);
		// The tap fires as soon as some stone is within 2 degrees of the hook's line.
		h.tap(240, 400);
		h.until(() -> g.coins > coins, 60 * 20);
		paid();
		exit(443, 660);
		enter(21);
		// A fresh field is checked to hold no more than 15 stones.
		assertTrue(((Array<?>) v("stones")).size <= 15);
		exit(443, 660);
	}

	/** A shot from the slingshot knocks fort parts off the world for coins; the restart button rebuilds the forts. */
	@Test
	public void angryBirds() {
		open(22);
		assertTrue(land);
		// Up to 40 shots are tried, stopping at the first coin.
		for (int i = 0; i < 40 && g.coins == coins; i++) {
			if (is("petLaunched")) {
				// After a shot, the restart button's fade must pass 0.7 before a tap at the
				// slingshot point restarts.
				h.until(() -> f("restartA") > 0.7f, 200);
				h.tap(150, 100);
			}
			// Aims at the top of a fort at 40-60 degrees; the ball weighs 0.3 * pi * 0.5^2 kg.
			Body top = null;
			for (Object p : (Array<?>) v("parts")) {
				Body b = (Body) get(p, "body");
				// Keeps the highest fort body as the target.
				if (top == null || b.getPosition().y > top.getPosition().y) top = b;
			}
			// The slingshot sits at x 5 and at 100/30 metres, so the target is 0.5 above the
			// body's centre. The launch angle cycles 40, 45, 50, 55, 60 degrees.
			float dx = top.getPosition().x - 5, dy = top.getPosition().y + 0.5f - 100 / 30f, th = (40 + 5 * (i % 5)) * MathUtils.degRad;
			// Launch speed comes from the projectile range formula with gravity 10. For dx 10, dy
			// 0 and 45 degrees, v^2 = 10 * 100 / (2 * 0.5 * 10) = 100, so v is 10.
			float v = (float) Math.sqrt(10 * dx * dx / (2 * Math.cos(th) * Math.cos(th) * (dx * Math.tan(th) - dy)));
			// Speed times the ball's mass times 15 gives the pull length in pixels. A speed of 10
			// gives about 35 pixels.
			float j = v * 0.3f * MathUtils.PI * 0.25f * 15;
			// The pull goes opposite to the shot, from the slingshot point over 3 steps.
			h.drag(150, 100, 150 - j * MathUtils.cos(th), 100 - j * MathUtils.sin(th), 3);
			soon(() -> g.coins > coins, 60 * 4);
		}
		paid();
		h.until(() -> f("restartA") > 0.7f, 200);
		h.tap(150, 100);
		assertFalse(is("petLaunched"));
		exit(760, 370);
	}

	/** Shots at debris pay a coin; sailing into a pirate ship sinks the run, which starts again. */
	@Test
	public void pirates() {
		open(23);
		assertTrue(land);
		h.until(() -> {
			Vector2 p = (Vector2) v("playerPos"), t = null;
			for (Object d : (Array<?>) v("debris")) {
				Circle c = (Circle) get(d, "bounds");
				// Targets the nearest piece of debris.
				if (t == null || p.dst(c.x, c.y) < p.dst(t)) t = new Vector2(c.x, c.y);
			}
			// Sails toward the debris while it is farther than 220. Closer than that, the right
			// stick aims the cannon at it.
			stick(t, p.dst(t) > 220);
			return g.coins > coins;
		}, 60 * 60);
		paid();
		h.until(() -> {
			Vector2 p = (Vector2) v("playerPos"), t = null;
			for (Object s : (Array<?>) v("pirates")) {
				Vector2 q = (Vector2) get(s, "pos");
				// The nearest pirate ship becomes the heading, so the player rams it.
				if (t == null || p.dst(q) < p.dst(t)) t = q;
			}
			stick(t, true);
			return is("gameOver");
		}, 60 * 60);
		// Letting go of the stick stops steering so the restart can settle.
		release();
		h.until(() -> !is("gameOver"), 300);
		exit(760, 442);
	}

	/** Holds the left stick (sail) or right stick (shoot) toward world point t. */
	void stick(Vector2 t, boolean sail) {
		Vector2 p = (Vector2) v(sail ? "playerPos" : "cannonPos");
		// The angle is taken from the player for sailing or from the cannon for shooting.
		float a = MathUtils.atan2(t.y - p.y, t.x - p.x);
		// Holds a point 50 pixels from the chosen stick's centre, (100, 90) or (700, 90). A target
		// straight to the right gives (150, 90) for sailing.
		hold((sail ? 100 : 700) + 50 * MathUtils.cos(a), 90 + 50 * MathUtils.sin(a));
	}
}
