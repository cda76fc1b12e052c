/*
 * A jumping minigame in which the g.bear figure stands on a looping row of seven tree trunks. A
 * tap on one of two buttons jumps one or two trunks ahead while the trunks scroll left. Each
 * update first runs asset loading until it completes, then scrolls the trunks, reads taps, moves
 * the figure and fades the instructions; draw renders that same state. The trunk arrays form a
 * circular buffer, and timberUnderMoy indexes the slot under the figure. Landing on a hole starts
 * a fall that ends in reset, and load must run before update or draw.
 */
package com.fenlavex.games;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;

import java.util.Random;

public class Timber extends AppHandler {
	OrthographicCamera cam;
	AssetManager manager;
	static final int MUSIC = 2;
	// background
	TextureRegion backgroundR;
	/**
	 * Opacity of the instructions panel, from 0 to 1; drawInstructions also scales the panel by
	 * it, and the exit button is drawn at 1 minus it.
	 */
	float instrAlpha;
	/**
	 * Drifts right at 5 units per second and wraps back to -350 once past 500.
	 */
	float cloudX = -350;

	// instructions
	TextureRegion instructionsR;
	boolean instructions;

	// general
	float x, y, delta;
	boolean justTouched, isTouched;
	Random gen = new Random();

	// Moy
	float moyAcc;
	/**
	 * Standing height is 308; jumping and falling integrate it using moyAcc as the velocity.
	 */
	float moyY;
	/**
	 * Idle seconds; after more than 5, updateMoy triggers a random one- or two-step jump.
	 */
	float timeWaited;
	boolean jumping;

	// Link sound effects
	Sound timberJumpS;
	Sound timberLandS;
	
	// timber
	float timberOffset;
	TextureRegion[] timberR = new TextureRegion[3];
	TextureRegion[] timberControlR = new TextureRegion[2];

