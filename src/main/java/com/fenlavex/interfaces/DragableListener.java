/*
 * Implemented by whatever a DragableObject should tell about a drop.
 */
package com.fenlavex.interfaces;

public interface DragableListener {
	/** Called once when a dragged object is let go; x and y are where it was dropped. */
	void releasedObject(float x, float y);
}
