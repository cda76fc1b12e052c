/*
 * Runs a top-down naval arcade mode on a 2048x1024 sea that wraps at its edges, seen through an
 * 800x480 camera that follows the player's ship. load shows the instructions, builds a world with
 * reset and queues assets; until the AssetManager finishes, update only polls loading. After that,
 * each update reads two virtual joysticks for steering and firing, then steps the debris, clouds,
 * pirates, cannonballs, wakes, islands and explosions held in shared lists, which the inner
 * classes read and append to along with the outer delta and playerPos. draw renders the world in
 * camera space, then the HUD in fixed 800x480 space. gameOver starts a transition whose listener
 * calls reset, so a new world is built during the blackout.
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
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Pirates extends AppHandler {

	/**
	 * Size of the fixed HUD and camera view; the world itself is 2048x1024, as set by the camera
	 * limits in the constructor.
	 */
	static final int WIDTH = 800, HEIGHT = 480;
	static final int MUSIC = 11;
	static final String folder = "pirates";

	AssetManager manager;

	Sound cannonS, explosionS;

	TextureRegion hpBarR, instructionsR, cannonR, cannonBallR, joystickBkR, moveR, shootR, waveR, playerShipR, hpBkR,
			hpSkullR, waterR;
	TextureRegion[] debrisR = new TextureRegion[3], explosionR = new TextureRegion[7], islandR = new TextureRegion[3],
			shipR = new TextureRegion[5], cloudR = new TextureRegion[2];

	/**
	 * Tap areas in HUD coordinates: playCirc and closeCirc sit on the instructions panel, and
	 * drawDefaultUI overwrites exitCirc.y with 442 on every draw.
	 */
	Circle playCirc = new Circle(478, 65, 60), closeCirc = new Circle(332, 65, 60),
			exitCirc = new Circle(760, 370, 34);

	Transition transition;
	CamHandler camHandler;

	/**
	 * delta is cached on every update so the inner entity classes can scale their motion by it.
	 */
	float delta, x, y, instrAlpha, playerHp, visualHp, shootCD, shootAngle, shootDst, shipAngle, shipSpeed, waveCD,
			gameStartT;

	ShapeRenderer debug;

	boolean instructions, gameOver, victory, isTouched, justTouched;

	Polygon playerBounds;

	/**
	 * Radius-300 touch zones centred near the bottom corners; their centres are 600 apart, so the
	 * two zones meet only at the single point (400, 90).
	 */
	Circle leftJoystick = new Circle(100, 90, 300), rightJoystick = new Circle(700, 90, 300);
	Vector2 playerPos = new Vector2(), cannonPos = new Vector2();

	Array<CannonBall> cannonBalls = new Array<CannonBall>();
	Array<Debris> debris = new Array<Debris>();
	Array<Explosion> explosions = new Array<Explosion>();
	Array<Wave> waves = new Array<Wave>();
	Array<Island> islands = new Array<Island>();
	Array<Pirate> pirates = new Array<Pirate>();
	Array<Cloud> clouds = new Array<Cloud>();

	/**
	 * The player's spawn point at the world centre; islands, size-2 debris and pirates are kept
	 * out of this circle when they are placed.
	 */
	Circle playerStartArea = new Circle(1024, 512, 130);

	public Pirates(Game game) {
		super(game);

		OrthographicCamera cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		camHandler = new CamHandler(cam, true);
		camHandler.setScreenLimits(0, 2048, 0, 1024);

		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;

		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);

		playerBounds = new Polygon();

		// Hull outline from sx=25 and y=-50: (-25,-50), (25,-50), (25,25), (0,55), (-25,25), with
		// the bow on +y, which is why rotations use shipAngle - 90.
		float sx = 25;
		float sy = 40;
		float y = -sy - 10;
		playerBounds
				.setVertices(new float[] { -sx, y, sx, y, sx, y + sx + 50, 0, y + sx + 80, -sx, y + sx + 50 });
		playerBounds.setPosition(1024, 512);
	}

	/**
	 * Fires when the game-over transition completes, so the world is rebuilt behind the blackout.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int ref) {
			reset();
		}
	};

	void reset() {
		gameOver = false;
		victory = false;
		// Half-second grace period after a reset before input and simulation start running.
		gameStartT = 0.5f;

		playerPos.x = 1024;
		playerPos.y = 512;

		camHandler.setValues(playerPos.x, playerPos.y, 1);
		camHandler.update();

		debris.clear();
		clouds.clear();
		explosions.clear();
		waves.clear();
		pirates.clear();
		cannonBalls.clear();
		islands.clear();

		// Puts the cannon back at the player's restored position before anything is drawn.
		updateCannonPosition();

		visualHp = 100;
		playerHp = 100;
		// Islands must be created first, because the Pirate and Debris constructors check
		// placement against them. The random bound is drawn again on every loop test, so here i=0
		// always passes and i=1 passes only when that draw is 2, giving one or two islands.
		for (int i = 0; i < MathUtils.random(1, 2); i++)
			islands.add(new Island());

		for (int i = 0; i < MathUtils.random(3, 6); i++)
			pirates.add(new Pirate());

		for (int i = 0; i < MathUtils.random(7, 11); i++)
			debris.add(new Debris(MathUtils.random(0f, 2048), MathUtils.random(0f, 1024), 2));

		for (int i = 0; i < MathUtils.random(4, 9); i++)
			clouds.add(new Cloud());
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		// Until loading finishes, nothing else runs; draw is not guarded, so rendering depends on
		// the regions that updateAssets assigns.
		if (loadingAssets)
			updateAssets();
		else {
			updateInstructions();

			transition.update(delta);

			// The exit button reacts only once the instructions are dismissed, which matches its
			// alpha of 1 - instrAlpha.
			if (justTouched && exitCirc.contains(x, y) && !instructions)
				leave();

			if (!gameOver && !instructions) {
				if (gameStartT > 0)
					gameStartT -= delta;
				else {
					// The displayed bar drains toward real hp at 60 points per second. For
					// example, a 30-point hit takes 0.5 s to show. Defeat is declared when the
					// bar, not playerHp, reaches zero.
					if (visualHp > playerHp) {
						visualHp -= 60 * delta;
						if (visualHp <= 0) {
							visualHp = 0;
							gameOver();
						}
					}

					// Victory requires every piece of debris, including split fragments, and every
					// pirate to be gone; sinking pirates still count until they have faded out.
					if (debris.size == 0 && pirates.size == 0) {
						victory = true;
						gameOver();
					}

					shootCD -= delta;
					// Cleared each frame so the fire knob snaps back to centre when no pointer is
					// on the right stick.
					shootDst = 0;

					boolean usedLeftJoystick = false;
					// Polls up to five pointers. Screen pixels are flipped in y and divided by
					// Tools.Sx and Tools.Sy to land in the 800x480 HUD space the joysticks use.
					for (int i = 0; i < 5; i++) {
						float x = Gdx.input.getX(i) / Tools.Sx;
						float y = (Gdx.graphics.getHeight() - Gdx.input.getY(i)) / Tools.Sy;

						if (Gdx.input.isTouched(i)) {

							if (leftJoystick.contains(x, y)) {
								// Knob distance, clamped to 60, is the throttle. With speedMult 3,
								// full deflection moves the ship 180 world units per second.
								shipSpeed = MathUtils
										.clamp(Vector2.dst(leftJoystick.x, leftJoystick.y, x, y), 0, 60);
								shipAngle = Tools.getAngle(leftJoystick.x, leftJoystick.y, x, y);
								usedLeftJoystick = true;

								float speedMult = 3;
								// The move is skipped, and speed zeroed, if the step would hit an
								// island; zero speed also stops wakes and recentres the move knob.
								if (!islandCollision(playerPos.x, playerPos.y, MathUtils.cosDeg(
										shipAngle) * shipSpeed * delta * speedMult, MathUtils.sinDeg(shipAngle)
												* shipSpeed * delta * speedMult)) {
									playerPos.x += MathUtils.cosDeg(shipAngle) * shipSpeed * delta * speedMult;
									playerPos.y += MathUtils.sinDeg(shipAngle) * shipSpeed * delta * speedMult;
								}
								else
									shipSpeed = 0;
							}

							if (rightJoystick.contains(x, y)) {
								shootDst = MathUtils
										.clamp(Vector2.dst(rightJoystick.x, rightJoystick.y, x, y), 0, 60);
								shootAngle = Tools.getAngle(rightJoystick.x, rightJoystick.y, x, y);

								// At most one shot per 0.35 s. The ball starts 6 units past the
								// muzzle, and velX/velY is the ship's displacement for this frame,
								// which the ball adds on every one of its updates.
								if (shootCD < 0) {
									shootCD = 0.35f;
									float dst = 6;
									float velX = MathUtils.cosDeg(shipAngle) * shipSpeed * 3 * delta;
									float velY = MathUtils.sinDeg(shipAngle) * shipSpeed * 3 * delta;
									cannonBalls.add(new CannonBall(cannonPos.x + MathUtils.cosDeg(
											shootAngle) * dst, cannonPos.y + MathUtils.sinDeg(shootAngle) * dst,
											shootAngle, true, velX, velY));
								}
							}
						}
					}
					// With no pointer on the left stick the ship stops dead; there is no coasting.
					if (!usedLeftJoystick)
						shipSpeed = 0;

					waveCD -= delta;
					// While moving, a wake is spawned every 0.3 s, 35 units behind the stern,
					// travelling along the heading at 1.5x ship speed.
					if (waveCD < 0 && shipSpeed > 0) {
						waveCD = 0.3f;
						waves.add(new Wave(
								playerPos.x + MathUtils.cosDeg(shipAngle - 180) * 35, playerPos.y
										+ MathUtils.sinDeg(shipAngle - 180) * 35,
								shipAngle, shipSpeed * 1.5f, 1, 1));
					}

					// Iterates backwards so removeIndex does not skip elements. Fragments are
					// appended past i, so they are first updated next frame.
					for (int i = debris.size - 1; i >= 0; i--) {
						Debris d = debris.get(i);
						d.update();

						if (!d.active) {
							// Only shot debris splits: a size-2 piece becomes two size-1, each of
							// those becomes two size-0, and size-0 simply vanishes, which makes
							// seven hits per original piece. Debris that rams the ship never sets
							// split.
							if (d.size > 0 && d.split) {
								for (int j = 0; j < 2; j++)
									debris.add(new Debris(d.bounds.x, d.bounds.y, d.size - 1));
							}
							debris.removeIndex(i);
						}
					}

					for (Cloud c : clouds)
						c.update();

					for (int i = pirates.size - 1; i >= 0; i--) {
						Pirate p = pirates.get(i);
						p.update();

						if (!p.active)
							pirates.removeIndex(i);
					}

					for (int i = cannonBalls.size - 1; i >= 0; i--) {
						CannonBall p = cannonBalls.get(i);
						p.update();

						if (!p.active)
							cannonBalls.removeIndex(i);
					}

					for (int i = waves.size - 1; i >= 0; i--) {
						Wave w = waves.get(i);
						w.update();

						if (!w.active)
							waves.removeIndex(i);
					}

					for (Island i : islands)
						i.update();

					for (int i = explosions.size - 1; i >= 0; i--) {
						Explosion e = explosions.get(i);
						e.update();

						// An explosion is removed in the same update that raises stage to 6.
						if (e.stage >= 6)
							explosions.removeIndex(i);
					}

					// The hull polygon is refreshed after the entity updates, so this frame's
					// collisions were tested against last frame's pose.
					playerBounds.setPosition(playerPos.x, playerPos.y);
					playerBounds.setRotation(shipAngle - 90);
					updateCannonPosition();

					// Wrapping uses a 60-unit margin, so the ship leaves fully before reappearing.
					// For example, y = 1085 becomes -60.
					float offset = 60;
					if (playerPos.y < -offset)
						playerPos.y = 1024 + offset;
					else if (playerPos.y > 1024 + offset)
						playerPos.y = -offset;
					if (playerPos.x > 2048 + offset)
						playerPos.x = -offset;
					else if (playerPos.x < -offset)
						playerPos.x = 2048 + offset;

					camHandler.setTarget(playerPos.x, playerPos.y, 1);
					camHandler.update();
				}
			}
		}
	}

	/**
	 * Places the muzzle pivot 40 units ahead of the hull centre along the heading.
	 */
	private void updateCannonPosition() {
		float dst = 40;
		cannonPos.set(playerPos.x + MathUtils.cosDeg(shipAngle) * dst,
				playerPos.y + MathUtils.sinDeg(shipAngle) * dst);
	}

	/**
	 * Probes two points: one step ahead and 35 steps ahead. For a 3-unit player step, that means 3
	 * and 105 units ahead. Pirates pass steps already multiplied by 50.
	 */
	private boolean islandCollision(float x, float y, float velX, float velY) {
		float dst = 35;
		float x1 = x + velX;
		float y1 = y + velY;
		float x2 = x + velX * dst;
		float y2 = y + velY * dst;

		for (Island i : islands)
			if (i.bounds.contains(x1, y1) || i.bounds.contains(x2, y2))
				return true;

		return false;
	}

	@Override
	public void draw() {
		// World pass in camera space. Water is opaque, so blending is off while four 1024x512
		// tiles cover the 2048x1024 sea.
		b.setProjectionMatrix(camHandler.getCam().combined);
		b.begin();
		b.disableBlending();
		b.draw(waterR, 0, 0);
		b.draw(waterR, 1024, 0);
		b.draw(waterR, 0, 512);
		b.draw(waterR, 1024, 512);
		b.enableBlending();

		// The list order sets the layering: wakes, islands, debris, pirate hulls, the player,
		// balls, cannons, coins, explosions, then clouds on top.
		for (Wave w : waves)
			w.draw();

		for (Island i : islands)
			i.draw();

		for (Debris d : debris)
			d.draw();

		for (Pirate p : pirates)
			p.draw();

		m.drawTexture(playerShipR, playerPos.x, playerPos.y, false, false, 1, shipAngle - 90);

		for (CannonBall p : cannonBalls)
			p.draw();

		// The cannon rotates about the middle of its base (origin w/2, 3), which stays on
		// cannonPos.
		b.draw(cannonR, cannonPos.x - a.w(cannonR) / 2, cannonPos.y - 3, a.w(cannonR) / 2, 3,
				a.w(cannonR), a.h(cannonR), 1, 1, shootAngle - 90);

		for (Pirate p : pirates)
			p.drawCannon();

		g.renderFlyingCoins();

		for (Explosion e : explosions)
			e.draw();

		for (Cloud c : clouds)
			c.draw();

		b.end();

		// Second pass in fixed screen space for the HUD, independent of camera movement.
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		b.begin();

		drawDefaultUI();

		rightJoystick.setPosition(700, 90);
		leftJoystick.setPosition(100, 90);

		float x = 400;
		float y = 420;

		b.draw(hpBkR, x - a.w(hpBkR) / 2, y);
		// The HP bar is cropped, not scaled: both the drawn width and the source width are
		// multiplied by visualHp/100, so 40 HP shows the left 40% of the image.
		b.draw(hpBarR.getTexture(), x - a.w(hpBarR) / 2, y + 12, 0, 0,
				(int) (a.w(hpBarR) * (visualHp / 100)), a.h(hpBarR), 1, 1, 0, hpBarR.getRegionX(),
				hpBarR.getRegionY(), (int) (hpBarR.getRegionWidth() * (visualHp / 100)),
				hpBarR.getRegionHeight(), false, false);

		m.drawTexture(hpSkullR, x - 108, y + 18, 0.8f, 0);

		m.drawTexture(joystickBkR, leftJoystick.x, leftJoystick.y);
		m.drawTexture(joystickBkR, rightJoystick.x, rightJoystick.y);
		// The knobs are offset from the stick centres by the current heading/speed and
		// aim/distance, so they mirror the stored input values.
		m.drawTexture(moveR, leftJoystick.x + MathUtils.cosDeg(shipAngle) * shipSpeed,
				leftJoystick.y + MathUtils.sinDeg(shipAngle) * shipSpeed);
		m.drawTexture(shootR, rightJoystick.x + MathUtils.cosDeg(shootAngle) * shootDst,
				rightJoystick.y + MathUtils.sinDeg(shootAngle) * shootDst);

		drawInstructions();

		b.end();

		// Called after end() because drawGameOver opens its own batch pass.
		drawGameOver();
	}

	/**
	 * Outlines the collision polygons of the player, islands and pirates in semi-transparent red,
	 * in world space.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(camHandler.getCam().combined);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Line);

		if (playerBounds.getVertices().length > 0)
			debug.polygon(playerBounds.getTransformedVertices());

		for (Island i : islands)
			if (i.bounds.getVertices().length > 0)
				debug.polygon(i.bounds.getTransformedVertices());

		for (Pirate p : pirates)
			if (p.bounds.getVertices().length > 0)
				debug.polygon(p.bounds.getTransformedVertices());

		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void updateInstructions() {
		// The panel fades at 2 alpha per second. Taps count only once it is at least 95% visible,
		// so a tap cannot hit an invisible button.
		float instrAlphSpd = 2;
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

		if (justTouched && instrAlpha >= 0.95f) {
			if (playCirc.contains(x, y)) {
				instructions = false;
			}
			else if (closeCirc.contains(x, y)) {
				leave();
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	/**
	 * The instructions start fully shown. reset runs before loadAssets, so the world exists by the
	 * time loading ends.
	 */
	@Override
	public void load() {
		g.app = this;
		communicator.showBanners(false);
		g.m.setOrientation(false);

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
		manager.load("arcade/" + folder + "/water.png", Texture.class);
		manager.load("arcade/" + folder + "/cannon.mp3", Sound.class);
		manager.load("arcade/" + folder + "/explosion.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();

		if (manager.update()) { // Load some, will return true if done loading
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			cannonS = manager.get("arcade/" + folder + "/cannon.mp3", Sound.class);
			explosionS = manager.get("arcade/" + folder + "/explosion.mp3", Sound.class);

			hpBarR = atlas.findRegion("hpBar");
			instructionsR = atlas.findRegion("instructions");
			cannonR = atlas.findRegion("cannon");
			cannonBallR = atlas.findRegion("cannonBall");
			joystickBkR = atlas.findRegion("joystickBk");
			moveR = atlas.findRegion("move");
			shootR = atlas.findRegion("shoot");
			waveR = atlas.findRegion("wave");
			playerShipR = atlas.findRegion("playerShip");
			hpBkR = atlas.findRegion("hpBk");
			hpSkullR = atlas.findRegion("hpSkull");
			Tools.loadArray(atlas, debrisR, "debris");
			Tools.loadArray(atlas, explosionR, "explosion");
			Tools.loadArray(atlas, islandR, "island");
			Tools.loadArray(atlas, shipR, "ship");
			Tools.loadArray(atlas, cloudR, "cloud");

			// Takes a 1024x512 region from the water texture's origin; draw tiles it four times.
			waterR = new TextureRegion(manager.get("arcade/" + folder + "/water.png", Texture.class), 1024, 512);

			loadingAssets = false;
		}
	}

	/**
	 * Freezes the simulation via the gameOver flag and starts the transition with ref 0, which
	 * ends in reset.
	 */
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		// Clearing the manager unloads everything it loaded, including the music and the atlas.
		manager.clear();
	}

	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			// The text is centred in an 800-wide box at height 280, with wrapping enabled for the
			// two-line defeat text.
			a.font.draw(b, victory ? "Victory!" : "Game\nOver", 0, 280, WIDTH, Align.center, true);
			b.end();
		}
	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);

		exitCirc.y = 442;
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, 1, 0);
		b.setColor(1, 1, 1, 1);

		// Draw coins
		g.drawCoins(-2, -58);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			b.draw(instructionsR, 405 - a.w(instructionsR) / 2, 25, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha,
					instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	/**
	 * Clouds drift right at 10 to 20 units per second. Past x = 2148 they restart at -100 with a
	 * new height, so the count never changes.
	 */
	class Cloud {

		int type;
		float posX, posY, speed, size;

		Cloud() {
			type = MathUtils.random(1);

			size = MathUtils.random(0.6f, 1);
			posX = MathUtils.random(-100, 2148);
			posY = MathUtils.random(50, 974);
			speed = MathUtils.random(0.5f, 1);
		}

		void update() {
			posX += delta * speed * 20;

			if (posX > 2148) {
				posX = -100;
				posY = MathUtils.random(50, 974);
			}
		}

		void draw() {
			m.drawTexture(cloudR[type], posX, posY, false, false, size, 0);
		}
	}

	/**
	 * A cannonball is a radius-10 circle moving along its firing angle; it stops when it leaves
	 * the view or hits something.
	 */
	class CannonBall {

		float speed, shipVelX, shipVelY, velX, velY;
		boolean active = true, player;
		Circle bounds = new Circle();

		CannonBall(float x, float y, float angle, boolean player, float shipVelX, float shipVelY) {
			this.player = player;
			this.shipVelX = shipVelX;
			this.shipVelY = shipVelY;

			velX = MathUtils.cosDeg(angle);
			velY = MathUtils.sinDeg(angle);

			// Player shots always play the sound; pirate shots only do so when fired inside the
			// 800x480 area around the camera centre.
			if (player || x > camHandler.getCam().position.x - 400 && x < camHandler.getCam().position.x + 400 && y > camHandler.getCam().position.y - 240 && y < camHandler.getCam().position.y + 240)
				g.playSound(cannonS, 0.7f);

			bounds.set(x, y, 10);
			speed = player ? 300 : 200;
		}

		void update() {
			// The stored ship displacement is added per frame without delta, on top of the
			// delta-scaled flight speed.
			bounds.x += velX * speed * delta + shipVelX;
			bounds.y += velY * speed * delta + shipVelY;

			// Balls expire 10 units beyond the visible edges, so off-screen fire cannot reach
			// distant targets.
			if (bounds.x < camHandler.getCam().position.x - 410 || bounds.x > camHandler.getCam().position.x + 410) {
				active = false;
			}
			else if (bounds.y < camHandler.getCam().position.y - 250
					|| bounds.y > camHandler.getCam().position.y + 250) {
				active = false;
			}

			// Because active is checked, a ball can break at most one piece of debris, and each
			// hit pays one coin.
			for (Debris d : debris)
				if (player && active && d.active)
					if (Intersector.overlaps(bounds, d.bounds)) {
						d.split = true;
						d.active = false;
						earnedCoins(1, bounds.x, bounds.y);
						explode();
					}

			for (Pirate p : pirates)
				if (player && p.active && !p.sinking)
					if (overlaps(p.bounds, bounds)) {
						p.takeDmg();
						earnedCoins(1, bounds.x, bounds.y);

						explode();
					}

			// Pirate balls ignore debris and other pirates and only test against the player's
			// hull.
			if (!player)
				if (overlaps(playerBounds, bounds)) {
					playerHit(1);
					explode();
				}
		}

		private void explode() {
			active = false;
			explosions.add(new Explosion(bounds.x, bounds.y));
		}

		void draw() {
			m.drawTexture(cannonBallR, bounds.x, bounds.y);
		}
	}

	class Wave {

		float posX, posY, size, angle, velX, velY, alpha;
		boolean active = true;

		/**
		 * speed may be negative, which sends the wake backwards against its angle.
		 */
		Wave(float x, float y, float angle, float speed, float size, float alpha) {
			this.angle = angle;
			this.alpha = alpha;
			this.size = size;
			posX = x;
			posY = y;
			velX = MathUtils.cosDeg(angle) * speed;
			velY = MathUtils.sinDeg(angle) * speed;
		}

		void update() {
			posX += velX * delta;
			posY += velY * delta;
			// Wakes grow 1.5 scale units per second and fade 0.5 per second, so one starting at
			// alpha 1 lives 2 s and one at 0.5 lives 1 s.
			size += delta * 1.5f;
			alpha -= delta * 0.5f;

			if (alpha <= 0)
				active = false;
		}

		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
			m.drawTexture(waveR, posX, posY, false, false, size, angle - 90);
			b.setColor(Color.WHITE);
		}
	}

	class Explosion {

		float posX, posY, timer;
		int stage;

		/**
		 * The sound plays on creation, so every explosion is audible wherever it happens.
		 */
		Explosion(float x, float y) {
			posX = x;
			posY = y;
			g.playSound(explosionS, 1);
		}

		void update() {
			timer += delta;

			// Advances one frame every 0.07 s and clamps stage at the last index of explosionR.
			if (timer > 0.07f) {
				timer = 0;
				stage++;
				if (stage > 6)
					stage = 6;
			}
		}

		void draw() {
			m.drawTexture(explosionR[stage], posX, posY);
		}
	}

	/**
	 * An island is a fixed polygon obstacle with a larger radius-220 keep-out circle used only for
	 * placement.
	 */
	class Island {

		Polygon bounds = new Polygon();
		Circle restrictedArea = new Circle();
		Vector2 pos = new Vector2();

		int type;

		Island() {
			type = MathUtils.random(2);

			if (type == 0) {
				bounds.setVertices(new float[] { -80, -130, 0, -105, 110, -140, 150, -50, 150, -10, 100, 40,
						50, 130, -10, 140, -100, 80, -150, 20, -120, -80 });
			}
			else if (type == 1) {
				bounds.setVertices(new float[] { -130, -120, 0, -110, 50, -115, 150, -50, 160, 10, 100, 45, 50,
						80, -10, 120, -60, 110, -160, 40, -160, -80 });
			}
			else if (type == 2) {
				bounds.setVertices(new float[] { 20, -65, 60, -75, 95, 60, 50, 85, -85, 30, -85, 10 });
			}

			// The centre is drawn from 300..1748 by 300..724 and rerolled until its keep-out
			// circle clears the spawn circle and the other islands' circles.
			float padding = 300;

			pos.set(MathUtils.random(padding, 2048 - padding), MathUtils.random(padding, 1024 - padding));
			restrictedArea.set(pos.x, pos.y, 220);

			while (Intersector.overlaps(playerStartArea, restrictedArea) || islandOverlap(this)) {
				pos.set(MathUtils.random(padding, 2048 - padding), MathUtils.random(padding, 1024 - padding));
				restrictedArea.setPosition(pos.x, pos.y);
			}
			bounds.setPosition(pos.x, pos.y);
		}

		/**
		 * Reapplies the position every frame, although pos does not change after construction.
		 */
		void update() {
			bounds.setPosition(pos.x, pos.y);
		}

		void draw() {
			m.drawTexture(islandR[type], pos.x, pos.y);
		}
	}

	/**
	 * Skips the island itself; during construction the new island is not yet in the list anyway.
	 */
	boolean islandOverlap(Island newIsland) {
		for (int j = islands.size - 1; j >= 0; j--) {
			Island i = islands.get(j);
			if (i != newIsland && Intersector.overlaps(i.restrictedArea, newIsland.restrictedArea))
				return true;
		}

		return false;
	}

	class Debris {

		Circle bounds = new Circle();
		/**
		 * Radius by size index: 0, 1 and 2 map to 15, 20 and 32.
		 */
		float[] RAD = { 15, 20, 32 };
		float rotation, velX, velY, angle, rotationSpd, speed, islandCollisionCD, waveCD;
		boolean active = true, split;
		int size;

		Debris(float x, float y, int size) {
			this.size = size;
			bounds.set(x, y, RAD[size]);

			// Only initial size-2 pieces are relocated away from the spawn and island zones;
			// fragments stay where their parent broke.
			if (size == 2)
				while (restrictedOverlap()) {
					bounds.setPosition(MathUtils.random(0f, 2048), MathUtils.random(0f, 1024));
				}

			rotation = MathUtils.random(360);
			rotationSpd = MathUtils.random(-1f, 1f);
			angle = MathUtils.random(360);
			velX = MathUtils.cosDeg(angle);
			velY = MathUtils.sinDeg(angle);
			// Smaller pieces are faster: size 2 moves 10..30, size 1 moves 20..40 and size 0 moves
			// 30..50 units per second.
			speed = MathUtils.random((2 - size) * 10 + 10, (2 - size) * 10 + 30);
		}

		boolean restrictedOverlap() {
			if (Intersector.overlaps(playerStartArea, bounds))
				return true;

			for (Island i : islands)
				if (Intersector.overlaps(i.restrictedArea, bounds))
					return true;

			return false;
		}

		boolean islandOverlap() {
			for (Island i : islands)
				if (overlaps(i.bounds, bounds))
					return true;

			return false;
		}

		void update() {
			rotation += rotationSpd * delta * 20;
			bounds.x += velX * delta * speed;
			bounds.y += velY * delta * speed;

			float offset = 40;
			if (bounds.y < -offset)
				bounds.y = 1024 + offset;
			else if (bounds.y > 1024 + offset)
				bounds.y = -offset;
			if (bounds.x > 2048 + offset)
				bounds.x = -offset;
			else if (bounds.x < -offset)
				bounds.x = 2048 + offset;

			islandCollisionCD -= delta;
			// On island contact the heading is reversed. The 2 s cooldown stops it flipping again
			// every frame while it is still inside.
			if (islandCollisionCD <= 0 && islandOverlap()) {
				velX *= -1;
				velY *= -1;
				angle += 180;
				islandCollisionCD = 2;
			}

			// Ramming costs (size+1)*10 HP; a size-2 piece deals 30. It destroys the piece without
			// splitting it.
			if (overlaps(playerBounds, bounds)) {
				playerHit(size + 1);
				active = false;
				explosions.add(new Explosion(bounds.x, bounds.y));
			}

			waveCD -= delta;
			if (waveCD < 0) {
				waveCD = 0.4f;
				// The wake uses negative speed, so it trails behind. It is scaled by RAD/32 (1.0
				// for the largest piece) and starts half transparent.
				waves.add(new Wave(bounds.x, bounds.y, angle, -speed * 0.5f, RAD[size] / 32, 0.5f));
			}
		}

		void draw() {
			m.drawTexture(debrisR[size], bounds.x, bounds.y, false, false, 1, rotation);
		}
	}

	/**
	 * Pirates of type 2 hunt: they hold a point circling the player and fire at them. The other
	 * types wander on random headings and wrap at the world edges.
	 */
	class Pirate {

		float attackAngle, shipAngle, newAngle, changeAngleCD, attackDistance, waveCD, cannonAngle, cannonCD,
				speed, origSpeed, collisionT, size = 1, alpha = 1;
		int type, hp;
		boolean turnRight, active = true, sinking;
		Polygon bounds = new Polygon();
		Vector2 pos = new Vector2(), cannonPos = new Vector2(), attackPos = new Vector2();

		Pirate() {
			turnRight = MathUtils.randomBoolean();

			type = MathUtils.random(4);

			shipAngle = newAngle = MathUtils.random(360);
			speed = origSpeed = MathUtils.random(50f, 120f);
			changeAngleCD = MathUtils.random(5f, 10f);
			attackDistance = MathUtils.random(220f, 240f);
			// Hits needed to sink: 5 to 8 cannonball hits.
			hp = MathUtils.random(5, 8);

			float sx = 25;
			float sy = 40;
			float y = -sy - 10;
			bounds.setVertices(
					new float[] { -sx, y, sx, y, sx, y + sx + 50, 0, y + sx + 80, -sx, y + sx + 50 });

			pos.set(MathUtils.random(0, 2048), MathUtils.random(0, 1024));
			bounds.setPosition(pos.x, pos.y);
			// The spawn is rerolled until the hull clears every island polygon and the player's
			// spawn circle.
			while (!possibleSpawn()) {
				pos.set(MathUtils.random(0, 2048), MathUtils.random(0, 1024));
				bounds.setPosition(pos.x, pos.y);
			}
		}

		boolean possibleSpawn() {
			for (Island i : islands)
				if (Intersector.overlapConvexPolygons(i.bounds, bounds))
					return false;

			return !overlaps(bounds, playerStartArea);
		}

		void update() {
			// A sinking ship shrinks 0.5 per second and fades 1 per second, so it is removed after
			// one second.
			if (sinking) {
				size -= delta * 0.5f;
				alpha -= delta;
				if (alpha <= 0)
					active = false;
			}
			else {
				bounds.setPosition(pos.x, pos.y);
				bounds.setRotation(shipAngle - 90);
				pos.x += MathUtils.cosDeg(shipAngle) * speed * delta;
				pos.y += MathUtils.sinDeg(shipAngle) * speed * delta;
				collisionT -= delta;
				// On a predicted island hit, the target heading is nudged 10 degrees per frame
				// toward the ship's turn side, and collisionT speeds up turning for one second.
				if (islandCollision(pos.x, pos.y, MathUtils.cosDeg(shipAngle) * 50 * speed * delta,
						MathUtils.sinDeg(shipAngle) * 50 * speed * delta)) {
					collisionT = 1;
					newAngle += turnRight ? 10 : -10;
				}

				// The attack point orbits the player at 10 degrees per second on a 220..240 radius
				// circle.
				attackAngle += (turnRight ? -1 : 1) * 10 * delta;
				attackPos.set(playerPos.x + MathUtils.cosDeg(attackAngle) * attackDistance,
						playerPos.y + MathUtils.sinDeg(attackAngle) * attackDistance);

				waveCD -= delta;
				if (waveCD < 0 && speed > 0) {
					waveCD = 0.3f;
					waves.add(new Wave(
							pos.x + MathUtils.cosDeg(shipAngle - 180) * 35, pos.y
									+ MathUtils.sinDeg(shipAngle - 180) * 35,
							shipAngle, speed * 0.5f, 1, 1));
				}

				float dstToAtkPos = Vector2.dst(pos.x, pos.y, attackPos.x, attackPos.y);
				if (type == 2) {
					if (dstToAtkPos > 1) {
						newAngle = Tools.getAngle(pos.x, pos.y, attackPos.x, attackPos.y);
						// Speed ramps down inside 20 units: 10 units away gives half of origSpeed.
						// Within 1 unit the ship holds still.
						speed = origSpeed * MathUtils.clamp(dstToAtkPos / 20, 0, 1);
					}
					else
						speed = 0;
				}
				else {
					changeAngleCD -= delta;
					// Wanderers pick a new random heading every 10..20 s; the first change comes
					// after the 5..10 s set in the constructor.
					if (changeAngleCD < 0) {
						changeAngleCD = MathUtils.random(10f, 20f);
						newAngle = MathUtils.random(360);
					}
				}

				// The heading turns toward newAngle at 30 degrees per second, four times faster
				// during collisionT and twice as fast for hunters, and snaps to newAngle so it
				// never overshoots.
				if (shipAngle > newAngle) {
					shipAngle -= 30 * delta * (collisionT > 0 ? 4 : 1) * (type == 2 ? 2 : 1);
					if (shipAngle < newAngle)
						shipAngle = newAngle;
				}
				else if (shipAngle < newAngle) {
					shipAngle += 30 * delta * (collisionT > 0 ? 4 : 1) * (type == 2 ? 2 : 1);
					if (shipAngle > newAngle)
						shipAngle = newAngle;
				}

				// Touching hulls ends the round at once, whatever HP remains.
				if (Intersector.overlapConvexPolygons(playerBounds, bounds))
					gameOver();

				if (type == 2) {
					float dst = 40;
					cannonPos.set(pos.x + MathUtils.cosDeg(shipAngle) * dst,
							pos.y + MathUtils.sinDeg(shipAngle) * dst);

					cannonAngle = Tools.getAngle(cannonPos.x, cannonPos.y, playerPos.x, playerPos.y);

					cannonCD -= delta;
					if (cannonCD < 0) {
						// cannonCD starts at 0, so a hunter fires on its first update and then
						// every 2.2 s.
						cannonCD = 2.2f;

						float cannonDst = 6;
						cannonBalls.add(new CannonBall(cannonPos.x + MathUtils.cosDeg(cannonAngle) * cannonDst,
								cannonPos.y + MathUtils.sinDeg(cannonAngle) * cannonDst, cannonAngle, false, 0, 0));
					}
				}
				else {
					// Only wanderers wrap, using a 65-unit margin; hunters are kept near the
					// player by their attack point.
					float offset = 65;
					if (pos.y < -offset)
						pos.y = 1024 + offset;
					else if (pos.y > 1024 + offset)
						pos.y = -offset;
					if (pos.x > 2048 + offset)
						pos.x = -offset;
					else if (pos.x < -offset)
						pos.x = 2048 + offset;
				}
			}
		}

		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
			m.drawTexture(shipR[type], pos.x, pos.y, false, false, size, shipAngle - 90);
			b.setColor(Color.WHITE);
		}

		/**
		 * Only hunters have a visible cannon; it is scaled by size so it shrinks with the sinking
		 * hull.
		 */
		void drawCannon() {
			if (type == 2) {
				b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
				b.draw(cannonR, cannonPos.x - a.w(cannonR) / 2, cannonPos.y - 3, a.w(cannonR) / 2,
						3, a.w(cannonR), a.h(cannonR), size, size, cannonAngle - 90);
				b.setColor(Color.WHITE);
			}
		}

		/**
		 * Each hit already pays one coin in CannonBall.update; sinking adds five more at the
		 * ship's position.
		 */
		public void takeDmg() {
			hp--;
			if (hp <= 0) {
				sinking = true;

				earnedCoins(5, pos.x, pos.y);
			}
		}

	}

	/**
	 * Each damage unit costs 10 of the 100 HP; the bar catches up gradually in update.
	 */
	public void playerHit(int dmg) {
		playerHp -= dmg * 10;
	}

	/**
	 * Tests every edge, including the closing edge from the last vertex to the first, against the
	 * circle using the squared radius. If no edge touches, center containment catches a circle
	 * lying entirely inside.
	 */
	public static boolean overlaps(Polygon polygon, Circle circle) {
		float[] vertices = polygon.getTransformedVertices();
		Vector2 center = new Vector2(circle.x, circle.y);
		float squareRadius = circle.radius * circle.radius;
		for (int i = 0; i < vertices.length; i += 2) {
			if (i == 0) {
				if (Intersector.intersectSegmentCircle(
						new Vector2(vertices[vertices.length - 2], vertices[vertices.length - 1]),
						new Vector2(vertices[i], vertices[i + 1]), center, squareRadius)) {
					return true;
				}
			}
			else {
				if (Intersector.intersectSegmentCircle(new Vector2(vertices[i - 2], vertices[i - 1]),
						new Vector2(vertices[i], vertices[i + 1]), center, squareRadius)) {
					return true;
				}
			}
		}
		return polygon.contains(circle.x, circle.y);
	}

	/**
	 * Adds the coins to the total, plays one sound, and spawns one flying coin per unit at the
	 * given world position.
	 */
	public void earnedCoins(int c, float x, float y) {
		g.addCoins(c);
		g.playSound(a.coinS);

		for (int i = 0; i < c; i++)
			g.coinArray.add(new Coin(g, x, y, 0.8f, true));
	}

}
