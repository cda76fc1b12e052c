/*
 * A stick-bridging minigame screen. Holding a touch grows a stick from a fixed base. Releasing
 * lets the stick rotate flat, and where its tip lands against the second platform decides the
 * outcome: either the bear walks across and the platforms scroll left, or the bear falls and a
 * transition resets the round. update reads touch state from g.m and drives asset loading, the
 * stick, walking, falling and scrolling through shared boolean flags that draw then renders. Four
 * Platform objects form a rolling window, and load must run first to reset state and queue assets.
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
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ScreenShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Stick extends AppHandler {

	final static int WIDTH = 480, HEIGHT = 800;
	final static boolean PORTRAIT = true;
	
	/**
	 * MUSIC picks the track file appended to the music path; RANDOM is the sentinel setSize
	 * accepts to choose a random width.
	 */
	final static int MUSIC = 4, RANDOM = -1; 
	
	final static float 
		MOY_START_X = 51, //Where the bear starts.
		STICK_X = 86; //Where the stick is planted

	TextureRegion backgroundR, instructionsR;
	TextureRegion stickR, stickTopR, pillarR[] = new TextureRegion[4];

	/**
	 * tooShort and tooLong are decided once the stick lies flat; stickTooShort then makes the
	 * stick keep swinging down to hang while the bear falls.
	 */
	boolean stickTooShort, tooShort, tooLong, stickActive, stickGrowing;
	float stickHeight, stickAngle, targetX;
	boolean gameOver, walking, reposition, falling;
	/**
	 * accY is the accumulating fall speed. delta is kept so helpers and Platform.draw can animate
	 * without a parameter.
	 */
	float moyX, moyY, accY, delta, instrAlpha;

	Random gen = new Random();

	boolean justTouched;
	boolean isTouched;
	boolean instructions;
	float x, y;

	ShapeRenderer debug;

	ScreenShaker screenShaker;
	OrthographicCamera cam = new OrthographicCamera();

	Sound stickhero_impactS, stickhero_stickS;
	Transition transition;
	Platform firstPlatform, secondPlatform, thirdPlatform, fourthPlatform;

	/**
	 * Touch targets in camera coordinates; play and close only react while the instructions are
	 * nearly opaque.
	 */
	Circle playCirc = new Circle(WIDTH - 168, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(WIDTH - 37, HEIGHT - 140, 34);
	
	AssetManager manager = new AssetManager();
	
	public Stick(Game g) {
		super(g);
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		screenShaker = new ScreenShaker(cam);
		firstPlatform = new Platform(0);
		secondPlatform = new Platform(1);
		thirdPlatform = new Platform(2);
		fourthPlatform = new Platform(3);

		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}

	/**
	 * Fades instrAlpha toward its target at 2 per second, so with delta 0.1 a full fade takes five
	 * frames. Taps count only at alpha 0.95 or more, so a tap during a fade does nothing.
	 */
	void updateInstructions() {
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
		if (justTouched) {
			if (instrAlpha >= 0.95f) {
				if (playCirc.contains(x, y))
					instructions = false;
				else if (closeCirc.contains(x, y))
					leave();
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * Runs when the game-over transition ends; instructions stay hidden, so play resumes directly.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	/**
	 * Lays the platforms out as a chain. The first sits at x 10 with size 0 (84 px), ending at 94.
	 * Each later one starts a random 80–240 px gap after the previous endX.
	 */
	void reset() {
		firstPlatform.setSize(0);
		firstPlatform.setPosition(10, false);
		secondPlatform.setSize(RANDOM);
		secondPlatform.setPosition(firstPlatform.endX, true);
		thirdPlatform.setSize(RANDOM);
		thirdPlatform.setPosition(secondPlatform.endX, true);
		fourthPlatform.setSize(RANDOM);
		fourthPlatform.setPosition(thirdPlatform.endX, true);
		resetStick();
		gameOver = false;
		walking = false;
		stickTooShort = false;
		reposition = false;
		accY = 0;
		falling = false;
		moyX = MOY_START_X;
		moyY = 297;
		g.bear.setAnimation("idle0", true);
	}

	@Override
	public void update(float delta) {
		this.delta = delta;

		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		if (loadingAssets)
			updateAssets();
		else {
			screenShaker.update(delta);
			transition.update(delta);

			if (instructions || gameOver)
				g.bear.moveEyesRandomly(delta);
			else {
				// Scrolls the bear and every platform left at 500 px/s until the bear is back at
				// its start. Only startX moves here; the copies below rebuild endX.
				if (reposition && moyX > MOY_START_X) {
					float spd = 500;
					moyX -= spd * delta;
					firstPlatform.startX -= spd * delta;
					secondPlatform.startX -= spd * delta;
					thirdPlatform.startX -= spd * delta;
					fourthPlatform.startX -= spd * delta;
					if (moyX <= MOY_START_X) {
						reposition = false;
						// The last step can pass the start. For example, moyX 60 minus a 10 px
						// step gives 50, an overshoot of 1, so platforms 2–4 move back 1 px. The
						// first is skipped because it is overwritten next.
						float pixelsOvershot = MOY_START_X - moyX;
						moyX = MOY_START_X;
						secondPlatform.startX += pixelsOvershot;
						thirdPlatform.startX += pixelsOvershot;
						fourthPlatform.startX += pixelsOvershot;

						//Set Cycling Positions
						firstPlatform.copyValuesFrom(secondPlatform);
						// Each copy reads the following platform before that one is overwritten,
						// so the order must run front to back.
						secondPlatform.copyValuesFrom(thirdPlatform);
						thirdPlatform.copyValuesFrom(fourthPlatform);
						fourthPlatform.setPosition(thirdPlatform.endX , true);
						fourthPlatform.setSize(RANDOM);
					}
				}
				// A new stick starts only when nothing else is in motion. Taps on the exit button
				// are excluded so leaving does not also plant a stick.
				if (justTouched && !stickGrowing && !stickActive && !walking && !reposition && !exitCirc.contains(x, y)) {
					g.playSound(stickhero_stickS, 1);
					stickGrowing = true;
					stickActive = true;
					stickAngle = 0;
					stickHeight = 0;
				}
				// Grows at 380 px/s while held. The 350 cap is checked after the increment, so the
				// height can pass it by one frame's growth.
				if (stickGrowing) {
					g.bear.lookAt(STICK_X, 295 + stickHeight);
					stickHeight += 380 * delta;
					if (!isTouched || stickHeight > 350) {
						stickGrowing = false;
						stickhero_stickS.stop();
					}
				}
				if (walking) {
					// Each frame accY gains 16 per second and moyY drops by accY, giving an
					// accelerating fall. The gameOver flag makes the end trigger only once.
					if (falling) {
						g.bear.spine.setAnimation("timber_fall", false);
						accY += 16 * delta;
						moyY -= accY;
						if (moyY < -55 && !gameOver)
							gameOver();
					} else {
						moyX += 200 * delta;
						g.bear.moveEyes(0, 12);
						g.bear.setAnimation("walk", true);
						if (tooShort && moyX > 133) {
							stickTooShort = true;
							falling = true;
							g.playSound(a.timberFallS, 1);
						}
						final float BEAR_WIDTH = 12;
						// For example, stickHeight 200 makes the bear fall past 86+200+7+12+29 =
						// 334.
						if (tooLong && moyX > STICK_X + stickHeight + 7 + BEAR_WIDTH + 29) {
							falling = true;
							g.playSound(a.timberFallS, 1);
						}
						// On success the bear snaps to targetX and the stick is cleared, so it is
						// hidden during the scroll.
						if (!tooLong && !tooShort && moyX > targetX) {
							walking = false;
							g.bear.setAnimation("idle0", true);
							moyX = targetX;
							reposition = true;
							resetStick();
						}
					}
				}

				if (stickTooShort) {
					stickAngle -= 450 * delta;
					if (stickAngle < -180)
						stickAngle = -180;
				}

				// Rotates at 250°/s until flat at -90. The tip lands at STICK_X+19+height; a
				// height of 100 lands at 205. It is too short before the second platform's startX
				// and too long beyond its endX.
				if (stickActive && !stickGrowing) {
					stickAngle -= 250 * delta;
					if (stickAngle < -90) {
						stickAngle = -90;
						stickActive = false;
						float stickLandedX = (STICK_X + 19) + stickHeight;
						tooShort = stickLandedX < secondPlatform.startX;
						tooLong = stickLandedX > secondPlatform.endX;

						targetX = secondPlatform.endX - 43;
						if (!tooShort && !tooLong) {
							screenShaker.rumbleScreen(1, 2);
							g.playSound(stickhero_impactS, 1);
							
							// Awards five coins and spawns five flying coins at the landing point.
							final int coins = 5;
							g.addCoins(coins);
							g.playSound(a.coinS);
							for (int i = 0; i < coins; i++)
								g.coinArray.add(new Coin(g, stickLandedX, 300));
						}
						walking = true;
					}
				}
			}

			// Exit works in any state except while instructions are active.
			if (justTouched && (exitCirc.contains(x, y)) && !instructions)
				leave();

			updateInstructions();
		}
	}

	/**
	 * The listener set in the constructor calls reset once this transition completes.
	 */
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	private void resetStick() {
		stickHeight = 0;
		stickAngle = 0;
		stickActive = false;
		stickGrowing = false;
	}
	
	@Override
	public void load() {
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
		
		manager.load("arcade/stick/stick.png", Texture.class);
		manager.load("arcade/stick/items.atlas", TextureAtlas.class);
		manager.load("music/music" + MUSIC + ".mp3" , Music.class);
		manager.load("arcade/stick/stickhero_impact.mp3", Sound.class);
		manager.load("arcade/stick/stickhero_stick.mp3", Sound.class);
	}

	/**
	 * Polled every update while loading. Regions and sounds are fetched only after manager.update
	 * reports that everything is loaded.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()) {
			
			TextureAtlas atlas = manager.get("arcade/stick/items.atlas", TextureAtlas.class);
			stickR = new TextureRegion(manager.get("arcade/stick/stick.png", Texture.class), 7, 10);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			stickTopR = atlas.findRegion("stickTop");
			Tools.loadArray(atlas, pillarR, "pillar");
			
			stickhero_impactS = manager.get("arcade/stick/stickhero_impact.mp3", Sound.class);
			stickhero_stickS = manager.get("arcade/stick/stickhero_stick.mp3", Sound.class);

			a.setMusic(manager.get("music/music" + MUSIC + ".mp3" , Music.class));
			
			loadingAssets = false;
			g.bear.setSize(0.28f);
			g.bear.setAnimation("idle0", true);
		}
	}

	@Override
	public void dispose() {
		manager.clear();
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);

		b.begin();
		b.disableBlending();
		// The background is opaque, so blending is off for it; the 1.05 scale enlarges it
		// slightly.
		m.drawTexture(backgroundR, WIDTH / 2, HEIGHT / 2, 1.05f, 0);
		b.enableBlending();
		firstPlatform.draw();
		secondPlatform.draw();
		thirdPlatform.draw();
		fourthPlatform.draw();

		// The stick rotates about its bottom centre, and the top piece is placed at the tip with
		// sin/cos of the angle. At -90° the top sits at x STICK_X+height, y 295.
		if (!reposition) {
			b.draw(stickR, STICK_X, 295, a.w(stickR), 0, a.w(stickR), a.h(stickR) + stickHeight, 1, 1, stickAngle);
			b.draw(stickTopR, STICK_X + MathUtils.sinDeg(-stickAngle) * stickHeight, 295 + MathUtils.cosDeg(stickAngle)
					* stickHeight, a.w(stickTopR), 0, a.w(stickTopR), a.h(stickTopR), 1, 1, stickAngle);
		}
		g.bear.draw(moyX, moyY, delta);
		g.renderFlyingCoins();
		drawDefaultUI();
		drawInstructions();
		b.end();
		// Drawn after the main batch ends; the game-over text opens its own begin/end pass on top
		// of the transition.
		drawGameOver();
	}

	private void drawGameOver() {
		transition.draw();

		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1f);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);
			b.end();
		}
	}

	@SuppressWarnings("unused")
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);

		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, HEIGHT - 635);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Scales by instrAlpha about its centre, so the panel shrinks as it fades.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, HEIGHT / 2 - 200, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	
	/**
	 * One pillar slot. WIDTH here holds the two pixel widths indexed by size. Slots 2 and 3 start
	 * faint; only slots 0 and 1 fade up, at 3 per second, so a platform brightens as it shifts
	 * forward.
	 */
	class Platform {

		float startX, endX, pixelWidth;
		float alpha = 1;
		final int WIDTH[] = { 84, 164 };
		int id, size;

		Platform(int id) {
			this.id = id;
			if (id > 1)
				alpha = 0.2f;
		}

		void copyValuesFrom(Platform otherPlatform) {
			this.alpha = otherPlatform.alpha;
			setSize(otherPlatform.size);
			setPosition(otherPlatform.startX, false);
		}
		
		//0 for small, 1 for large
		void setSize(int newSize) {
			// About 85% of random platforms are small.
			if (newSize == RANDOM) size = MathUtils.randomBoolean(0.85f) ? 0 : 1;
			else size = newSize;
			pixelWidth = WIDTH[size];
		}

		void setPosition(float position, boolean addRandom) {
			startX = (addRandom ? MathUtils.random(80f, 240f) : 0) + position;
			endX = startX + pixelWidth;
		}

		void draw() {
			if (id < 2 && alpha < 1)
				alpha += delta * 3;
			b.setColor(1, 1, 1, Math.min(alpha, 1));
			// A large pillar is built from two pieces, the second overlapping the first by 1 px.
			if (size == 0)
				b.draw(pillarR[0], (int) startX, 0);
			else {
				b.draw(pillarR[1], (int) startX, 0);
				b.draw(pillarR[3], (int) (startX + a.w(pillarR[1]) - 1), 0);
			}
			b.setColor(Color.WHITE);
		}
	}

}
