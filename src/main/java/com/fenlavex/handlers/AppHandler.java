/*
 * Abstract base for app handlers. The constructor copies the Game's shared references (b, a, m,
 * prefs, communicator) into public fields, and each subclass supplies the update, draw, dispose,
 * load and leave methods.
 */
package com.fenlavex.handlers;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Main;
import com.fenlavex.interfaces.Communicator;
import com.fenlavex.utils.Assets;

public abstract class AppHandler extends Object {
	
	public boolean loadingAssets, landscape;
	public float loadingProgress;
	public SpriteBatch b;
	public Assets a;
	public Game g;
	public Main m;
	public Preferences prefs;
	public Communicator communicator;
	
	public abstract void update(float delta);
	public abstract void draw();
	public abstract void dispose();
	public abstract void load();
	public abstract void leave();
	
	/**
	 * game and its fields must already be set, since they are read here once and not refreshed.
	 */
	public AppHandler(Game game) {
		this.g = game;
		this.b = game.b;
		this.a = game.a;
		this.m = game.m;
		this.prefs = game.prefs;
		this.communicator = game.communicator;
	}
}
