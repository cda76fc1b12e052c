/*
 * A vertical climbing minigame in which the bear rolls left and right across stacked bridges
 * spaced BRIDGE_DST apart while cars drive along them. Each frame, update first polls asset
 * loading, then moves the player, applies gravity and landing, scrolls the world and recycles
 * bridges. Touch input goes to jump, ascend, exit and the instruction buttons. A jump hops in
 * place on the current bridge. An ascend retargets the next bridge and queues a downward scroll of
 * everything by one bridge spacing. A car overlapping the player starts a transition whose
 * listener calls reset, which rebuilds five bridges.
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
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Skeleton;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class RopeJump extends AppHandler {

	static final String folder = "ropeJump";
	static final int MUSIC = 18;

	static final int WIDTH = 480, HEIGHT = 800;

	/**
	 * Applied per frame scaled by delta * 60, so at 60 fps velocityY drops 25 each frame, about
	 * 1500 units per second squared.
	 */
	static final float GRAVITY = 25f;
	static final float BRIDGE_PLAYER_OFFSET = 26f;
	static final float CAM_MOVEMENT = 340f;
	static final float SPEED = 250f;
	static final float BRIDGE_DST = 200f;

	/**
	 * nextBridgeY is where the next Bridge constructor places its bridge; each construction raises
	 * it by BRIDGE_DST, and it scrolls down with the world.
	 */
	float delta, nextBridgeY;

	float x, y;

	boolean jumping, ascending, onBridge, movingRight;
	boolean isTouched, justTouched;
	boolean instructions, gameOver;

	/**
	 * Pending scroll distance: each ascend adds BRIDGE_DST and update consumes it gradually.
	 */
	float distanceToMoveEverything, instrAlpha;

	/**
	 * bridgesCreated supplies each new Bridge its index, so indexes keep growing as bridges are
	 * recycled; currentBridgeIndex is the index getBridge looks up for landing.
	 */
	int bridgesCreated = 0, currentBridgeIndex;

	TextureRegion backgroundR, instructionsR, carWheelR, bridgeR, btnAscendR,
			btnJumpR;
	TextureRegion[] carR = new TextureRegion[4];

	Sound impactS;

	Vector2 playerPos = new Vector2();
	Circle playerBounds = new Circle(0f, 0f, 27f);

	Bridge currentBridge;
	float velocityY;

	/**
	 * With a gap of 200, the jump button is centred at x 340 and the ascend button at x 140.
	 */
	float gap = 200f;
	Circle jumpCirc = new Circle(240 + (gap / 2f), 65f, 70f);
	Circle ascendCirc = new Circle(240 - (gap / 2f), 65f, 70f);
	Circle playCirc = new Circle(240 + 72f, 245f, 60f);
	Circle closeCirc = new Circle(240 - 72f, 245f, 60f);
	Circle exitCirc = new Circle(443f, 660, 34f);

	Array<Bridge> bridges = new Array<Bridge>();

	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	OrthographicCamera cam = new OrthographicCamera();
	ShapeRenderer debug;

	AssetManager manager;

	CoinManager coinManager;
	Transition transition;

	public RopeJump(Game game) {
		super(game);

		cam.setToOrtho(false, WIDTH, HEIGHT);

		debug = new ShapeRenderer();

		manager = new AssetManager();
		coinManager = new CoinManager(game);

		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}

	@Override
	public void update(float delta) {
		// Input is snapshotted once per frame so every method below sees the same touch state.
		this.delta = delta;
		this.isTouched = g.m.isTouched;
		this.justTouched = g.m.justTouched;
		this.x = g.m.x;
		this.y = g.m.y;

		if (loadingAssets) {
			updateAssets();
		} else {
			// Play freezes while instructions are shown or after game over, but the transition,
			// the exit button and the instruction fade still update.
			if (!instructions && !gameOver) {
				playerPos.x += (movingRight ? 1 : -1) * (SPEED * delta);

				final float playerWidth = 30f;
				if (playerPos.x >= WIDTH - playerWidth) {
					movingRight = false;
				} else if (playerPos.x <= 0 + playerWidth) {
					movingRight = true;
				}

				// While standing, the player's Y is pinned to the bridge's live posY, so the
				// player follows the bridge's sway.
				if (onBridge) {
					g.bear.spine.setAnimation("roller_idle", true);
					playerPos.y = currentBridge.posY + BRIDGE_PLAYER_OFFSET;
				}

				coinManager.update(delta);

				moveVertically();

				if (distanceToMoveEverything > 0) {

					// The scroll eases out in proportion to the distance left, with a 5% floor.
					// With 200 left, the multiplier is 1; with 100 left, it is 0.5; below 10 left,
					// it stays at 0.05.
					float moveMult = Math.max(0.05f, distanceToMoveEverything
							/ BRIDGE_DST);
					
					float moveSpeed = CAM_MOVEMENT * delta * moveMult;

					for (Bridge bridge : bridges) {
						bridge.posY -= moveSpeed;
						// origY moves as well, so later sway offsets stay relative to the scrolled
						// position.
						bridge.origY -= moveSpeed;
					}
					nextBridgeY -= moveSpeed;
					playerPos.y -= moveSpeed;

					distanceToMoveEverything -= moveSpeed;
					coinManager.move(0, -moveSpeed);

					if (distanceToMoveEverything < 0) {
						distanceToMoveEverything = 0;
					}
				}

				// The loop runs backwards because removeIndex shifts later elements. A bridge that
				// falls below -BRIDGE_DST is replaced by a new one at nextBridgeY, which keeps the
				// count at five.
				for (int i = bridges.size - 1; i >= 0; i--) {
					Bridge bridge = bridges.get(i);
					bridge.update();
					if (bridge.posY < -BRIDGE_DST) {
						bridges.removeIndex(i);
						bridges.add(new Bridge(bridgesCreated));
					}
				}

				if (justTouched) {
					if (jumpCirc.contains(x, y)) {
						jump();
					} else if (ascendCirc.contains(x, y)) {
						ascend();
					}
				}

				playerBounds.setPosition(playerPos.x, playerPos.y + 23f);
			}
			
			transition.update(delta);

			// Exit works during game over but not while the instructions are up.
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}

			updateInstructions();
		}
	}

	void moveVertically() {
		if (!onBridge) {
			// Gravity stops being added once velocityY is at or below -700, which caps the fall
			// speed near 700 per second.
			if (velocityY > -700) {
				velocityY -= (delta * 60f) * GRAVITY;
			}

			playerPos.y += delta * velocityY;

			// Check collision
			if (velocityY < 0 && playerPos.y < currentBridge.posY + BRIDGE_PLAYER_OFFSET) {
				playerPos.y = currentBridge.posY + BRIDGE_PLAYER_OFFSET;
				g.bear.setRotation(0);
				// Landing from an ascend pays 3 coins and sways the bridge twice as hard as a
				// plain jump.
				if (ascending) {
					currentBridge.sway(20f);
					g.addCoins(3);
					g.playSound(a.coinS);
					g.playSound(impactS, 0.7f);
					coinManager.addCoins(3, playerPos.x, playerPos.y);
				} else {
					currentBridge.sway(10f);
					g.playSound(impactS, 0.3f);
				}
				jumping = ascending = false;
				onBridge = true;
			}
		}
	}

	void jump() {
		// Both actions are ignored while airborne, so there are no mid-air repeats.
		if (!jumping && !ascending) {
			onBridge = false;
			velocityY = 550f;
			g.bear.spine.setAnimation("roller_jump_single", false);
			jumping = true;

			g.playSound(a.jumpS[MathUtils.random(2)]);
		}
	}

	void ascend() {
		if (!jumping && !ascending) {
			// Move everything 200
			distanceToMoveEverything += BRIDGE_DST;

			currentBridgeIndex++;
			currentBridge = getBridge(currentBridgeIndex);

			// Peak rise is about v²/(2·1500): 850 gives about 241, enough to clear the bridge 200
			// above, while the 550 of a jump gives about 101.
			velocityY = 850f;
			g.bear.spine.setAnimation("roller_jump_double", false);
			onBridge = false;
			ascending = true;

			g.playSound(a.jumpS[MathUtils.random(2)]);
		}
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// Blending is turned off for the opaque background and then back on for the sprites.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		for (Bridge bridge : bridges) {
			bridge.draw();
		}

		g.bear.moveEyes(movingRight ? 0f : 180f, 8.49f);
		g.bear.setSize(0.3f);
		// Jump animations play faster, at 1.5x for the single jump and 1.9x for the double, to
		// match the short airtime.
		float animDelta = delta;
		if (g.bear.spine.isAnimationActive("roller_jump_single")) {
			animDelta *= 1.5f;
		} else if (g.bear.spine.isAnimationActive("roller_jump_double")) {
			animDelta *= 1.9f;
		}
		g.bear.draw(playerPos.x, playerPos.y, animDelta);

		coinManager.draw();

		// The buttons fade in as the instructions fade out.
		m.drawTexture(btnAscendR, ascendCirc.x, ascendCirc.y, 1 - instrAlpha,
				0);
		m.drawTexture(btnJumpR, jumpCirc.x, jumpCirc.y, 1 - instrAlpha, 0);

		drawDefaultUI();
		drawInstructions();

		b.end();
		// Called after b.end because drawGameOver draws the transition and opens its own batch.
		drawGameOver();
	}

	/**
	 * Draws the player circle in red and each car's bounds in blue, both at 60% opacity.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		setDebugColor(Color.RED); // bear
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.circle(playerBounds.x, playerBounds.y, playerBounds.radius);
		setDebugColor(Color.BLUE); // cars
		for (Bridge bridge : bridges) {
			Car c = bridge.car;
			if (c != null) {
				debug.rect(c.bounds.x, c.bounds.y, c.bounds.width,
						c.bounds.height);
			}
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	private void setDebugColor(Color color) {
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}

	/**
	 * instrAlpha moves toward 1 or 0 at 2 per second, so a full fade takes 0.5 seconds; the
	 * buttons respond only once alpha reaches 0.95.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2f;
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
		if (justTouched)
			if (instrAlpha >= 0.95f) {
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

	void reset() {
		gameOver = false;
		// The five initial bridges sit at y 180, 380, 580, 780 and 980.
		nextBridgeY = BRIDGE_DST - 20f;
		bridgesCreated = 0;
		distanceToMoveEverything = 0;
		bridges.clear();
		for (int i = 0; i < 5; i++) {
			// The constructor increments bridgesCreated, so these bridges get indexes 0 to 4.
			bridges.add(new Bridge(bridgesCreated));
		}
		currentBridgeIndex = 0;
		currentBridge = getBridge(currentBridgeIndex);
		playerPos.set(240, currentBridge.posY + BRIDGE_PLAYER_OFFSET);
		onBridge = true;
		ascending = jumping = false;

		coinManager.clear();
	}

	/**
	 * Linear search by index; returns null when no bridge has that index.
	 */
	Bridge getBridge(int index) {
		for (int i = 0; i < bridges.size; i++) {
			Bridge bridge = bridges.get(i);
			if (bridge.index == index) {
				return bridge;
			}
		}
		return null;
	}

	@Override
	public void load() {
		// Shows the instructions and starts asynchronous loading; reset only runs after the assets
		// arrive.
		g.app = this;
		g.m.setOrientation(true);
		instrAlpha = 1;
		instructions = true;
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/impact.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true once every queued asset has loaded; it is polled each frame
		// until then.
		if (manager.update()) {
			onAssetsLoaded();
		}
	}

	private void onAssetsLoaded() {
		a.setMusic(manager.get("music/music" + MUSIC + ".mp3",
				Music.class));
		TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas",
				TextureAtlas.class);
		impactS = manager.get("arcade/" + folder + "/impact.mp3", Sound.class);

		backgroundR = atlas.findRegion("background");
		instructionsR = atlas.findRegion("instructions");
		carWheelR = atlas.findRegion("carWheel");
		bridgeR = atlas.findRegion("bridge");
		btnAscendR = atlas.findRegion("btnAscend");
		btnJumpR = atlas.findRegion("btnJump");
		Tools.loadArray(atlas, carR, "car");
		loadingAssets = false;

		// Roller skates
		Skeleton sk = g.bear.spine.getSkel();
		sk.findSlot("Shoe_Left").setAttachment(
				sk.getAttachment("Shoe_Left", "roller"));
		sk.findSlot("Shoe_Right").setAttachment(
				sk.getAttachment("Shoe_Right", "roller"));

		reset();
	}

	private void gameOver() {
		gameOver = true;
		// When the transition reports done, listener calls reset.
		transition.start(0);

		g.bear.setAnimation("food_refuse", false);
		g.playSound(a.ouchS);
	}

	@Override
	public void dispose() {
		manager.clear();

		Skeleton sk = g.bear.spine.getSkel();
		sk.findSlot("Shoe_Left").setAttachment(null);
		sk.findSlot("Shoe_Right").setAttachment(null);
	}

	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center,
					true);
			b.end();
		}

	}

	void drawDefaultUI() {

		// The exit button fades inversely to the instructions; the batch colour is restored
		// afterwards so later draws are unaffected.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y,
				false, false, 1, 0);
		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, 165f);
	}

	void drawInstructions() {

		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Drawn around its centre at a scale equal to instrAlpha, so it grows as it fades in.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2,
					200, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR),
					instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	/**
	 * A bridge at a scrolling height that owns an optional car and a one-shot sway animation
	 * driven by update.
	 */
	class Bridge {
		int index;
		float posY, origY;
		Car car;

		// bridge sway
		boolean swaying;
		float swayDeg, swayAmplitude;

		Bridge(int index) {
			this.index = index;
			posY = nextBridgeY;
			origY = posY;
			nextBridgeY += BRIDGE_DST;

			boolean createCar = false;

			// The first two bridges never get a car
			if (index > 1) {
				if (index < 6) {
					createCar = MathUtils.randomBoolean(0.6f);
				} else {
					createCar = MathUtils.randomBoolean(0.8f);
				}
			}

			if (createCar) {
				car = new Car(this);
			}
			bridgesCreated++;
		}

		void update() {

			if (car != null) {
				car.update();
			}

			if (swaying) {
				// Advances 720 degrees per second, so one sway lasts 0.5 seconds.
				swayDeg += delta * 60f * 12f;
				if (swayDeg > 360f) {
					swaying = false;
					swayDeg = 360f;
				}

				// y = -(amplitude) * sin(deg)
				float y = -(swayDeg > 180 ? (swayAmplitude / 2f) : swayAmplitude)
						* MathUtils.sinDeg(swayDeg);
				posY = origY + y;
			}
		}

		void draw() {
			m.drawTexture(bridgeR, 240, posY);
			if (car != null) {
				car.draw();
			}
		}

		// Make a wave -> simulating the bridge swaying
		public void sway(float amplitude) {
			// A new sway is ignored while one is still running.
			if (!swaying) {
				swayDeg = 0;
				swayAmplitude = amplitude;
				swaying = true;
			}
		}

	}

	/**
	 * A car that shuttles across its bridge, slows near the edges and ends the game when it
	 * touches the player.
	 */
	class Car {
		final static float SPEED = 200f;
		final static float EDGE_PADDING = 40f;
		Rectangle bounds = new Rectangle(0, 0, 60, 40);
		float posX, wheelRot, vel, speedMult;
		Bridge bridge;
		int type;
		boolean movingRight;

		Car(Bridge bridge) {
			this.bridge = bridge;
			// Picks one of the car regions at random.
			type = MathUtils.random(carR.length - 1);
			speedMult = MathUtils.random(0.45f, 1f);
			posX = MathUtils.random(EDGE_PADDING, WIDTH - EDGE_PADDING);

			updateBounds();
		}

		void updateBounds() {
			bounds.x = posX - (bounds.width / 2f);
			// The bounds follow the bridge's live posY, so they move with sway and scroll.
			bounds.y = bridge.posY + 20f;
		}

		void update() {

			float slowDown = 1.0f;
			float slowDownOffset = 90f;
			float slowDownMin = 0.1f;

			// Within 90 of an edge, speed scales with the distance to that edge, down to 0.1. For
			// example, posX 45 gives 0.5 and posX 435 gives (90 - 45) / 90 = 0.5.
			if (posX < slowDownOffset) {

				slowDown = Math.max(slowDownMin, posX / slowDownOffset);
			} else if (posX > WIDTH - slowDownOffset) {
				slowDown = Math.max(slowDownMin, (slowDownOffset - (posX - (WIDTH - slowDownOffset))) / slowDownOffset);
			}

			float step = SPEED * delta;
			vel = (movingRight ? 1 : -1) * step * speedMult * slowDown;
			posX += vel;
			updateBounds();
			// The wheels turn against the motion, twice the distance travelled.
			wheelRot -= vel * 2f;

			// Direction flips 40 from either edge, inside the slowdown zone.
			if (posX >= WIDTH - EDGE_PADDING) {
				movingRight = false;
			}
			if (posX <= 0 + EDGE_PADDING) {
				movingRight = true;
			}

			if (Intersector.overlaps(playerBounds, bounds)) {
				gameOver();
			}
		}

		void draw() {
			float bridgeOffset = 30f;
			float wheelOffset = 25f;
			// The car sprite is mirrored while it moves left.
			m.drawTexture(carR[type], posX, bridge.posY + bridgeOffset + 22,
					vel < 0, false, 0.7f, 0);
			m.drawTexture(carWheelR, posX - wheelOffset, bridge.posY
					+ bridgeOffset, 0.8f, wheelRot);
			m.drawTexture(carWheelR, posX + wheelOffset, bridge.posY
					+ bridgeOffset, 0.8f, wheelRot);
		}

	}

}
