/*
 * Runs as a three-phase state machine that update advances each frame. FADE_OUT raises alpha to
 * full black and calls the listener with the reference given to start. BLACKOUT counts down, and
 * FADE_IN lowers alpha until reset ends the transition. draw paints the black overlay at the
 * current alpha, and active() and started() both report whether it runs.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;
import com.fenlavex.bear.Game;
import com.fenlavex.interfaces.TransitionListener;

/**
 * Fades the screen to black at speed alpha per second, calls the listener once fully black, holds
 * the blackout for blackoutDuration seconds and then fades back.
 */
public class Transition extends BaseClass {

	static final int FADE_OUT = 0, BLACKOUT = 1, FADE_IN = 2;

	TransitionListener listener;
	float speed = 1, blackoutDuration = 0.5f, blackoutT, alpha;
	int reference, phase;
	boolean active;

	public Transition(Game game) {
		super(game);
	}

	public Transition(Game game, TransitionListener listener) {
		super(game);
		this.listener = listener;
	}

	public void setListener(TransitionListener listener) {
		this.listener = listener;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setBlackoutDuration(float duration) {
		blackoutDuration = duration;
	}

	public void start() {
		start(0);
	}

	/**
	 * A start while fading out is ignored, so repeated calls do not restart the fade; one after the
	 * listener has run fades back to black from where it is.
	 */
	public void start(int reference) {
		// Only a start during FADE_OUT is ignored; in BLACKOUT or FADE_IN the current alpha is
		// kept, so from 0.4 it darkens again and calls the listener a second time with the new
		// reference.
		if (!active || phase != FADE_OUT) {
			if (!active) alpha = 0;
			this.reference = reference;
			active = true;
			phase = FADE_OUT;
		}
	}

	public void reset() {
		active = false;
		phase = FADE_OUT;
		alpha = 0;
	}

	public boolean active() {
		return active;
	}

	public boolean started() {
		return active;
	}

	public void update(float delta) {
		if (!active) return;
		switch (phase) {
		case FADE_OUT:
			// With speed 1 a fade takes one second: 60 frames of 1/60 s.
			alpha += delta * speed;
			if (alpha >= 1) {
				alpha = 1;
				phase = BLACKOUT;
				blackoutT = blackoutDuration;
				// The listener runs on the frame the screen turns fully black, before the blackout
				// begins.
				if (listener != null) listener.transitionDone(reference);
			}
			break;
		case BLACKOUT:
			blackoutT -= delta;
			if (blackoutT <= 0) phase = FADE_IN;
			break;
		case FADE_IN:
			alpha -= delta * speed;
			if (alpha <= 0) reset();
			break;
		}
	}

	/** Begins and ends the batch itself; nothing is drawn while the screen is clear. */
	public void draw() {
		if (alpha > 0) {
			// The screen space of the current orientation; apps that draw no loading screen keep it.
			b.getProjectionMatrix().setToOrtho2D(0, 0, m.portrait ? 480 : 800, m.portrait ? 800 : 480);
			b.begin();
			m.drawOverlay(Color.BLACK, alpha);
			b.end();
		}
	}
}
