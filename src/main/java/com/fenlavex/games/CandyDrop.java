/*
 * A swinging-candy minigame in which a candy hangs from a pendulum rope until a tap releases it.
 * Once released it falls under gravity, bounces off the side walls and the bag's rim circles, and
 * pays coins if its centre enters the goal rectangle. update runs the logic and draw renders the
 * scene. draw also rebuilds every collision shape from bagPos, so each update tests against the
 * shapes set by the previous draw. Until the AssetManager finishes, update only polls loading.
 * Falling out of the bottom starts a transition whose listener calls reset.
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
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class CandyDrop extends AppHandler {

	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	static final String folder = "candyDrop";
	static final int MUSIC = 18;
	int type;
	float x, y, delta;
	float candyAlpha = 1;
	/**
	 * falling means the candy has left the rope, bounced means it touched a wall or rim and so
	 * halves the reward, and scored means it entered the goal.
	 */
	boolean isTouched, justTouched, bounced, falling, gameOver, scored;
	boolean instructions;
	float instrAlpha;
	float ropeSwingSpeed;
	float ropeDeg;
	float ropeAngle;
	/**
	 * Vertical bag offset: -300 is hidden below the screen and 0 is in place; taps are ignored
	 * until it reaches 0.
	 */
	float bagOffset;
	float gameOverT;
	ObjectShaker shaker = new ObjectShaker();
	TextureRegion backgroundR, instructionsR, ropeR, bagR, bagBkR;
	TextureRegion[] candyR = new TextureRegion[3];
	Vector2 candyVel = new Vector2();
	Vector2 bagPos = new Vector2();
	Circle bagLeftBound = new Circle();
	Circle bagRightBound = new Circle();
	Circle candyBound = new Circle();
	Rectangle goalBound = new Rectangle();
	Rectangle bagBound = new Rectangle();
	Rectangle poleBound = new Rectangle();
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 660, 34);
	Sound bounceS;
	float bounceLeftCD, bounceRightCD;
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	// Default
	OrthographicCamera cam = new OrthographicCamera();
	ShapeRenderer debug;
	AssetManager manager;
	CoinManager coinManager;
	Transition transition;

	public CandyDrop(Game g) {
		super(g);
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		coinManager = new CoinManager(g);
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

		// Texture regions stay null until updateAssets finishes, so no game logic may run before
		// then.
		if (!loadingAssets) {

			// Cooldowns
			bounceLeftCD -= delta;
			bounceRightCD -= delta;

			coinManager.update(delta);
			shaker.update(delta);
			transition.update(delta);

			// Swing settings
			ropeDeg += ropeSwingSpeed * delta;
			// ropeAngle swings between -25 and 25 degrees; at a swing speed of 100 deg/s one full
			// cycle takes 3.6 s.
			ropeAngle = MathUtils.cosDeg(ropeDeg) * 25;

			// Updating position
			if (scored) {
				// After scoring, the bag sinks only once the candy is hidden, then the candy fades
				// in over 1 s and reset puts the bag at -300, so the else branch slides it back up
				// in about 0.67 s.
				if (bagOffset > -300 && candyAlpha == 0) {
					bagOffset -= 300 * delta;
				}
				if (bagOffset <= -300) {
					if (candyAlpha < 1) {
						candyAlpha += delta;
						if (candyAlpha >= 1) {
							candyAlpha = 1;
							reset();
						}
					}
				}
			}
			else if (bagOffset < 0) {
				bagOffset += 450 * delta;
				if (bagOffset > 0)
					bagOffset = 0;
			}
			// The rope is drawn from y 470 and rotates about its top, so the pivot sits one rope
			// height above that.
			float ropeOrigY = 470 + a.h(ropeR);
			// Updating candy
			if (falling && !(candyAlpha < 1)) {
				// vy is in pixels per second and grows by 588 each second, with positive meaning
				// down; vx is in per-frame units scaled by 60 on the next line.
				candyVel.y += 9.8f * delta * 60;
				candyBound.y -= candyVel.y * delta;
				candyBound.x += candyVel.x * delta * 60;

				// Screen bounds
				if (candyBound.x > WIDTH - a.w(candyR[type]) / 2 && candyBound.y > 0) {
					candyVel.x *= -0.8f;
					candyBound.x = WIDTH - a.w(candyR[type]) / 2;
					shaker.shake(0.5f, 2);
					bounced = true;
					g.playSound(bounceS);
				}
				else if (candyBound.x < a.w(candyR[type]) / 2 && candyBound.y > 0) {
					candyBound.x = a.w(candyR[type]) / 2;
					candyVel.x *= -0.8f;
					shaker.shake(0.5f, 2);
					bounced = true;
					g.playSound(bounceS);
				}

				// Setting scored
				if (goalBound.contains(candyBound.x, candyBound.y) && !scored) {
					candyVel.x *= 0.1f;
					scored = true;
					int reward;
					if (bounced)
						reward = 10;
					else
						reward = 20;
					g.addCoins(reward);
					g.playSound(a.coinS);
					coinManager.addCoins(reward, candyBound.x, candyBound.y);
				}
				// Hiding candy
				if (scored) {
					// The candy hides once its centre falls below bagPos.y + 90, and the next
					// candy type is chosen from candyR indices 0 to 2.
					if (candyBound.y < bagBound.y + 40) {
						candyAlpha = 0;
						type = MathUtils.random(2);
					}
				}

				// Bag bouncing
				if (Intersector.overlaps(bagLeftBound, candyBound) && bounceLeftCD < 0) {
					if (candyBound.x >= bagLeftBound.x)
						candyVel.x = MathUtils.random(1, 3);
					else
						candyVel.x = MathUtils.random(-3, -1);
					bounceLeftCD = 0.1f;
					candyVel.y *= -0.15f;
					bounced = true;
					g.playSound(bounceS);
				}
				if (Intersector.overlaps(bagRightBound, candyBound) && bounceRightCD < 0) {
					if (candyBound.x >= bagRightBound.x)
						candyVel.x = MathUtils.random(1, 3);
					else
						candyVel.x = MathUtils.random(-3, -1);
					bounceRightCD = 0.1f;
					candyVel.y *= -0.15f;
					bounced = true;
					g.playSound(bounceS);
				}

				// Game over
				if (candyBound.y < a.h(candyR[type])) {
					if (!gameOver && !scored)
						gameOver();
				}
			}
			else {
				// Subtracting 90 makes angle 0 hang straight down, giving x 240 and y equal to the
				// pivot minus the rope height.
				candyBound.setPosition(240 + MathUtils.cosDeg(ropeAngle - 90) * a.h(ropeR), MathUtils.sinDeg(ropeAngle - 90) * a.h(ropeR)
						+ ropeOrigY);
			}

			// Input
			if (!instructions && !gameOver) {
				if (justTouched) {
					// The release velocity is how far the rope end would move in the next frame,
					// so the candy keeps the swing's momentum in the same per-frame units the
					// physics scales by 60.
					if (!falling && candyAlpha >= 1 && bagOffset == 0 && !exitCirc.contains(x, y)) {
						g.playSound(a.menuButtonS);
						falling = true;
						float currX = candyBound.x;
						float nextRopeDeg = ropeDeg + ropeSwingSpeed * delta;
						float nextX = 240 + MathUtils.cosDeg(MathUtils.cosDeg(nextRopeDeg) * 25 - 90) * a.h(ropeR);
						candyVel.x = nextX - currX;
						candyVel.y = 0;
					}
				}
			}

			if (justTouched) {
				if (exitCirc.contains(x, y) && !instructions) {
					leave();
				}
			}

			updateInstructions();
		}
		else
			updateAssets();
	}

	@Override
	public void draw() {
		// The camera is offset by the shaker to give the wall-hit shake.
		cam.position.set(shaker.x + WIDTH / 2, HEIGHT / 2 + shaker.y, 0);
		cam.update();
		b.setProjectionMatrix(cam.combined);

		b.begin();
		// Background
		b.disableBlending();
		m.drawTexture(backgroundR, 240, 400, 1.05f, 0);
		b.enableBlending();

		// The rope rotates about its top-centre origin, matching the pivot used in update.
		b.draw(ropeR, 240 - a.w(ropeR) / 2, 470, a.w(ropeR) / 2, a.h(ropeR), a.w(ropeR), a.h(ropeR), 1, 1,
				ropeAngle);
		// The bag back is drawn before the candy and the bag front after it, so the candy appears
		// inside the bag.
		m.drawTexture(bagBkR, bagPos.x, bagPos.y + 180 + bagOffset);
		b.setColor(1, 1, 1, candyAlpha);
		m.drawTexture(candyR[type], candyBound.x, candyBound.y, 1, ropeAngle);
		b.setColor(Color.WHITE);

		// Coins
		coinManager.draw();
		// Bag
		m.drawTexture(bagR, bagPos.x, bagPos.y + bagOffset);

		// These bounds are used by the next update call, so moving the bag takes effect for
		// collisions one frame later.
		candyBound.radius = 32;
		bagLeftBound.set(bagPos.x - 60, bagPos.y + 169, 15);
		bagRightBound.set(bagPos.x + 60, bagPos.y + 169, 15);
		bagBound.set(bagPos.x - 60, bagPos.y + 50, 120, 100);
		goalBound.set(bagPos.x - 45, bagPos.y + 145, 90, 25);
		poleBound.set(bagPos.x - 10, bagPos.y - 80, 20, 130);

		drawDefaultUI();
		drawInstructions();

		b.end();
		drawGameOver();
	}

	/**
	 * Draws the collision shapes as 60%-alpha filled overlays in screen coordinates.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();

		// Draw circles
		setDebugColor(Color.RED);
		debug.begin(ShapeType.Filled);
		debug.circle(bagLeftBound.x, bagLeftBound.y, bagLeftBound.radius);
		debug.circle(bagRightBound.x, bagRightBound.y, bagRightBound.radius);
		debug.circle(candyBound.x, candyBound.y, candyBound.radius);
		setDebugColor(Color.YELLOW);
		// Draw Rectangles
		debug.rect(bagBound.x, bagBound.y, bagBound.width, bagBound.height);
		setDebugColor(Color.BLUE);
		debug.rect(goalBound.x, goalBound.y, goalBound.width, goalBound.height);
		debug.rect(poleBound.x, poleBound.y, poleBound.width, poleBound.height);
		debug.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	private void setDebugColor(Color color) {
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}

	/**
	 * Instructions fade at 2 per second, and their buttons respond only when at least 95% opaque:
	 * play dismisses them and close leaves.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		if (instructions) {
			if (instrAlpha < 1) {
				instrAlpha += delta * instrAlphSpd;
				if (instrAlpha > 1)
					instrAlpha = 1;
			}
		}
		if (!instructions) {
			if (instrAlpha > 0) {
				instrAlpha -= delta * instrAlphSpd;
				if (instrAlpha < 0)
					instrAlpha = 0;
			}
		}
		if (justTouched) {
			if (instrAlpha >= 0.95f) {
				if (playCirc.contains(x, y)) {
					instructions = false;
				}
				else if (closeCirc.contains(x, y)) {
					leave();
				}
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	/**
	 * Puts the bag at a random x from 160 to 320 and a random y from -40 to 80, starting hidden,
	 * with a new swing speed; ropeDeg, candyAlpha and type are kept.
	 */
	void reset() {
		bagOffset = -300;
		bounced = false;
		scored = false;
		gameOver = false;
		falling = false;
		bagPos.x = MathUtils.random(-80, 80) + 240;
		bagPos.y = MathUtils.random(-40, 80);
		ropeSwingSpeed = MathUtils.random(70, 150);
	}

	@Override
	public void load() {
		// Shows the instructions fully opaque at once, then queues the assets.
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

		// Sounds
		manager.load("arcade/" + folder + "/bounce.mp3", Sound.class);
	}

	/**
	 * manager.update returns true only after every queued asset has loaded, and only then are the
	 * regions looked up.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);

			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			ropeR = atlas.findRegion("rope");
			bagR = atlas.findRegion("bag");
			bagBkR = atlas.findRegion("bagBk");
			Tools.loadArray(atlas, candyR, "candy");

			// Sounds
			bounceS = manager.get("arcade/" + folder + "/bounce.mp3", Sound.class);

			loadingAssets = false;
		}
	}

	/**
	 * Starts the transition with reference 0; gameOver blocks repeat calls until the listener's
	 * reset clears it.
	 */
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		manager.clear();
	}

	/**
	 * Runs after the main batch ends; the game-over text gets its own batch pass after the
	 * transition, centred across WIDTH.
	 */
	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			// Game over
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);
			b.end();
		}
	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);

		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);

		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		// The instructions scale with their alpha about their centre, so they shrink while fading.
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
}
