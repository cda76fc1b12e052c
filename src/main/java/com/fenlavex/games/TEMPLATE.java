/*
 * Provides a bare mini-game screen with the same lifecycle as the full games but no gameplay.
 * load() shows the instruction card and queues music and an atlas; update() polls loading, then
 * runs the transition, the exit button and the instruction card; draw() paints the background, the
 * UI and any game-over overlay. gameOver() starts the Transition, whose listener calls reset()
 * when it ends, and reset() here clears only gameOver, so any added round state must also be
 * cleared there.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.utils.Align;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class TEMPLATE extends AppHandler {

	ShapeRenderer debug;
	boolean justTouched, isTouched;
	float delta, x, y, instrAlpha;
	boolean instructions, gameOver;
	OrthographicCamera cam;
	Sound sound;
	TextureRegion instructionsR, background;
	/**
	 * MUSIC selects the track by number in the music path; WIDTH and HEIGHT set the camera view
	 * that every circle and draw position assumes.
	 */
	static final int WIDTH = 480, HEIGHT = 800, MUSIC = 6;
	Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60), exitCirc = new Circle(443, 660, 34);
	/**
	 * Subfolder under arcade/ from which this game's atlas is loaded.
	 */
	static final String folder = "replace"; 
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	Transition transition;
	AssetManager manager;
	
	public TEMPLATE(final Game g) {
		super(g);
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		
		debug = new ShapeRenderer();
		
		manager = new AssetManager();
		
		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// Nothing but asset polling happens until loading completes.
		if(loadingAssets) {
			updateAssets();
		} else {
			transition.update(delta);
			
			if(justTouched) {
				// Exit counts only after the instruction card has been dismissed.
				if(exitCirc.contains(x, y) && !instructions) {
					leave();
				}
			}
			
			updateInstructions();
		}
		
	}

	@Override
	public void draw() {
		
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		b.disableBlending();
		b.draw(background, 0, 0);
		b.enableBlending();
		
		drawDefaultUI();
		
		drawInstructions();
		
		b.end();
		
		drawGameOver();
	}
	
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		setDebugColor(Color.RED);
		debug.begin(ShapeType.Filled);
			
		debug.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * Keeps the given colour's RGB but fixes alpha at 0.6, so debug shapes are drawn translucent.
	 */
	private void setDebugColor(Color color) {
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}

	void updateInstructions() {
		final float instrAlphSpd = 2;
		if(instructions) {
			if(instrAlpha < 1) {
				instrAlpha += delta * instrAlphSpd;
				if(instrAlpha > 1) instrAlpha = 1;
			}
		}
		
		if(!instructions) {
			if(instrAlpha > 0) {
				instrAlpha -= delta * instrAlphSpd;
				if(instrAlpha < 0) instrAlpha = 0;
			}
		}
		
		// Buttons respond only when the card is almost fully shown (alpha at least 0.95), so a tap
		// during a fade is ignored.
		if(justTouched && instrAlpha >= 0.95f) {
			if(playCirc.contains(x, y)) {
				instructions = false;
			} else if(closeCirc.contains(x, y)) {
				leave();
			}
		}
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * The only round state here; fields added for gameplay need resetting alongside it.
	 */
	void reset() {
		gameOver = false;
	}

	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(true);
		instrAlpha = 1;
		instructions = true;
		
		reset();
		
		loadAssets();
	}
	
	/**
	 * Only queues the files; updateAssets loads them over several frames and reports progress.
	 */
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
	}
	
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// Regions are fetched only once update() reports every queued asset loaded.
		if(manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			background = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			loadingAssets = false;
		}
	}
	
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		// Unloads all assets held by the manager.
		manager.clear();
	}
	
	private void drawGameOver() {
		// The transition is drawn outside the main pass, and the game-over text in a later pass,
		// so the text is on top.
		transition.draw();
		if(gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
			b.end();
		}
	}
	
	void drawDefaultUI() {
		float al = 1 - instrAlpha;
		
		// The exit button's opacity is the inverse of the card's, so it appears as the card fades.
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		
		g.drawCoins(-2, HEIGHT - 635);
	}
	
	void drawInstructions() {
		if(instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Scaling by instrAlpha around the card's centre makes it shrink while fading out.
			b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

}
