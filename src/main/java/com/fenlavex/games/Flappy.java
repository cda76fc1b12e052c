/*
 * A flappy-style arcade minigame in which touches keep a winged bear sprite aloft while two pipe
 * pairs and a two-tile ground and background scroll left. load() turns the instructions on, calls
 * reset() and queues assets. Until the AssetManager finishes, update() only polls loading. After
 * that, update() runs the scrolling, bird physics, pipe recycling, coin awards and crash checks,
 * and draw() renders everything under a camera offset by the shaker. A crash starts a 1.5 s
 * countdown, then the transition, and the transition's listener calls reset(), which returns the
 * bird to the idle hover that waits for a touch.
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
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Flappy extends AppHandler{
	static final String folder = "flappy";
	static final int MUSIC = 19;
	
	static final int WIDTH = 480, HEIGHT = 800;
	
	/**
	 * PIPE_GAP is the vertical offset from a bottom pipe's origin to its top pipe's origin.
	 * GRAVITY is multiplied by delta * 60, so it is a per-frame amount at 60 fps. JUMP_FORCE is
	 * written straight into birdAcc as an upward velocity.
	 */
	protected static final float PIPE_GAP = 650, BIRD_RAD = 30f, ROT_LIMIT_DOWN = 50, ROT_LIMIT_UP = 20, ROT_SPEED_UP = 130f, ROT_SPEED_DOWN = 80f,
			SCALE_LOW = .85f, SCALE_HIGH = .95f, GRAVITY = -28f, JUMP_FORCE = 456f, PIPE_HOR_DST = 360f, PIPE_START = 900f;

	
	
	Circle birdBounds = new Circle();
	/**
	 * birdAcc acts as the vertical velocity in units per second and also as the target angle for
	 * birdRot. ground0/ground1 and bk0/bk1 are the x positions of two WIDTH-wide tiles that
	 * leapfrog each other.
	 */
	float birdY, birdAcc, x, y, ground0, ground1, speed, delta, birdRot, instrAlpha, bk0, bk1, flapT, crashedT, frameT;
	TextureRegion[] wingR = new TextureRegion[4];
	/**
	 * clearedpipe is a single flag shared by both pipes; it is cleared whenever either pipe is
	 * recycled.
	 */
	boolean justTouched, isTouched, gameOver, waitingToStart, clearedpipe, crashed, pipe1Collected, pipeCollected, instructions;
	TextureRegion pipeR, groundR, cloudR, instructionsR, backgroundR;
	Rectangle bottomPipeBounds = new Rectangle(), topPipeBounds = new Rectangle();
	Rectangle bottomPipe2Bounds = new Rectangle(), topPipe2Bounds = new Rectangle();
	Vector2 pipe = new Vector2(PIPE_START, -650), pipe1 = new Vector2(PIPE_START + PIPE_HOR_DST, -650);
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 660, 34);
	Array<Coin> coins = new Array<Coin>();
	Array<Cloud> clouds = new Array<Cloud>();
	int frame, wingIndex, wingFlaps;
	ShapeRenderer debug;
	Sound flapS, dieS;
	OrthographicCamera cam = new OrthographicCamera();
	Transition transition;
	AssetManager manager;
	ObjectShaker shaker;
	
	/**
	 * The reference argument is ignored, so every transition this class starts ends in reset().
	 */
	TransitionListener listener = new TransitionListener() {
		
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	public Flappy(Game game) {
		super(game);
		
		cam.setToOrtho(false, WIDTH, HEIGHT);
		
		debug = new ShapeRenderer();
		
		manager = new AssetManager();
		shaker = new ObjectShaker();
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
		for(int i = 0; i < 4; i++) {
			clouds.add(new Cloud());
		}
	}
	
	@Override
	public void update(float delta) {
		
		// Input is copied once per frame so that every check below sees the same touch state.
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// The texture regions and sounds are still null here, so nothing else may run until
		// loading completes.
		if(loadingAssets) {
			updateAssets();
			return;
		}
		
		shaker.update(delta);
		transition.update(delta);
		
		// speed is negative (-205 after reset), so positions decrease; the background moves at a
		// third of that speed. When a tile is fully off the left edge it jumps two widths right,
		// e.g. -482 becomes 478, so it lands just after the other tile.
		if(!crashed && !gameOver) {
			ground0 += speed * delta;
			ground1 += speed * delta;
			bk0 += speed * delta / 3f;
			bk1 += speed * delta / 3f;
			if(ground0 <= -WIDTH) {
				ground0 += WIDTH * 2;
			}
			if(ground1 <= -WIDTH) {
				ground1 += WIDTH * 2;
			}
			if(bk0 <= -WIDTH) {
				bk0 += WIDTH * 2;
			}
			if(bk1 <= -WIDTH) {
				bk1 += WIDTH * 2;
			}
		}

		if(justTouched && exitCirc.contains(x, y) && !instructions) {
			leave();
		}
		
		// After a crash the bird ignores input and falls under gravity until below -100, tilting
		// down to at most -80 degrees.
		if(crashed) {
			if(frame != 0) {
				frame = 0;
			}
			if(birdAcc > -800) {
				birdAcc += GRAVITY  * delta * 60f;
			}
			if(birdY > -100) {
				birdY += birdAcc  * delta;
				birdRot -= ROT_SPEED_DOWN * delta;
				if(birdRot < -80) {
					birdRot = -80;
				}
			}


			// The countdown starts the transition only once, on the frame it crosses zero.
			if(crashedT > 0) {
				crashedT -= delta;
				if(crashedT <= 0) {
					transition.start(0);
				}
			}
		} else {
			// While the bird rises during play the wing frame toggles every 0.1 s; otherwise it
			// toggles every 0.28 s. While waiting to start, each return to frame 0 gives a small
			// 82.08 hop with a flap, which produces the idle bob.
			if(birdAcc > 0 && !waitingToStart) {
				frameT += delta;
				if(frameT > .1f) {
					frameT = 0;
					frame++;
					if(frame > 1) {
						frame = 0;
					}
				}
			
				
			} else {
				frameT += delta;
				if(frameT > .28f) {
					frameT = 0;
					frame++;
					if(frame > 1) {
						frame = 0;
					}
					
					if(waitingToStart && frame == 0) {
						birdAcc = 82.08f;
						startWingAnimation();
						g.playSound(flapS);
					}
				}
			}

			// Rotation eases toward birdAcc read as degrees, at 80/s downward and 130/s upward,
			// and is clamped to -50..20. For example, after a flap birdAcc is 456, so birdRot
			// climbs but stops at 20.
			if(birdRot > birdAcc) {
				birdRot -= ROT_SPEED_DOWN * delta;
				if(birdRot < birdAcc) {
					birdRot = birdAcc;
				}
				if(birdRot < -ROT_LIMIT_DOWN) {
					birdRot = -ROT_LIMIT_DOWN;
				}
			} else if(birdRot < birdAcc) {
				birdRot += ROT_SPEED_UP * delta;
				if(birdRot > birdAcc) {
					birdRot = birdAcc;
				}
				if(birdRot > ROT_LIMIT_UP) {
					birdRot = ROT_LIMIT_UP;
				}
			}
			
			updateInstructionsAlpha();
			updateBounds();
			flapWings();
			
			// The idle hover uses weaker gravity (-5.04 per frame) and keeps birdY within
			// 353..380.
			if(waitingToStart || instructions) {
				// NOT PLAYING THE GAME
				birdY += birdAcc * delta;
				birdAcc += -5.04f * delta * 60f;
				if(birdY > 380) {
					birdY = 380;
				}
				if(birdY < 353) {
					birdY = 353;
				}
				// The first touch outside the exit button leaves the waiting state and flaps at
				// once.
				if(justTouched && !instructions && !exitCirc.contains(x, y)) {
					waitingToStart = false;
					flap();
				}
				
				if(instructions) {
					updateInstructions();
				}
			
			} else {
				// PLAYING THE GAME
				
				for(int i = coins.size - 1; i >= 0; i--) {
					Coin c = coins.get(i);
					c.update(delta);
					
					if(c.alpha <= 0) {
						coins.removeIndex(i);
					}
				}
				
				pipe.x += speed * delta;
				pipe1.x += speed * delta;
				
				// A recycled pipe is placed 325 units (PIPE_HOR_DST - 35) to the right of the
				// other pipe, with a new y in -250..50.
				if(pipe.x <= -100) {
					pipe.x = pipe1.x + PIPE_HOR_DST - 35;
					pipe.y = -250 + MathUtils.random() * 300;
					clearedpipe = false;
					pipeCollected = false;
				}
				if(pipe1.x <= -100) {
					pipe1.x = pipe.x + PIPE_HOR_DST - 35;
					pipe1.y = -250 + MathUtils.random() * 300;
					clearedpipe = false;
					pipe1Collected = false;
				}
				
				if(justTouched && !exitCirc.contains(x, y)) {
					flap();
				}
				
				// birdY only moves while it is at or above 70, so 70 is a floor; 702 caps it at
				// the top.
				if(birdY >= 70) {
					birdY += birdAcc * delta;
					if(birdY < 70) {
						birdY = 70;
					}
				}
				
				if(birdY > 702) {
					birdY = 702;
				}
				
				// Gravity adds -1680 units/s² until the velocity drops below -800, so the fall
				// speed is capped (the last step may overshoot slightly).
				if(birdAcc > -800) {
					birdAcc += GRAVITY * delta * 60;
				}
				
				// A pass is scored when either pipe's centre reaches x = 120 (WIDTH / 4 in integer
				// math). The shared clearedpipe flag then blocks further awards until a pipe
				// recycles.
				if(((pipe.x + a.w(pipeR) / 2 <= WIDTH / 4) || (pipe1.x + a.w(pipeR) / 2 <= WIDTH / 4)) && !clearedpipe) {
					
					if(pipe.x + a.w(pipeR) / 2 <= WIDTH / 4) {
						pipeCollected = true;
					}
					if(pipe1.x + a.w(pipeR) / 2 <= WIDTH / 4) {
						pipe1Collected = true;
					}
					clearedpipe = true;
					g.playSound(a.coinS);
					g.addCoins(3);
					for(int i = 0; i < 3; i++) {
						coins.add(new Coin(g, birdBounds.x, birdBounds.y));
					}
				}
				
				// Hitting any of the four pipe rectangles, or dropping to 95 or lower (the
				// ground), counts as a crash. Setting birdAcc to JUMP_FORCE bounces the bird
				// upward before it falls.
				if(Intersector.overlaps(birdBounds, bottomPipeBounds) || Intersector.overlaps(birdBounds, topPipeBounds)
						|| Intersector.overlaps(birdBounds, bottomPipe2Bounds) || Intersector.overlaps(birdBounds, topPipe2Bounds)
						||  birdY <= 95) {
					birdAcc = JUMP_FORCE;
					crashedT = 1.5f;
					g.playSound(a.ouchS);
					crashed = true;
					shaker.shake(1.5f, 15);
				} 
			}
		}
	}

	/**
	 * Fading at 2 per second, the instructions take 0.5 s to appear or vanish fully.
	 */
	private void updateInstructionsAlpha() {
		float instrAlphSpd = 2f;
		if(instructions && (instrAlpha < 1f)) {
			instrAlpha += delta * instrAlphSpd;
			if(instrAlpha > 1)  {
				instrAlpha = 1;
			}
		}
		if(!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if(instrAlpha < 0) {
				instrAlpha = 0;
			}
		}
	}

	@Override
	public void draw() {
		
		// SHAKE AND CAM 
		if(shaker.active) {	
			// The camera is moved only while shaking. Recentring it after drawing the world brings
			// it back to the centre once the shake stops.
			cam.position.set(WIDTH/2 + shaker.x, HEIGHT/2 + shaker.y, 0);
			cam.update();
		}
		
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// Blending is off for the background tiles and back on before clouds and sprites, which
		// need alpha.
		b.disableBlending();
		
		//BACKGROUND
		
		b.draw(backgroundR, bk0, 0);
		b.draw(backgroundR, bk1, 0);
		b.enableBlending();
		
		// CLOUDS  
		for(Cloud c : clouds) {
			c.render();
		}
		
		//PIPES
		b.draw(pipeR, pipe.x, pipe.y);
		// The top pipe is the same region drawn with negative height, so it is flipped and hangs
		// down from pipe.y + PIPE_GAP + height to pipe.y + PIPE_GAP.
		b.draw(pipeR, pipe.x, pipe.y + PIPE_GAP + a.h(pipeR), a.w(pipeR), -a.h(pipeR));
		b.draw(pipeR, pipe1.x, pipe1.y);
		b.draw(pipeR, pipe1.x, pipe1.y + PIPE_GAP+ a.h(pipeR), a.w(pipeR), -a.h(pipeR));
		
		//GROUND
		b.draw(groundR, ground0, -30);
		b.draw(groundR, ground1, -30);
		
		// WINGS
		float moyX = 55, moyY = birdY - 28;
		float moyRot = g.bear.spine.getRotation("root");
		// The wing sits 30 units from the bear's position along 90 degrees plus the root bone's
		// rotation, so it stays on the bear's back as it tilts. The rotation read here is the one
		// set on the previous frame.
		float wingX = moyX + MathUtils.cosDeg(90 + moyRot) * 30;
		float wingY = moyY + MathUtils.sinDeg(90 + moyRot) * 30;
		m.drawTexture(wingR[wingIndex], wingX, wingY, 0.6f, moyRot);
		
		//BEAR
		g.bear.setSize(0.3f);
		g.bear.draw(moyX, moyY, delta);
		g.bear.spine.setRotation(birdRot - 15, "root");
		
		//COINS
		for(Coin c : coins) {
			c.draw();
		}
		
		// UI
		cam.position.set(WIDTH/2 , HEIGHT/2, 0);
		cam.update();
		drawDefaultUI();
		drawInstructions();
		b.end();
		
		drawGameOver();
	}
	
	void flap() {
		flapS.play();
		birdAcc = JUMP_FORCE;
		startWingAnimation();
	}

	/**
	 * At most two wing cycles can be queued, so rapid taps do not build a long backlog.
	 */
	void startWingAnimation() {
		wingFlaps++;
		if(wingFlaps > 2) {
			wingFlaps = 2;
		}
	}

	/**
	 * Each queued cycle steps through the 4 wing frames at 0.07 s per frame, and one cycle is
	 * consumed each time the index wraps.
	 */
	private void flapWings() {
		flapT -= delta;
		if(flapT < 0 && wingFlaps > 0) {
			flapT = 0.07f;
			wingIndex++;
			if(wingIndex > 3) {
				wingIndex = 0;
				wingFlaps--;
			}
		}
	}
	
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeType.Filled);
		debug.rect(bottomPipeBounds.x, bottomPipeBounds.y, bottomPipeBounds.width, bottomPipeBounds.height);
		debug.rect(topPipeBounds.x, topPipeBounds.y, topPipeBounds.width, topPipeBounds.height);
		debug.rect(bottomPipe2Bounds.x, bottomPipe2Bounds.y, bottomPipe2Bounds.width, bottomPipe2Bounds.height);
		debug.rect(topPipe2Bounds.x, topPipe2Bounds.y, topPipe2Bounds.width, topPipe2Bounds.height);
		debug.circle(birdBounds.x, birdBounds.y, birdBounds.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * Touches are ignored until the instructions are at least 0.95 opaque (SCALE_HIGH), so the
	 * buttons cannot be hit mid-fade.
	 */
	void updateInstructions() {
		if(justTouched && instrAlpha >= SCALE_HIGH) {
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
	 * reset() leaves instructions and instrAlpha untouched, so only load() brings the instructions
	 * panel back.
	 */
	void reset() {
		coins.clear();
		gameOver = false;
		waitingToStart = true;
		speed = -205;
		birdY = 360;
		bk0 = 0;
		ground0 = 0;
		bk1 = WIDTH;
		ground1 = WIDTH;
		pipe1Collected = false;
		pipeCollected = false;
		birdRot = ROT_LIMIT_UP;
		pipe.y = MathUtils.random() * 300 + -250;
		pipe1.y = MathUtils.random() * 300 + -250;
		birdRot = ROT_LIMIT_UP;
		pipe.x = PIPE_START;
		pipe1.x = PIPE_START + PIPE_HOR_DST;
		clearedpipe = false;
		crashed = false;
		birdAcc = 0;
		frame = 0;
		frameT = 0;
		birdY = 360;
	}
	
	/**
	 * Pipe hitboxes are a fixed 78×445 in size, whatever the region's size. The bird circle sits
	 * at x = 60 and must be refreshed each frame from birdY.
	 */
	public void updateBounds() {
		bottomPipeBounds.set(pipe.x, pipe.y, 78, 445);
		topPipeBounds.set(pipe.x, pipe.y + PIPE_GAP, 78, 445);
		bottomPipe2Bounds.set(pipe1.x, pipe1.y, 78, 445);
		topPipe2Bounds.set(pipe1.x, pipe1.y + PIPE_GAP, 78, 445);
		birdBounds.set(60, birdY, BIRD_RAD);
	}

	@Override
	public void load() {
		g.app = this;
		
		//TOOLS
		g.m.setOrientation(true);
		
		//VARIABLES
		instrAlpha = 1;
		instructions = true;
		reset();
		
		//ASSETS
		loadAssets();
	}

	/**
	 * Setting loadingAssets makes update() route every frame to updateAssets().
	 */
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/flap.mp3", Sound.class);
		manager.load("arcade/" + folder + "/die.mp3", Sound.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/background.png", Texture.class);
		manager.load("arcade/" + folder + "/ground.png", Texture.class);
	}

	/**
	 * manager.update() returns true once everything has loaded. updateBounds() is then called so
	 * the hitboxes match the reset positions before the first playing frame.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if(manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			flapS = manager.get("arcade/" + folder + "/flap.mp3", Sound.class);
			dieS = manager.get("arcade/" + folder + "/die.mp3", Sound.class);
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			instructionsR = atlas.findRegion("instructions");
			pipeR = atlas.findRegion("pipe");
			cloudR = atlas.findRegion("cloud");
			backgroundR = new TextureRegion(manager.get("arcade/" + folder + "/background.png", Texture.class), 0, 0, WIDTH, HEIGHT);
			groundR = new TextureRegion(manager.get("arcade/" + folder + "/ground.png", Texture.class), 0, 0, WIDTH, 128);
			
			//ARRAYS
			Tools.loadArray(atlas, wingR, "wing");
			
			loadingAssets = false;
			updateBounds();
		}
	}

	/**
	 * Sets the flag that drawGameOver() reads and starts the transition, whose listener resets the
	 * game.
	 */
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	@Override
	public void dispose() {
		manager.clear();
	}
	
	/**
	 * The transition is drawn after the main batch has ended, so it covers the whole scene.
	 */
	private void drawGameOver() {
		transition.draw();
		if(gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, HEIGHT / 2 + 60, WIDTH, Align.center, true);
			b.end();
		}
	}
	
	
	///////////
	//DRAWING//
	///////////
	
	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		
		g.drawCoins(-2, 165);
	}
	
	void drawInstructions() {
		if(instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The panel is centred on x = 245 and scales about its centre by instrAlpha, so it
			// grows as it fades in.
			b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200 , a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	
	// CLOUDS!
	class Cloud {
		float posX, posY, size, speed;
		
		/**
		 * Each cloud gets a random x on screen, a height in 300..760, a scale of 0.5..0.9 and a
		 * speed factor of 0.3..1.
		 */
		Cloud() {
			posX = MathUtils.random(WIDTH);
			posY = MathUtils.random(300, 760);
			size = MathUtils.random(0.5f, 0.9f);
			speed = MathUtils.random(0.3f, 1f);
		}
		
		/**
		 * Clouds drift left at 30 × speed units per second. Past -110 a cloud reappears at WIDTH +
		 * 110 (590) with new random height, size and speed.
		 */
		void render() {
			posX -= delta * 30f * speed;
			if(posX < -110) {
				posX = WIDTH + 110;
				posY = MathUtils.random(300, 760);
				size = MathUtils.random(0.5f, 0.9f);
				speed = MathUtils.random(0.3f, 1f);
			}
			draw();
		}
		
		void draw() {
			b.setColor(1, 1, 1, 0.7f);
			m.drawTexture(cloudR, posX, posY, size, 0);
			b.setColor(Color.WHITE);
		}
	}
}
