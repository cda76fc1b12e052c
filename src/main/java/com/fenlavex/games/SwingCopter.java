/*
 * Runs a one-touch arcade game in which each tap reverses the sideways acceleration of a bear in a
 * bubble, which must pass through the gaps between pairs of falling pipes that carry swinging
 * maces. load() shows the instruction card, resets the round and queues assets. update() polls the
 * AssetManager until loading finishes, then drives instruction fading, spawning, movement, scoring
 * and collision every frame, and draw() renders that same state. A collision sets gameOver, which
 * freezes the simulation while the Transition plays; its listener then calls reset() to start a
 * fresh round. Pipe and Trail read the outer delta, bounds and textures directly, so they must
 * only be updated after update() has stored the frame's delta.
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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class SwingCopter extends AppHandler {

	ShapeRenderer debug;
	boolean justTouched, isTouched;
	/**
	 * spawnPipeT counts down to the next pipe pair and trailT to the next trail puff; accX is a
	 * horizontal velocity added to posX once per frame, not scaled by delta.
	 */
	float delta, x, y, instrAlpha, spawnPipeT, accX, posX, trailT;
	boolean instructions, gameOver;
	OrthographicCamera cam;
	Sound moveS, die, checkpointS;
	TextureRegion instructionsR, background, mace, bubble;
	TextureRegion pipe[] = new TextureRegion[2];
	static final int WIDTH = 480, HEIGHT = 800, MUSIC = 2;
	static final float TRAIL_COOLDOWN = 0.2f;
	/**
	 * Hit areas in the camera's 480x800 space: playCirc and closeCirc are the instruction card
	 * buttons, exit is the corner leave button, and bounds is the player's collision circle,
	 * repositioned every update.
	 */
	Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60), exit = new Circle(443, 660, 34), bounds = new Circle();
	static final String folder = "swingCopter"; 
	Array<Pipe> pipes = new Array<Pipe>();
	Array<Coin> coins = new Array<Coin>();
	Array<Trail> trail = new Array<Trail>();
	/**
	 * Sign of the sideways acceleration, +1 or -1; reset() sets it to 1 and each tap negates it.
	 */
	private int direction;
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	Transition transition;
	AssetManager manager;
	
	public SwingCopter(final Game g) {
		super(g);
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		
		debug = new ShapeRenderer();
		
		manager = new AssetManager();
		
		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// Until the manager finishes, the frame only advances loading; no input or gameplay runs.
		if(loadingAssets) {
			updateAssets();
		} else {
		updateInstructions();
		
		if(justTouched) {
			// The exit button is ignored while the instruction card is up, since it is faded out
			// then.
			if(exit.contains(x, y) && !instructions) {
				leave();
			}
		}
		
		// The transition advances before the early return below, so it keeps running during game
		// over and can reach its reset callback.
		transition.update(delta);
		
		if(instructions || gameOver) return;
		
		spawnPipeT -= delta;
		// Every 2.5 s a pair spawns: the left pipe ends at xx in [50, 220) and the right one
		// starts 200 further, so the gap is always 200 wide (xx = 100 leaves x 100 to 300 open).
		// Both share multipliers, so their maces swing in step, and at 150 px/s pairs fall 375 px
		// apart.
		if(spawnPipeT < 0) {
			float xx = 50 + MathUtils.random() * 170;
			float swingDegMult = MathUtils.random(0.8f, 1.8f);
			float swingRotMult = MathUtils.random(0.6f, 2.0f);
			pipes.add(new Pipe(xx, false, swingDegMult, swingRotMult));
			pipes.add(new Pipe(xx + 200, true, swingDegMult, swingRotMult));
			spawnPipeT = 2.5f;
		}
		
		// Walking backwards lets removeIndex drop finished items without skipping the next one.
		for(int i = coins.size-1; i >= 0; i--) {
			Coin c = coins.get(i);
			c.update(delta);
			if(c.alpha <= 0)
				coins.removeIndex(i);
		}
		
		for(int i = trail.size-1; i >= 0; i--) {
			Trail t = trail.get(i);
			t.update();
			if(t.scale <= 0 || t.alpha <= 0) {
				trail.removeIndex(i);
			}
		}
		
		// A tap reverses direction and keeps 70% of the speed, e.g. accX 5 becomes 3.5, which the
		// new direction then wears down and reverses.
		if(justTouched) {
			g.playSound(moveS);
			direction *= -1;
			accX *= 0.7f;
		}
		
		trailT-= delta;
		if(trailT < 0) {
			trailT = TRAIL_COOLDOWN;
			trail.add(new Trail());
		}
		
		for(int i = pipes.size - 1; i >= 0; i--) {
			Pipe p= pipes.get(i);
			p.update();
			
			// Once a pipe drops below y 219 it pays 3 coins and spawns three Coin effects at the
			// player, and valuable prevents a repeat; both pipes of a pair cross together, so a
			// cleared pair yields 6.
			if(p.posY < 219 && p.valuable) {
				g.addCoins(3);
				g.playSound(a.coinS);
				for(int j = 0; j < 3; j++) {
					coins.add(new Coin(g, bounds.x, bounds.y));
				}
				p.valuable = false;
			}
			
			// This uses bounds from the previous update, because it is repositioned only after
			// this loop; touching a pipe rectangle or a mace circle ends the round.
			if(Intersector.overlaps(bounds, p.pipeBound) || Intersector.overlaps(bounds, p.maceBound)) {
				gameOver();
				g.playSound(die);
			}
			
			if(p.posY < -100) {
				pipes.removeIndex(i);
			}
		}
		
		// The radius-40 hit circle is centred on the bubble, which is drawn from y 179.
		bounds.set(posX, 179 + a.h(bubble)/2, 40);
		
		// Velocity changes by 6 per second toward direction and is added to posX every frame; at
		// 60 fps accX moves about 0.1 per frame.
		accX += 6 * delta * direction;
		posX += accX;
		
		// Keeps the whole bubble on screen, and hitting a wall kills the sideways speed.
		if(posX < a.w(bubble)/2) {
			posX = a.w(bubble)/2;
			accX = 0;
		} else if(posX > WIDTH - a.w(bubble)/2) {
			posX = WIDTH - a.w(bubble)/2;
			accX = 0;
		}
		}
		
	}

	@Override
	public void draw() {
		
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		// The background is drawn with blending off, so its pixels replace what was there;
		// blending is restored for everything drawn on top.
		b.disableBlending();
		b.draw(background, 0, 0);
		b.enableBlending();
		
		for(Pipe p : pipes) p.draw(); 
		g.bear.setSize(0.27f);
		// Tilt and eye direction both scale with accX, so the bear leans with its sideways speed.
		g.bear.setRotation(-accX*3);
		g.bear.draw(posX, 194, delta);
		g.bear.moveEyes(90 - accX*12, 8.49f);
		
		// Trail puffs go after the bear and before the bubble, so the bubble stays on top.
		for(Trail t : trail) t.draw(); 
		b.draw(bubble, posX - a.w(bubble)/2, 179);
		
		for(Coin c: coins) c.draw();
		
		drawDefaultUI();
		
		drawInstructions();
		
		b.end();
		
		// This runs after the main pass ends, because it opens its own begin/end pair to put the
		// text over the transition.
		drawGameOver();
	}
	
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeType.Filled);
			
		debug.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Fades the instruction card in or out at 2 per second (0.5 s for a full fade) and handles its
	 * buttons only when it is at least 95% visible, so taps during a fade do nothing.
	 */
	void updateInstructions() {
		final float instrAlphSpd = 2;
		if(instructions) {
			if(instrAlpha < 1) {
				instrAlpha += delta * instrAlphSpd;
				if(instrAlpha > 1) instrAlpha = 1;
			}
		}
		
		if(!instructions) {
			if(instrAlpha > 0) {
				instrAlpha -= delta * instrAlphSpd;
				if(instrAlpha < 0) instrAlpha = 0;
			}
		}
		
		if(justTouched && instrAlpha >= 0.95f) {
			if(playCirc.contains(x, y)) {
				instructions = false;
			} else if(closeCirc.contains(x, y)) {
				leave();
			}
		}
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * Puts the player back at the centre, heading right with no speed, and empties all pools.
	 * instructions and spawnPipeT are left alone, so the first pair of a new round waits for the
	 * leftover countdown.
	 */
	void reset() {
		trailT = TRAIL_COOLDOWN;
		gameOver = false;
		posX = WIDTH/2;
		accX = 0;
		direction = 1;
		
		coins.clear();
		pipes.clear();
		trail.clear();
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
	
	/**
	 * Only queues files; updateAssets does the actual loading over several frames.
	 */
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/checkpoint.mp3", Sound.class);
		manager.load("arcade/" + folder + "/die.mp3", Sound.class);
		manager.load("arcade/" + folder + "/move.mp3", Sound.class);
	}
	
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// update() loads a bit more and returns true once every queued asset is ready; only then
		// are regions and sounds fetched and loadingAssets cleared.
		if(manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			background = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			bubble = atlas.findRegion("bubble");
			mace = atlas.findRegion("mace");
			
			Tools.loadArray(atlas, pipe, "pipe");
			
			checkpointS = manager.get("arcade/" + folder + "/checkpoint.mp3", Sound.class);
			die = manager.get("arcade/" + folder + "/die.mp3", Sound.class);
			moveS = manager.get("arcade/" + folder + "/move.mp3", Sound.class);
			loadingAssets = false;
		}
	}
	
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		// Unloads every asset the manager loaded and empties its queue.
		manager.clear();
	}
	
	private void drawGameOver() {
		transition.draw();
		if(gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
			b.end();
		}
	}
	
	void drawDefaultUI() {
		// The exit button fades in as the instruction card fades out.
		float al = 1 - instrAlpha;
		
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exit.x, exit.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		
		g.drawCoins(-2, HEIGHT - 635);
	}
	
	void drawInstructions() {
		if(instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The card is tinted and also scaled around its centre by instrAlpha, so it shrinks as
			// it fades.
			b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2,
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	/**
	 * A bubble puff left behind the player every 0.2 s. It starts 55 below the hit circle, sinks
	 * 250 px/s and shrinks. Alpha starts at 1.7 and is clamped when drawn, so the puff stays
	 * opaque for about 0.24 s and is removed after about 0.59 s, when alpha reaches 0.
	 */
	class Trail {
		float posX, posY, alpha, scale;
		
		Trail() {
			posX = bounds.x;
			posY = bounds.y - 55;
			alpha = 1.7f;
			scale = 0.5f;
		}
		
		void update() {
			alpha -= delta * 2.9f;
			scale -= delta * 0.3f;
			posY -= delta * 250;
		}
		
		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
			m.drawTexture(bubble, posX, posY, scale, 0);
			b.setColor(Color.WHITE);
		}
	}
	
	/**
	 * One half of a pipe pair, mirrored on the left side, with a mace hanging from its lower end
	 * that swings like a pendulum.
	 */
	class Pipe{
		Rectangle pipeBound;
		Circle maceBound;
		boolean rightSide;
		float deg, degMult, rot, rotMult, posX, posY;
		int type;
		boolean valuable;
		/**
		 * Starts at y 940, above the 800-high view; type picks one of the two pipe textures at
		 * random.
		 */
		Pipe(float x, boolean rightSide, float degMult, float rotMult) {
			pipeBound = new Rectangle();
			maceBound = new Circle();
			this.rightSide = rightSide;
			this.degMult = degMult;
			this.rotMult = rotMult;
			type = MathUtils.random(1);
			posX = x;
			posY = 940;
			
			valuable = true;
		}
		
		void update() {
			// deg advances 100*degMult degrees per second, giving a swing period of 3.6/degMult s
			// (2 to 4.5 s); rot then swings within ±10*rotMult degrees (±6 to ±20).
			deg += delta * 100 * degMult;
			posY -= delta * 150;
			
			rot = MathUtils.sinDeg(deg) * 10 * rotMult;
			
			// Left pipes extend leftward from posX, matching the negative-width draw below.
			if(rightSide) {
				pipeBound.set(posX, posY, a.w(pipe[type]), a.h(pipe[type]));
			} else {
				pipeBound.set(posX - a.w(pipe[type]), posY, a.w(pipe[type]), a.h(pipe[type]));
			}
			
			// The pivot is the mace's top centre as drawn (x at posX-61, or posX-16 on the right,
			// top at posY-140+height). The radius-33 hit circle sits 103 from it, straight below
			// at rot 0, since cos(-90)=0 and sin(-90)=-1.
			float origX = posX - 61 + a.w(mace)/2;
			if(rightSide) origX += 45;
			float origY = posY - 140 + a.h(mace);
			
			float newX = origX + MathUtils.cosDeg(rot - 90) * 103;
			float newY = origY + MathUtils.sinDeg(rot - 90) * 103;
			
			maceBound.set(newX, newY, 33);
		}
		
		void draw() {
			if(!rightSide) {
				// A negative width mirrors the left pipe around posX.
				b.draw(mace, posX - 61, posY - 140, a.w(mace)/2, a.h(mace), a.w(mace), a.h(mace), 1, 1, rot);
				b.draw(pipe[type], posX, posY, -a.w(pipe[type]), a.h(pipe[type]));
			} else {
				b.draw(mace, posX - 16, posY - 140, a.w(mace)/2, a.h(mace), a.w(mace), a.h(mace), 1, 1, rot);
				b.draw(pipe[type], posX, posY, a.w(pipe[type]), a.h(pipe[type]));
			}
		}
	}
}
