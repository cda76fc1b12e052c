/*
 * A one-tap arcade game: planets queued below the sun are fired straight up, one per tap, into a
 * ring orbiting it, and any overlap that involves an orbiting planet ends the round. update copies
 * pointer state from g.m, polls asset loading until it finishes, then launches, moves and
 * collision-checks planets; draw renders the scene, UI, instructions and game-over text. nextLevel
 * rebuilds the planet list, and once every planet is in orbit they all shrink to zero, which
 * raises level and rebuilds. The inner Planet class reads and writes the outer fields delta,
 * orbitDir, orbitSpd, level and planetsInOrbit.
 */
package com.fenlavex.games;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Planets extends AppHandler {

	float x, y;
	boolean justTouched, isTouched;
	float delta;
	OrthographicCamera cam;
	Random gen = new Random();

	float instrAlpha;

	/**
	 * Picks the numbered music file; loadAssets and updateAssets build the same path from it, so
	 * they always agree.
	 */
	static final int MUSIC = 8;

	// circles
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	/**
	 * Serves both as the exit button's hit area and as its draw position in drawDefaultUI.
	 */
	Circle exitCirc = new Circle(443, 632, 34);

	Transition transition;

	boolean instructions;

	// assets
	AssetManager manager;

	TextureRegion backgroundR;
	TextureRegion instructionsR;
	TextureRegion planetScoreR;
	TextureRegion sunR;
	TextureRegion shuttleGlassR;
	TextureRegion spaceShuttleR;
	TextureRegion[] planetR = new TextureRegion[6];
	Sound planetThrowS;
	Sound[] planetFitS = new Sound[4];

	// game stuff and vars
	Array<Planet> planets;

	boolean gameOver;
	int orbitDir;
	float orbitSpd;
	int initOrbitPlanets;
	int level;
	int planetsToFire;
	int planetsInOrbit;
	int score; // how many planets were fitted into orbit
	int record;
	float sunRot;

	/**
	 * Runs when a game-over transition finishes, and is the only way out of game over, because
	 * update skips all game logic while gameOver is true.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
			nextLevel();
		}
	};

	public Planets(Game g) {
		super(g);

		planets = new Array<Planet>();
		manager = new AssetManager();
		cam = new OrthographicCamera();
		cam.setToOrtho(false, 480, 800);

		// transition
		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);

		// load record
		record = g.prefs.getInteger("planetRecord");
	}

	/**
	 * Fades instrAlpha toward 1 or 0 at 2 per second, so a full fade takes half a second (delta
	 * 0.016 moves it 0.032). Button taps count only once alpha reaches 0.95, so the panel ignores
	 * taps while it fades.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;

		// make visible
		if (instructions) {
			if (instrAlpha < 1)
				instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1)
				instrAlpha = 1;
		}
		// make hidden
		if (!instructions) {
			if (instrAlpha > 0)
				instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0)
				instrAlpha = 0;
		}

		// only check if actually visible
		if (justTouched && instrAlpha >= 0.95f) {
			// do play button
			if (playCirc.contains(x, y)) {
				instructions = false;
			} 
			// do close button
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
	 * Level 0 gives 5 planets to fire, 3 starting orbiters and a speed of ±60 degrees per second;
	 * level 4, the highest scale() allows, gives 9, 7 and ±80.
	 */
	void nextLevel() {
		gameOver = false;
		planetsInOrbit = 0;
		planets.clear();

		planetsToFire = (level + 5);

		orbitDir = gen.nextBoolean() ? 1 : -1;
		orbitSpd = (level * 5 + 60) * orbitDir;

		initOrbitPlanets = (level + 3);

		// add the new firing planets
		for (int i = 0; i < planetsToFire; i++) {
			planets.add(new Planet(-1, i));
		}

		// add the initial orbiting planets at their correct spots
		for (int i = 0; i < initOrbitPlanets; i++) {
			// The angle uses integer division: 3 orbiters sit at 120, 240 and 360, but 7 sit 51
			// degrees apart, from 51 to 357.
			planets.add(new Planet(360 / initOrbitPlanets + (360 / initOrbitPlanets)	* i, 0));
		}

		// New planets start at scale 0, so this makes the whole level grow in.
		planetScale(1);
	}

	void planetScale(float tar) {
		for (Planet p : planets) {
			p.targetScale = tar;
		}
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		this.x = g.m.x;
		this.y = g.m.y;
		this.justTouched = g.m.justTouched;
		this.isTouched = g.m.isTouched;

		if (loadingAssets) {
			updateAssets();
		} else {
			transition.update(delta);

			if (!gameOver) {
				g.bear.lookAt(x, y);

				// launch planet
				if (justTouched && !instructions && !exitCirc.contains(x, y)) {
					// pick the waiting planet at the front of the line
					Planet toLaunch = null;
					float maxY = -100;

					for (Planet p : planets) {
						if (p.pos.y > maxY && !p.inOrbit && !p.launched) {
							maxY = p.pos.y;
							toLaunch = p;
						}
					}

					// we have the planet to launch
					if (toLaunch != null) {
						if (toLaunch.pos.y > 0)toLaunch.launch();
					}
				}

				// update planets
				for (int i = planets.size - 1; i >= 0; i--) {
					Planet p = planets.get(i);
					p.update(delta);

					// planets have shrunk away, start the next level
					if (p.resetGame) {
						p.resetGame = false;
						nextLevel();
						break;
					}

					// Each pair is checked from both sides, and planets with lower indexes still
					// hold last frame's bounds. Two queued planets never end the game: they sit 45
					// apart, against a combined radius of 36.
					for (int j = planets.size - 1; j >= 0; j--) {
						if (i != j) {
							Planet o = planets.get(j);
							// collision
							if (Intersector.overlaps(p.bounds, o.bounds)) {
								if (o.inOrbit || p.inOrbit) {
									gameOver();
								}
							}
						}
					}
				}
				// sun rotation
				sunRot += 20 * delta * -orbitDir;

				// exit circle
				if (justTouched && exitCirc.contains(x, y) && !instructions) {
					leave();
				}

				updateInstructions();
			}
		}
	}

	/**
	 * Leaves the planet list alone; both callers follow it with nextLevel.
	 */
	void reset() {
		level = 0;
		gameOver = false;
	}

	/**
	 * Builds the first level before the assets are queued; updateAssets fills in the textures and
	 * sounds once loading completes.
	 */
	@Override
	public void load() {
		g.app = this;
		instrAlpha = 1;
		instructions = true;

		reset();
		nextLevel();

		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);

		manager.load("arcade/planets/items.atlas", TextureAtlas.class);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/planets/planetThrow.mp3", Sound.class);

		for (int i = 0; i < 4; i++)
			manager.load("arcade/planets/planetFit" + i + ".mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true only when every queued asset has loaded, so the regions and
		// sounds are fetched once, on that frame.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

			TextureAtlas atlas = manager.get("arcade/planets/items.atlas",
					TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			planetScoreR = atlas.findRegion("planetScore");
			sunR = atlas.findRegion("sun");
			shuttleGlassR = atlas.findRegion("shuttleGlass");
			spaceShuttleR = atlas.findRegion("spaceShuttle");

			Tools.loadArray(atlas, planetR, "planet");

			planetThrowS = manager.get("arcade/planets/planetThrow.mp3", Sound.class);

			for (int i = 0; i < 4; i++)
				planetFitS[i] = manager.get("arcade/planets/planetFit" + i	+ ".mp3", Sound.class);

			loadingAssets = false;
			g.bear.setSize(0.38f);
		}
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		// space shuttle
		b.draw(spaceShuttleR, 320, -4);
		g.bear.draw(397, 24, delta);
		b.draw(shuttleGlassR, 347, 10);

		// sun
		if (planets.size > 0) {
			// The sun uses the first planet's scale, so it grows and shrinks along with the
			// planets between levels.
			b.draw(sunR, 240 - a.w(sunR)/2, 471+ 2 - a.h(sunR)/2, a.w(sunR)/2, a.h(sunR)/2,
					a.w(sunR), a.h(sunR), planets.get(0).scale, planets.get(0).scale, sunRot);
		}

		// planets
		for (Planet p : planets) {
			p.draw();
		}

		drawDefaultUI();
		drawInstructions();

		b.end();
		// Runs after b.end because drawGameOver opens its own batch for the text.
		drawGameOver();
	}

	void drawDefaultUI() {
		// The exit button fades out as the instructions fade in.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2,
					a.w(instructionsR), a.h(instructionsR),
					instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1f);
		}
	}

	@Override
	public void dispose() {
		manager.clear();
	}

	public void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	// draw the game over screen
	private void drawGameOver() {
		transition.draw();

		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, 480, Align.center, true);
			b.end();
		}
	}

	class Planet {
		Vector2 pos;
		Circle bounds;
		boolean inOrbit;
		boolean launched;
		float deg;
		int type;
		int index;
		float scale;

		// rotation
		float rotation;
		float targetScale;

		boolean resetGame;

		/**
		 * dstToSun is the orbit radius, planetDst the gap between queued planets, and planetRad
		 * the collision radius.
		 */
		static final float dstToSun = 195;
		static final float planetDst = 45;
		static final float planetRad = 18;

		/**
		 * An angle of -1 marks a queued planet, placed below the screen at y = -80 - 45 * index.
		 * Orbiters count themselves into planetsInOrbit at once.
		 */
		Planet(float angle, int index) {
			pos = new Vector2();
			bounds = new Circle();
			type = gen.nextInt(6);

			// we have a planet waiting to be launched
			if (angle == -1) {
				this.index = index;
				deg = -90;
				pos.x = 240;
				pos.y = -80 - planetDst * index;
			}
			// we have an orbiting planet
			else {
				inOrbit = true;
				deg = angle;
				planetsInOrbit++;
			}
		}

		void update(float delta) {
			scale();
			move();
			bounds.set(pos.x, pos.y, planetRad);

			rotation += 50 * delta * orbitDir;
		}

		/**
		 * Shrinks at 1 per second and grows at 2 per second, capped at 1. The planet whose scale
		 * first reaches zero raises level and sets resetGame, and update turns that into nextLevel
		 * at once.
		 */
		void scale() {
			float scaleSpd = 1;

			if (scale > targetScale) {
				scale -= delta * scaleSpd;
				if (scale <= 0) {
					if (level < 4)
						level++;
					resetGame = true;
				}
			}
			if (scale < targetScale) {
				scale += delta * scaleSpd * 2;
				if (scale >= 1)
					scale = 1;
			}
		}

		/**
		 * Orbiters follow a circle of radius 195 around (240, 471). Queued planets slide up at 360
		 * per second to their slot at y = 114 - 45 * index. Launched planets rise at 640 per
		 * second.
		 */
		void move() {
			float sunY = 471;

			if (inOrbit) {
				deg += delta * orbitSpd;
				pos.x = 240 + MathUtils.cosDeg(deg) * dstToSun;
				pos.y = sunY + MathUtils.sinDeg(deg) * dstToSun;
			} else {
				// our planet isn't launched
				if (!launched) {
					if (pos.y < 114 - index * planetDst) {
						pos.y += delta * 360;
						if (pos.y >= 114 - index * planetDst) {
							pos.y = 114 - index * planetDst;
						}
					}
				}
				// our planet is launched
				else {
					pos.y += delta * 640;
					// it has entered into the planetary system
					if (pos.y >= 275) {
						g.playSound(planetFitS[gen.nextInt(4)], 0.5f);
						pos.y = 275;
						inOrbit = true;
						planetsInOrbit++;
						
						score++;
						g.addCoins(1);
						
						// all planets are in orbit
						if (planetsInOrbit == initOrbitPlanets + planetsToFire) {
							planetScale(0);
						}
					}
				}
			}
		}

		// fire planet! (into orbit)
		void launch() {
			launched = true;
			g.playSound(planetThrowS, 0.3f);
			
			// move all the non-launched ones up in line
			for (int i = planets.size - 1; i >= 0; i--) {
				Planet p = planets.get(i);
				if (!p.launched) {
					if (!p.inOrbit) {
						p.index--;
					}
				}
			}
		}

		/**
		 * Draws the region centred on pos, scaled, and spun by rotation, which turns the same way
		 * as the orbit.
		 */
		void draw() {
			b.draw(planetR[type], pos.x - a.w(planetR[type])/2, pos.y - a.h(planetR[type])/2, 
					a.w(planetR[type])/2, a.h(planetR[type])/2, a.w(planetR[type]), a.h(planetR[type]), 
					scale, scale, rotation);
		}
	}
}
