/*
 * A side-scrolling arcade mini-game in which the hero rides a swinging cannon on a pole, is fired
 * by a tap, flies under growing gravity and must land in another cannon to earn coins. load() sets
 * up state and queues assets, and update() polls the AssetManager until loading is done, then runs
 * pole, coin, input, background and flight logic each frame. draw() renders the background in
 * screen space, the world through the camera, then the UI in screen space again. Poles are
 * recycled: one that scrolls off the left is replaced by a new one appended at nextX. Falling
 * below the screen starts a transition whose callback calls reset() to rebuild the level.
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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class CannonLand extends AppHandler {

	final static String folder = "cannonLand";

	final static int MUSIC = 2;

	final static int WIDTH = 800;
	final static int HEIGHT = 480;

	/**
	 * x offsets of two background copies placed WIDTH apart; each wraps forward by 1600 (two
	 * widths) so they tile endlessly.
	 */
	float bk0, bk1 = WIDTH;
	float prevCamX;
	float camDelta;
	float delta;
	float nextX;
	boolean isTouched, justTouched;
	float x, y;

	OrthographicCamera cam = new OrthographicCamera();
	AssetManager manager;

	private Transition transition;

	ShapeRenderer debug;

	//INSTRUCTIONS
	boolean instructions;
	float instrAlpha;
	TextureRegion instructionsR;

	//BUTTON BOUNDS
	Circle playCirc = new Circle(478, 65, 60);
	Circle closeCirc = new Circle(332, 65, 60);
	Circle exitCirc = new Circle(760, 370, 34);
	Circle heroBounds = new Circle(0, 0, 20);
	//GAME OBJECTS
	Array<Pole> poles = new Array<Pole>();
	float heroAngle;
	Pole heroPole, lastPole;
	CamHandler camHandler;
	boolean gameOver;

	//BACKGROUND ASSETS
	TextureRegion backgroundR;
	//SOUNDS
	Sound landS;
	Sound shootS;
	Sound collisionS;
	//IMAGES
	TextureRegion cannonR;
	TextureRegion poleR;

	boolean flying;
	float velX, velY, acc;

	Vector2 camTarget = new Vector2(), camLerp = new Vector2();
	boolean prevTop; //Determines if there was a prev top pole. If so, then the next one is on bottom

	Array<Coin> coins = new Array<Coin>();

	boolean canBounce;

	TransitionListener listener = new TransitionListener() {

		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	public CannonLand(Game game) {
		super(game);
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);

		camHandler = new CamHandler(cam, true);
		camHandler.setVerticalLimit(0, HEIGHT);

	}

	/**
	 * nextX must be set before the poles are built, because each Pole constructor reads and then
	 * advances it. The first pole sits at x = -200 and each later one 300–400 further right.
	 * prevTop is not reset, so the first pole's side depends on the previous run.
	 */
	void reset() {

		gameOver = false;

		heroBounds.setPosition(0, 240);
		camHandler.setValues(heroBounds.x, heroBounds.y, 1);

		prevCamX = cam.position.x;
		camDelta = 0;

		nextX = -200;
		bk0 = 0;
		bk1 = WIDTH;
		acc = 0;
		flying = false;
		lastPole = null;
		heroPole = null;
		poles.clear();

		for (int i = 0; i < 4; i++) {
			poles.add(new Pole());
		}

		setHeroPole(poles.get(0), false);

	}

	/**
	 * Puts the hero 55 units from the pole centre in the direction heroAngle + 90; update() sets
	 * heroAngle to pole angle - 90, so this is the cannon's muzzle direction.
	 */
	public void setHeroPole(Pole p, boolean awarding) {

		flying = false;
		heroPole = p;
		heroBounds.x = heroPole.posX + MathUtils.cosDeg(heroAngle + 90) * 55;
		heroBounds.y = heroPole.posY + MathUtils.sinDeg(heroAngle + 90) * 55;

		if (awarding) {
			g.addCoins(3);
			g.playSound(a.coinS);

			for (int i = 0; i < 3; i++) {
				coins.add(new Coin(g, heroPole.posX, heroPole.posY));
			}
		}

	}

	@Override
	public void update(float delta) {

		this.delta = delta;
		this.isTouched = g.m.isTouched;
		this.justTouched = g.m.justTouched;
		this.x = g.m.xLand;
		this.y = g.m.yLand;

		if (loadingAssets) {
			updateAssets();
		} else {
			transition.update(delta);
			if (!gameOver) {
				//UPDATE DETAILS

				for (int i = poles.size - 1; i >= 0; i--) {
					Pole p = poles.get(i);
					p.update();
					if (p.posX < camHandler.getX() - (WIDTH / 2) - 60) {
						poles.removeIndex(i);
						poles.add(new Pole());
					}
				}

				for (int d = coins.size - 1; d >= 0; d--) {
					Coin c = coins.get(d);
					c.update(delta);

					if (c.alpha <= 0) {
						coins.removeIndex(d);
					}
				}

				//INPUT
				if (heroPole != null) {
					heroAngle = heroPole.angle - 90;
					heroBounds.x = heroPole.posX + MathUtils.cosDeg(heroAngle + 90) * 55;
					heroBounds.y = heroPole.posY + MathUtils.sinDeg(heroAngle + 90) * 55;

					//shoot out of the cannon
					if (justTouched && !instructions && !exitCirc.contains(x, y)) {
						flying = true;
						g.playSound(shootS);

						// Unit vector along the cannon angle; the flight step scales it by 650
						// units per second.
						velX = MathUtils.cosDeg(heroPole.angle);
						velY = MathUtils.sinDeg(heroPole.angle);
						acc = 0;

						// lastPole is skipped by the landing checks so the hero does not re-land
						// in the cannon it just left. canBounce allows one wall bounce per shot.
						lastPole = heroPole;
						canBounce = true;
						heroPole = null;

					}
				}

				//UPDATE BACKGROUND
				camDelta = cam.position.x - prevCamX;
				prevCamX = cam.position.x;

				// Wrap example: bk0 at -801 becomes 799, placing it just right of the other copy.
				bk0 -= camDelta * delta * 2;
				bk1 -= camDelta * delta * 2;

				if (bk0 <= -WIDTH)
					bk0 += 1600;
				if (bk1 <= -WIDTH)
					bk1 += 1600;

				//UPDATE HERO
				if (flying) {

					//ANGLE
					heroAngle -= 30f * delta;

					//MOVEMENT
					float spd = 650;
					heroBounds.x += velX * delta * spd;
					heroBounds.y += velY * delta * spd;
					acc += 10f * delta;
					heroBounds.y -= acc * delta * 60;
				}

				//CHECK IF DEAD
				if (heroBounds.y < -40) {
					gameOver();
					g.playSound(a.timberFallS);
				}

				//CHECK LEAVE
				if (justTouched && exitCirc.contains(x, y) && !instructions) {
					leave();
				}

				updateInstructions();

			}
		}
	}

	@Override
	public void draw() {

		//DRAW BACKGROUND
		b.begin();
		// The background is opaque, so blending is off for speed. It is drawn with the
		// screen-space matrix left over from the previous frame's UI pass.
		b.disableBlending();
		b.draw(backgroundR, (int) bk0, 0);
		b.draw(backgroundR, (int) bk1, 0);
		b.enableBlending();

		//UPDATE CAMERA
		camHandler.setTarget(flying ? heroBounds.x + 200 : heroPole.posX + 250, heroBounds.y);
		camHandler.update();

		b.setProjectionMatrix(cam.combined);

		b.end();

		//DRAW
		b.begin();

		// Shafts are drawn before the hero and cannons after, so the hero appears between the pole
		// and its cannon.
		for (Pole p : poles)
			p.drawPole();

		g.bear.setSize(0.30f);
		g.bear.setRotation(heroAngle);
		g.bear.draw(heroBounds.x, heroBounds.y - 32, delta);

		for (Pole p : poles)
			p.draw();

		for (Coin c : coins) {
			c.draw();
		}

		b.end();

		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		b.begin();
		drawDefaultUI();

		drawInstructions();
		b.end();

		drawGameOver();

	}

	/**
	 * Translucent collision shapes: the hero circle in red, cannon circles in yellow, pole
	 * rectangles in green.
	 */
	private void drawDebug() {

		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(cam.combined);
		debug.updateMatrices();

		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeType.Filled);
		debug.circle(heroBounds.x, heroBounds.y, heroBounds.radius);
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.6f);
		for (Pole p : poles) {
			debug.circle(p.bounds.x, p.bounds.y, p.bounds.radius);
		}

		debug.setColor(Color.GREEN.r, Color.GREEN.g, Color.GREEN.b, 0.6f);
		for (Pole p : poles) {
			debug.rect(p.poleBounds.x, p.poleBounds.y, p.poleBounds.width, p.poleBounds.height);
		}

		debug.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);

	}

	void updateInstructions() {

		//INSTRUCTIONS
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

		// Buttons react only when the overlay is nearly opaque, so taps during the fade are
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

	@Override
	public void load() {
		// Instructions start fully visible, and reset() runs before loading so the poles exist
		// when assets finish.
		g.app = this;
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
		manager.load("arcade/" + folder + "/background.png", Texture.class);

		manager.load("arcade/" + folder + "/land.mp3", Sound.class);
		manager.load("arcade/" + folder + "/shoot.mp3", Sound.class);
		manager.load("arcade/" + folder + "/die.mp3", Sound.class);

	}

	private void updateAssets() {
		// manager.update() returns true once every queued asset is loaded; only then are regions
		// and sounds pulled out.
		loadingProgress = manager.getProgress();
		if (manager.update()) {

			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			Texture bkT = manager.get("arcade/" + folder + "/background.png", Texture.class);

			backgroundR = new TextureRegion(bkT, 0, 0, WIDTH, HEIGHT);
			instructionsR = atlas.findRegion("instructions");

			poleR = atlas.findRegion("pole");
			cannonR = atlas.findRegion("cannon");

			landS = manager.get("arcade/" + folder + "/land.mp3", Sound.class);
			shootS = manager.get("arcade/" + folder + "/shoot.mp3", Sound.class);
			collisionS = manager.get("arcade/" + folder + "/die.mp3", Sound.class);

			loadingAssets = false;
		}
	}

	private void gameOver() {
		System.out.println("gameOver");
		gameOver = true;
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
			a.font.draw(b, "Game\nOver", 0, 280, WIDTH, 1, true);

			b.end();
		}

	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);

		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, -124);
	}

	void drawInstructions() {

		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Centred horizontally (shifted 5 units right) and scaled by instrAlpha about its
			// centre, so it shrinks as it fades.
			b.draw(instructionsR, WIDTH / 2 + 5 - a.w(instructionsR) / 2, 25,
					a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);

		}
	}

	/**
	 * A cannon on a vertical shaft. A top pole's 400-unit shaft extends upward from posY and a
	 * bottom pole's extends downward, as poleBounds.y shows.
	 */
	class Pole {
		Circle bounds = new Circle(0, 0, 45);
		Rectangle poleBounds = new Rectangle();
		float posX, posY, angle, deg;
		boolean top;

		static final float WIDTH = 39;
		static final float HEIGHT = 400;

		ObjectShaker shaker = new ObjectShaker();

		Pole() {

			// Poles alternate sides: top cannons sit at y 220–360 and bottom ones at y 60–200.
			top = !prevTop;
			posX = nextX;
			// A random starting phase keeps the cannons swinging out of step.
			deg = MathUtils.random(360);

			if (top) {
				posY = MathUtils.random(220, 360);
			} else {
				posY = MathUtils.random(60, 200);
			}

			bounds.setPosition(posX, posY);
			poleBounds.width = WIDTH;
			poleBounds.height = HEIGHT;
			poleBounds.x = posX - poleBounds.width / 2;
			poleBounds.y = posY - (top ? 0 : HEIGHT);

			nextX += (float) MathUtils.random(300, 400);

			prevTop = top;

		}

		void update() {

			// deg advances 100 degrees per second, so angle swings ±60 degrees with a period of
			// 3.6 s.
			deg += delta * 100;
			if (deg > 360) {
				deg -= 360;
			}
			angle = MathUtils.sinDeg(deg) * 60;

			shaker.update(delta);

			// Checked only while the hero is airborne. Touching the cannon circle lands the hero
			// and awards coins. Touching the shaft instead reverses horizontal velocity, shakes
			// the pole and plays a sound, once per shot.
			if (heroPole == null && lastPole != this) {
				if (Intersector.overlaps(heroBounds, bounds)) {
					setHeroPole(this, true);
					g.playSound(landS);
				} else if (Intersector.overlaps(heroBounds, poleBounds)) {

					if (canBounce) {
						velX *= -1;
						shaker.shake(0.7f, 5);
						g.playSound(collisionS);
						canBounce = false;
					}
				}
			}
		}

		void draw() {
			m.drawTexture(cannonR, posX + shaker.x, posY + shaker.y, 1, angle);
		}

		void drawPole() {
			// The half-height offset centres the texture above or below posY to match poleBounds.
			if (top) {
				m.drawTexture(poleR, posX + shaker.x, posY + shaker.y + a.h(poleR) / 2);
			} else {
				m.drawTexture(poleR, posX + shaker.x, posY + shaker.y - a.h(poleR) / 2);
			}
		}
	}
}
