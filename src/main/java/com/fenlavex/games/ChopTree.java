/*
 * A tree-chopping minigame screen that queues its assets, polls them until they are loaded, then
 * runs rounds in which each tap on the left or right half of the screen chops the trunk. Five log
 * segments sit 130 units apart. A chop either ends the round, when the chopper's side matches the
 * bottom log's twig, or slides every log down a slot, moves the lowest one to the top, adds score
 * and throws debris. The game-over state starts a Transition whose listener calls reset, so a
 * fresh round begins once the transition finishes.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class ChopTree extends AppHandler {
	
	OrthographicCamera cam;
	/**
	 * Per-log state by index: treeY is the drawn bottom edge, treeTargetY is where the log is
	 * sliding to, and twig is 0 for none, 1 for a twig on the right (drawn at x 300) or 2 for a
	 * twig on the left (mirrored from x 180).
	 */
	float[] treeY = new float[5];
	float[] treeTargetY = new float[5];
	int twig[] = new int[5];
	boolean gameStarted, gameOver, chopperRightSide, instructions,
	nextHasTwig;
	int score, currentLog, record;
	Random gen = new Random();
	/**
	 * gameT is the remaining time in seconds, capped at GAME_T_START; chopT keeps the swung axe
	 * frame visible and whiteOverlayT drives the timer-bar flash.
	 */
	float x, y, delta, chopT, gameT,
	whiteOverlayT, instrAlpha;
	boolean isTouched, justTouched;
	static final float GAME_T_START=3f;

	static final String folder = "chopTree";

	static final int MUSIC = 3;

	static final int WIDTH = 480;
	static final int HEIGHT = 800;


	Array<Debris> debris;

	AssetManager manager;
	TextureRegion backgroundR, twigR, axeR, axeSwungR, treeR, rootR,
	timerR, barR, instructionsR, debrisR[];
	Sound breakS, ouchS;

	// COLLISON CIRCLES
	Circle playCirc, closeCirc, exitCirc;

	// DEBUG
	ShapeRenderer debug;

	Transition transition;

	TransitionListener listener = new TransitionListener() {

		@Override
		public void transitionDone(int reference) {
			reset();

		}

	};

	public ChopTree(Game game) {
		super(game);

		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);

		debrisR = new TextureRegion[4];
		debris = new Array<Debris>();
		// Hit areas in camera units (480 by 800): play and close for the instruction panel, and
		// the exit button.
		playCirc = new Circle(312, 245, 60);
		closeCirc = new Circle(168, 245, 60);
		exitCirc = new Circle(443, 660, 34);

		debug = new ShapeRenderer();
		manager = new AssetManager();
		
		record = game.prefs.getInteger("timber_record");
		
		transition = new Transition(game);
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

		// While assets are still loading, only the asset manager is polled and no game logic runs.
		if (loadingAssets) {
			updateAssets();
		} else {

			transition.update(delta);

			if (justTouched) {
				if (exitCirc.contains(x, y) && !instructions) {
					leave();
				}
			}
			if (!gameOver) {
				// The timer drains only after the first chop and once the instructions are gone,
				// so the player cannot lose before starting.
				if(!instructions && gameStarted){
					gameT-=delta;
					if(gameT<=0){
						gameOver();
					}
				}
				// Iterates backwards so that removeIndex does not skip the element that shifts
				// into the freed slot.
				for (int i = debris.size - 1; i >= 0; i--) {
					Debris d = debris.get(i);
					d.update();
					if (!d.active)
						debris.removeIndex(i);
				}

				// Logs fall at 930 units per second and snap to their target, so a 130-unit drop
				// takes about 0.14 s and never overshoots.
				for (int i = 0; i < 5; i++) {
					if (treeY[i] > treeTargetY[i]) {
						treeY[i] -= 930 * delta;
						if (treeY[i] < treeTargetY[i]) {
							treeY[i] = treeTargetY[i];
						}
					}
				}
				whiteOverlayT-=delta;

				chopT-=delta;
				// Any tap outside the exit button starts the clock, but only taps between y 120
				// and 700 chop. A tap with x below 240 chops from the left.
				if (justTouched && !exitCirc.contains(x, y) && !instructions) {
					gameStarted=true;
					if (y > 120 && y < 700) {
						if (x < 240) {
							chop(false);
						} else {
							chop(true);
						}
					}

				}
				// This runs after the chop check, so the tap that dismisses the instructions is
				// not also counted as a chop.
				updateInstructions();

			}

		}
	}

	/**
	 * Each chop adds 0.25 s, up to 3 s. The twig is tested twice: first on currentLog as it
	 * stands, then on the log that lands in the bottom slot (target 182) after the shift. For
	 * example, after reset the targets are 182..702; one chop gives 52, 182, ..., 572, so index 1
	 * becomes currentLog and index 0 is moved to the top.
	 */
	void chop(boolean rightSide) {
		chopperRightSide= rightSide;
		chopT=0.1f;
		whiteOverlayT=0.2f;
		gameT+=0.25f;
		if(gameT>GAME_T_START){
			gameT=GAME_T_START;
		}
		// chopper stands on the side of the current log's twig
		if (twig[currentLog] == 1 && rightSide || twig[currentLog] == 2
				&& !rightSide) {
			g.playSound(ouchS);
			gameOver();
		} else {
			for (int i = 0; i < 5; i++) {
				treeTargetY[i] -= 130;
				// Targets always stay at 182 plus a multiple of 130, so this exact float
				// comparison holds.
				if (treeTargetY[i] == 182) {
					currentLog = i;
				}
				if (treeTargetY[i] < 182) {
					// The recycled log starts at 832 and slides to 702, so it drops in from above
					// the screen. nextHasTwig alternates, giving bare and twigged logs in turn.
					treeY[i] = 832;
					treeTargetY[i] = 702;
					if (nextHasTwig) {
						twig[i] = gen.nextInt(2) + 1;
					} else {
						twig[i] = 0;
					}
					nextHasTwig = !nextHasTwig;
				}
			}
			if (twig[currentLog] == 1 && rightSide
					|| twig[currentLog] == 2 && !rightSide) {
				g.playSound(ouchS);
				gameOver();
			} else {
				g.playSound(breakS, 0.8f);
				addScore(2);
				createDebris();
			}
		}
	}

	/**
	 * Both pieces spawn at the base of the trunk; each picks its own random direction.
	 */
	private void createDebris() {
		for (int i = 0; i < 2; i++) {
			debris.add(new Debris(240, 280));
		}
	}
	

	void addScore(int score) {
		this.score += score;
		g.addCoins(score);
	}

	@Override
	public void draw() {

		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background is opaque, so blending is turned off for it and turned back on for
		// everything drawn after it.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		for (int i = 0; i < 5; i++) {
			if (twig[i] == 1) {
				b.draw(twigR, 300, (int) (treeY[i] + 20));
			} else if (twig[i] == 2) {
				b.draw(twigR, 180, (int) (treeY[i] + 20), -a.w(twigR),
						a.h(twigR));
			}
			b.draw(treeR, 240 - a.w(treeR) / 2, (int) treeY[i]);
		}
		// Axe
		if (chopperRightSide) {
			// The right-side axe is mirrored with a negative width from x 465. The swung frame
			// shows for 0.1 s after a chop.
			b.draw(chopT>0 ? axeSwungR : axeR, 465, 140, -a.w(axeSwungR), a.h(axeSwungR));
		} else {
			b.draw(chopT>0 ? axeSwungR : axeR, 15, 140, a.w(axeSwungR), a.h(axeSwungR));

		}
		m.drawTexture(rootR, 230, 137);
		for (Debris d : debris) {
			d.draw();
		}
		m.drawTexture(timerR, 240, 70);
		//Timer til he runs out
		b.draw(barR, 240 - a.w(barR) / 2, 66, a.w(barR)*gameT/GAME_T_START, a.h(barR));
		if(whiteOverlayT>0){
			// A chop sets whiteOverlayT to 0.2, giving an alpha of 0.6 that fades to 0; negative
			// values are not drawn.
			b.setColor(1, 1, 1, whiteOverlayT*3);
			b.draw(a.whiteR, 240 - a.w(barR) / 2, 66, a.w(barR)*gameT/GAME_T_START, a.h(barR));
			b.setColor(Color.WHITE);
		}
		drawDefaultUI();
		drawInstructions();
		
		b.end();
		
		// This is called after b.end() because it opens its own begin/end pair after the
		// transition draws.
		drawGameOver();

	}

	private void drawDebug() {

		Gdx.gl.glEnable(GL20.GL_BLEND);

		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		setDebugColor(Color.RED);
		debug.begin(ShapeRenderer.ShapeType.Filled);

		debug.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);

	}

	/**
	 * The fixed 0.6 alpha only shows through while GL blending is enabled, as drawDebug does.
	 */
	private void setDebugColor(Color color) {
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}

	void updateInstructions() {
		// A fade rate of 2 per second makes a full fade take 0.5 s. The buttons only respond once
		// alpha reaches 0.95, so taps during the fade are ignored.
		float instrAlphSpd = 2f;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) {
				instrAlpha = 1;
			}
		}

		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) {
				instrAlpha = 0;
			}
		}

		if (justTouched) {
			if (instrAlpha >= 0.95f) {
				if (playCirc.contains(x, y)) {
					instructions = false;
				} else if (closeCirc.contains(x, y)) {
					leave();
				}
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	void reset() {
		gameOver = false;
		gameStarted=false;
		for (int i = 0; i < 5; i++) {
			// Stacks the logs at 182, 312, 442, 572 and 702, matching chop's 130-unit step. Only
			// indices 1 and 3 get twigs, and nextHasTwig being true continues that alternation for
			// the next recycled log.
			treeY[i] = i * 130 + 182;
			treeTargetY[i] = treeY[i];
			if (i == 1 || i == 3) {
				twig[i] = gen.nextInt(2) + 1;
			} else {
				twig[i] = 0;

			}

		}
		nextHasTwig = true;
		chopT= 0;
		currentLog = 1;
		gameT=GAME_T_START;
		debris.clear();
	}

	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(true);
		// The instructions appear fully opaque at once rather than fading in.
		instrAlpha = 1;
		instructions = true;
		reset();
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/chopTree/items.atlas", TextureAtlas.class);
		manager.load("arcade/chopTree/tree.png", Texture.class);
		manager.load("arcade/chopTree/break.mp3", Sound.class);
		manager.load("arcade/chopTree/ouch.mp3", Sound.class);

	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update() returns true only when every queued asset is loaded, and only then are
		// regions fetched; progress feeds the loading screen.
		if (manager.update()) {
			// Finished Loading

			a.setMusic(manager.get("music/music" + MUSIC + ".mp3",
					Music.class));
			TextureAtlas atlas = manager.get("arcade/chopTree/items.atlas",
					TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			barR = atlas.findRegion("bar");
			timerR=atlas.findRegion("timer");
			twigR = atlas.findRegion("twig");
			axeR = atlas.findRegion("axe");
			// The tree image is used as a 171 by 130 region from its top-left corner; its height
			// matches the log spacing.
			treeR = new TextureRegion(manager.get("arcade/chopTree/tree.png",
					Texture.class), 171, 130);
			axeSwungR = atlas.findRegion("axeSwung");
			rootR = atlas.findRegion("root");

			Tools.loadArray(atlas, debrisR, "debris");
			breakS = manager.get("arcade/chopTree/break.mp3", Sound.class);
			ouchS = manager.get("arcade/chopTree/ouch.mp3", Sound.class);

			loadingAssets = false;
		}
	}

	private void gameOver() {
		gameOver = true;
		// The listener ignores the reference argument. Until the transition finishes and calls
		// reset, gameOver freezes all round logic in update.
		transition.start(0);
	}

	@Override
	public void dispose() {
		manager.clear();
	}

	private void drawGameOver() {
		
		transition.draw();
		if (gameOver) {
			b.begin();

			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1f);
			// Alignment 1 centers the text across the full width, with wrapping enabled.
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);

			b.end();
		}

		
	}

	void drawDefaultUI() {
		// The exit button fades inversely to the instructions panel.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The panel is scaled by instrAlpha around its center, so it shrinks while fading out.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2,
					200, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2, a.w(instructionsR),
					a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	////////////////////////////////////////////////////////////////////////
	//                          DEBRIS CLASS                              //
	////////////////////////////////////////////////////////////////////////

	public class Debris {

		Vector2 pos = new Vector2(), vel = new Vector2();

		private int type;

		private float rotSpd, gravity, rotation;

		boolean active;


		Debris(float x, float y) {
			a = g.a;
			active = true;
			// random(3) is inclusive, picking 0 to 3 to match the four debris regions.
			type = MathUtils.random(3);
			pos.set(x, y);
			gravity = 9;
			boolean right = MathUtils.randomBoolean();
			// Horizontal speed is 30 to 170 in a random direction and upward speed is 220 to 320.
			// The spin runs opposite to the direction of travel.
			vel.x = (right ? 1 : -1) * (30+ gen.nextFloat() * 140);
			vel.y = gen.nextFloat() * 100 + 220;

			rotSpd = MathUtils.random(0.6f, 1.4f) * (!right ? 1 : -1);

		}

		public void update() {
			// Gravity works out to 450 units/s² and fall speed is capped at 600. It uses the outer
			// screen's current delta.
			vel.y -= gravity * delta * 50;
			rotation += rotSpd * delta * 100;
			float velLimit = 600;
			if (vel.y < -velLimit) {
				vel.y = -velLimit;
			}
			// Once below -140 the piece is off screen; the update loop then removes it.
			if (pos.y < -140) {
				active = false;
			}
			pos.x += vel.x * delta;
			pos.y += vel.y * delta;

		}

		public void draw() {
			m.drawTexture(debrisR[type], pos.x, pos.y, 1, rotation);
		}
	}

}
