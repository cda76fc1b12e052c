/*
 * A portrait arcade mini-game in which the bear rides the rim of spinning balls, jumps from one to
 * the next and collects coins that orbit some of the balls. update reads touch state from g.m and
 * polls the AssetManager until loading ends. After that it spins the balls, carries the bear
 * around with its current ball, launches it on a tap, checks whether it lands on another ball and
 * scrolls the field down by the gap. reset stacks three balls upward using the shared nextBallY,
 * which each Ball constructor advances. Leaving the screen calls gameOver, and the transition
 * listener then calls reset.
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
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class BeachJump extends AppHandler {
	static final int MUSIC = 5;
	static final boolean PORTRAIT = true;
	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	float delta;
	Random gen = new Random();

	// Graphics
	TextureRegion backgroundR;
	/**
	 * One region per ball texture, filled from the atlas in updateAssets; each Ball picks index 0
	 * to 2 at random.
	 */
	TextureRegion[] ballR = new TextureRegion[3];
	TextureRegion instructionsR;

	// Sounds
	Sound beach_impactS, beach_jumpS;

	// Info
	boolean gameOver;
	float timePlayed;

	// Game vars
	Circle playCirc = new Circle(312, 245, 60);
	/**
	 * Tapping inside this circle while the instructions panel is nearly opaque leaves the game;
	 * exitCirc below is the in-game exit button.
	 */
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 632, 34);
	Array<Ball> balls = new Array<Ball>();
	boolean isTouched;
	boolean justTouched;
	float x, y;
	/**
	 * The bear's collision circle, radius 10. While riding, it sits size*60 from the current
	 * ball's centre.
	 */
	Circle moyBounds = new Circle();
	/**
	 * The coin pickup circle, kept 30 units farther out than the bear along the same direction.
	 */
	Circle pickupCoinBounds = new Circle(0, 0, 25);

	/**
	 * Static and reset to 0 in reset; balls created on even counts carry coins.
	 */
	static int ballsMade = 0;
	boolean moyFlying;
	Ball moyBall;
	float moyRotation;
	boolean flipMoy;
	/**
	 * The y at which the next ball is created. Each Ball constructor adds 330 to 420, and
	 * scrolling subtracts the same amount the balls move, so the spacing holds.
	 */
	float nextBallY;
	float instrAlpha;
	boolean instructions;

	/**
	 * The bear's rotation at the moment of the jump; it flies in a straight line along flyDeg+90.
	 */
	float flyDeg;
	/**
	 * The distance still left to scroll after a landing; jumps are refused while it is positive.
	 */
	float yToMoveDown;

	/**
	 * Runs when the game-over transition finishes and starts a fresh round.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	OrthographicCamera cam;
	ShapeRenderer debug;
	AssetManager manager;
	Transition transition;

	public BeachJump(Game game) {
		super(game);
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();

		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);

		moyBounds.radius = 10;
	}

	void updateInstructions() {
		// At a rate of 2 per second, a full fade in or out takes half a second.
		final float instrAlphSpd = 2;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1)
				instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0)
				instrAlpha = 0;
		}
		if (justTouched) {
			// Buttons respond only when the panel is nearly opaque, so taps during a fade are
			// ignored.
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

	/**
	 * moyRotation is not cleared, so the bear keeps its angle. The first ball sits at y 120 and
	 * each later one 330 to 420 higher.
	 */
	void reset() {
		ballsMade = 0;
		timePlayed = 0;
		nextBallY = 120;
		gameOver = false;
		balls.clear();
		for (int i = 0; i < 3; i++) {
			balls.add(new Ball(nextBallY));
		}
		moyBall = balls.get(0);

		// With size 1 and rotation 0, the bear lands at the ball's x and 60 above its centre.
		moyBounds.x = moyBall.bounds.x + MathUtils.cosDeg(moyRotation + 90) * moyBall.size * 60;
		moyBounds.y = moyBall.bounds.y + MathUtils.sinDeg(moyRotation + 90) * moyBall.size * 60;

		moyFlying = false;
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		if (loadingAssets) {
			updateAssets();
		} else {
			transition.update(delta);

			g.bear.moveEyesRandomly(delta);

			// Updating moy rotation etc
			if (!moyFlying) {
				// actualRotationSpd is from the previous frame, because the balls update after
				// this.
				moyRotation += moyBall.actualRotationSpd;

				moyBounds.x = moyBall.bounds.x + MathUtils.cosDeg(moyRotation + 90) * moyBall.size * 60;
				moyBounds.y = moyBall.bounds.y + MathUtils.sinDeg(moyRotation + 90) * moyBall.size * 60;
				pickupCoinBounds.x = moyBounds.x + MathUtils.cosDeg(moyRotation + 90) * 30;
				pickupCoinBounds.y = moyBounds.y + MathUtils.sinDeg(moyRotation + 90) * 30;
			}

			// Updating balls
			for (Ball b : balls) {
				b.update();
			}

			if (!gameOver && !instructions) {
				timePlayed += delta;

				// A tap starts a jump only when no scroll is pending, the bear is not already
				// flying and the tap misses the exit button.
				if (justTouched && yToMoveDown <= 0 && !moyFlying && !exitCirc.contains(x, y)) {
					moyFlying = true;
					g.playSound(beach_jumpS, 1);
					flipMoy = true;
					flyDeg = moyRotation;
				}

				// Moving the balls down after a landing, replacing those that leave the screen
				if (yToMoveDown > 0) {
					// The field scrolls at 650 units per second.
					final float spd = delta * 650;
					yToMoveDown -= spd;
					nextBallY -= spd;
					for (int i = balls.size - 1; i >= 0; i--) {
						Ball b = balls.get(i);
						b.bounds.y -= spd;
						// A ball that falls below -120 is replaced by one at nextBallY, so three
						// balls always exist.
						if (b.bounds.y < -120) {
							balls.removeIndex(i);
							balls.add(new Ball(nextBallY));
						}
					}
				}

				if (moyFlying) {
					// Spins the bear half a turn at 550 degrees per second, clamped. For example,
					// flyDeg 30 stops at 210.
					if (flipMoy && moyRotation < flyDeg + 180) {
						moyRotation += 550 * delta;
						if (moyRotation > flyDeg + 180) {
							moyRotation = flyDeg + 180;
							flipMoy = false;
						}
					}
					moyBounds.x += MathUtils.cosDeg(flyDeg + 90) * delta * 420;
					moyBounds.y += MathUtils.sinDeg(flyDeg + 90) * delta * 420;
					// After the flip, moyRotation+90 equals flyDeg-90, so the pickup circle stays
					// on the same side of the bear as while riding.
					pickupCoinBounds.x = moyBounds.x + MathUtils.cosDeg(flyDeg - 90) * 30;
					pickupCoinBounds.y = moyBounds.y + MathUtils.sinDeg(flyDeg - 90) * 30;
					if (!gameOver)
						if (moyBounds.x > WIDTH + 62 || moyBounds.x < -62 || moyBounds.y < -62 || moyBounds.y > HEIGHT + 62)
							gameOver();
					for (Ball b : balls) {
						// The ball being left still overlaps the bear at launch, so it is skipped.
						if (b != moyBall)
							if (Intersector.overlaps(moyBounds, b.bounds)) {
								moyFlying = false;
								g.playSound(beach_impactS, 1);
								// Scrolls by the vertical gap between the centres. With the old
								// ball at 120 and the new one at 500, the field moves 380 and the
								// new ball ends at the old one's height.
								yToMoveDown += b.bounds.y - moyBall.bounds.y;
								// The -90 undoes the +90 used when the bear is placed on the rim,
								// so riding resumes from the landing point.
								moyRotation = Tools.getAngle(b.bounds.x, b.bounds.y, moyBounds.x, moyBounds.y) - 90;
								moyBall = b;
								break;
							}
					}
				}
			}

			// The exit button works whenever the instructions are hidden, including after game
			// over.
			if (justTouched && exitCirc.contains(x, y))
				if (!instructions)
					leave();

			updateInstructions();
		}
	}

	class Ball {
		Circle bounds = new Circle();
		float rotation;
		float rotationSpd;
		int texture;
		Array<BeachCoin> coins = new Array<BeachCoin>();
		float actualRotationSpd;
		float size;

		Ball(float y) {
			ballsMade++;
			// Keeps the ball centre between x 130 and 350; radius is 80*size, so 68 to 88.
			bounds.x = MathUtils.random(130, 350);
			bounds.y = y;
			nextBallY += MathUtils.random(330f, 420f);
			size = MathUtils.random(0.85f, 1.1f);
			bounds.radius = size * 80;
			texture = MathUtils.random(0, 2);
			if (ballsMade % 2 == 0) {
				// Seven coins spaced 360/7, about 51.4 degrees apart.
				for (int i = 0; i < 7; i++) {
					coins.add(new BeachCoin(bounds.x, bounds.y, i * (360f / 7f), bounds.radius));
				}
			}

			float random = MathUtils.random(0.7f, 1.3f);
			rotationSpd = (MathUtils.randomBoolean() ? 1 : -1) * random;
			// The speed factor grows from 1 to at most 3, reached after 160 seconds. At 40 seconds
			// it is 1.5.
			rotationSpd *= 1f + Math.min(timePlayed / 80f, 2);
		}

		public void debugCoins() {
			for (BeachCoin c : coins)
				debug.circle(c.bounds.x, c.bounds.y, c.bounds.radius);
		}

		void update() {
			// rotationSpd*80 degrees per second, scaled to this frame.
			actualRotationSpd = delta * rotationSpd * 80;
			rotation += actualRotationSpd;
			if (rotation > 360)
				rotation -= 360;
			if (rotation < 0)
				rotation += 360;

			// Iterates backward so that removeIndex does not skip the next coin.
			for (int i = coins.size - 1; i >= 0; i--) {
				BeachCoin c = coins.get(i);
				c.update(bounds.y, actualRotationSpd);
				if (c.collected)
					coins.removeIndex(i);
			}
		}

		void draw() {
			m.drawTexture(ballR[texture], bounds.x, bounds.y, false, false, size, rotation);

			for (BeachCoin c : coins)
				c.draw();
		}
	}

	class BeachCoin {
		Circle bounds = new Circle();
		float origX, origY;
		int coinFrame;
		float coinTime;
		float rotation;
		boolean collected;
		float ballRadius;

		BeachCoin(float posX, float posY, float rotation, float rad) {
			this.rotation = rotation;
			// Coins orbit 15 units beyond the ball's edge.
			ballRadius = 15 + rad;
			bounds.radius = 18;
			origX = posX;
			origY = posY;
			bounds.x = origX + MathUtils.cosDeg(rotation) * ballRadius;
			bounds.y = origY + MathUtils.sinDeg(rotation) * ballRadius;
		}

		void update(float newY, float rotationSpeed) {
			// Only y is followed, because balls move only vertically.
			origY = newY;
			// Coins drift against the ball's spin at 0.3 of its speed.
			rotation += -0.3f * rotationSpeed;
			// Overlap is tested before repositioning, so it uses last frame's position.
			if (Intersector.overlaps(bounds, pickupCoinBounds)) {
				g.addCoins(1);
				for (int i = 0; i < 5; i++)
					g.coinArray.add(new Coin(g, bounds.x, bounds.y, 0.8f, true));
				g.playSound(a.coinS);
				collected = true;
			}

			bounds.x = origX + MathUtils.cosDeg(rotation) * ballRadius;
			bounds.y = origY + MathUtils.sinDeg(rotation) * ballRadius;

			coinTime += delta;
			// Each frame lasts 0.04 s; 20 frames loop every 0.8 s.
			if (coinTime >= 0.04f) {
				coinTime = 0;
				coinFrame++;
				if (coinFrame > 19)
					coinFrame = 0;
			}
		}

		void draw() {
			m.drawTexture(a.coinR[coinFrame], bounds.x, bounds.y, false, false, 0.8f, rotation - 90);
		}
	}

	@Override
	public void load() {
		// Shows the instructions fully opaque and builds the field before asset loading starts.
		g.app = this;
		g.m.setOrientation(PORTRAIT);
		instrAlpha = 1;
		instructions = true;
		reset();
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("arcade/beachJump/items.atlas", TextureAtlas.class);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/beachJump/beach_impact.mp3", Sound.class);
		manager.load("arcade/beachJump/beach_jump.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true once every queued asset is loaded; progress is read before
		// it.
		if (manager.update()) {
			// Assigning graphics
			TextureAtlas atlas = manager.get("arcade/beachJump/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			Tools.loadArray(atlas, ballR, "ball");

			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			beach_impactS = manager.get("arcade/beachJump/beach_impact.mp3", Sound.class);
			beach_jumpS = manager.get("arcade/beachJump/beach_jump.mp3", Sound.class);
			loadingAssets = false;
			g.bear.setSize(0.3f);
			g.bear.setAnimation("idle0", true);
		}
	}

	private void gameOver() {
		gameOver = true;
		// Sets gameOver, which stops input and timing; the transition finishing triggers reset.
		transition.start(0);
	}

	@Override
	public void dispose() {
		// Clearing the manager unloads every asset it loaded.
		manager.clear();
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background is drawn opaque, and blending is then restored for sprites.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		for (Ball b : balls)
			b.draw();

		// Turns the bear's skeleton root to match its rim angle.
		g.bear.spine.setRotation(moyRotation, "root");
		g.bear.draw(moyBounds.x, moyBounds.y, delta);
		g.renderFlyingCoins();

		drawDefaultUI();
		drawInstructions();

		b.end();

		// drawGameOver begins its own batch, so it must run after end.
		drawGameOver();
	}

	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
			b.end();
		}
	}

	private void drawDebug() {
		// Blending is enabled so the translucent circles show the shapes beneath them.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.circle(moyBounds.x, moyBounds.y, moyBounds.radius);
		for (Ball b : balls) {
			debug.setColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, 0.3f);
			debug.circle(b.bounds.x, b.bounds.y, b.bounds.radius);

			// debug coins
			debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.4f);
			b.debugCoins();
		}

		debug.setColor(Color.GREEN.r, Color.GREEN.g, Color.GREEN.b, 0.6f);
		debug.circle(pickupCoinBounds.x, pickupCoinBounds.y, pickupCoinBounds.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		final float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, HEIGHT - 635);
	}

	void drawInstructions() {
		// Skips drawing once the panel has fully faded out.
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Scale equals alpha, so the panel grows from its centre as it fades in. It is centred
			// on x 245.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
}
