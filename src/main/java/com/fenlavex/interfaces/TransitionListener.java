/*
 * One listener can serve several transitions by switching on the reference.
 */
package com.fenlavex.interfaces;

public interface TransitionListener {
	/** Called once the screen is fully black; reference is the value given to Transition.start. */
	void transitionDone(int reference);
}
