/*
 * A rotating-pipe puzzle on a 4x6 grid of 120-pixel tiles. Each reset picks one of four layouts at
 * random and scrambles its tile rotations, and each tap turns one tile a quarter turn before the
 * layout is checked against its solved rotations. update runs asset loading first; after that it
 * runs the transition, a timed win sequence that pays coins, and tap input. draw renders the
 * background, tiles, coins, UI and instructions in one batch, then the transition and the end
 * text. A win starts a 2.5-second timer, and when it runs out gameOver starts the transition,
 * whose listener calls reset for the next puzzle.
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Pipes extends AppHandler {
	static final int HEIGHT = 800;
	static final int WIDTH = 480;
	static final int MUSIC = 12;
	static final String folder = "pipes";

	Random gen = new Random();
	float delta;

	float instrAlpha;

	// Touch input
	float x;
	float y;
	boolean isTouched;
	boolean justTouched;

	// -1 - blank
	// 0 - pipe with four rotations
	// 1 - pipe with two rotations
	protected static int map0Type[] = { -1, 1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 1, 1, 0, -1 };
	/**
	 * Grid index is column + row * 4, with row 0 at the top. Indexes 0 and 23 are -1 here, and
	 * every loop and the tap check only use 1 to 22, so the two corner cells are never drawn or
	 * turned.
	 */
	protected static int map1Type[] = { -1, 0, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, -1 };
	protected static int map2Type[] = { -1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, -1 };
	protected static int map3Type[] = { -1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, -1 };

	// Solved rotation of each tile in quarter turns; -1 - tile is not checked
	protected static int map0Rotation[] = { -1, 1, 1, 1, -1, -1, -1, 0, 0, 1, 1, 0, 0, -1, 3, 2, 3, 1, 1, -1, -1, -1, 3, -1 };
	/**
	 * A value of -1 leaves that tile out of the check in victorious, so it may sit at any
	 * rotation.
	 */
	protected static int map1Rotation[] = { -1, 1, -1, -1, -1, 3, 1, -1, -1, -1, 3, 1, -1, -1, -1, 0, -1, -1, 0, 2, -1, -1, 3, -1 };
	protected static int map2Rotation[] = { -1, 1, -1, -1, -1, 3, 1, 1, 0, 1, 1, 2, 3, 1, 1, 1, 0, 1, 1, 2, 3, 1, 1, -1 };
	protected static int map3Rotation[] = { -1, 1, 1, 1, -1, -1, -1, 0, -1, 0, 1, 2, 0, 2, -1, -1, 3, 1, 1, -1, -1, -1, 3, -1 };

	int currentMap;
	/**
	 * Current quarter turns per grid index, wrapped to 0..3 for type 0 and 0..1 for type 1.
	 * victorious compares it with mapRotation, and draw turns it into -90 degrees per step.
	 */
	int pipeRotation[] = new int[24];
	int pipeType[] = new int[24];

	TextureRegion backgroundR;
	TextureRegion pipeR[] = new TextureRegion[2];
	TextureRegion instructionsR;
	int mapType[][] = { map0Type, map1Type, map2Type, map3Type };
	int mapRotation[][] = { map0Rotation, map1Rotation, map2Rotation, map3Rotation };

	Sound correctS, turnS;

	boolean instructions;

	/**
	 * Coordinates are in the 480x800 camera space. playCirc and closeCirc respond only while the
	 * instructions are almost fully shown, and exitCirc responds only once they are dismissed.
	 */
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 760, 34);

	boolean gameOver;
	float gameOverT;

	boolean coinsRewarded;
	Array<Coin> coins = new Array<Coin>();

	TransitionListener listener = new TransitionListener() {

		@Override
		public void transitionDone(int reference) {
			// Runs when the transition started in gameOver finishes, so the new puzzle is set up
			// behind the blackout.
			reset();
		}

	};

	// Engine
	OrthographicCamera cam = new OrthographicCamera();
	ShapeRenderer debug;
	AssetManager manager;
	Transition transition;

	public Pipes(Game game) {
		super(game);

		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		transition = new Transition(game);
		transition.setSpeed(0.7F);
		transition.setBlackoutDuration(0.6F);
		transition.setListener(listener);
	}

	@Override
	public void update(float delta) {
		this.delta = delta;

		// Input is copied once per frame so every check below sees the same touch.
		this.isTouched = g.m.isTouched;
		this.justTouched = g.m.justTouched;
		this.x = g.m.x;
		this.y = g.m.y;

		if (loadingAssets) {
			updateAssets();

		} else {

			transition.update(delta);

			// Escape
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}

			// Game over and reset
			if (gameOverT > 0) {
				gameOverT -= delta;

				// Coins
				if (!coinsRewarded && gameOverT < 1) {
					g.playSound(a.coinS);
					g.addCoins(25);
					coinsRewarded = true;

					for (int i = 0; i < 25; i++) {
						coins.add(new Coin(g, MathUtils.random(0, WIDTH), MathUtils.random(0, HEIGHT)));
					}
				}

				// The gameOver flag makes gameOver() and its transition start only once.
				if (gameOverT <= 0 && !gameOver) {
					gameOver();
				}
			}

			// The list is walked backwards so that removeIndex does not skip the coin after a
			// removed one.
			for (int i = coins.size - 1; i >= 0; i--) {
				Coin coin = coins.get(i);
				coin.update(delta);

				if (coin.alpha <= 0) {
					coins.removeIndex(i);
				}
			}

			// Main game logic
			if (!gameOver && !(gameOverT > 0)) {
				// Turning pipes
				if (justTouched && y < HEIGHT - 80 && !instructions) {
					// Example: a touch at (250, 130) gives tX = 2 and tY = 5 - 1 = 4, so tile = 2
					// + 16 = 18. Row 5 covers y 0..119.
					int tX = MathUtils.floor(x / 120);
					int tY = 5 - MathUtils.floor(y / 120);

					int tile = tX + tY * 4;

					if (tile > 0 && tile < 23) {
						g.playSound(turnS);

						pipeRotation[tile]++;

						if (pipeType[tile] == 0 && pipeRotation[tile] > 3) {
							pipeRotation[tile] = 0;
						}

						if (pipeType[tile] == 1 && pipeRotation[tile] > 1) {
							pipeRotation[tile] = 0;
						}

						// The solution is checked after every turn; a win starts the countdown
						// that also locks input.
						if (victorious()) {
							gameOverT = 2.5F;

							g.playSound(correctS);
						}
					}
				}

				// Instructions
				updateInstructions();
			}
		}
	}

	/**
	 * Returns true only when each checked tile from 1 to 22 matches its solved rotation.
	 */
	boolean victorious() {
		for (int i = 1; i < 23; i++) {
			if (mapRotation[currentMap][i] > -1) {
				if (mapRotation[currentMap][i] != pipeRotation[i]) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		// indx walks row-major in the same order as the tap index. Row i is drawn at y = 600 - i *
		// 120 and rotated about its centre (60, 60).
		int indx = 0;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 4; j++) {
				if (indx > 0 && indx < 23) {
					if ((gameOverT > 0 || gameOver) && mapRotation[currentMap][indx] == -1) {
						// Unchecked tiles fade during a win: alpha = gameOverT - 1 clamped to
						// 0..1. It stays 1 down to 2.0 seconds left, reaches 0 at 1.0, and stays 0
						// after game over until reset.
						b.setColor(1, 1, 1, MathUtils.clamp(gameOverT - 1, 0, 1));
					}
					b.draw(pipeR[pipeType[indx]], 0 + j * 120, 600 - i * 120, 60, 60, 120, 120, 1, 1, pipeRotation[indx] * -90);
					b.setColor(Color.WHITE);
				}

				indx++;
			}
		}

		for (Coin coin : coins) {
			coin.draw();
		}

		drawDefaultUI();
		drawInstructions();

		// The batch ends here because drawGameOver draws the transition and opens its own batch
		// for the text.
		b.end();

		drawGameOver();
	}

	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);

		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void updateInstructions() {
		// At 2 per second a full fade in or out takes 0.5 seconds.
		float instrAlphSpd = 2;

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

		// Input
		if (justTouched && instrAlpha >= 0.95F) {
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

	/**
	 * Leaves instructions and gameOverT as they are. gameOverT has already run down to zero or
	 * below by the time the transition ends.
	 */
	void reset() {
		coinsRewarded = false;
		gameOver = false;

		coins.clear();

		currentMap = gen.nextInt(mapType.length);

		for (int i = 1; i < 23; i++) {
			pipeType[i] = mapType[currentMap][i];

			if (pipeType[i] == 0) {
				// Rotations are drawn only from the range valid for each pipe type, so the wrap
				// checks in update hold from the start.
				pipeRotation[i] = gen.nextInt(4);
			} else {
				pipeRotation[i] = gen.nextInt(2);
			}
		}
	}

	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(true);

		instrAlpha = 1;
		instructions = true;
		// reset needs only the static layout data, so it can run before the assets are queued.
		reset();

		loadAssets();

		communicator.showBanners(false);
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);

		// Sounds and music
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/correct.mp3", Sound.class);
		manager.load("arcade/" + folder + "/turn.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();

		// update() returns true once every queued asset is loaded. Only then are the regions and
		// sounds fetched and loadingAssets cleared, which switches update to game logic.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			// pipeR is indexed by pipeType in draw, one region per pipe type.
			Tools.loadArray(atlas, pipeR, "pipe");

			correctS = manager.get("arcade/" + folder + "/correct.mp3", Sound.class);
			turnS = manager.get("arcade/" + folder + "/turn.mp3", Sound.class);

			loadingAssets = false;
		}
	}

	private void gameOver() {
		gameOver = true;
		// The listener ignores the reference, so 0 has no effect on what happens next.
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
			a.font.getData().setScale(1);
			// The text is centred across the full screen width at y = 460.
			a.font.draw(b, "Good Job!", 0, 460, WIDTH, 1, true);
			b.end();
		}
	}

	void drawDefaultUI() {
		// Return button
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);

		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 245);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The image is centred on x = 245 and scaled by instrAlpha about its middle, so it
			// shrinks as it fades out.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2, a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
}
