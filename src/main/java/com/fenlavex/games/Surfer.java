/*
 * Runs a side-scrolling surfing minigame in which eight waves, each at one of three heights,
 * scroll left under a hero drawn at a fixed x. Vertical flings raise or lower the wave the hero is
 * riding, and the game ends with a crash if the next wave has a different height or the current
 * wave is still moving when a wave is recycled. load must run first: it installs the gesture
 * detector, builds the waves and queues assets, and update only runs gameplay once updateAssets
 * sees the AssetManager finish. A game over starts a fade Transition, and its listener calls reset
 * to rebuild the waves.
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
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureAdapter;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Surfer extends AppHandler {

	static final String folder = "surfer";
	static final int MUSIC = 13;
	private static final float WAVE_SPD = 170;

	static final int WIDTH = 800;
	static final int HEIGHT = 480;
	TextureRegion boardR, backgroundR, sunR, cloudR, instructionsR;
	Texture waveT, waveGreenT;
	Sound swipeS, crashS;

	/**
	 * Two copies of the background sit WIDTH apart, so one always covers the gap the other leaves
	 * while scrolling.
	 */
	float bk0;
	float bk1 = WIDTH;
	float sunX = WIDTH - 100;
	
	/**
	 * nextX is where the next recycled wave is placed; it scrolls along with the waves, so
	 * recycled waves stay 240 apart.
	 */
	float y, x, delta, speedMultiplier = 1, heroY, waveOffset, waveBob, nextX, waveOffsetT, waveSpeedT;
	float instrAlpha;
	boolean instructions, gameOver, isTouched, justTouched;
	/**
	 * While fewer than 4 relocations have happened outside the instructions, new waves get height
	 * 1, which gives a flat start.
	 */
	int wavesRelocated;
	
	/**
	 * Touch circles are in the 800x480 screen space, matching g.m.xLand and g.m.yLand.
	 */
	Circle bounds, exitCirc = new Circle(760, 370, 34), playCirc = new Circle(478, 65, 60), closeCirc = new Circle(332, 65, 60);

	Vector2 camLerp = new Vector2(), camTarget = new Vector2();
	Transition transition;
	Wave nextWave, currentWave;

	AssetManager manager;
	ShapeRenderer debug;

	OrthographicCamera cam;
	Array <Wave> waves = new Array <Wave>();
	Array <Cloud> clouds = new Array <Cloud>();

	public Surfer(Game g) {
		super(g);
		bounds = new Circle();
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;

		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);

		for(int i = 0; i < 4; i ++) clouds.add(new Cloud());

		detector = new GestureDetector( adapter );
	}

	TransitionListener listener = new TransitionListener() {

		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	/**
	 * Builds waves 0..7 at x 0, 240, ... 1680, leaving nextX at 1920; wave 1 is ridden and wave 2
	 * is the one to match.
	 */
	void reset() {
		gameOver = false;
		waves.clear();
		wavesRelocated = 0;
		waveOffset = 0;
		speedMultiplier = 1;
		nextX = 0;
		for(int i = 0; i < 8; i ++) waves.add(new Wave(i));
		currentWave = waves.get(1);
		nextWave = waves.get(2);
		waves.get(0).complete = true;
		currentWave.complete = true;
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		if(loadingAssets) updateAssets();
		else {
			transition.update(delta);

			if(!gameOver) {
				if(justTouched && exitCirc.contains(x, y) && !instructions) leave();

				// waveBob is an angle in degrees for the hero's bobbing; waveOffset wraps at 60
				// and scrolls the wave texture source.
				waveBob += 260 * delta * speedMultiplier;
				waveOffset += 50 * delta * speedMultiplier;
				if(waveOffset > 60) waveOffset = 0;

				sunX -= 5 * delta;
				if(sunX < -170) sunX = WIDTH + 5;
				float parallaxSpd = 30 * delta * speedMultiplier;
				bk0 -= parallaxSpd;
				bk1 -= parallaxSpd;
				// When a copy has fully left the screen at -800, it jumps 1600 to the right to sit
				// after the other copy.
				if(bk0 <= -WIDTH) bk0 += WIDTH * 2;
				if(bk1 <= -WIDTH) bk1 += WIDTH * 2;

				float waveSpeed = WAVE_SPD * delta * speedMultiplier;
				nextX -= waveSpeed;

				// The game runs at half speed while the wave ahead differs in height and the
				// current wave is near the hero, giving the player time to swipe.
				if(currentWave.height != nextWave.height && currentWave.posX < 105) {
					speedMultiplier = 0.5f;
				}
				else {
					speedMultiplier = 1;
				}

				// Each wave that passes -250 (its width is 240) is recycled to the back and
				// triggers the check for the next ridden wave.
				for(int i = waves.size - 1; i >= 0; i --) {
					Wave w = waves.get(i);
					w.update();
					w.posX -= waveSpeed;
					if(w.posX < -250) {
						w.relocate();
						changeCurrentWave();
					}
				}

				// posY is -240, -120 or 0, so heroY is 160, 280 or 400.
				heroY = currentWave.posY + HEIGHT - 80;
				camTarget.set(400, heroY);
				// Moves the camera 7% of the remaining distance each frame, which smooths the
				// jumps between heights.
				camLerp.lerp(camTarget, 0.07f);

				bounds.radius = 26;
				// The collision circle sits at x 160 near the board, and its y follows heroY,
				// level with where coins are drawn.
				bounds.setPosition(WIDTH / 2 - 240, heroY + 45);

				cam.position.y = camLerp.y;
				//Don't go underwater
				if(cam.position.y < 240) cam.position.y = 240;

				updateInstructions();
			}
		}
	}

	/**
	 * Indices wrap around the 8 waves; for example, if the current wave is 7, the next is 0 and
	 * the one after is 1.
	 */
	private void changeCurrentWave() {
		int nextIndex = currentWave.index + 1;
		int secondNextIndex = currentWave.index + 2;
		if(nextIndex > waves.size - 1) nextIndex = 0;
		if(secondNextIndex > waves.size - 1) secondNextIndex -= waves.size;

		for(Wave w: waves) {
			if(w.index == nextIndex) {
				// A wave still in transition crashes even when its height already matches, because
				// height only changes once the move ends.
				if(currentWave.height != w.height || currentWave.transition) {
					g.playSound(crashS);
					gameOver();
					// Stops the scan so nothing else changes after the crash.
					break;
				}
				else {
					currentWave = w;
					currentWave.complete = true;
				}
			}
			if(w.index == secondNextIndex) nextWave = w;
		}
	}

	class Wave {

		int height, index;
		/**
		 * targetHeight is a y position the wave moves toward, not a height level.
		 */
		float posX, posY, targetHeight;
		Coin coin;
		Array <Coin> coins = new Array <Coin>();

		boolean raise, lower;
		boolean complete, transition;

		Wave(int index) {

			this.index = index;

			// The coin must exist before relocate, which sets coin.active; waves built by reset
			// then have their coin turned off.
			coin = new Coin(g, posX, posY, 0, 0, false);
			relocate();
			coin.active = false;
			coin.pos.set(posX, posY);
		}

		void relocate() {
			// MathUtils.random(2) returns 0, 1 or 2 inclusive.
			if(wavesRelocated >= 4 && !instructions) height = MathUtils.random(2);
			else height = 1;

			posX = nextX;
			posY = height * 120 - 240;

			nextX += 240;
			complete = false;

			if(!instructions) {
				wavesRelocated ++;
				coin.active = true;
			}
		}

		void update() {
			// Moves at 500 units per second toward targetHeight, then snaps to it and changes
			// height by one level.
			if(transition) {
				float transitionSpd = 500;
				if(posY < targetHeight) {
					posY += delta * transitionSpd;
					if(posY >= targetHeight) {
						posY = targetHeight;
						height ++;
						transition = false;
					}
				}
				else if(posY > targetHeight) {
					posY -= delta * transitionSpd;
					if(posY <= targetHeight) {
						posY = targetHeight;
						height --;
						transition = false;
					}
				}
			}
			// Burst coins scroll at the base wave speed and are removed once fully faded.
			for(int i = coins.size - 1; i >= 0; i --) {
				Coin c = coins.get(i);
				c.pos.x -= delta * WAVE_SPD;
				c.update(delta);
				if(c.alpha <= 0) coins.removeIndex(i);
			}

			// The coin position used here is the one set by the last draw call.
			if(coin.active && bounds.contains(coin.pos.x, coin.pos.y)) {
				collectCoin();
			}
		}

		void collectCoin() {
			coin.active = false;
			g.addCoins(4);
			g.playSound(a.coinS);
			for(int i = 0; i < 4; i ++) {
				coins.add(new Coin(g, coin.pos.x, coin.pos.y));
			}
		}

		void lower() {
			// A wave can only move one level (120 units) within 0..2, not during another move, and
			// not while instructions are shown.
			if(height > 0 && !transition && !instructions) {
				transition = true;
				g.playSound(a.swoshS, 1);
				targetHeight = posY - 120;
			}
		}

		void raise() {
			if(height < 2 && !transition && !instructions){
				g.playSound(a.swoshS, 1);
				transition = true;
				targetHeight = posY + 120;
			}
		}

		void draw() {
			b.setColor(1, 1, 1, 0.8f);

			// The srcX argument set from waveOffset shifts the texture sideways so the water looks
			// like it is flowing; green marks a completed wave.
			b.draw(this.complete? waveGreenT : waveT, (int) posX, (int) posY, (int) waveOffset, 0, 240, 420);
			b.setColor(Color.WHITE);

			if(coin.active) {
				coin.pos.y = posY + 450;
				// 120 is half the wave width, which centres the coin over the wave.
				coin.pos.x = posX + 120;
				coin.render(0, delta);
			}

			for(Coin c : coins) c.draw();
		}
	}

	@Override
	public void draw() {
		b.begin();
		// The background is opaque, so blending is turned off while it is drawn.
		b.disableBlending();
		b.draw(backgroundR, (int) bk0, 0);
		b.draw(backgroundR, (int) bk1, 0);
		b.enableBlending();
		b.draw(sunR, sunX, 360);
		for(Cloud c: clouds) c.render();
		b.end();

		cam.update();
		b.setProjectionMatrix(cam.combined);
		b.begin();

		// The board rises and falls by up to 3 units, and its angle swings 5 ± 6 degrees.
		float bobSpace = 3;
		float bobOffset = MathUtils.sinDeg(waveBob) * bobSpace;
		float rotation = 5 + MathUtils.cosDeg(waveBob) * bobSpace * 2;
		m.drawTexture(boardR, 183, heroY + 12 + bobOffset, 1, rotation);
		g.bear.moveEyes(-rotation * 3, 8.49f);
		g.bear.setSize(0.3f);
		g.bear.spine.setRotation(rotation, "root");
		float dst = 12;
		// Places the bear 12 units from the board at angle rotation+170; with rotation 5 the
		// offset is about (-11.95, 1.05).
		g.bear.draw(183 + MathUtils.cosDeg(rotation + 170) * dst, heroY + 12 + bobOffset + MathUtils.sinDeg(rotation + 170) * dst, delta);

		for(Wave w: waves) w.draw();


		b.end();
		// Switches back to fixed 800x480 screen space for the UI; the next frame's background pass
		// also uses this projection.
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		b.begin();
		drawDefaultUI();
		drawInstructions();
		b.end();

		drawGameOver();
	}

	/**
	 * Fills the hero's collision circle in translucent red, in camera space.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(cam.combined);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeType.Filled);
		debug.circle(bounds.x, bounds.y, bounds.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Fades at 2 per second, so a full fade takes half a second; the buttons respond only when the
	 * panel is at least 95% opaque.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		if(instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if(instrAlpha > 1) instrAlpha = 1;
		}
		if(!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if(instrAlpha < 0) instrAlpha = 0;
		}

		if(justTouched && instrAlpha >= 0.95f) {
			if(playCirc.contains(x, y)) instructions = false;
			else if(closeCirc.contains(x, y)) leave();
		}
	}

	@Override
	public void leave() {
		// Clears input so flings during the exit transition reach no wave.
		Gdx.input.setInputProcessor(null);
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void load() {
		Gdx.input.setInputProcessor(detector);

		g.app = this;
		g.m.setOrientation(false);

		instrAlpha = 1;
		instructions = true;

		reset();
		// Once the instructions are dismissed, waves that are recycled get random heights right
		// away.
		wavesRelocated = 4;

		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;

		Tools.setupLoadingScreen(g.bear);

		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/wave.png", Texture.class);
		manager.load("arcade/" + folder + "/waveGreen.png", Texture.class);
		manager.load("arcade/" + folder + "/background.png", Texture.class);
		manager.load("arcade/" + folder + "/swipe.mp3", Sound.class);
		manager.load("arcade/" + folder + "/crash.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();

		if(manager.update()) {
			// Assets are fetched only after manager.update reports that everything has loaded.
			a.setMusic(manager.get("music/" + "music" + MUSIC + ".mp3", Music.class));

			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);

			Texture bkT = manager.get("arcade/" + folder + "/background.png", Texture.class);
			backgroundR = new TextureRegion(bkT, 0, 0, WIDTH, 550);

			boardR = atlas.findRegion("board");
			instructionsR = atlas.findRegion("instructions");

			sunR = atlas.findRegion("sun");
			cloudR = atlas.findRegion("cloud");

			waveT = manager.get("arcade/" + folder + "/wave.png", Texture.class);
			waveGreenT = manager.get("arcade/" + folder + "/waveGreen.png", Texture.class);

			swipeS = manager.get("arcade/" + folder + "/swipe.mp3", Sound.class);
			crashS = manager.get("arcade/" + folder + "/crash.mp3", Sound.class);

			loadingAssets = false;
		}
	}

	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		Gdx.input.setInputProcessor(null);
		// Unloads everything the manager loaded.
		manager.clear();
	}

	private void drawGameOver() {
		transition.draw();

		if(gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			// Centred across the full width, with wrapping enabled.
			a.font.draw(b, "Game\nOver", 0, 280, WIDTH, 1, true);
			b.end();
		}
	}

	class Cloud {
		float posX, posY, size, speed;

		Cloud() {

			// Clouds start spread across the screen and then drift at 9 to 30 units per second.
			posX = MathUtils.random(WIDTH);
			posY = MathUtils.random(300, 460);
			size = MathUtils.random(0.5f, 0.9f);
			this.speed = MathUtils.random(0.3f, 1f);
		}

		void render() {
			posX -= delta * 30 * this.speed;
			// After passing -110, the cloud respawns at 910, just past the right edge, with a new
			// height, size and speed.
			if(posX < -110) {
				posX = 910;
				posY = MathUtils.random(300, 460);
				size = MathUtils.random(0.5f, 0.9f);
				this.speed = MathUtils.random(0.3f, 1f);
			}

			draw();
		}

		void draw() {
			b.setColor(1, 1, 1, 0.7f);
			m.drawTexture(cloudR, posX, posY, size, 0);
			b.setColor(Color.WHITE);
		}
	}

	GestureAdapter adapter = new GestureAdapter() {

		@Override
		public boolean fling(float velocityX, float velY, int button) {
			if(currentWave == null) return false;

			// Dividing by -Tools.Sx flips the sign, so with a positive Sx an upward swipe
			// (negative velY) raises the wave past the ±800 threshold.
			float scaledVelY = velY / -Tools.Sx;

			if(scaledVelY > 800) currentWave.raise();
			else if(scaledVelY < -800) currentWave.lower();

			return true;
		}
	};
	GestureDetector detector;

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);

		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);

		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, -124);
	}

	void drawInstructions() {
		if(instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Centred at x 405 and scaled by instrAlpha around its centre, so the panel grows as
			// it fades in.
			b.draw(instructionsR, 405 - a.w(instructionsR) / 2, 25, a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
}
