// Small replacement for the mdesl swipe library (only what SliceFruit uses), written for this project.
package mdesl.swipe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/**
 * Records the path of the current (or last) drag as window pixels with y up, oldest point first,
 * keeping at most maxInputPoints. A new touch clears it; releasing keeps it so a trail can fade.
 */
public class SwipeHandler extends InputAdapter {

	// Spacing kept between recorded points, and the travel needed before a drag starts a path.
	public float minDistance = 10, initialDistance = 0;

	final int maxInputPoints;
	final Array<Vector2> points = new Array<Vector2>();
	final Vector2 anchor = new Vector2();
	int activePointer = -1;
	boolean started;

	public SwipeHandler(int maxInputPoints) {
		this.maxInputPoints = Math.max(2, maxInputPoints);
	}

	/**
	 * Returns the raw points; the mdesl library's path() gives a smoothed, simplified copy
	 * instead.
	 */
	public Array<Vector2> path() {
		return points;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (activePointer != -1) return false;
		activePointer = pointer;
		started = false;
		points.clear();
		anchor.set(screenX, Gdx.graphics.getHeight() - screenY);
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (pointer != activePointer) return false;
		float x = screenX, y = Gdx.graphics.getHeight() - screenY;
		if (!started) {
			if (anchor.dst(x, y) < initialDistance) return true;
			started = true;
			points.add(new Vector2(anchor));
		}
		if (points.peek().dst(x, y) >= minDistance) {
			// The oldest point is reused for the newest once the path is full.
			Vector2 p = points.size >= maxInputPoints ? points.removeIndex(0) : new Vector2();
			points.add(p.set(x, y));
		}
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (pointer != activePointer) return false;
		activePointer = -1;
		return true;
	}
}
