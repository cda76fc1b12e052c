/*
 * A portrait arcade round where the player steers a balloon sideways by holding the left or right
 * half of the screen, while terrain strips on both edges, floating islands and coins scroll down
 * past it. load() resets the round and queues assets; update() polls the AssetManager until
 * everything is loaded, then each frame moves the balloon, scrolls and recycles terrain, coins and
 * islands, and tests seven collision points against them. A Terrain strip that leaves the bottom
 * rebuilds itself above the last strip changed on its side, may drop a queued coin, and offers
 * itself to spawnIsland(). gameOver() starts a transition whose listener calls reset() when it
 * finishes.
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
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Balloon extends AppHandler {

	static final String folder = "balloon";
	
	/**
	 * Virtual screen size in world units, used for the camera, for right-edge terrain placement
	 * and for the game-over text.
	 */
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	//TERRAIN
	static final int LOW = 0;
	/**
	 * flat() treats LOW, MID and HIGH as 100-tall rectangles. The other four are 200-tall slopes
	 * joining two levels; for example LOW_MID climbs from level 0 to level 1 and MID_LOW drops
	 * from 1 to 0.
	 */
	static final int LOW_MID = 1;
	static final int MID = 2;
	static final int MID_HIGH = 3;
	static final int MID_LOW = 4;
	static final int HIGH = 5;
	static final int HIGH_MID = 6;
	
	//ASSETS
	static final int MUSIC = 7;
	
	//BACKGROUND
	TextureRegion backgroundR;

	//TERRAIN
	TextureRegion[] terrainRightR = new TextureRegion[5];
	/**
	 * Five slices per side: 0 LOW, 1 MID, 2 HIGH, 3 one-level slope, 4 two-step slope. Descending
	 * slopes reuse 3 and 4 flipped in Terrain.draw().
	 */
	TextureRegion[] terrainLeftR = new TextureRegion[5];
	
	//INSTRUCTIONS
	TextureRegion instructionsR;
	/**
	 * Moves toward 1 while instructions is true and toward 0 otherwise. It scales the panel and
	 * fades the exit button inversely.
	 */
	float instrAlpha;
	boolean instructions;
	
	/**
	 * Buttons on the instructions panel, in world coordinates, hit-tested in updateInstructions().
	 */
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);

	
	Random gen = new Random();
	
	TextureRegion islandR;
	
	TextureRegion balloonR;

	Sound crashS;
	
	OrthographicCamera cam = new OrthographicCamera();
	
	ShapeRenderer debug;
	
	AssetManager manager;
	
	Transition transition;
	
	ParticleEffect trail;
	
	Circle exitCirc = new Circle(443, 660, 34);
	
	ObjectShaker shaker;
	
	/**
	 * Seven points on the balloon outline around the pivot (posX, posY + 125), rewritten in place
	 * by updateCollisionPoints(). Terrain and islands test them for crashes.
	 */
	Vector2[] collisionPoint = new Vector2[7];
	
	/**
	 * Used only for coin pickup, radius 40. Its centre leads by speed * 0.08, so at speed 200 it
	 * sits 16 units ahead of posX.
	 */
	Circle balloonBounds = new Circle();
	
	/**
	 * Horizontal velocity in units per second, clamped to ±200 in update().
	 */
	float speed;
	
	/**
	 * Seconds of active play. It raises the scroll speed in update().
	 */
	float timePlayed;
	
	Array<Terrain> terrain = new Array<Terrain>();
	Array<BalloonCoin> coins = new Array<BalloonCoin>();
	Array<Island> islands = new Array<Island>();
	
	float delta;
	
	float posX;
	/**
	 * posY stays 100 for the whole round; the world scrolls past the balloon instead.
	 */
	float posY;
	
	float rotation;
	
	/**
	 * spawnIslandCD is the number of seconds before another island may be placed.
	 * terrainToSpawnIsland is the newest rebuilt strip waiting to be checked.
	 */
	float spawnIslandCD;
	Terrain terrainToSpawnIsland;
	
	/**
	 * The newest strip on each side. changeType() stacks the next strip on it and continues its
	 * level; reset() nulls both so columns restart at y 0.
	 */
	Terrain lastChangedRight, lastChangedLeft;
	
	boolean gameOver;
	
	/**
	 * When the game-over transition ends, the round restarts. The reference argument is ignored.
	 */
	TransitionListener listener = new TransitionListener() {
		
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	float x, y;
	/**
	 * Touch state copied from g.m at the start of each update().
	 */
	boolean isTouched, justTouched;
	
	public Balloon(Game game) {
		super(game);
		// y-up camera covering 480 by 800. draw() repositions it while the shaker is active.
		cam.setToOrtho(false, WIDTH, HEIGHT);
		
		debug = new ShapeRenderer();
		debug.setAutoShapeType(true);
		
		manager = new AssetManager();
		
		shaker = new ObjectShaker();
		
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
		trail = new ParticleEffect();
		trail.load(Gdx.files.internal("particles/balloonTrail"), 
				Gdx.files.internal("particles"));

		// Filled once here; later code only mutates these vectors.
		for (int i = 0; i < collisionPoint.length; i++) {
			collisionPoint[i] = new Vector2();
		}
		
		posY = 100;
	}
	
	//======================================================
	// UPDATING
	//======================================================
	void updateInstructions() {
		// At 2 per second a full fade takes half a second.
		float instrAlphSpd = 2f;
		
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
		
		// Taps count only once the panel is almost fully shown, so taps during the fade are
		// ignored.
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

	
	/**
	 * coinsToCreate is zeroed before the strips are built, so the opening strips carry no coins.
	 * The loop makes ten left strips, then ten right ones. Each is a start strip (LOW, 100 tall)
	 * stacked on the previous one of its side, so both columns run from y 0 to 1000. Terrain keeps
	 * references to the region arrays, so building strips before the assets load still draws the
	 * regions filled in later.
	 */
	void reset() {
		
		lastChangedRight = null;
		lastChangedLeft = null;
		terrainToSpawnIsland = null;
		gameOver = false;
		trail.reset();
		speed = 0;
		instrAlpha = 1;
		instructions = true;
		spawnIslandCD = 5;
		islands.clear();
		timePlayed = 0;
		coins.clear();
		coinsToCreate = 0;
		createCoinsCD = 0;
		
		terrain.clear();
		for (int i = 0; i < 20; i++) 
			terrain.add(new Terrain(i < 10, true));
		
		rotation = 0;
		posX = 240;
		// Places the points at the start pose, so the first checks do not use a stale position.
		updateCollisionPoints();
	}
	
	@Override
	public void update(float delta) {

		this.delta = delta;
		
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// Until the AssetManager finishes, only the loading progress advances.
		if (loadingAssets) updateAssets();
		else {
			
			shaker.update(delta);
			transition.update(delta);

			// Play is frozen while the instructions show or after a crash. The shaker, the
			// transition and the instructions fade still run.
			if (!gameOver && !instructions) {
				
				timePlayed += delta;
				
				// With no coins pending, a countdown runs. When it expires, 3 to 5 coins are
				// queued, and changeType() places one per rebuilt strip.
				if (coinsToCreate <= 0) {
					createCoinsCD -= delta;
					if (createCoinsCD < 0) {
						coinsToCreate = MathUtils.random(3, 5);
						createCoinsCD = MathUtils.random(1.5f, 3f);
						createCoinsLeft = MathUtils.randomBoolean();
					}
				}

				// Scans pointers 0 to 4 and scales screen x to the 480-wide view; x over 240 is
				// the right half. The local x shadows the touch field only inside this block.
				int pointerLeft = -1;
				int pointerRight = -1;
				
				float x;
				
				for (int i = 0; i < 5; i++) {
					x = Gdx.input.getX(i) * 480f / Gdx.graphics.getWidth();
					if (Gdx.input.isTouched(i)) {
						if (x > 240) {
							pointerRight = i;
						} else {
							pointerLeft = i;
						}
					}
				}
				
				float accSpd = 350;
				float spdLimit = 200;
				
				// Holding one side accelerates at 350/s toward it; for example, 0.4 s of right
				// from rest gives 140. Holding both sides or neither brakes toward 0 at the same
				// rate without passing it.
				if (pointerLeft > -1 && pointerRight == -1) {
					speed -= delta * accSpd;
					if (speed < -spdLimit) speed = -spdLimit;
				} else if (pointerRight > -1 && pointerLeft == -1) {
					speed += delta * accSpd;
					if (speed > spdLimit) speed = spdLimit;
				}
				if ((pointerLeft == -1) == (pointerRight == -1)) {
					if (speed > 0) {
						speed -= delta * accSpd;
						if (speed < 0) speed = 0;
					}
					if (speed < 0) {
						speed += delta * accSpd;
						if (speed > 0) speed = 0;
					}
				}
				posX += speed * delta;
				
				spawnIslandCD -= delta;
				
				// Tilt follows speed: at +200 the rotation is -20 degrees.
				rotation = -speed / 10;
				
				// Emitter sits 58 units from the pivot along the balloon's rotated downward axis.
				trail.setPosition(posX + MathUtils.cosDeg(rotation - 90) * 58,
						posY + 125 + MathUtils.sinDeg(rotation - 90) * 58);
				trail.update(delta);
				
				balloonBounds.set(posX + speed * 0.08f, posY + 175, 40);
				
				// Scroll step in whole units: 250/s plus 2/s per second played, with the extra
				// capped at 200 after 100 s. At 30 s and delta 1/60 this gives 310/60 ≈ 5.17,
				// which rounds to 5.
				int spd = MathUtils.round((250 + Math.min(timePlayed * 2, 200)) * delta);
				
				// Strips are updated first, so a strip rebuilt this frame is already the island
				// candidate below.
				for (Terrain t : terrain) t.update(spd);
				
				if (terrainToSpawnIsland != null) spawnIsland();
				
				BalloonCoin c;
				
				// Walking backwards lets removeIndex drop items without skipping the next one.
				for (int i = coins.size - 1; i >= 0; i--) {
					c = coins.get(i);
					c.update(spd);
					if (c.collected || c.bounds.y < -100) coins.removeIndex(i);
				}
				
				Island island;
				
				for (int i = islands.size - 1; i >= 0; i--) {
					island = islands.get(i);
					island.update(spd);
					if (island.posY < -100) islands.removeIndex(i);
				}
				
				// The crash tests inside the updates above used the points from the previous call.
				updateCollisionPoints();
			}
			
			// Uses the field x, not the loop's local x. The exit button works only after the
			// instructions are dismissed.
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}
			
			updateInstructions();
		}

	}

	/**
	 * Each point is the pivot plus a polar offset at rotation + k degrees. At rotation 0, point 0
	 * is 84 straight up, at (posX, posY + 209).
	 */
	private void updateCollisionPoints() {
		collisionPoint[0].set(posX + MathUtils.cosDeg(rotation + 90) * 84,
				posY + 125 + MathUtils.sinDeg(rotation + 90) * 84);
		collisionPoint[1].set(posX + MathUtils.cosDeg(rotation + 70) * 81,
				posY + 125 + MathUtils.sinDeg(rotation + 70) * 81);
		collisionPoint[2].set(posX + MathUtils.cosDeg(rotation + 110) * 81,
				posY + 125 + MathUtils.sinDeg(rotation + 110) * 81);
		collisionPoint[3].set(posX + MathUtils.cosDeg(rotation + 140) * 40, 
				posY + 125 + MathUtils.sinDeg(rotation + 140) * 40);
		collisionPoint[4].set(posX + MathUtils.cosDeg(rotation + 40) * 38, 
				posY + 125 + MathUtils.sinDeg(rotation + 40) * 38);
		collisionPoint[5].set(posX + MathUtils.cosDeg(rotation - 64) * 55, 
				posY + 125 + MathUtils.sinDeg(rotation - 64) * 55);
		collisionPoint[6].set(posX + MathUtils.cosDeg(rotation + 245) * 55, 
				posY + 125 + MathUtils.sinDeg(rotation + 245) * 55);
	}
	
	//======================================================
	// ASSET MANAGEMENT
	//======================================================
	@Override
	public void load() {
		// reset() runs before loading. This is safe because Terrain only keeps references to the
		// region arrays.
		g.app = this;
		g.m.setOrientation(true);
		
		reset();
		
		loadAssets();
	}
	
	private void loadAssets() {
		// Switches update() into polling mode until updateAssets() clears this flag.
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music7.mp3", Music.class);
		manager.load("arcade/balloon/items.atlas", TextureAtlas.class);
		manager.load("arcade/balloon/terrainLeft.png", Texture.class);
		manager.load("arcade/balloon/terrainRight.png", Texture.class);
		manager.load("arcade/balloon/crash.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		
		// update() returns true once every queued asset is loaded, so the regions are cut once.
		if (manager.update()) {
			
			a.setMusic(manager.get("music/music7.mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/balloon/items.atlas",
					TextureAtlas.class);
			
			Texture terrainLeftT = manager.get("arcade/balloon/terrainLeft.png", 
					Texture.class);
			
			// All slices sit on one row of the sheet, at increasing x offsets.
			terrainLeftR[0] = new TextureRegion(terrainLeftT,
					0, 0, 70, 100);
			terrainLeftR[1] = new TextureRegion(terrainLeftT,
					80, 0, 140, 100);
			terrainLeftR[2] = new TextureRegion(terrainLeftT,
					230, 0, 180, 100);
			terrainLeftR[3] = new TextureRegion(terrainLeftT,
					420, 0, 138, 200);
			terrainLeftR[4] = new TextureRegion(terrainLeftT,
					570, 0, 178, 200);
			
			Texture terrainRightT = manager.get("arcade/balloon/terrainRight.png", 
					Texture.class);
			
			terrainRightR[0] = new TextureRegion(terrainRightT,
					0, 0, 70, 100);
			terrainRightR[1] = new TextureRegion(terrainRightT,
					80, 0, 140, 100);
			terrainRightR[2] = new TextureRegion(terrainRightT,
					230, 0, 180, 100);
			terrainRightR[3] = new TextureRegion(terrainRightT,
					420, 0, 138, 200);
			terrainRightR[4] = new TextureRegion(terrainRightT,
					570, 0, 178, 200);
			
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			islandR = atlas.findRegion("island");
			balloonR = atlas.findRegion("balloon");
			
			crashS = manager.get("arcade/balloon/crash.mp3", Sound.class);
			
			loadingAssets = false;

			g.bear.setSize(0.23f);
		}
	}

	/**
	 * Freezes play and starts the fade; its listener later calls reset().
	 */
	private void gameOver() {
		gameOver = true;
		transition.start(0);
		shaker.shake(1, 5);
		g.playSound(crashS, 1f);
	}
	
	
	@Override
	public void dispose() {
		manager.clear();
	}
	
	//======================================================
	// DRAWING
	//======================================================
	@Override
	public void draw() {
		
		if (shaker.active) {
			cam.position.set(240 + shaker.x, 400 + shaker.y, 0);
			cam.update();
		}
		
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background is drawn without blending. Everything after it is blended over it in the
		// order trail, coins, islands, terrain, bear, balloon, UI.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		trail.draw(b);
		for (BalloonCoin c : coins) c.draw();
		for (Island isl : islands) isl.draw();
		for (Terrain t : terrain) t.draw();
		
		// The bear sits 24 units below a point 102.115 above posY, rotated with the balloon.
		float moyX = posX + MathUtils.cosDeg(rotation - 90) * 24;
		float moyY = posY + 102.115f + MathUtils.sinDeg(rotation - 90) * 24;
		
		g.bear.moveEyesRandomly(delta);
		g.bear.setRotation(rotation);
		g.bear.draw(moyX, moyY, delta);
		
		// The origin (w/2, 125) with scale 0.5 rotates the balloon about (posX, posY + 125), the
		// same pivot the collision points use.
		b.draw(balloonR, posX - a.w(balloonR) / 2, posY, 
				a.w(balloonR) / 2, 125, 
				a.w(balloonR), a.h(balloonR), 0.5f, 0.5f, rotation);
		
		g.renderFlyingCoins();
		
		drawDefaultUI();

		drawInstructions();
		
		b.end();
		
		// Drawn after b.end() because the transition draws itself and the text uses its own
		// begin/end pair.
		drawGameOver();
	}

	/**
	 * Finds a strip on the other side whose vertical span holds the candidate's coin height. With
	 * none, the candidate is dropped. With one whose pairing fails the type test, the candidate
	 * stays and is retried next frame.
	 */
	private void spawnIsland() {
		if (spawnIslandCD > 0) return;
		float centerY = terrainToSpawnIsland.posY + terrainToSpawnIsland.coinOffset.y;
		
		Terrain opposite = null;
		
		for (Terrain t : terrain) {
			if (terrainToSpawnIsland != t && 
					t.left != terrainToSpawnIsland.left && 
					centerY > t.posY &&
					centerY < t.posY + t.height) {
				opposite = t;
				break;
			}
		}

		if (opposite == null) {
			terrainToSpawnIsland = null;
			return;
		}
		
		// Only open pairings qualify: LOW facing LOW or MID, or MID facing LOW. The island goes
		// midway between both middlePointX values, jittered by up to 20.
		if ((terrainToSpawnIsland.type == LOW && (opposite.type == LOW || opposite.type == MID))
				|| (terrainToSpawnIsland.type == MID && opposite.type == LOW)) {
			
			float middlePointX = opposite.middlePointX + 
					(terrainToSpawnIsland.middlePointX - opposite.middlePointX) / 2;
			
			if (terrainToSpawnIsland.left)
				middlePointX = terrainToSpawnIsland.middlePointX + 
					(opposite.middlePointX - terrainToSpawnIsland.middlePointX) / 2;
			
			islands.add(new Island(MathUtils.random(-20f, 20f) + middlePointX, centerY));
			spawnIslandCD = MathUtils.random(2.5f, 4.5f);
			terrainToSpawnIsland = null;
		}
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
	
	//DEBUG
	boolean flat(int type) {
		// Chooses rectangle bounds for these types and polygon bounds for the slopes.
		return type == LOW || type == MID || type == HIGH;
	}
	
	/**
	 * Draws balloonBounds, coins and collision points as translucent discs, and terrain and island
	 * bounds as red outlines.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		
		debug.updateMatrices();
		
		debug.begin(ShapeType.Filled);
		
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.6f);
		debug.circle(balloonBounds.x, balloonBounds.y, balloonBounds.radius);
		
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		for (BalloonCoin c : coins) {
			debug.circle(c.bounds.x, c.bounds.y, c.bounds.radius);
		}
		
		for (int i = 0; i < collisionPoint.length; i++) {
			debug.circle(collisionPoint[i].x, collisionPoint[i].y, 4);
		}
		
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.set(ShapeType.Line);
		for (Terrain t : terrain) {
			if (!flat(t.type))
				debug.polygon(t.polyBounds.getTransformedVertices());
			else
				debug.rect(t.rectBounds.x, t.rectBounds.y, 
					t.rectBounds.width, t.rectBounds.height);
		}
		
		for (Island isl : islands) {
			debug.polygon(isl.bounds.getTransformedVertices());
		}
		
		debug.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	void drawDefaultUI() {
		// The exit button fades out as the instructions fade in.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, 
				false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		
		g.drawCoins(-2, 165);
	}
	
	//INSTRUCTIONS
	void drawInstructions() {
		// Both the alpha and the scale follow instrAlpha, so the panel grows as it appears.
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, 
					a.w(instructionsR) / 2, a.h(instructionsR) / 2, 
					a.w(instructionsR), a.h(instructionsR), 
					instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	
	/**
	 * A scrolling coin that pays 3 when balloonBounds overlaps it.
	 */
	class BalloonCoin {
		Circle bounds = new Circle();
		
		int coinFrame;
		
		float coinTime;
		
		boolean collected;
		
		BalloonCoin(float posX, float posY) {
			bounds.set(posX, posY, 20);
		}
		
		/**
		 * A collected coin is removed by update() in the same frame, so it pays out only once.
		 */
		void update(float spd) {
			bounds.y -= spd;
			if (Intersector.overlaps(bounds, balloonBounds)) {
				collected = true;
				g.addCoins(3);
				g.playSound(a.coinS);
				
				for (int i = 0; i < 5; i++)
					g.coinArray.add(
							new Coin(g, bounds.x, bounds.y, 0.8f, true));
			}
			
			coinTime += delta;
			// 20 frames at 0.04 s each make a 0.8 s spin loop.
			if (coinTime >= 0.04f) {
				coinTime = 0;
				coinFrame++;
				if (coinFrame > 19) coinFrame = 0;
			}
		}
		
		void draw() {
			m.drawTexture(a.coinR[coinFrame],
					bounds.x, bounds.y, false, false, 1, 0);
		}
	}
	
	boolean createCoinsLeft;
	int coinsToCreate;
	float createCoinsCD;
	
	/**
	 * One strip on one side of the screen. After it passes below y = -height it is rebuilt on top
	 * of its side's column.
	 */
	class Terrain {
		Polygon polyBounds = new Polygon();
		Rectangle rectBounds = new Rectangle();
		
		Vector2 coinOffset = new Vector2();
		
		float height;
		float middlePointX;
		float posX, posY;
		int width;
		int type;
		boolean left;
		
		TextureRegion[] texture;
		
		Terrain(boolean left, boolean start) {
			this.left = left;
			texture = left ? terrainLeftR : terrainRightR;
			changeType(start);
		}
		
		/**
		 * width carries the level (0, 1 or 2) at the top of the previous strip. With 30% chance
		 * the strip becomes a slope to a neighbouring level. For example, from level 1 it becomes
		 * MID_HIGH (to level 2) or MID_LOW (to level 0).
		 */
		void changeType(boolean start) {
			
			Terrain lastChanged;
			if (left) lastChanged = lastChangedLeft;
			else lastChanged = lastChangedRight;
			
			if (lastChanged != null) width = lastChanged.width;
			else width = 0;
			
			boolean changeHeight = MathUtils.randomBoolean(0.3f);
			
			switch (width) {
			case 0:
				if (changeHeight) {
					type = LOW_MID;
					width = 1;
				} else {
					type = LOW;
				}
				break;
			case 1:
				if (changeHeight) {
					boolean toHigh = MathUtils.randomBoolean();
					type = (toHigh) ? MID_HIGH : MID_LOW;
					width = (toHigh) ? 2 : 0;
				} else {
					type = MID;
				}
				break;
			case 2:
				if (changeHeight) {
					type = HIGH_MID;
					width = 1;
				} else {
					type = HIGH;
				}
				break;
			}
			
			//Flat low terrain while the instructions show and at the start
			if (instructions || start) {
				type = LOW;
				width = 0;
			}
	
			// Used to align right strips to the screen edge and to place middlePointX.
			float textureWidth = 0;
			
			switch (type) {
			case LOW:
				textureWidth = 70;
				rectBounds.set(0, 0, 70, 100);
				coinOffset.set(120, 50);
				break;
			case LOW_MID:
				textureWidth = 138.2f;
				if (left) {
				polyBounds.setVertices(new float[] {0, 0,
						70, 0,
						140, 200,
						0, 200});
				} else {
				polyBounds.setVertices(new float[] {70, 0,
						140, 0,
						140, 200,
						0, 200});
				}
				coinOffset.set(155, 100);
				break;
			case MID_LOW:
				textureWidth = 138.2f;
				if (left) {
				polyBounds.setVertices(new float[] {0, 0,
						140, 0,
						70, 200,
						0, 200});
				} else {
				polyBounds.setVertices(new float[] {0, 0,
						140, 0,
						140, 200,
						70, 200});
				}
				coinOffset.set(155, 100);
				break;
			case HIGH_MID:
				textureWidth = 173.5f;
				if (left) {
				polyBounds.setVertices(new float[] {0, 0,
						180, 0,
						140, 200,
						0, 200});
				} else {
					polyBounds.setVertices(new float[] {0, 0,
							180, 0,
							180, 200,
							40, 200});
				}
				coinOffset.set(210, 100);
				break;
			case MID_HIGH:
				textureWidth = 173.5f;
				if (left) {
				polyBounds.setVertices(new float[] {0, 0,
						140, 0,
						180, 200,
						0, 200});
				} else {
				polyBounds.setVertices(new float[] {40, 0,
						180, 0,
						180, 200,
						0, 200});
				
				}
				coinOffset.set(210, 100);
				break;
			case HIGH:
				textureWidth = 176.6f;
				rectBounds.set(0, 0, 180, 100);
				coinOffset.set(230, 50);
				break;
			case MID:
				textureWidth = 140;
				rectBounds.set(0, 0, 140, 100);
				coinOffset.set(190, 50);
				break;
			}

			// Slopes are two units of 100 tall.
			height = flat(type) ? 100 : 200;
			
			posX = left ? 0 : WIDTH - textureWidth;
			
			// Sits directly above the previous strip on the same side; the first strip starts at y
			// 0.
			posY = (lastChanged != null) ? lastChanged.posY + lastChanged.height : 0;
			
			// middlePointX is the open-air spot beside the strip used for coins and islands,
			// pulled 20 toward the strip. A left LOW strip gives 0 + 120 - 20 = 100; a right LOW
			// strip gives 410 - 120 + 70 + 20 = 380.
			float closerTerrain = 20;
			
			if (left) middlePointX = posX + coinOffset.x - closerTerrain;
			else middlePointX = posX - coinOffset.x + textureWidth + closerTerrain;
			
			if (coinsToCreate > 0) {
				coins.add(new BalloonCoin(middlePointX, posY + coinOffset.y));
				coinsToCreate--;
			}
			
			// Becomes the island candidate, replacing any earlier one.
			terrainToSpawnIsland = this;
			
			if (left) lastChangedLeft = this;
			else lastChangedRight = this;
		}
		
		void update(int spd) {
			
			// Rebuilds before moving, so the new strip is placed against its neighbour's current
			// posY.
			if (posY <= -height) changeType(false);
			
			posY -= spd;
			
			rectBounds.x = posX;
			rectBounds.y = posY;
			
			
			polyBounds.setPosition(posX, posY);
			
			// Any collision point inside this strip's bounds ends the round.
			for (int i = 0; i < collisionPoint.length; i++) {
				if (flat(type)) {
					if (rectBounds.contains(collisionPoint[i].x, collisionPoint[i].y))
						gameOver();
				} else if (polyBounds.contains(collisionPoint[i].x, collisionPoint[i].y))
					gameOver();
			}
		}
		
		void draw() {
			switch (type) {
			case LOW:
				b.draw(texture[0], posX, posY);
				break;
			case LOW_MID:
				b.draw(texture[3], posX, posY);
				break;
			case MID:
				b.draw(texture[1], posX, posY);
				break;
			case MID_HIGH:
				b.draw(texture[4], posX, posY);
				break;
			case MID_LOW:
				// Drawing with scaleY -1 about the centre flips the climbing slope into a
				// descending one.
				b.draw(texture[3], posX, posY, a.w(texture[3]) / 2, a.h(texture[3]) / 2, 
						a.w(texture[3]), a.h(texture[3]), 1, -1, 0);
				break;
			case HIGH:
				b.draw(texture[2], posX, posY);
				break;
			case HIGH_MID:
				b.draw(texture[4], posX, posY, a.w(texture[4]) / 2, a.h(texture[4]) / 2, 
						a.w(texture[4]), a.h(texture[4]), 1, -1, 0);
				break;
			}
		}
	}

	/**
	 * A scrolling obstacle; a collision point inside its polygon ends the round.
	 */
	class Island {
		Polygon bounds = new Polygon();
		
		float posX, posY;
		
		Island(float x, float y) {
			posX = x;
			posY = y;
			bounds.setVertices(new float[] {18, 13, 43, 1, 74, 9,
					92, 41, 92, 64, 0, 64, 9, 31});
		}
		
		void update(float spd) {
			posY -= spd;
			// The polygon's local origin is offset by half the region size from (posX, posY).
			bounds.setPosition(posX - a.w(islandR) / 2, posY - a.h(islandR) / 2);
			
			for (int i = 0; i < collisionPoint.length; i++) {
				if (bounds.contains(collisionPoint[i].x, collisionPoint[i].y))
					gameOver();
			}
		}
		
		void draw() {
			m.drawTexture(islandR, posX, posY, false, false, 1, 0);
		}
	}
	
}
