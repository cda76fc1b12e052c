/*
 * Runs a wheel-stopping mini-game in which a spinning wheel of colored segments must be stopped by
 * a tap while the target color, shown as the stopper's tint, sits under the stopper. A correct
 * stop awards coins, picks a new target, and reverses the wheel at higher speed after a short
 * pause. A wrong stop, or letting the target pass after it has reached the stopper, ends the round
 * with a transition whose finish resets the game. update reads touch state from g.m and loads
 * assets before any play; spinning waits until the instructions overlay has fully faded and no
 * transition is active.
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
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class TwistyWheel extends AppHandler {

	OrthographicCamera cam;
	ShapeRenderer debug;
	/**
	 * Fires when the game-over transition finishes, so a new round starts without leaving the
	 * screen.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	// assets
	AssetManager manager;

	static final int HEIGHT = 800;
	static final int WIDTH = 480;

	float delta;
	float x, y;
	boolean isTouched, justTouched;
	static final int MUSIC = 19;

	TextureRegion backgroundR, instructionsR;
	CoinManager coinManager;
	Sound correctS, wrongS;

	/**
	 * Touch targets in camera coordinates: the exit button, plus play and close buttons that only
	 * work on the instructions overlay.
	 */
	Circle exitCirc = new Circle(443, 660, 34), 
			playCirc = new Circle(456 - 144, 660 - 415, 60), 
			closeCirc = new Circle(456 - 288, 660 - 415, 60);
	boolean gameOver;
	Transition transition;
	
	public TwistyWheel(Game game) {
		super(game);
		
		
		// initialize main fields
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		coinManager = new CoinManager(game);
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
	}

	float wheelSpeed, wheelRotation, resumeWheelT;

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		if (loadingAssets) updateAssets();
		else {
			if(resumeWheelT > 0) {
				resumeWheelT -= delta;
				if(resumeWheelT <= 0) wheelSpinning = true;
			}
			coinManager.update(delta);
			
			// Because reset leaves wheelSpinning true, the wheel stays still until instrAlpha
			// reaches exactly 0 after the instructions fade out.
			if (wheelSpinning && instrAlpha == 0 && !transition.active()) {
				wheelRotation -= wheelSpeed * delta;
				// accum sums the degrees turned, so the missed-color check runs about every 5
				// degrees whatever the speed.
				accum += Math.abs(wheelSpeed) * delta;
				if(accum > 5) checkForMissedColor();
				// A tap on the exit button does not count as a stop attempt.
				if(justTouched && !exitCirc.contains(x,y)) {
					evaluateResults();
					wheelSpinning = false;
				}
			}
			transition.update(delta);

			if (justTouched && exitCirc.contains(x, y) && !instructions) leave();

			updateInstructions();
		}
	}
	int stopValue, timesStopped, currentColor;
	boolean shouldStop, wheelSpinning;
	final static String folder = "twisty";
	// colors
	final static float[] CLR0 = { 255, 0, 0 };
	final static float[] CLR1 = { 42, 127, 255 };
	final static float[] CLR2 = { 55, 200, 55 };
	final static float[] CLR3 = { 255, 212, 42 };
	final static float[] CLR4 = { 255, 102, 0 };
	/**
	 * The indices 0 to 4 here match the values returned by getActiveColor.
	 */
	final static float[][] CLR = { CLR0, CLR1, CLR2, CLR3, CLR4 };
	
	float accum;
	private void checkForMissedColor() {
		accum = 0;
		int result = getActiveColor();
		// Once the target has appeared under the stopper, shouldStop stays set; any other color
		// seen after that means the player let it pass.
		if (result == currentColor) shouldStop = true;
		else if (shouldStop) {
			g.playSound(wrongS);
			wheelSpinning = false;
			gameOver();
		}
	}
	// the wheel has 15 segments of 24 degrees, cycling through the 5 colors
	private int getActiveColor() {
		// Java's % keeps the sign, so 360 + rotation % 360 lies between 0 and 720. For example,
		// rotation 30 gives 390 / 24 = 16.25, floor 16, then 16 % 5 = 1; rotation -30 gives 330 /
		// 24 = 13.75, floor 13, then color 3.
		return MathUtils.floor((360 - (wheelRotation % 360) * -1) / 24) % 5;
	}
	private void evaluateResults() {
		int result = getActiveColor();
		if (result == currentColor) {
			shouldStop = false;
			g.addCoins(stopValue);
			g.playSound(correctS);
			coinManager.addCoins(stopValue, 240, 550);
			timesStopped++;
			// The reward grows every three stops: 1 for the first two stops, 2 from the third to
			// the fifth, and so on.
			stopValue = MathUtils.floor(timesStopped / 3f) + 1;
			int prevCol = currentColor;
			// random(4) is inclusive (0 to 4), and the loop forces a color different from the
			// previous one.
			while (currentColor == prevCol)
				currentColor = MathUtils.random(4);
			float spdIncrease = 2.2f;
			wheelSpeed *= -1;
			// The speed flips sign and grows in magnitude: -50 becomes 52.2, then -54.4.
			wheelSpeed += wheelSpeed > 0 ? spdIncrease : -spdIncrease;
			// update clears wheelSpinning right after this call, and the countdown at the top of
			// update restarts the wheel 0.2 s later.
			resumeWheelT = 0.2f;
		} else {
			g.playSound(wrongS);
			wheelSpinning = false;
			gameOver();
		}
	}
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		m.drawTexture(wheelR, 240, 400, 1, wheelRotation);
		// The stopper is tinted with the target color, scaling the 0–255 components down to 0–1.
		b.setColor(CLR[currentColor][0] / 255f, CLR[currentColor][1] / 255f, CLR[currentColor][2] / 255f, 1);
		m.drawTexture(stopperR, 240, 585);
		b.setColor(Color.WHITE);
		coinManager.draw();
		drawDefaultUI();
		drawInstructions();
		b.end();
		// Runs after b.end() because it draws the transition and opens its own batch for the text.
		drawGameOver();
	}

	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		setDebugColor(Color.RED);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	private void setDebugColor(Color color) {
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}

	float instrAlpha;
	boolean instructions;
	void updateInstructions() {
		float instrAlphSpd = 2.0f;
		// At 2 per second, a full fade in or out takes half a second.
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
		// The buttons respond only when the overlay is almost fully visible, so taps during a fade
		// are ignored.
		if(justTouched && instrAlpha >= 0.95f) {
			if(playCirc.contains(x, y)) instructions = false;
			else if (closeCirc.contains(x, y)) leave();
		}
	}
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	void reset() {
		stopValue = 1;
		timesStopped = 0;
		wheelRotation = 0;
		gameOver = false;
		// Gives 1 to 4, so the first target is never color 0.
		currentColor = MathUtils.random(3) + 1;
		shouldStop = false;
		wheelSpinning = true;
		// A negative speed makes wheelRotation increase, because update subtracts speed × delta.
		wheelSpeed = -50;
	}

	@Override
	public void load() {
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
		manager.load("arcade/" + folder + "/correct.mp3", Sound.class);
		manager.load("arcade/" + folder + "/wrong.mp3", Sound.class);
	}
	TextureRegion wheelR, stopperR;
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update() returns true only once every queued asset has loaded, and only then are
		// the regions and sounds looked up.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			stopperR = atlas.findRegion("stopper");
			wheelR = atlas.findRegion("wheel");
			correctS = manager.get("arcade/" + folder + "/correct.mp3", Sound.class);
			wrongS = manager.get("arcade/" + folder + "/wrong.mp3", Sound.class);
			loadingAssets = false;
		}
	}

	private void gameOver() {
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
			a.font.getData().setScale(1f);
			a.font.draw(b, "Game" + "\n" + "Over", 0, 460, WIDTH, 1, true);
			b.end();
		}
	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}
	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The overlay is scaled by instrAlpha around its own center, so it shrinks as it
			// fades.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	
}
