/*
 * Gives game objects shared references to the game, main, sprite batch, assets, communicator and
 * preferences, copied once from the object passed to the constructor. It also holds per-object
 * position, frame delta and touch flags for subclasses.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Main;
import com.fenlavex.interfaces.Communicator;

public class BaseClass {
	
	protected float x;
	protected float y;
	protected float delta;
	
	protected boolean isTouched;
	protected boolean justTouched;
	
	protected Game g;
	protected Main m;
	protected SpriteBatch b;
	protected Communicator communicator;
	protected Assets a;
	protected Preferences prefs;
	
	protected BaseClass(Game g) {
		this.g = g;
		m = g.m;
		b = g.b;
		communicator = g.communicator;
		a = g.a;
		prefs = g.prefs;
	}
	
	/**
	 * With this constructor g stays null, so subclasses built from Main must not use g.
	 */
	protected BaseClass(Main m) {
		this.m = m;
		b = m.b;
		a = m.a;
		communicator = m.communicator;
		prefs = m.prefs;
	}
	
}
