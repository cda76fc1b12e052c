/*
 * Tests six more games from the games window, reading each running game's fields by name and
 * steering it with held points and taps until it pays. It then drives the game into its losing
 * case and checks the state its restart leaves. The helpers steer, orbitGap and aim reduce the
 * live game state to a lane or an angle that the tests wait on before acting.
 */
package com.fenlavex.games1;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/** Cars, Planets, SliceFruit, Timber, Stick and BeachJump played from the games window. */
public class Games6Test extends Base {

	/** Cars passed in another lane pay 2 coins; steering into one crashes and the road starts over. */
	@Test
	public void cars() {
		open(6);
		h.until(() -> {
			steer(false);
			return g.coins > coins;
		}, 60 * 30);
		paid();
		h.until(() -> {
			steer(true);
			// crashT above zero marks the crash, and the next wait expects it to count back down
			// to zero.
			return f("crashT") > 0;
		}, 60 * 30);
		release();
		h.until(() -> f("crashT") <= 0, 200);
		// The restart clears every car from the road.
		assertEquals(0, ((Array<?>) v("cars")).size);
		exit(443, 632);
	}

	/** Holds the lane of the nearest car coming up (into it), or the first lane clear of them. */
	void steer(boolean into) {
		// These are the x centres of the three lanes.
		float[] lanes = {86, 240, 394};
		boolean[] used = new boolean[3];
		float near = -1, nearY = -999;
		for (Object c : (Array<?>) v("cars")) {
			float y = (Float) get(c, "carY"), x = (Float) get(c, "carX");
			// Cars above y 640 mark their lane as taken. Lanes are split at x 100 and x 300.
			if (y < 640) used[x < 100 ? 0 : x > 300 ? 2 : 1] = true;
			// The car coming up is the one with the highest y still below 400.
			if (y < 400 && y > nearY) {
				nearY = y;
				near = x;
			}
		}
		float t = f("carX");
		// With no such car, near stays -1 and the bear keeps its lane.
		if (into) t = near < 0 ? t : near;
		else for (int i = 0; i < 3; i++) if (!used[i]) { t = lanes[i]; if (Math.abs(t - f("carX")) < 160) break; }
		hold(t, 300);
	}

	/** A planet thrown into a gap of the orbit pays a coin; one thrown into a planet restarts the level. */
	@Test
	public void planets() {
		open(7);
		// Throws only with more than 40 degrees of clear orbit, then later with under 6 degrees to
		// hit a planet.
		h.until(() -> orbitGap() > 40, 600);
		h.tap(240, 600);
		h.until(() -> g.coins > coins, 60);
		paid();
		h.until(() -> orbitGap() < 6, 600);
		h.tap(240, 600);
		h.until(() -> is("gameOver"), 60);
		h.until(() -> !is("gameOver"), 300);
		// A restarted level has 8 planets again.
		assertEquals(8, ((Array<?>) v("planets")).size);
		exit(443, 632);
	}

	/** Degrees between the throw point and the nearest orbiting planet when a throw would arrive. */
	float orbitGap() {
		float min = 360;
		for (Object p : (Array<?>) v("planets"))
			if ((Boolean) get(p, "inOrbit")) {
				// Each planet's angle is projected a quarter second ahead and shifted 90 degrees,
				// so a gap of 0 means a planet at the throw point.
				float d = (Float) get(p, "deg") + f("orbitSpd") * 0.25f + 90;
				// Adding 540 keeps a negative remainder positive. Subtracting 180 maps the angle
				// into -180..180. For example, d = 350 gives 890 % 360 = 170, then -10, so the gap
				// is 10.
				min = Math.min(min, Math.abs(((d % 360) + 540) % 360 - 180));
			}
		return min;
	}

	/** Swiping through fruit pays a coin each; swiping a stone restarts with a countdown. */
	@Test
	public void sliceFruit() {
		open(8);
		// A one-element array lets the lambda change the counter.
		int[] n = {0};
		h.until(() -> {
			Vector2 t = null;
			for (Object fr : (Array<?>) v("fruits")) {
				Vector2 p = (Vector2) get(fr, "pos");
				// Before the first coin it targets ordinary fruit. After it, it targets type 4,
				// the stone. The last visible match wins.
				if (((Integer) get(fr, "type") == 4) == (g.coins > coins) && p.y > 60 && p.y < 700 && p.x > 30 && p.x < 450) t = p;
			}
			if (t == null) release();
			else hold(t.x + (n[0]++ % 2 == 0 ? 12 : -12), t.y);
			return is("displayCountDown");
		}, 60 * 90);
		release();
		paid();
		// The countdown starts with the fruit cleared, and the wait checks that new fruit is
		// thrown.
		assertEquals(0, ((Array<?>) v("fruits")).size);
		h.until(() -> ((Array<?>) v("fruits")).size > 0, 300);
		exit(443, 632);
	}

