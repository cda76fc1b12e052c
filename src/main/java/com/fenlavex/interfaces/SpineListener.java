/*
 * Implemented to receive the event names SpineObject forwards from its animation.
 */
package com.fenlavex.interfaces;

public interface SpineListener {
	/** Called with the name of each spine event the playing animation fires. */
	void onEvent(String name);
}
