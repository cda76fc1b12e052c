/*
 * Runs a touch-driven archery minigame on an 800x480 landscape camera. Assets load asynchronously
 * first. After that, an instructions overlay waits for a tap on its play circle. Pressing and
 * releasing aims and fires an arrow from the bow pivot at (180, 170) with oscillating power. The
 * arrow then falls under gravity toward a target that bobs up and down. Hitting the target awards
 * coins, while hitting the ground or leaving the field costs one of three lives. Losing the last
 * life starts a transition whose completion calls reset.
 */
package com.fenlavex.games;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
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
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Arrow extends AppHandler {
	
	static final int WIDTH = 800, HEIGHT = 480;
	static final int MUSIC = 19;
	static final String folder = "arrow";
	
	public boolean active;
	private float x, y;
	private boolean preparingToFire;
	protected static final float GRAVITY = -14, ASCEND = 18;
	OrthographicCamera cam;
	ShapeRenderer debug;
	private float bowAngle, arrowAngle, delta;
	private boolean firedArrow;
	Vector2 arrow = new Vector2();
	Vector2 speed = new Vector2();
	Vector2 prevArrow = new Vector2();
	AssetManager manager;
	private float powerDeg, power, targetDeg, hitTargetT, hitGroundT;
	private int score, record, lives;
	Transition transition;
	private boolean gameOver, justTouched, isTouched, instructions;
	private float instrAlpha;
	CoinManager coinManager;
	
	TextureRegion backgroundR, instructionsR, arrowR, barR, barBkR, bowR, bowSlackR, targetR, heartR, poleR, groundR;
	Sound hitS, shootS;
	
	Rectangle playerRect = new Rectangle();
	Circle arrowHeadCirc = new Circle(0, 0, 0);
	/**
	 * The y set here is only a start value: update overwrites it with 183.5 + sin(targetDeg) *
	 * 130, so the target sweeps between y 53.5 and 313.5.
	 */
	Rectangle targetRect = new Rectangle(728, 183.5f + 7, 25, 99);
	Circle playCirc = new Circle(478, 65, 60);
	Circle closeCirc = new Circle(332, 65, 60);
	Circle exitCirc = new Circle(760, 370, 34);
			
	/**
	 * Fires when the game-over transition finishes, so the round restarts after the blackout
	 * instead of immediately.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	/**
	 * Leaves instructions, record and the aim angle untouched, so a restart keeps the previous bow
	 * direction.
	 */
	public void reset() {
		gameOver = false;
		preparingToFire = false;
		score = 0;
		lives = 3;
		resetArrow();
		coinManager.clear();
	}
	
	public Arrow(Game game) {
		super(game);
		record = game.prefs.getInteger("arrow_record");
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);

		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;
		
		coinManager = new CoinManager(game);
		
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}
	
	@Override
	public void dispose() {
		// Stores record under the same key the constructor reads it from.
		g.prefs.putInteger("arrow_record", record);
		manager.clear();
	}
	
	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(false);
		instrAlpha = 1;
		instructions = true;
		reset();
		loadAssets();
	}
	
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		if (loadingAssets)
			updateAssets();
		else {
			coinManager.update(delta);
			transition.update(delta);
			// The exit button only responds once the instructions overlay has been dismissed.
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}

			updateInstructionAlpha();
			if (instructions)
				updateInstructions();
			else {
				// preparing to fire
				if (justTouched && !firedArrow) {
					preparingToFire = true;
				}
				if (!isTouched && preparingToFire) {
					preparingToFire = false;
					fireArrow();
				}

				if (isTouched && preparingToFire) {
					// show direction to player that is firing
					bowAngle = MathUtils.atan2(y - 170, x - 180) * MathUtils.radiansToDegrees;
					
					// Flips the aim when the touch is behind the pivot, like drawing a bowstring
					// back. For example, a touch at (100, 250) gives atan2(80, -80) = 135°, which
					// becomes 315°, aiming down-right.
					if (x < 180) bowAngle += 180;
					
				}

				if (!firedArrow) {
					// At 150°/s the sine below drives power through 0..1 with a 2.4 s period; it
					// keeps cycling until release.
					powerDeg += 150 * delta;
					arrowAngle = bowAngle;
				}

				// Power and target motion freeze while the arrow sits in the target, so the hit
				// stays in place.
				if (hitTargetT <= 0) {
					power = 0.5f + MathUtils.sinDeg(powerDeg) * 0.5f;
					
					targetDeg += 40 * delta;
					targetRect.y = 183.5f + MathUtils.sinDeg(targetDeg) * 130;
				}
				
				if (hitTargetT > 0) {
					hitTargetT -= delta;
					if (hitTargetT <= 0) {
						resetArrow();
					}
				}
				if (hitGroundT > 0) {
					hitGroundT -= delta;
					// The half-second delay lets the grounded arrow stay visible before the life
					// is deducted and the arrow returns to the bow.
					if (hitGroundT <= 0) {
						resetArrow();
						lives--;
						if (lives <= 0) gameOver();
					}
				}

				// Flight stops as soon as either timer is set, which also prevents the target or
				// ground check from repeating.
				if (firedArrow && hitTargetT <= 0 && hitGroundT <= 0) {
					
					arrow.x += speed.x * delta;
					arrow.y += speed.y * delta;
					
					speed.y -= 300 * delta;
					
					// A zero previous position marks the first flight frame after resetArrow.
					// Until a second position exists, the arrow keeps its aiming angle.
					if (prevArrow.x != 0 && prevArrow.y != 0) {
						arrowAngle = MathUtils.atan2(arrow.y - prevArrow.y, arrow.x - prevArrow.x) * MathUtils.radiansToDegrees;
					}
					
					prevArrow.x = arrow.x;
					prevArrow.y = arrow.y;

										
					// Places a 10-unit collision circle 38 units ahead of the arrow centre along
					// its heading, so only the tip registers hits.
					arrowHeadCirc.set(arrow.x + MathUtils.cosDeg(arrowAngle) * 38, arrow.y + MathUtils.sinDeg(arrowAngle) * 38, 10);
					
					if (Intersector.overlaps(arrowHeadCirc, targetRect)) {
						g.playSound(hitS);
						hitTargetT = 1f;
						// Coins are 30 minus half the rounded vertical distance from the target
						// centre, using integer division. A dead-centre hit gives 30, 20 units off
						// gives 20, and near the edge (about 60 off) it falls to 0.
						int result = 30 - Math.abs(MathUtils.round(arrowHeadCirc.y - (targetRect.y + targetRect.height / 2)))/2;
						g.addCoins(result);
						coinManager.addCoins(result, arrowHeadCirc.x, arrowHeadCirc.y);
						
					}
					else if (arrowHeadCirc.y < 34) {
						hitGroundT = 0.5f;
					}
					
					// Leaving the field costs a life at once, without the ground delay.
					if (arrow.x > 850 || arrow.y < -50) {
						// shot into space
						resetArrow();
						lives--;
						if (lives <= 0) gameOver();
					}
				}
			}
		}		
	}
	
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}
	
	private void resetArrow() {
		prevArrow.x = 0;
		prevArrow.y = 0;
		firedArrow = false;
		
		arrow.set(180, 170);
		
	}
	
	private void fireArrow() {
		g.playSound(shootS);
		firedArrow = true;
		
		float SPEED = 600f;
		// Power maps to a speed factor of 0.5..1, so launch speed ranges 300..600. A mid power of
		// 0.5 gives 0.75, which is 450.
		speed.x = MathUtils.cosDeg(bowAngle) * SPEED * (power / 2 + 0.5f);
		speed.y = MathUtils.sinDeg(bowAngle) * SPEED * (power / 2 + 0.5f);
	}
	
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background is drawn with blending off, since it fully covers the screen.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		m.drawTexture(poleR, 735, 240);
		
		b.draw(groundR, 0, 0);
		b.draw(targetR, targetRect.x - 28, targetRect.y - 7);
		// The slack bow sprite is shown while an arrow is in flight.
		m.drawTexture(firedArrow ? bowSlackR : bowR, 180, 170, 1, bowAngle);
		
		b.draw(arrowR, arrow.x - a.w(arrowR) / 2, arrow.y - a.h(arrowR) / 2, a.w(arrowR) / 2,  a.h(arrowR) / 2,
				a.w(arrowR), a.h(arrowR), 1, 1, arrowAngle);

		b.draw(barBkR, 110, 45, a.w(barBkR) * 0.8f, a.h(barBkR) * 0.8f);
		b.draw(barR, 123.5f, 62, a.w(barR) * power * 0.8f, a.h(barR) * 0.8f);
		
		coinManager.draw();
		
		float gap = 24;

		// lost lives are drawn as black hearts
		for (int i = 0; i < 3; i++) {
			// The colour is not restored inside the loop. That is consistent because once heart i
			// is lost, every higher index is lost too.
			if (lives <= i) {
				b.setColor(0, 0, 0, 1f);
			}
			m.drawTexture(heartR, 198 + i * gap, 97, 0.25f, 0f);
		}

		b.setColor(Color.WHITE);
		
		drawDefaultUI();
		drawInstructions();
		b.end();
		// Runs after end() because it draws the transition and opens its own batch for the text.
		drawGameOver();
	}
	
	
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);

		manager.load("arcade/" + folder + "/hit.mp3", Sound.class);
		manager.load("arcade/" + folder + "/shoot.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// Returns true only once every queued asset is loaded. Regions and sounds are fetched only
		// then, and nothing else updates until loading finishes.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			arrowR = atlas.findRegion("arrow");
			barR = atlas.findRegion("bar");
			barBkR = atlas.findRegion("barBk");
			bowR = atlas.findRegion("bow");
			bowSlackR = atlas.findRegion("bowSlack");
			targetR = atlas.findRegion("target");
			heartR = atlas.findRegion("heart");
			poleR = atlas.findRegion("pole");
			groundR = atlas.findRegion("ground");
			
			hitS = manager.get("arcade/" + folder + "/hit.mp3", Sound.class);
			shootS = manager.get("arcade/" + folder + "/shoot.mp3", Sound.class);
			loadingAssets = false;
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	private void updateInstructions() {
		// Taps are ignored until the overlay has nearly finished fading in, so an early tap cannot
		// skip it.
		if (justTouched && instrAlpha >= 0.95f) {
			
			if (playCirc.contains(x, y)) {
				instructions = false;
			}
			
			else if (closeCirc.contains(x, y)) {
				leave();
			}
			
		}
	}
	
	void updateInstructionAlpha() {
		// At 2 alpha per second, a full fade in or out takes half a second.
		float instrAlphSpd = 2;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
	}
	
	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 280, WIDTH, Align.center, true);
			b.end();
		}
	}
	
	private void drawDefaultUI() {
		// The exit button fades in exactly as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
			
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		
		b.setColor(Color.WHITE);
		g.drawCoins(-2, -124);
	}
	
	private void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			
			// The overlay is scaled by instrAlpha as well as tinted, so it shrinks toward its
			// centre while fading.
			b.draw(instructionsR, 405 - a.w(instructionsR) / 2, 25, a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			
			b.setColor(Color.WHITE);
		}
	}
}