	// buttons and timber state
	Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168,
			245, 60), exitCirc = new Circle(443, 632, 34);
	/**
	 * Horizontal scroll left for the current jump, 80 per trunk; it can end slightly negative.
	 */
	int timberToMove;
	/**
	 * Parallel per-slot arrays; a slot is recycled with new values when its trunk scrolls off the
	 * left.
	 */
	boolean[] timberHole = new boolean[7];
	boolean[] timberCoin = new boolean[7];
	int[] timberType = new int[7];
	float[] timberX = new float[7];
	float[] timberY = new float[7];

	// timber jump
	Circle jumpOneCirc = new Circle(120, 81, 70), jumpTwoCirc = new Circle(360,
			81, 70);

	// timber other
	boolean falling;
	int timberUnderMoy;
	int timberSinceLastHole;
	/**
	 * Full distance of the current jump; above 80 means two steps, which doubles the scroll speed
	 * so both jumps take the same time.
	 */
	float totalToMove;
	TextureRegion timberCoinR;
	
	public Timber(Game game) {
		super(game);
		manager = new AssetManager();
		cam = new OrthographicCamera();
		cam.setToOrtho(false, 480, 800);
	}

	/**
	 * A fade rate of 2 per second means a full fade takes half a second; buttons respond only at
	 * 0.95 or above, so taps during a fade are ignored.
	 */
	void updateInstructions() {
		// fades instructions
		float instrAlphSpd = 2;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) {
				instrAlpha = 1;
			}
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) {
				instrAlpha = 0;
			}
		}

		if (justTouched) {
			if (instrAlpha >= .95f) {
				if (playCirc.contains(x, y)) {
					instructions = false;
				} else if (closeCirc.contains(x, y)) {
					leave();
				}
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	void reset() {
		g.bear.setAnimation("idle0", true);
		moyY = 308;
		timeWaited = 0;
		jumping = false;
		falling = false;

		// Starting at -600 makes the trunks slide in before play can begin.
		timberOffset = -600;
		timberToMove = 0;

		timberUnderMoy = 1;
		for (int i = 0; i < 7; i++) {
			// Trunks sit 80 apart across and 50 apart upward, e.g. slot 1 at x 40, y -190, under
			// the figure.
			timberX[i] = i * 80 - 40;
			timberY[i] = i * 50 - 240;
			timberType[i] = gen.nextInt(3);
			timberCoin[i] = false;
			timberHole[i] = false;
		}
		// Slot 5 starts as a hole, four trunks ahead of the figure.
		timberHole[5] = true;
	}

	void jump(int steps) {
		// Any steps value other than 1 scrolls 160, as for two steps.
		if (steps == 1) {
			g.bear.setAnimation("jump", 4, false);
			timberToMove = 80;
			totalToMove = 80;
		}
		else {
			g.bear.setAnimation("jump", 4, false);
			timberToMove = 160;
			totalToMove = 160;
		}

		g.bear.queueAnimation("idle0", true);
		timberUnderMoy += steps;
		// Wraps the index modulo 7, e.g. slot 6 plus 2 becomes 1.
		if (timberUnderMoy > 6)
			timberUnderMoy -= 7;

		moyAcc = 300;
		timeWaited = 0;
		jumping = true;
		g.playSound(timberJumpS, .7f);
	}

	void updateTimber() {
		if (timberToMove > 0) {
			// Rounded because timberToMove is an int; at 60 frames per second this is 3 units.
			int timberSpd = MathUtils.round(delta * 200);
			int rest = 0;
			if(totalToMove > 80) {
				timberSpd *= 2;
			}
			timberToMove -= timberSpd;

			// On overshoot rest is negative and trims the last step, e.g. 2 left with speed 3
			// gives -1, so trunks move exactly 2.
			if (timberToMove < 0)
				rest = timberToMove;

			for (int i = 0; i < 7; i++) {
				timberX[i] -= timberSpd + rest;
				// Keeps the 50-per-80 slope so trunks stay in line.
				timberY[i] -= (timberSpd + rest) * 50 / 80f;

				if (timberX[i] <= -80) {
					// Moves the trunk one full loop (7 slots) to the right end and 350 higher.
					timberX[i] += 80 * 7;
					timberY[i] += 350;
					timberType[i] = gen.nextInt(3);
					timberHole[i] = false;
					timberSinceLastHole++;
					// A hole needs at least two trunks since the last one and then has a 50%
					// chance; more than five forces one.
					if (timberSinceLastHole > 1 && gen.nextFloat() < .5f
							|| timberSinceLastHole > 5) {
						timberSinceLastHole = 0;
						timberHole[i] = true;
					}
					// Coins appear on 40% of non-hole trunks.
					if (!timberHole[i] && MathUtils.randomBoolean(.4f))
						timberCoin[i] = true;
				}
			}
		}

		// slide down tree trunks
		if (timberOffset < 0 && !falling && !instructions) {
			timberOffset += delta * 560;
			if (timberOffset > 0)
				timberOffset = 0;
		}
	}

	@Override
	public void update(float delta) {
		// Input is sampled once so every step in this frame sees the same touch.
		this.delta = delta;
		x = g.m.x;
		y = g.m.y;
		justTouched = g.m.justTouched;
		isTouched = g.m.isTouched;
		if (loadingAssets)
			updateAssets();
		else {
			updateTimber();
			updateInput();
			updateMoy();
			cloudX += 5 * delta;
			if (cloudX > 500)
				cloudX = -350;

			// instructions
			updateInstructions();
		}
	}

	void updateMoy() {
		g.bear.lookAt(139, 332);
		
		// Same idle conditions that updateInput requires before a manual jump.
		if (!instructions && timberToMove <= 0 && !falling && timberOffset == 0
				&& !jumping) {
			timeWaited += delta;
			if (timeWaited > 5)
				jump(gen.nextInt(2) + 1);
		}

		if (jumping) {
			// Gravity of 1080 per second squared; starting at 300 a jump lasts about 0.56 seconds.
			moyAcc -= delta * 18 * 60;
			moyY += moyAcc * delta;

			if (moyY <= 308) {
				jumping = false;
				moyY = 308;
				// Landing pays 5 coins and spawns 5 flying coin sprites at the figure's feet.
				if (timberCoin[timberUnderMoy]) {
					g.addCoins(5);
					g.playSound(a.coinS);
					for (int i = 0; i < 5; i++)
						g.coinArray.add(new Coin(g, 68, moyY - 40));
					timberCoin[timberUnderMoy] = false;
				}
				if (timberHole[timberUnderMoy]) {
					falling = true;
					g.playSound(a.timberFallS, 1f);
					g.bear.spine.setAnimation("timber_fall", false);
				} else {
					g.playSound(timberLandS, .7f);
				}
			}
		}

		if (falling) {
			moyAcc -= delta * 18 * 60;
			moyY += moyAcc * delta;

			// Once the figure drops below -50 the scene slides down; reaching -600 calls reset,
			// which clears falling.
			if (moyY < -50 && timberOffset > -600) {
				timberOffset -= delta * 560;
				if (timberOffset <= -600) {
					reset();
				}
			}
		}
	}

	void updateInput() {
		// Exit works at any time outside the instructions, but jump buttons only when idle and
		// fully slid in.
		if (justTouched && !instructions) {
			if (exitCirc.contains(x, y)) {
				leave();
			} else if (timberToMove <= 0 && !falling && timberOffset == 0
					&& !jumping) {
				// Jumping one step
				if (jumpOneCirc.contains(x, y)) {
					jump(1);
					
				// Jumping two steps
				} else if (jumpTwoCirc.contains(x, y)) {
					jump(2);
				}
			}
		}
	}

	@Override
	public void load() {
		g.app = this;
		instrAlpha = 1;
		instructions = true;
		reset();
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("arcade/timber/items.atlas", TextureAtlas.class);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/timber/timberJump.mp3", Sound.class);
		manager.load("arcade/timber/timberLand.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// update returns true only after every queued asset is loaded, so the lookups below are
		// safe to run.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/timber/items.atlas",
					TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			timberCoinR = atlas.findRegion("timberCoin");

			Tools.loadArray(atlas, timberR, "timber");
			Tools.loadArray(atlas, timberControlR, "timberControl");

			timberJumpS = manager
					.get("arcade/timber/timberJump.mp3", Sound.class);
			timberLandS = manager
					.get("arcade/timber/timberLand.mp3", Sound.class);
			loadingAssets = false;
		}
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background is opaque, so blending is turned off while drawing it.
		b.disableBlending();

		// background
		b.draw(backgroundR, 0, 0);

		b.enableBlending();

		// clouds
		b.draw(a.cloudR, cloudX, 480);

		// timber trunks
		for (int i = 0; i < 7; i++) {
			// Holes are left undrawn; the offsets line the sprite up with the trunk's logical
			// position.
			if (!timberHole[i]) {
				b.draw(timberR[timberType[i]], timberX[i] - 11, timberY[i]
						+ 421 + timberOffset);
				if (timberCoin[i])
					b.draw(timberCoinR, timberX[i] + 6, timberY[i]
							+ timberOffset + 446);
			}
		}

		// draw Moy
		g.bear.setSize(.32f);
		g.bear.draw(68, moyY - 50 + timberOffset, delta);

		// draw coins
		g.renderFlyingCoins();
		
		// jump buttons
		b.setColor(1, 1, 1, .8f);
		// Buttons centred at x 120 and 360, matching jumpOneCirc and jumpTwoCirc, at 80% opacity.
		b.draw(timberControlR[0], 240 - a.w(timberControlR[0]) / 2 - 120, 30);
		b.draw(timberControlR[1], 240 - a.w(timberControlR[1]) / 2 + 120, 30);
		b.setColor(1, 1, 1, 1);

		drawDefaultUI();
		drawInstructions();
		b.end();
	}
	
	void drawDefaultUI(){
		float al = 1 - instrAlpha;
		b.setColor(1,1,1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1,1,1,1);
		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Centred near x 245 with the origin at its middle, scaled by instrAlpha so it grows
			// as it fades in.
			b.draw(instructionsR, 245
					- a.w(instructionsR) / 2,
					200, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2,
					a.w(instructionsR),
					a.h(instructionsR),
					instrAlpha, instrAlpha, 0);

			b.setColor(1, 1, 1, 1);
		}
	}

	@Override
	public void dispose() {
		// Unloads everything this manager loaded.
		manager.clear();
	}
}
