/*
 * A vertical jumping minigame screen. The player is launched off a spring, then bounces upward
 * across randomly generated platforms while steering by keys or tilt. load() queues assets and
 * update() polls them until ready; after that, each update reads input, integrates the player's
 * motion, moves the camera toward the highest point reached, updates items, particles, monsters,
 * platforms and coins with their collisions, and spawns new rows as old ones fall off screen.
 * draw() renders in three passes: the background in fixed screen coordinates, the world through
 * the camera, then the overlays. All state lives in fields, and reset() restores the starting
 * state; it is called from the constructor, load(), the game-over countdown and the transition
 * listener.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.ArrayList;
import java.util.Random;

public class Jump extends AppHandler {
	/**
	 * Color components on a 0–255 scale rather than libGDX's 0–1 scale.
	 */
	protected static final float[] BLUE = new float[] { 46, 95, 168 };
	protected static final float[] YELLOW = new float[] { 255, 221, 85 };
	/**
	 * Selects the track file, so the music path becomes "music/music20.mp3" in both loadAssets and
	 * updateAssets.
	 */
	static final int MUSIC = 20;
	TextureRegion alertR;
	float backgroundY;
	AnimationStateData ballAnimData;
	SkeletonData ballData;
	TextureRegion bandageR, blackR;
	int bestScore;
	/**
	 * Indices into backgroundR for the lower and upper background tiles; a value above 2 means a
	 * dark-tinted whiteR tile is drawn instead of a texture.
	 */
	int bkLow;
	float blackOverlay;
	AnimationStateData cannonAnimData, catapultAnimData;
	SkeletonData cannonData, catapultData;
	/**
	 * Set to .25 by jump() and counted down each playing frame.
	 */
	float collisionT;
	boolean crashed;
	/**
	 * Cooldowns in seconds, lowered every frame; createPlatform spawns a rocket or monster only
	 * once its cooldown is below zero, then sets it to 20 or 10.
	 */
	float createMonsterCD, createRocketCD;
	float delta;
	float deltaX, deltaY;
	int difficulty;
	Sound fallingS;
	boolean gameOver;
	TextureRegion gameOverR;
	float gameOverT, gameOverX;
	AnimationStateData gingerAnimData;
	Sound gingerbreadS;
	SkeletonData gingermanData;
	int gingers;
	TextureRegion groundR;
	float hSpeed;
	float handOffset;
	Sound hit_enemyS;
	Sound ice_breakS;
	/**
	 * True after reset so that the first createPlatform call lays a starting row of three MAIN
	 * platforms side by side.
	 */
	boolean initialPlatforms;
	float instrAlpha;
	boolean instructions;
	TextureRegion instructionsR;
	boolean isTouched;
	Sound jelly_jumpS;
	TextureRegion jukeboxR;
	boolean justTouched;
	int lastScore;
	boolean launchSpringActive;
	float launcherCliffDeg;
	/**
	 * Highest y the player has reached; the camera target, the score, the difficulty and every
	 * culling threshold are measured from it, and it never decreases until reset.
	 */
	float maxY;
	/**
	 * True until the start circle is tapped; while true, no physics runs at all.
	 */
	boolean moyIdle;
	Sound moy_jumpS;
	Platform pToBeRemoved;
	TextureRegion platformSpikesR;
	/**
	 * Base height of the most recent row; createPlatform adds PLATFORM_OFFSET before using it.
	 */
	float platformY;
	Sound platform_breakS;
	float playDeg;

	TextureRegion playR;
	boolean playing;
	float prevX, prevY;
	Sound pushS;
	String rank;
	/**
	 * Item currently carrying the player, or null; while set, the player's position is pinned to
	 * it and collision checks are skipped.
	 */
	Item rocket;
	TextureRegion rocketR;
	Sound rocketS, rocket_finishS;
	Bone rotationBone;
	int score;
	/**
	 * Horizontal displacement added each frame without scaling by delta; update decays it toward 0
	 * at 60 units per second.
	 */
	float sideForce;
	TextureRegion snowR;
	AnimationStateData snowmanAnimData;
	SkeletonData snowmanData;
	TextureRegion springR;
	/**
	 * Launch-spring animation progress from 0 to 1, fed to computeElastic.
	 */
	float springT;
	TextureRegion springTopR;

	Sound spring_jumpS;
	float starAlpha;
	TextureRegion starR, starShineR;
	int theme;
	float time_remaining;
	AnimationStateData treeAnimData;
	SkeletonData treeData;
	float tweenA, tweenOff, tweenTargetA;
	float vDelta;

	float vSpeed;
	float x, y;
	Random gen = new Random();
	/**
	 * Starts at 1 so the upper background tile is the second texture.
	 */
	int bkHigh = 1;
	ShapeRenderer debug = new ShapeRenderer();

	float jukeboxCD = 30f;
	float adTimer = 40f;

	TextureRegion[] backgroundR = new TextureRegion[3];
	TextureRegion[] bkItemR = new TextureRegion[2];
	TextureRegion[] platformR = new TextureRegion[3];
	TextureRegion[] platformBrokenR = new TextureRegion[3];
	TextureRegion[] platformWeakR = new TextureRegion[3];
	TextureRegion[] sideItemR = new TextureRegion[4];
	TextureRegion[] bouncyR = new TextureRegion[3];
	static final String folder = "jump";
	float FG_SPD = .08f;
	/**
	 * Background parallax factor: climbing 100 units scrolls the background down by 3.
	 */
	float BK_SPD = .03f;
	float SIDE_SPD = .2f;
	Vector3 v3 = new Vector3();
	/**
	 * Bottom-left corner of the player's box in world units.
	 */
	Vector2 player = new Vector2();
	/**
	 * Thin 50x10 box at the feet, used for landing on platforms and picking up items;
	 * collisionRect is the full 50x58 body, used for monsters, spikes, coins and particles.
	 */
	Rectangle playerRect = new Rectangle();
	Rectangle collisionRect = new Rectangle();
	ArrayList<Platform> platforms = new ArrayList<Platform>();
	/**
	 * Platforms are queued here during the for-each pass and removed afterwards, because removing
	 * from the list inside that loop would throw ConcurrentModificationException.
	 */
	ArrayList<Platform> toBeRemoved = new ArrayList<Platform>();
	ArrayList<Coin> coinArray = new ArrayList<Coin>();
	/**
	 * Coins are collected here during iteration and removed after the loop, for the same reason as
	 * toBeRemoved.
	 */
	ArrayList<Coin> cToRemove = new ArrayList<Coin>();
	ArrayList<Item> itemArray = new ArrayList<Item>();
	ArrayList<Monster> monsters = new ArrayList<Monster>();
	ArrayList<Particle> particleArray = new ArrayList<Particle>();
	/**
	 * Vertical gap between successive platform rows.
	 */
	protected final static int PLATFORM_OFFSET = 220;
	/**
	 * Hit areas in the fixed 480x800 screen space, tested against the touch coordinates each
	 * frame.
	 */
	Circle playGameCirc = new Circle(90, 145, 100);
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 660, 34);
	/**
	 * When the screen transition finishes, the game is restarted.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	CoinManager coinManager;

	AssetManager manager;
	Foreground foreground;
	OrthographicCamera cam;
	SkeletonRenderer renderer;
	ParticleEffectPool cannonEffectPool;
	ParticleEffectPool catapultEffectPool;
	Transition transition;

	/**
	 * foreground must be created before reset(), because reset calls foreground.reset().
	 */
	public Jump(Game game) {
		super(game);
		coinManager = new CoinManager(game);
		manager = new AssetManager();
		foreground = new Foreground(this);
		cam = new OrthographicCamera(480, 800);
		renderer = new SkeletonRenderer();

		ParticleEffect cannonEffect = new ParticleEffect();
		cannonEffect.load(Gdx.files.internal("arcade/jump/data/cannonFlame"),
				Gdx.files.internal("arcade/jump/data"));
		// Pool starts with 2 effects and keeps at most 10 free ones.
		cannonEffectPool = new ParticleEffectPool(cannonEffect, 2, 10);

		ParticleEffect catapultEffect = new ParticleEffect();
		catapultEffect.load(Gdx.files.internal("arcade/jump/data/catapultFlame"),
				Gdx.files.internal("arcade/jump/data"));
		catapultEffectPool = new ParticleEffectPool(catapultEffect, 2, 10);

		reset();
		transition = new Transition(game);
		transition.setSpeed(.7f);
		transition.setBlackoutDuration(.6f);
		transition.setListener(listener);

	}

	void activateRocket(Item item) {
		rocket = item;
	}

	void deactivateRocket() {
		rocket = null;
		// Gives the player 500 upward speed so they keep rising after the rocket ends instead of
		// dropping at once.
		vSpeed = 500;
	}

	/**
	 * Puts the camera at (240, 400) and the player at the launch spot, clears every world list,
	 * then builds four rows; with platformY at 380, the rows land at 600 (three MAIN platforms at
	 * x 93.5, 193.5 and 293.5), 820, 1040 and 1260.
	 */
	void reset() {
		gameOver = false;
		difficulty = 0;
		foreground.reset();
		moyIdle = true;
		playing = false;
		crashed = false;
		launchSpringActive = false;
		springT = 0;
		initialPlatforms = true;
		backgroundY = 0;
		bkLow = 0;
		bkHigh = 1;
		createRocketCD = 0;
		handOffset = 0;
		sideForce = 0;

		// destroy() is called on each particle before the list is cleared.
		for (int i = 0; i < particleArray.size(); i++) {
			particleArray.get(i).destroy();
		}
		particleArray.clear();

		tweenA = 0;
		tweenTargetA = 1;
		cam.position.set(240, 400, 0);
		score = 0;
		player.set(105, 88);
		// The starting maxY equals the camera centre, 400.
		maxY = cam.position.y;
		hSpeed = 0;
		vSpeed = 0;
		starAlpha = 0;

		platforms.clear();
		coinArray.clear();
		itemArray.clear();
		for (Monster m : monsters)
			m.destroy();
		monsters.clear();

		platformY = 380;
		for (int i = 0; i < 4; i++) {
			createPlatform();
		}
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		// Until the asset manager reports completion, only loading progresses.
		if (loadingAssets)
			updateAssets();
		else {
			transition.update(delta);
			updateInstructions();
			updatePlayerBounds();

			// While the instructions panel is up, all gameplay is paused.
			if (!instructions) {
				if (justTouched && exitCirc.contains(x, y)) {
					leave();
				}

				createRocketCD -= delta;
				createMonsterCD -= delta;

				jukeboxCD -= delta;

				// ---------------------------------Main Logic
				if (moyIdle) {
					// Tapping the play circle ends the idle state and starts the push.
					if (m.justTouched && playGameCirc.contains(m.x, m.y))
						moyIdle = false;
				} else {
					// Slides the hand from 0 to 15 at 200 units per second, taking about 0.075 s,
					// then pushes the player with hSpeed 150 and an upward speed of 400.
					if (handOffset < 15) {
						handOffset += 200 * delta;
						if (handOffset >= 15) {
							pushS.play();
							hSpeed = 150;
							jump(400);
						}
					} else {
						// Gravity of 1250 units/s² is applied only while vSpeed is above -600,
						// which roughly caps the fall speed.
						if (vSpeed > -600)
							vSpeed -= 1250 * delta;

						// Playing
						if (playing && gameOverT <= 0) {
							// On desktop, the arrow keys give ±380; on other platforms, tilt is
							// used, so an accelerometer X reading of 2 gives hSpeed -320.
							if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
								if (Gdx.input.isKeyPressed(Keys.LEFT))
									hSpeed = -380;
								else {
									if (Gdx.input.isKeyPressed(Keys.RIGHT))
										hSpeed = 380;
									else
										hSpeed = 0;
								}
							} else
								hSpeed = -Gdx.input.getAccelerometerX() * 160;

							// While riding a rocket, the rocket itself is steered and clamped to x
							// between 28 and 412.
							if (rocket != null) {
								rocket.bounds.x += hSpeed * delta;
								if (rocket.bounds.x > 480 - 68)
									rocket.bounds.x = 480 - 68;
								else if (rocket.bounds.x < 22 + 6)
									rocket.bounds.x = 22 + 6;
							}

						}

						if (!playing)
							updateMoyLaunch();

						if (sideForce > 0) {
							sideForce -= 60 * delta;
							if (sideForce < 0)
								sideForce = 0;
						} else if (sideForce < 0) {
							sideForce += 60 * delta;
							if (sideForce > 0)
								sideForce = 0;
						}

						// With a rocket active, velocity doesn't move the player; the position is
						// snapped to the rocket further down.
						if (rocket == null) {
							player.y += vSpeed * delta;
							player.x += hSpeed * delta + sideForce;
						}

						// Screen wrap: once fully past the left edge the player reappears at x
						// 480, and past 480 they reappear at -66.
						float playerWidth = 66;
						if (player.x < -playerWidth) {
							player.x = 480;
						}

						if (player.x > 480) {
							player.x = -playerWidth;
						}

						// Falling more than 500 below maxY, which is 100 below the bottom of the
						// 800-high view, triggers gameOver; the gameOverT check makes it fire only
						// once.
						if (player.y < maxY - 400 - 100 && gameOverT <= 0) {
							gameOver();
						}

						// gameOver sets a 2-second countdown that ends in a reset.
						if (gameOverT > 0) {
							gameOverT -= delta;
							if (gameOverT <= 0) {
								reset();
							}
						}

						// vDelta is the new height gained this frame. Difficulty is floor(maxY /
						// 3000), so a maxY of 6500 gives 2, the first level at which rockets,
						// elevators and monsters can spawn.
						vDelta = 0;
						if (player.y > maxY) {
							vDelta = player.y - maxY;
							maxY = player.y;
							difficulty = MathUtils.floor(maxY / 3000f);
						}

						// The compound assignment casts back to int, so the fraction of each
						// frame's gain is dropped.
						score += vDelta;
						foreground.update(delta);
						backgroundY -= vDelta * BK_SPD;

						// After a full 1024-unit tile has scrolled past, the background shifts
						// back up and the tile pair advances (0,1) → (1,2) → (2,3) → (3,3),
						// staying at the dark tile from then on.
						if (backgroundY < -1024) {
							backgroundY += 1024;
							if (bkLow == 0) {
								bkLow = 1;
								bkHigh = 2;
							} else if (bkLow == 1) {
								bkLow = 2;
								bkHigh = 3;
							} else if (bkLow == 2) {
								bkLow = 3;
							}
						}

						// The camera moves half the remaining distance toward (240, maxY) each
						// frame.
						v3.set(240, maxY, 0);
						cam.position.lerp(v3, .5f);
						cam.update();

						// Iterating backwards lets remove(i) run without skipping the next
						// element.
						for (int i = itemArray.size() - 1; i >= 0; i--) {
							Item it = itemArray.get(i);
							it.update(delta);
							if (rocket == null && it.active) {
								if (Intersector.overlaps(playerRect, it.bounds) && !crashed && gameOverT <= 0)
									it.activate();
							}

							// Items are culled 650 units below maxY.
							if (it.bounds.y < maxY - 650) {
								itemArray.remove(i);
							}
						}

						// The player rides at an offset of (2, 10) from the rocket with vSpeed
						// held at 1500.
						if (rocket != null) {
							player.x = rocket.bounds.x + 2;
							player.y = rocket.bounds.y + 10;
							vSpeed = 1500;
						}

						// A particle that hits the player applies a per-frame side push: +20 for a
						// cannon shot, -22 for a catapult shot. Particles are culled past x 550 or
						// 50 units below the bottom of the view.
						for (int i = particleArray.size() - 1; i >= 0; i--) {
							Particle p = particleArray.get(i);
							p.update(delta);
							if (rocket == null && p.active) {
								if (Intersector.overlaps(p.bounds, collisionRect) && !crashed) {
									p.hit();
									if (p.type == Particle.CANNON)
										pushMoySideWays(20);
									else if (p.type == Particle.CATAPULT)
										pushMoySideWays(-22);
								}
							}

							if (p.bounds.x > 480 + 70 || p.bounds.y < maxY - 400 - 50) {
								p.destroy();
								particleArray.remove(i);
							}
						}

						// Touching a monster crashes the player unless a rocket is active;
						// afterwards, crashed blocks every landing, so the player falls through to
						// game over.
						for (int i = monsters.size() - 1; i >= 0; i--) {
							Monster m = monsters.get(i);
							m.update(delta);
							if (Intersector.overlaps(m.bounds, collisionRect) && rocket == null && !crashed
									&& gameOverT <= 0)
								crash();

							if (m.bounds.y < maxY - 650) {
								m.destroy();
								monsters.remove(i);
							}
						}

						// A spiked platform crashes the player on any body contact.
						for (Platform p : platforms) {
							p.update(delta);
							if (Intersector.overlaps(collisionRect, p.collBounds)) {
								if (p.spikes && !crashed && rocket == null && gameOverT <= 0)
									crash();
							}

							// A landing needs the player falling or at the apex (vSpeed <= 0), the
							// feet box overlapping, and a fully opaque platform. A broken platform
							// just falls and gives no bounce; a weak one falls but still gives an
							// 800 bounce.
							if (vSpeed <= 0 && Intersector.overlaps(playerRect, p.collBounds) && !crashed
									&& p.alpha == 1 && gameOverT <= 0) {
								if (p.broken) {
									p.startFalling();
									platform_breakS.play(1);
								} else if (p.weak) {
									p.startFalling();
									ice_breakS.play(.5f);
									jump(800);
								} else {
									jump(800);
									moy_jumpS.play(.5f);
								}

							}

							// Platforms are queued for removal 21 units below the bottom of the
							// view or once fully faded.
							if (p.collBounds.y < maxY - 400 - 21 || p.alpha <= 0) {
								toBeRemoved.add(p);
							}
						}

						// A golden coin is worth 5 and any other coin 2; the coin is credited both
						// to the game total and to the on-screen coin animation.
						for (Coin c : coinArray) {
							c.update(delta);
							if (Intersector.overlaps(c.bounds, collisionRect) && !crashed && gameOverT <= 0) {
								int value;
								if (c.golden)
									value = 5;
								else
									value = 2;

								g.addCoins(value);
								coinManager.addCoins(value, c.bounds.x, c.bounds.y);
								g.playSound(a.coinS);
								cToRemove.add(c);
							}
						}

						collisionT -= delta;

						coinManager.update(delta);

						if (cToRemove.size() > 0) {
							for (Coin c : cToRemove)
								coinArray.remove(c);
							cToRemove.clear();
						}

						// Each removed MAIN or ROCKET platform spawns one new row above; removing
						// any other type spawns nothing.
						if (toBeRemoved.size() > 0) {
							for (Platform p : toBeRemoved) {
								platforms.remove(p);
								if (p.type == Platform.MAIN || p.type == Platform.ROCKET)
									createPlatform();
							}
							toBeRemoved.clear();
						}

						// Bounds are recomputed after movement so that draw and the next frame's
						// checks use the current position.
						updatePlayerBounds();
					}
				}
			}
		}
	}

	private void updatePlayerBounds() {
		playerRect.set(player.x, player.y, 50, 10);
		collisionRect.set(player.x, player.y, 50, 58);
	}

	void pushMoySideWays(float force) {
		sideForce = force;
	}

	void crash() {
		crashed = true;
		hit_enemyS.play();
	}

	public void jump(float force) {
		// jump only ever raises the upward speed: if the player is rising at 900, jump(800) does
		// nothing and collisionT is left unchanged.
		if (vSpeed < force) {
			vSpeed = force;
			collisionT = .25f;
		}
	}

	void updateTweenAlpha() {
		// Moves tweenA toward its target at 1 per second, clamped to [0, 1].
		if (tweenA < tweenTargetA) {
			tweenA += delta;
			if (tweenA > 1)
				tweenA = 1;
		} else if (tweenA > tweenTargetA) {
			tweenA -= delta;
			if (tweenA < 0)
				tweenA = 0;
		}
	}

	void gameOver() {
		fallingS.play();
		// Clamps the banner's x so the game-over image stays within the 480-wide screen.
		gameOverX = player.x;
		if (gameOverX < 0)
			gameOverX = 0;
		else if (gameOverX > 480 - a.w(gameOverR))
			gameOverX = 480 - a.w(gameOverR);

		lastScore = score;
		if (score > bestScore)
			bestScore = score;

		gameOverT = 2;
		blackOverlay = 4;
	}

	public void createPlatform() {
		// Platform x is drawn from [0, 390) so a platform fits on screen.
		float x = gen.nextFloat() * 390f;
		float extraExtraY = 0;
		Platform mainP = null;

		platformY += PLATFORM_OFFSET;

		if (initialPlatforms) {
			initialPlatforms = false;
			for (int i = 0; i < 3; i++) {
				platforms.add(new Platform(this, 93.5f + i * 100, platformY, Platform.MAIN));
			}
		} else {
			// A rocket row appears 5% of the time once difficulty exceeds 1 and the cooldown has
			// expired; it returns early, so that row gets no extras.
			if (difficulty > 1 && gen.nextFloat() < .05f && createRocketCD < 0) {
				platforms.add(new Platform(this, x, platformY, Platform.ROCKET));
				createRocketCD = 20;
				return;
			}

			mainP = new Platform(this, x, platformY, Platform.MAIN);
			platforms.add(mainP);
		}

		// Extras, tried in order: a 20% chance of an elevator a third of a gap (about 73 units)
		// above, otherwise a 50% chance of a monster if its cooldown allows, otherwise random
		// platforms. At difficulty 0 or 1, only the random branch runs.
		if (difficulty > 1 && gen.nextFloat() < .2f) {
			x = gen.nextFloat() * 390f;
			float extraPlatformY = platformY + PLATFORM_OFFSET / 3f;
			platforms.add(new Platform(this, x, extraPlatformY, Platform.ELEVATOR));
		} else if (difficulty > 1 && gen.nextFloat() < .5f && createMonsterCD < 0) {
			// Monster type is in 0..5. Cannons are pinned to the left edge and catapults to x 399.
			// Gingermen and balls get no platform of their own.
			int monsterType = gen.nextInt(6);
			createMonsterCD = 10;
			float monsterX = gen.nextFloat() * 390f;
			// The gen.nextFloat() term adds less than one unit of jitter.
			float extraPlatformY = platformY + PLATFORM_OFFSET / 3f + gen.nextFloat();

			if (monsterType == Monster.CANNON)
				monsterX = 0;
			else if (monsterType == Monster.CATAPULT)
				monsterX = 399;

			if (monsterType != Monster.GINGERMAN && monsterType != Monster.BALL) {
				platforms.add(new Platform(this, monsterX, extraPlatformY, Platform.MONSTER));
			}

			// The row's main platform is made stationary when a monster shares the row.
			if (mainP != null)
				mainP.moving = false;

			monsters.add(new Monster(this, monsterX, extraPlatformY, monsterType));

			// The mirror platform sits 198 units to the other side of x: 300 gives 102, and 150
			// gives 348.
			float mirrorX;
			if (x > 200)
				mirrorX = x - 198;
			else
				mirrorX = x + 198;

			platforms.add(new Platform(this, mirrorX, platformY, Platform.MONSTER));
		} else {
			// Random platforms per row: 3 at difficulty 0, 2 at difficulty 1, 1 at difficulty 2,
			// and from difficulty 3 upward, 1 with a 40% chance and otherwise none.
			int pToMake = 3 - difficulty;
			if (pToMake < 1) {
				if (gen.nextFloat() < .4f)
					pToMake = 1;
				else
					pToMake = 0;
			}

			// PLATFORM_OFFSET / 4 is integer division, giving 55. A single platform is pushed up a
			// fixed 55, two get a random shift in [0, 55), and three get none.
			if (pToMake == 1)
				extraExtraY += PLATFORM_OFFSET / 4;
			else if (pToMake < 3)
				extraExtraY += gen.nextFloat() * PLATFORM_OFFSET / 4f;

			for (int i = 1; i <= pToMake; i++) {
				x = gen.nextFloat() * 390f;
				// Platform i sits 55·i above the row, plus up to 5 of jitter; with three
				// platforms, that is roughly 55, 110 and 165 above.
				float extraPlatformY = platformY + (PLATFORM_OFFSET / 4) * i
						+ gen.nextFloat() * 5;

				platforms.add(new Platform(this, x, extraPlatformY + extraExtraY, Platform.RANDOM));
			}
		}
	}

	private void moveEyes() {
		// Points the eyes along the direction the bear moved since the previous call, with a
		// strength of 3.2 times the distance moved; the current position is then stored for the
		// next call.
		float angleToLastLoc = MathUtils.radiansToDegrees * MathUtils.atan2(g.bear.spine.getY() - prevY,
				g.bear.spine.getX() - prevX);
		deltaX = Math.abs(g.bear.spine.getX() - prevX);
		deltaY = Math.abs(g.bear.spine.getY() - prevY);
		g.bear.moveEyes(angleToLastLoc, (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) * 3.2f);

		prevX = g.bear.spine.getX();
		prevY = g.bear.spine.getY();
	}

	@Override
	public void draw() {
		b.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
		b.begin();

		b.disableBlending();
		// Rounding keeps the background tiles on whole pixels.
		int bkY = MathUtils.round(backgroundY);

		/* Back layer */
		if (bkLow > 2) {
			b.setColor(12 / 255f, 31 / 255f, 45 / 255f, 1);
		}
		b.draw(bkLow <= 2 ? backgroundR[bkLow] : a.whiteR, 0, bkY, 480, 1024);
		if (bkHigh > 2) {
			b.setColor(12 / 255f, 31 / 255f, 45 / 255f, 1);
		}
		b.draw(bkHigh <= 2 ? backgroundR[bkHigh] : a.whiteR, 0, bkY + 1024, 480, 1024);

		b.setColor(Color.WHITE);
		b.enableBlending();

		foreground.drawStars();
		foreground.draw();
		foreground.drawSideItem();

		b.end();
		/* Front layer */
		cam.update();
		b.setProjectionMatrix(cam.combined);
		b.begin();

		b.draw(groundR, 0, 0);
		// Spring height is 0.5 + 0.5·computeElastic(springT): half height before launch, springing
		// with overshoot to full height over one second. The top piece follows the same curve.
		b.draw(springR, 210, 30, a.w(springR), a.h(springR)
				* (.5f + computeElastic(springT) * .5f));
		b.draw(springTopR, 206, 53 + a.h(springR) * .5f * computeElastic(springT));

		playDeg += delta * 100;
		// The hand sways ±3 units along a cosine and slides right by handOffset during the push.
		b.draw(playR, -100 + MathUtils.cosDeg(playDeg) * 3 + handOffset, 95);

		launcherCliffDeg += delta * 40;

		for (Platform p : platforms) {
			p.draw();
		}
		for (Item it : itemArray) {
			// The active rocket is skipped here and drawn after the monsters so it appears on top.
			if (it != rocket)
				it.draw();
		}

		coinManager.draw();

		for (Coin c : coinArray) {
			c.draw();
		}

		for (Particle p : particleArray)
			p.draw();

		for (Monster m : monsters)
			m.draw();

		if (rocket != null)
			rocket.draw();

		// Runs once per frame before the bear is drawn, so the eyes follow each frame's
		// displacement.
		moveEyes();

		g.bear.setSize(.3f);
		// The bear is centred horizontally on the player box, at its bottom edge.
		g.bear.draw(playerRect.x + playerRect.width / 2, playerRect.y, delta);

		if (crashed) {
			// The bandage follows the rotation bone's world offset from the bear's position.
			b.draw(bandageR, g.bear.spine.getX() + rotationBone.getWorldX() - 5, g.bear.spine.getY()
					+ rotationBone.getWorldY() + 4);
		}

		b.end();

		b.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
		b.begin();

		if (monsters.size() > 0) {
			// When the first monster is still above the top of the view (maxY + 400), an alert is
			// drawn at its x along the top edge of the screen.
			if (monsters.get(0).skel.getY() > maxY + 400)
				b.draw(alertR, monsters.get(0).skel.getX() - a.w(alertR) / 2, 800 - a.h(alertR));
		}

		if (gameOverT > 0) {
			b.draw(gameOverR, gameOverX, 0);
		}

		drawDefaultUI();
		drawInstructions();

		b.end();

		// Called after b.end() because it opens its own batch.
		drawGameOver();
	}

	private void drawDebug() {
		// Blending is enabled so the translucent debug boxes show the sprites underneath.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(cam.combined);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, .6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.rect(playerRect.x, playerRect.y, playerRect.width, playerRect.height);
		for (Platform p : platforms) {
			debug.rect(p.collBounds.x, p.collBounds.y, p.collBounds.width, p.collBounds.height);
		}
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, .6f);
		debug.rect(collisionRect.x, collisionRect.y, collisionRect.width, collisionRect.height);

		debug.setColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, .5f);
		for (Monster m : monsters)
			m.drawDebug(debug);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void updateMoyLaunch() {
		// Before play starts, horizontal motion stops past x 200 so the player lands over the
		// spring. Dropping to y 63 or below fires a jump of 1200 and starts the spring animation;
		// play begins one second later.
		if (player.x > 200)
			hSpeed = 0;
		if (player.y <= 63) {
			jump(1200);
			spring_jumpS.play();
			launchSpringActive = true;
		}

		if (launchSpringActive) {
			springT += delta;
			if (springT >= 1) {
				springT = 1;
				playing = true;
			}
		}
	}

	/**
	 * Elastic ease-out: 2^(-10t)·sin((t − s)·2π / 0.3) + 1, with s = 0.3/(2π)·asin(1) = 0.075. For
	 * example, t = 0.1 gives 0.5·sin(0.5236) + 1 = 1.25. Exact endpoints return 0 and 1.
	 */
	final float computeElastic(float t) {
		float result = 0;
		float amplitude = 1;
		float period = .3f;

		if (t == 0)
			return result;
		else if ((t == 1))
			return 1;
		else {
			float shift;
			if (amplitude < 1) {
				amplitude = 1;
				shift = period / 4;
			} else {
				shift = period / (2 * MathUtils.PI) * (float) Math.asin(1 / amplitude);
			}
			return (float) Math.pow(2, -10 * t) * amplitude
					* (float) Math.sin((t - shift) * (2 * MathUtils.PI) / period) + 1;
		}
	}

	@Override
	public void load() {
		// Makes this screen the active app, shows the instructions at full opacity, resets, and
		// starts loading in the background.
		g.app = this;
		g.m.setOrientation(true);

		instrAlpha = 1;
		instructions = true;
		reset();
		loadAssets();
	}

	private void loadAssets() {
		// Only queues the files; updateAssets polls the manager until they are ready.
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);

		/* Backgrounds */
		for (int i = 0; i < 3; i++) {
			manager.load("arcade/" + folder + "/backgrounds/bk" + i + ".png", Texture.class);
		}
		/* Spine data */
		manager.load("arcade/" + folder + "/ball/skeleton.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/gingerman/skeleton.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/snowman/skeleton.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/tree/skeleton.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/cannon/skeleton.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/catapult/skeleton.atlas", TextureAtlas.class);

		/* Sounds */
		manager.load("arcade/" + folder + "/sounds/falling.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/gingerbread.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/hit_enemy.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/ice_break.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/jelly_jump.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/moy_jump.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/platform_break.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/rocket.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/rocket_finish.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/spring_jump.mp3", Sound.class);
		manager.load("arcade/" + folder + "/sounds/push.mp3", Sound.class);
	}

	@Override
	public void dispose() {
		// Unloads every asset the manager loaded.
		manager.clear();
	}

	public void newSong() {
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update() loads a step and returns true once everything is queued and done;
		// loadingAssets is cleared only after every field is filled, so gameplay never sees a null
		// region or sound.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

			TextureAtlas atlas = manager.get("arcade/" + folder + "/" + "items.atlas",
					TextureAtlas.class);
			instructionsR = atlas.findRegion("instructions");
			groundR = atlas.findRegion("ground");
			starR = atlas.findRegion("star");
			starShineR = atlas.findRegion("starShine");
			snowR = atlas.findRegion("snow");
			jukeboxR = atlas.findRegion("jukebox");
			playR = atlas.findRegion("play");
			rocketR = atlas.findRegion("rocket");
			springTopR = atlas.findRegion("springTop");
			springR = atlas.findRegion("spring");
			bandageR = atlas.findRegion("bandage");
			gameOverR = atlas.findRegion("gameOver");
			alertR = atlas.findRegion("alert");
			platformSpikesR = atlas.findRegion("platformSpikes");

			Tools.loadArray(atlas, platformR, "platform");
			Tools.loadArray(atlas, platformBrokenR, "platformBroken");
			Tools.loadArray(atlas, platformWeakR, "platformWeak");
			Tools.loadArray(atlas, bkItemR, "bkItem");
			Tools.loadArray(atlas, sideItemR, "sideItem");
			Tools.loadArray(atlas, bouncyR, "bouncy");

			for (int i = 0; i < 3; i++) {
				Texture t = manager.get("arcade/" + folder + "/backgrounds/bk" + i + ".png",
						Texture.class);
				t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				// The region is 480x1024, matching the size the background tiles are drawn at.
				backgroundR[i] = new TextureRegion(t, 0, 0, 480, 1024);
			}

			fallingS = manager.get("arcade/" + folder + "/sounds/falling.mp3", Sound.class);
			gingerbreadS = manager.get("arcade/" + folder + "/sounds/gingerbread.mp3", Sound.class);
			hit_enemyS = manager.get("arcade/" + folder + "/sounds/hit_enemy.mp3", Sound.class);
			ice_breakS = manager.get("arcade/" + folder + "/sounds/ice_break.mp3", Sound.class);
			jelly_jumpS = manager.get("arcade/" + folder + "/sounds/jelly_jump.mp3", Sound.class);
			moy_jumpS = manager.get("arcade/" + folder + "/sounds/moy_jump.mp3", Sound.class);
			platform_breakS = manager.get("arcade/" + folder + "/sounds/platform_break.mp3",
					Sound.class);
			rocketS = manager.get("arcade/" + folder + "/sounds/rocket.mp3", Sound.class);
			rocket_finishS = manager.get("arcade/" + folder + "/sounds/rocket_finish.mp3",
					Sound.class);
			spring_jumpS = manager.get("arcade/" + folder + "/sounds/spring_jump.mp3", Sound.class);
			pushS = manager.get("arcade/" + folder + "/sounds/push.mp3", Sound.class);

			ballData = loadSpineData("/ball");
			gingermanData = loadSpineData("/gingerman");
			snowmanData = loadSpineData("/snowman");
			treeData = loadSpineData("/tree");
			cannonData = loadSpineData("/cannon");
			catapultData = loadSpineData("/catapult");

			cannonAnimData = new AnimationStateData(cannonData);
			catapultAnimData = new AnimationStateData(catapultData);
			gingerAnimData = new AnimationStateData(gingermanData);
			treeAnimData = new AnimationStateData(treeData);
			ballAnimData = new AnimationStateData(ballData);
			snowmanAnimData = new AnimationStateData(snowmanData);

			loadingAssets = false;
			rotationBone = g.bear.spine.rotationBone;
		}
	}

	SkeletonData loadSpineData(String name) {
		// name carries a leading slash, so "/ball" reads "arcade/jump/ball/skeleton.atlas" and its
		// json. The atlas must already be loaded, since AssetManager.get throws for an asset that
		// isn't loaded.
		TextureAtlas ta = manager.get("arcade/" + folder + name + "/skeleton.atlas", TextureAtlas.class);

		SkeletonJson json = new SkeletonJson(ta);
		return json.readSkeletonData(Gdx.files.internal("arcade/" + folder + name + "/skeleton.json"));
	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1f, 1f, 1f, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1f, 1f, 1f, 1);

		g.drawCoins(-2, 165);
	}

	private void drawGameOver() {
		transition.draw();
		// The transition is drawn every frame; the "Game Over" text is drawn only while gameOver
		// is set.
		if (gameOver) {
			b.begin();
			a.font.setColor(1f, 1f, 1f, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, 480, Align.center, true);
			b.end();
		}

	}

	void updateInstructions() {
		// Fades at 2 per second, so a full fade takes half a second.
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

		// Taps count only once the panel is nearly opaque: play hides it, and close leaves the
		// game.
		if (justTouched && instrAlpha >= 0.95f) {
			if (playCirc.contains(x, y))
				instructions = false;
			else if (closeCirc.contains(x, y))
				leave();

		}
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1f, 1f, 1f, instrAlpha);
			// Scale equals alpha around the panel centre, so it grows as it fades in.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2f, 200, a.w(instructionsR) / 2f,
					a.h(instructionsR) / 2f, a.w(instructionsR), a.h(instructionsR),
					instrAlpha, instrAlpha, 0);
			b.setColor(1f, 1f, 1f, 1);
		}
	}

	@Override
	public void leave() {
		// Starts the transition back to the main screen.
		g.appTransition.start(Game.APP_TO_MAIN);
	}
}
