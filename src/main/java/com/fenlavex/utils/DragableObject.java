/*
 * Moves a draggable item. The owner calls startDraging when a touch picks it up, then update each
 * frame with the touch state. While dragging, the item copies the touch point. The first frame
 * without a touch ends the drag and calls the listener once with the drop point. After that the
 * item slides straight back to its origin and marks itself at origin on arrival.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;
import com.fenlavex.interfaces.DragableListener;

/**
 * Something the player drags: it follows the touch while dragged and, once let go, tells the
 * listener and flies back to its origin at the return speed.
 */
public class DragableObject extends BaseClass {

	/**
	 * minReturnSpeed is a floor: the return uses the larger of the two speeds.
	 */
	float origX, origY, returnSpeed = 1000, minReturnSpeed;
	boolean dragging, active, atOrigin = true;
	DragableListener listener;

	public DragableObject(Game g) {
		super(g);
	}

	public DragableObject(Game g, float x, float y) {
		super(g);
		forcePosition(x, y);
	}

	public void setListener(DragableListener listener) {
		this.listener = listener;
	}

	public void update(float delta, float touchX, float touchY, boolean touched) {
		if (dragging) {
			if (touched) {
				x = touchX;
				y = touchY;
			} else {
				dragging = false;
				if (listener != null) listener.releasedObject(x, y);
			}
		} else if (!atOrigin()) {
			float dst = Vector2.dst(x, y, origX, origY);
			// At speed 1000 and a 0.016 s frame the step is 16 units, so an object 100 units away
			// moves 16 along the line to its origin. When the step covers the distance, including
			// a distance of 0, the object snaps there, so the division below never divides by 0.
			float step = Math.max(returnSpeed, minReturnSpeed) * delta;
			if (step >= dst) {
				x = origX;
				y = origY;
				atOrigin = true;
			} else {
				x += (origX - x) / dst * step;
				y += (origY - y) / dst * step;
			}
		}
	}

	public void startDraging() {
		dragging = true;
		atOrigin = false;
	}

	public boolean draging() {
		return dragging;
	}

	/** Back home and not in use; moving it with setPosition there (a bob) keeps it so. */
	public boolean atOrigin() {
		return atOrigin;
	}

	/** Drops the drag and puts the object back on its origin at once. */
	public void reset() {
		dragging = false;
		// atOrigin is cleared, so the next update finds distance 0, snaps and sets it true again.
		atOrigin = false;
		x = origX;
		y = origY;
	}

	/** Moves both the object and its origin. */
	public void forcePosition(float x, float y) {
		setOrig(x, y);
		setPosition(x, y);
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setOrig(float x, float y) {
		// A new origin always counts as away. The next update carries the object there or, if it
		// is already there, marks it at origin.
		atOrigin = false;
		origX = x;
		origY = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getOrigX() {
		return origX;
	}

	public float getOrigY() {
		return origY;
	}

	public void setReturnSpeed(float speed) {
		returnSpeed = speed;
	}

	public void setMinReturnSpeed(float speed) {
		minReturnSpeed = speed;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Set active, or in use (being dragged). */
	public boolean active() {
		return active || dragging;
	}

	/** The resting shadow grows back whenever the object is not held. */
	public boolean shouldGrowShadow() {
		return !dragging;
	}

	public void draw(TextureRegion r, float scale, float rotation) {
		draw(r, 0, 0, scale, rotation);
	}

	public void draw(TextureRegion r, float offsetX, float offsetY, float scale, float rotation) {
		// The origin defaults to the region's centre, so the object's position is where the middle
		// of r is drawn.
		draw(r, offsetX, offsetY, scale, rotation, a.w(r) / 2f, a.h(r) / 2f);
	}

	/** Draws r with its point (originX, originY) at the object's position plus the offset, scaled and rotated around that point. */
	public void draw(TextureRegion r, float offsetX, float offsetY, float scale, float rotation, float originX, float originY) {
		b.draw(r, x + offsetX - originX, y + offsetY - originY, originX, originY, a.w(r), a.h(r), scale, scale, rotation);
	}
}