	/** Jumps onto a trunk with a coin pay 5; a jump into a hole drops the bear and the trunks come back. */
	@Test
	public void timber() {
		open(9);
		boolean[] coin = (boolean[]) v("timberCoin"), hole = (boolean[]) v("timberHole");
		for (int i = 0; i < 60 && !is("falling"); i++) {
			// Jumps only once the trunks have settled and no jump or move is pending.
			h.until(() -> f("timberOffset") == 0 && !is("jumping") && f("timberToMove") <= 0, 300);
			// The trunks form a ring of seven, so the next two trunks wrap modulo 7.
			int u = (Integer) v("timberUnderMoy"), n1 = (u + 1) % 7, n2 = (u + 2) % 7;
			// Before the coin, it jumps one trunk unless that is a hole. It also jumps one when n1
			// has a coin, n2 is a hole or n2 has none. After the coin, it jumps into whichever
			// trunk is a hole, or one trunk when neither is. A tap at 120 jumps one and a tap at
			// 360 jumps two.
			boolean one = g.coins > coins ? hole[n1] || !hole[n2] : !hole[n1] && (coin[n1] || hole[n2] || !coin[n2]);
			h.tap(one ? 120 : 360, 81);
			h.until(() -> !is("jumping"), 120);
		}
		paid();
		assertTrue(is("falling"));
		h.until(() -> !is("falling") && f("timberOffset") == 0, 300);
		exit(443, 632);
	}

	/** A stick held to the next pillar pays 5 coins; a short one drops the bear and the run restarts. */
	@Test
	public void stick() {
		open(10);
		h.touchDown(240, 400);
		// The stick grows from x 105 and is let go once it reaches the middle of the next pillar.
		h.until(() -> 105 + f("stickHeight") >= (f("secondPlatform.startX") + f("secondPlatform.endX")) / 2, 200);
		h.touchUp();
		h.until(() -> g.coins > coins, 200);
		paid();
		h.until(() -> !is("reposition") && !is("walking"), 300);
		// A tap with no hold gives a stick too short to reach the pillar.
		h.tap(240, 400);
		h.until(() -> is("gameOver"), 300);
		h.until(() -> !is("gameOver"), 300);
		// The restart puts the bear back at x 51.
		assertEquals(51, f("moyX"), 0);
		exit(443, 632);
	}

	/** A jump to the next ball collects its ring of coins; a jump into the open ends the run. */
	@Test
	public void beachJump() {
		open(11);
		// Ball 1 is the next one to jump to.
		Object next = ((Array<?>) v("balls")).get(1);
		h.until(() -> aim(next) < 3, 600);
		h.tap(240, 500);
		// The pay is checked only once the bear is on that ball.
		h.until(() -> v("moyBall") == next && g.coins > coins, 60 * 20);
		paid();
		h.until(() -> f("yToMoveDown") <= 0, 120);
		h.until(() -> {
			// Waits until every other ball is more than 60 degrees off the heading, so the jump
			// lands in the open.
			for (Object b : (Array<?>) v("balls")) if (b != next && aim(b) < 60) return false;
			return true;
		}, 600);
		h.tap(240, 500);
		h.until(() -> is("gameOver"), 120);
		h.until(() -> !is("gameOver"), 300);
		exit(443, 632);
	}

	/** Degrees between the bear's jump heading and the direction to ball b. */
	float aim(Object ball) {
		Circle to = (Circle) get(ball, "bounds"), moy = (Circle) v("moyBounds");
		// Rotation 0 is taken to point up, so 90 is added before the angle is compared with the
		// direction to the ball. The wrap then works as in orbitGap.
		float d = MathUtils.atan2(to.y - moy.y, to.x - moy.x) * MathUtils.radDeg - f("moyRotation") - 90;
		return Math.abs(((d % 360) + 540) % 360 - 180);
	}
}
