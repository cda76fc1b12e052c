/*
 * Runs a mining mini-game in which a hook swings below a reel, a tap sends it out along its
 * current angle, and any stone it touches is dragged back and paid out as coins. Each update moves
 * the swing, the rope and the stones and then handles the payout. draw renders the scene and also
 * recomputes hookBound from angle and stretch, so the collision checks in the next update use the
 * hook position of the last drawn frame. load must run first: it shows the instructions, lays out
 * stones and queues assets, and update only polls loading until the AssetManager finishes. Stone
 * is an inner class, so stones read and write the shared hook state directly.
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
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class GoldMiner extends AppHandler {
	/**
	 * The field is 480 by 800 in camera units, and MUSIC picks the music file number used in
	 * loadAssets.
	 */
	final static int WIDTH = 480, HEIGHT = 800, MUSIC = 10;
	final static String folder = "gold";

	AssetManager manager;
	
	// All Textures
	TextureRegion backgroundR, instructionsR, bombR,
	hookR, hookClosedR, ropeR, reelR, reelSupportR;
	TextureRegion[]	stoneR = new TextureRegion[6];
	
	// All sounds
	Sound	gripS;

	// Game models
	Stone hookedStone;
	/**
	 * Stones on the field; a stone is removed in the update after its active flag goes false.
	 */
	Array<Stone> stones;
	
	
	Transition transition;
	boolean	gameOver;
	
	// Game UI
	Circle playCirc, closeCirc, exitCirc;
	
	// Misc
	ShapeRenderer debug;
	OrthographicCamera cam;
	/**
	 * Input is copied at the start of each update, so every method sees the same touch sample for
	 * the frame.
	 */
	float x, y, delta;
	boolean	isTouched, justTouched;
	
	// Variables
	boolean	ropeRight, readyToExtend, extendingRope, instructions;
	/**
	 * angle is in degrees, with 270 pointing straight down; stretch is the extra rope length,
	 * where 1 means fully wound; returnMultiplier scales the winding speed and comes from the
	 * hooked stone's type.
	 */
	float angle, stretch, instrAlpha, returnMultiplier;
	Circle hookBound;
	
	/**
	 * When the transition finishes, the field is rebuilt.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	public GoldMiner(Game game) {
		super(game);
		stones = new Array<Stone>();
		// The play and close buttons sit 72 units either side of the centre (x 312 and 168) at y
		// 245, over the instructions panel.
		playCirc = new Circle(WIDTH / 2 + 72, 245, 60);
		closeCirc = new Circle(WIDTH / 2 - 72, 245, 60);
		exitCirc = new Circle(443, 660, 34);
		hookBound = new Circle();
		stretch = 1; angle = 270; returnMultiplier = 200;
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		readyToExtend = true;
		manager = new AssetManager();
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
	}

	/**
	 * Sets back the rope state and lays a new field of 8 to 15 stones.
	 */
	void reset() {
		// angle and ropeRight are left alone, so the swing continues where it was.
		gameOver = false;
		returnMultiplier = 1; stretch = 1;
		readyToExtend = true;
		extendingRope = false;
		stones.clear();
		createStones();
		hookedStone = null;
	}
	
	private void createStones() {
		int stonesToCreate = MathUtils.random(8, 15);
		for(int i = 0; i < stonesToCreate; i++) {
			// Each Stone places itself before it is added, so its overlap check sees only the
			// stones laid earlier.
			stones.add(new Stone());
		}
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		// Until assets finish loading, only the loading progress advances.
		if(loadingAssets) {
			updateAssets();
			return;
		}
		
		final float ANGLE_SPD = 60, ROPE_ANGLE_LIM = 70;
		// The hook swings at 60 degrees per second between 200 and 340 degrees and reverses past
		// either limit; the swing freezes while the rope is out or the instructions show.
		if(readyToExtend && !instructions) {
			if(ropeRight) {
				angle += delta * ANGLE_SPD;
				if(angle > 270 + ROPE_ANGLE_LIM) {
					ropeRight = false;
				}
			}
			else {
				angle -= delta * ANGLE_SPD;
				if(angle < 270 - ROPE_ANGLE_LIM) {
					ropeRight = true;
				}
			}
		}

		if(!instructions && justTouched && readyToExtend) {
			extendingRope = true; readyToExtend = false;
		}
		
		// The loop runs backwards so that removeIndex does not skip the next element; Stone.update
		// also hooks stones and drags the hooked one.
		for(int i = stones.size - 1; i >= 0; i--) {
			Stone s = stones.get(i);
			s.update();
			if(!s.active) {
				stones.removeIndex(i);
			}
		}
		
		// This happens one update after the last stone is paid out, and it lays a fresh field.
		if(stones.size == 0) {
			reset();
		}
		
		
		if(extendingRope) {
			final float ROPE_SPD = 180;
			stretch  = stretch + ROPE_SPD * delta;
			// Extension stops at stretch 550 (HEIGHT - 250), about 3 seconds at 180 per second, or
			// on a catch, or when the hook comes within 10 units of a side edge.
			if(stretch > HEIGHT - 250 || hookedStone != null || hookBound.x < 10 || hookBound.x > 470) {
				extendingRope = false;
			}
		}

		if(!extendingRope && stretch > 1) {
			final float RETURN_SPD = 240;
			// The rope winds at 240 per second times the multiplier: from 550, an empty hook
			// returns in about 2.3 seconds, while a type 4 stone at 0.2 moves 48 per second and
			// takes about 11.4 seconds.
			stretch = stretch - (RETURN_SPD * delta) * returnMultiplier;
			if(stretch <= 1) {
				stretch = 1; 
				returnMultiplier = 1;
				readyToExtend = true;
				if(hookedStone != null) {
					// The player gets value coins, with one flying coin per unit spawned at the
					// stone; the stone is then deactivated so the stone loop drops it.
					int value = hookedStone.value;
					if(value > 0) {
						g.addCoins(value);
						g.playSound(a.coinS);
						for(int i = 0; i < value; i++)
							g.coinArray.add(new Coin(g, hookedStone.bound.x, hookedStone.bound.y, 1f, true));
						}
					hookedStone.active = false;
					hookedStone = null;
				}
			}
		}
		
		transition.update(delta);

		// Exit is ignored while the instructions show; the close button there leaves instead.
		if (justTouched && exitCirc.contains(x, y) && !instructions) {
			leave();
		}
		
		updateInstructions();
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		b.disableBlending();

		b.draw(backgroundR, 0, 0);

		b.enableBlending();
		g.bear.lookAt(hookBound.x, hookBound.y);
		g.bear.setSize(0.45f);
		g.bear.draw(330, 596, delta);

		for (Stone s : stones) {
			s.draw();
		}

		b.draw(reelSupportR, WIDTH / 2 - a.w(reelSupportR) / 2, HEIGHT - 210);

		// The rope rotates about its left middle edge at the reel pivot, and its length grows with
		// stretch so its end follows the hook.
		b.draw(ropeR, WIDTH / 2 - a.h(ropeR)/2, HEIGHT - 185, 0,
				a.h(ropeR) / 2, a.w(ropeR) + stretch - 1 + 25, a.h(ropeR), 1, 1, angle);
		b.draw(reelR, WIDTH / 2 - a.w(reelR) / 2, HEIGHT - 188);
		
		// At angle 270 and stretch 1, dst is 45, so the hook centre lands at (240, 570).
		final float dst = 44 + stretch;
		b.draw(hookedStone == null ? hookR : hookClosedR,
				WIDTH / 2 - a.w(hookR) / 2 - a.h(ropeR)/2 + MathUtils.cosDeg(angle) * dst, 
				HEIGHT - 185 + MathUtils.sinDeg(angle) * dst - a.h(hookR) / 2, a.w(hookR) / 2, a.h(hookR) / 2, 
				a.w(hookR), a.h(hookR), 1, 1, angle);
		// hookBound is refreshed only here, with radius 15.
		hookBound.set(WIDTH / 2 + MathUtils.cosDeg(angle) * dst, HEIGHT - 185 + MathUtils.sinDeg(angle) * dst, 15);

		g.renderFlyingCoins();
		
		// UI
		drawDefaultUI();
		drawInstructions();
		

		b.end();
		// This is called after b.end(), so drawGameOver opens its own b.begin and b.end pair for
		// its text.
		drawGameOver();
	}

	/**
	 * Draws hookBound as a translucent red filled circle in the 480 by 800 field, with GL blending
	 * enabled only for the fill.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.circle(hookBound.x, hookBound.y, hookBound.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * instrAlpha moves toward 1 or 0 at 2 per second, so a full fade takes half a second.
	 */
	void updateInstructions() {
		final float INSTR_ALPH_SPD = 2;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * INSTR_ALPH_SPD;
			if (instrAlpha > 1) {
				instrAlpha = 1;
			}
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * INSTR_ALPH_SPD;
			if (instrAlpha < 0) {
				instrAlpha = 0;
			}
		}

		// The buttons answer only when the panel is at least 95 percent opaque, so taps during the
		// fade-out are ignored.
		if (justTouched && instrAlpha >= 0.95f) {
			if (playCirc.contains(x, y)) {
				instructions = false;
			} else if (closeCirc.contains(x, y)) {
				leave();
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void load() {
		// instructions start fully shown, and the first field exists before the assets arrive.
		g.app = this;
		g.m.setOrientation(true);
		instrAlpha = 1;
		instructions = true;
		reset();
		
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		
		manager.load("arcade/" + folder + "/grip.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// AssetManager.update loads a step and returns true once every queued asset is ready; the
		// regions and sounds are looked up only then.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			bombR = atlas.findRegion("bomb");
			hookR = atlas.findRegion("hook");
			hookClosedR = atlas.findRegion("hookClosed");
			ropeR = atlas.findRegion("rope");
			reelR = atlas.findRegion("reel");
			reelSupportR = atlas.findRegion("reelSupport");

			gripS = manager.get("arcade/" + folder + "/grip.mp3", Sound.class);

			// stoneR has one slot per Stone type, 0 to 5, and Stone.draw indexes it by type.
			Tools.loadArray(atlas, stoneR, "stone");
			
			loadingAssets = false;
		}
	}
	
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		// AssetManager.clear unloads everything it loaded, so the regions and gripS must not be
		// used afterwards.
		manager.clear();
	}

	private void drawGameOver() {
		transition.draw();
		if(gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);

			a.font.draw(b, "Game\nOver", 0, HEIGHT / 2 + 60, WIDTH, 1, true);
			b.end();
		}
	}
	
	void drawDefaultUI() {
		// The exit button fades out as the instructions fade in.
		float al = 1 - instrAlpha;
		b.setColor(1f, 1f, 1f, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}
	
	// Draw instructions
	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);

			// The panel also scales by instrAlpha about its centre, so it grows as it fades in.
			b.draw(instructionsR, WIDTH / 2 + 5 - a.w(instructionsR) / 2, 200,
					a.w(instructionsR) / 2, a.h(instructionsR) / 2, a.w(instructionsR),
					a.h(instructionsR), instrAlpha, instrAlpha, 0);

			b.setColor(1, 1, 1, 1);
		}
	}
	
	/**
	 * A stone with a random type that sets its size, its payout and how slowly it is reeled in.
	 */
	class Stone {
		boolean	active = true;
		Circle	bound = new Circle();

		/**
		 * These arrays are indexed by type; for example, type 4 is 100 units wide, winds at 0.2
		 * and pays 8.
		 */
		final float[]	SIZE = new float[] { 45, 68, 40, 70, 100, 31 };

		final float[]	returnMult = new float[] { 1.2f, 0.3f, 1.2f, 0.3f, 0.2f, 1.2f };
		int[]			stoneValue = { 1, 1, 3, 5, 8, 15 };

		/**
		 * MathUtils.random(4) is inclusive, giving types 0 to 4; type 5 only comes from the 5
		 * percent roll below.
		 */
		int		type = MathUtils.random(4);
		int	value;

		Stone() {
			// Small chance of the most valuable stone
			if(MathUtils.randomBoolean(0.05f)) {
				type = 5;
			}
			value = stoneValue[type];

			// Centres stay at least 35 units from the side and bottom edges and at most y 485, and
			// they are rerolled until clear of every stone already listed.
			float posX = MathUtils.random(35f, WIDTH - 35f), posY = MathUtils.random(35f, 485f);
			bound.set(posX, posY, SIZE[type] / 2);

			while (overlapsOtherStone()) {
				posX = MathUtils.random(35f, WIDTH - 35f); posY = MathUtils.random(35f, 485f);
				bound.set(posX, posY, SIZE[type] / 2);
			}
		}

		private boolean overlapsOtherStone() {
			for (int i = 0; i < stones.size; i++) {
				Stone s = stones.get(i);
				if (s != this) {
					if (Intersector.overlaps(bound, s.bound)) {
						return true;
					}
				}
			}
			return false;
		}

		void update() {
			if (active) {
				// Only one stone is hooked at a time, and it is the first overlapping one met in
				// the backward pass of update.
				if (hookedStone == null) {
					if (Intersector.overlaps(bound, hookBound)) {
						hookedStone = this;
						g.playSound(gripS, 1f);
						returnMultiplier = returnMult[type];
					}
				}
			}
			// The hooked stone's centre sits radius minus 9 units beyond the hook centre (35 +
			// radius versus 44).
			final float DST = 35 + stretch + bound.radius;

			if (hookedStone == this) {
				bound.x = WIDTH / 2 + MathUtils.cosDeg(angle) * DST;
				bound.y = HEIGHT - 185 + MathUtils.sinDeg(angle) * DST;
			}
		}

		void draw() {
			m.drawTexture(stoneR[type], bound.x, bound.y, false, false, 1, 0);
		}
	}
}
