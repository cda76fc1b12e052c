/*
 * Runs a volleyball minigame on an 800×480 landscape screen: the player's bear defends the left
 * half, a computer opponent defends the right, and a ball that drops too low either scores or ends
 * the game. Each frame, update first polls the asset manager until loading finishes. After that it
 * advances coins and the game-over transition, then, once the instruction panel is dismissed,
 * moves the ball, the player, collisions and the opponent in that order. The opponent never reacts
 * to the ball directly; it walks toward landingX, which moveBall and handleBallCollision predict
 * by simulating the ball's fall. A game over starts the transition, whose listener calls reset to
 * start a new rally.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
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
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class VolleyBall extends AppHandler {
	/**
	 * Current and target opacity of the left, right and jump buttons, indexed by B_LEFT, B_RIGHT
	 * and B_UP; updateButtonAlpha eases each current value toward its target.
	 */
	public float[] buttonAlpha = new float[3], buttonTarAlpha = new float[3];
	OrthographicCamera cam = new OrthographicCamera();
	ShapeRenderer debug;
	AssetManager manager;
	Transition transition;
	TextureRegion enemyR, wheelR, backgroundR, netR, instructionsR, ballR;
	TextureRegion[] boatR = new TextureRegion[2];
	Vector2 ballVel = new Vector2();
	/**
	 * calculatedLanding latches so that landingX is predicted once each time the ball crosses into
	 * the right half; onGround gates jumping.
	 */
	boolean  gameOver, isTouched, justTouched, onGround, instructions, calculatedLanding;
	/**
	 * x and y hold the touch position in landscape coordinates, landingX the predicted x where the
	 * ball falls to GROUND + 15, and collisionCD the cooldown between wall or pole reflections.
	 */
	float velocityY, x, y, delta, landingX, jumpAlphaResetT, wheelRot, instrAlpha, collisionCD; 
	float ballRotation, ballRotSpd;
	/**
	 * Pointer id holding each on-screen button; touchUp writes -1, and handleInput treats any
	 * value above -1 as held.
	 */
	int leftPointer, rightPointer, upPointer, downPointer;
	final static String folder = "volleyBall";
	/**
	 * Shared by the hit, net and bounce sounds, so at most one of them starts every 0.5 seconds.
	 */
	float hitSoundT;
	final static int WIDTH = 800;
	final static int HEIGHT = 480;
	final static int MUSIC = 4;
	final static float GROUND = 150;
	final static float BALL_GRAVITY = 14F;
	final static float GRAVITY = 25F;
	/**
	 * Range of the upward ball speed after a hit; the opponent's hits may reach MAX_VEL + 100.
	 */
	final static int MAX_VEL = 500;
	final static int MIN_VEL = 400;
	final static float SPEED = 260F;
	Circle heroBounds = new Circle(0, 0, 25), enemyBounds = new Circle(0, 0, 25), ballBounds = new Circle(0, 0, 25);
	Sound bounceS, hitS, netS;
	Array<Coin> coins = new Array<Coin>();
	/**
	 * Net pole spanning x 395 to 405, from the floor up to a height of 210.
	 */
	Rectangle poleBounds = new Rectangle(395, 0, 10, 210);
	/**
	 * Tap targets for the instruction panel's play and close buttons and for the exit button.
	 */
	Circle playCirc = new Circle(478, 65, 60), closeCirc = new Circle(332, 65, 60), exitCirc = new Circle(760, 370, 34);
	public Circle leftCirc, rightCirc, upCirc, downCirc;
	
	public final static int B_LEFT = 0, B_RIGHT = 1, B_UP = 2;
	
	public VolleyBall(Game game) {
		super(game);
		// Left and right sit 150 apart in the bottom-left corner, and up and down mirror them on
		// the right; with radius 70 neither pair overlaps. The listener field's initializer runs
		// before this body, so the transition receives a live listener.
		leftCirc = new Circle(55, 50, 70);
		rightCirc = new Circle(leftCirc.x + 150, 50, 70);
		upCirc = new Circle(740, 50, 70);
		downCirc = new Circle(upCirc.x - 150, 50, 70);
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;
		transition = new Transition(game);
		transition.setSpeed(0.7F);
		transition.setBlackoutDuration(0.6F);
		transition.setListener(listener);
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;
		if (loadingAssets){
			updateAssets();
		} else {
			hitSoundT -= delta;
			
			// Left and right targets fall back to 0.4 every frame; moveLeft and moveRight raise
			// them again while held, so a released button fades.
			setButtonAlpha(0.4F);
			
			transition.update(delta);
			
			// Iterating backwards lets removeIndex drop faded coins without skipping the element
			// that shifts into the freed slot.
			for (int i = coins.size - 1; i >= 0; i--){
				Coin coin = coins.get(i);
				coin.update(delta);
				if (coin.alpha <= 0){
					coins.removeIndex(i);
				}
			}
			
			if (!gameOver){
				updateButtonAlpha();
			
				if (!instructions){
					moveBall();
					// A ball centre below 93 ends the rally: at or left of x 400 the game is over;
					// otherwise the player earns 10 coins and the ball is served again above the
					// bear.
					if (ballBounds.y < 93){
						if (ballBounds.x <= 400){
							gameOver();
						} else {
							resetBall();
							g.playSound(a.coinS);
							g.addCoins(10);
							for (int i = 0; i < 10; i++){
								coins.add(new Coin(g, 400, 300));
							}
						}
					}
					handleInput();
					moveVertically();
					handleBallCollision();
					moveEnemy();
					ballRotation += 160F * delta * ballRotSpd;
				}
			
				// The exit button responds only while the instruction panel is hidden.
				if (justTouched && exitCirc.contains(x, y) && !instructions){
					leave();
				}
				
				updateInstructions();
			}
		}
	}
	
	// Simulates the ball's fall frame by frame until it drops to tarY
	int getFramesToReachTarY(){
		
		// Uses the same gravity step and current delta as moveBall. Example: at delta 1/60 each
		// frame removes 14 speed, so a ball at y 300 falling at -100 needs 28 frames to pass 165;
		// a ball already at or below 165 gives 0.
		int frames = 0;
		float simVel = ballVel.y;
		float tarY = GROUND + 15;
		float simY = ballBounds.y;
		while (simY > tarY){
			frames++;
			if (simVel > -700){
				simVel -= 60 * delta * BALL_GRAVITY;
			}
			simY += simVel * delta;
		}
		
		return frames;
	}
	
	void resetBall(){
		// Serves from just above the ground under the bear, moving right at 250 and up at MAX_VEL.
		ballBounds.setPosition(heroBounds.x, GROUND + 5);
		ballVel.set(250, MAX_VEL);
	}

	private void moveEnemy() {
		float spd = 100;
		
		// Follows only while the predicted landing is on its half and the ball is descending. It
		// moves at 100 per second toward landingX and snaps onto it instead of overshooting; the
		// wheel turns against the direction of travel at twice that rate.
		if (landingX > 400 && ballVel.y < 0){
		
			if (enemyBounds.x > landingX){
				enemyBounds.x -= delta * spd;
				wheelRot += delta * spd * 2;
				if (enemyBounds.x < landingX){
					enemyBounds.x = landingX;
				}
			} else if (enemyBounds.x < landingX){
				enemyBounds.x += delta * spd;
				wheelRot -= delta * spd * 2;
				if (enemyBounds.x > landingX){
					enemyBounds.x = landingX;
				}
			}
		}
	}

	private void handleBallCollision() {
		float punchVelMinX = 200;
		float punchVelMaxX = 300;
		// The player's overlap is tested first, so if both overlap the ball only the player's hit
		// counts. A hit replaces the ball velocity with a random one: rightward 200–300 and up
		// 400–500 from the player, or leftward 200–300 and up 400–600 from the opponent. The spin
		// sign follows the direction.
		if (Intersector.overlaps(heroBounds, ballBounds)){
			if (hitSoundT < 0){
				g.playSound(hitS, 1F);
				hitSoundT = 0.5F;
			}
			ballVel.set(MathUtils.random(punchVelMinX, punchVelMaxX), MathUtils.random(MIN_VEL, MAX_VEL));
			ballRotSpd = MathUtils.random(0.2F, 1F);
			
			// Halving the bear's vertical speed on contact damps its jump.
			velocityY /= 2;
			
		} else if (Intersector.overlaps(enemyBounds, ballBounds)){
			if (hitSoundT < 0){
				g.playSound(hitS, 1F);
				hitSoundT = 0.5F;
			}
			ballVel.set(-MathUtils.random(punchVelMinX, punchVelMaxX), MathUtils.random(MIN_VEL, MAX_VEL + 100));
			ballRotSpd = MathUtils.random(0.2F, 1F) * -1;
		}
		
		// After a pole or wall reflection, another is blocked for 0.5 seconds, so a ball that
		// still overlaps does not flip direction every frame.
		collisionCD -= delta;
		if (collisionCD < 0){
			if (Intersector.overlaps(ballBounds, poleBounds)){
				ballVel.x *= -1;
				collisionCD = 0.5F;
				if (hitSoundT < 0){
					g.playSound(netS, 1F);
					hitSoundT = 0.5F;
				}
				// Only a ball bouncing back toward the opponent needs a fresh landing prediction.
				if (ballVel.x > 0){
					landingX = getLandingX(getFramesToReachTarY());
				}
			} else if (ballBounds.x - ballBounds.radius <= 0){
				if (hitSoundT < 0){
					g.playSound(bounceS, 1F);
					hitSoundT = 0.5F;
				}
				ballVel.x *= -1;
				collisionCD = 0.5F;
			} else if (ballBounds.x + ballBounds.radius >= WIDTH){
				if (hitSoundT < 0){
					g.playSound(bounceS, 1F);
					hitSoundT = 0.5F;
				}
				ballVel.x *= -1;
				collisionCD = 0.5F;
				// A right-wall bounce changes the ball's path on the opponent's side, so its
				// landing is predicted again.
				landingX = getLandingX(getFramesToReachTarY());
			}
		}
	}

	private void moveBall() {
		
		// Fall speed stops growing once it reaches -700.
		if (ballVel.y > -700){
			ballVel.y -= 60 * delta * BALL_GRAVITY;
		}
		ballBounds.y += ballVel.y * delta;
		ballBounds.x += ballVel.x * delta;
		
		// Predicts once, when the ball first moves into the right half heading right; the latch
		// resets when the ball returns left of 400.
		if (ballBounds.x > 400 && !calculatedLanding && ballVel.x > 0){
			landingX = getLandingX(getFramesToReachTarY());
			calculatedLanding = true;
		}
		if (ballBounds.x < 400 && calculatedLanding){
			calculatedLanding = false;
		}
	}

	private float getLandingX(int frames) {
		// Extrapolates the current x speed over the given frames, ignoring walls and the pole; for
		// example, 28 frames at 250 with delta 1/60 move the ball about 117 to the right.
		float landX = ballBounds.x;
		for (int i = 0; i < frames; i++){
			landX += ballVel.x * delta;
		}
		
		return landX;
	}

	@Override
	public void draw() {
		Gdx.gl.glClearColor(55f / 255f, 113f / 255, 200f / 255f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		b.begin();

		// The opaque background is drawn with blending off.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		m.drawTexture(wheelR, enemyBounds.x - 2, enemyBounds.y - 52, 0.8F, wheelRot);
		m.drawTexture(enemyR, enemyBounds.x - 2, enemyBounds.y - 15, 0.8F, 0);
		
		// Drawing the ball before the net and bear on the right half, and after them on the left
		// half, decides which of them overlaps it.
		if (ballBounds.x > 400){
			m.drawTexture(ballR, ballBounds.x, ballBounds.y, 1, ballRotation);
		}
		
		b.draw(netR, 400 - a.w(netR) / 2, 10, a.w(netR) / 2, a.h(netR) / 2, a.w(netR), a.h(netR), 1, 1, 0);
		
		g.bear.setSize(0.35F);
		// Passing 0 after a game over freezes the bear's animation.
		g.bear.draw(heroBounds.x, heroBounds.y - 45, gameOver ? 0 : delta);	
		
		if (ballBounds.x <= 400){
			m.drawTexture(ballR, ballBounds.x, ballBounds.y, 1, ballRotation);
		}
		
		for (Coin coin : coins){
			coin.draw();
		}
		
		drawDefaultUI();
		
		// Each button is tinted with its own alpha; the colour is restored to white so that later
		// draws are unaffected.
		b.setColor(1, 1, 1, buttonAlpha[B_LEFT]);
		m.drawTexture(a.moveLeftR, leftCirc.x, leftCirc.y);
		b.setColor(1, 1, 1, buttonAlpha[B_RIGHT]);
		m.drawTexture(a.moveRightR, rightCirc.x, rightCirc.y);
		b.setColor(1, 1, 1, buttonAlpha[B_UP]);
		m.drawTexture(a.moveUpR, upCirc.x, upCirc.y);
		b.setColor(Color.WHITE);
		
		drawInstructions();

		b.end();
		
		// Called after b.end() because drawGameOver draws the transition and then opens its own
		// batch pass for the text.
		drawGameOver();
	}

	public void updateButtonAlpha() {
		
		// The jump button's raised target lasts for jumpAlphaResetT, which jump sets to 0.15 s,
		// and then returns to 0.4.
		if (jumpAlphaResetT <= 0){
			buttonTarAlpha[B_UP] = 0.4F;
		} else {
			jumpAlphaResetT -= delta;
		}
		
		float spd = 1.5F;
		// Each alpha moves toward its target at 1.5 per second, the jump button twice as fast, and
		// is clamped at the target: going from 0.4 to 0.8 takes about 0.27 s, or 0.13 s for jump.
		for (int i = 0; i < 3; i++){
			if (buttonAlpha[i] < buttonTarAlpha[i]){
				buttonAlpha[i] += i == B_UP ? delta * spd * 2 : delta * spd;
				if (buttonAlpha[i] > buttonTarAlpha[i]){
					buttonAlpha[i] = buttonTarAlpha[i];
				}
			} else if (buttonAlpha[i] > buttonTarAlpha[i]){
				buttonAlpha[i] -= i == B_UP ? delta * spd * 2 : delta * spd;
				if (buttonAlpha[i] < buttonTarAlpha[i]){
					buttonAlpha[i] = buttonTarAlpha[i];
				}
			}
		}
	}
	
	void setButtonAlpha(float alpha){
		for (int i = 0; i < 3; i++){
			// Skips the jump button because its reset is timed in updateButtonAlpha.
			if (i != B_UP){
				buttonTarAlpha[i] = alpha;
			}
		}
	}
	
	private void drawDebug() {
		// Fills the bear, opponent, ball and pole bounds in translucent colour, using its own
		// projection over the 800×480 space.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6F);
		debug.begin(ShapeType.Filled);
		debug.circle(heroBounds.x, heroBounds.y, heroBounds.radius);
		debug.circle(enemyBounds.x, enemyBounds.y, enemyBounds.radius);
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.6F);
		debug.circle(ballBounds.x, ballBounds.y, ballBounds.radius);
		debug.rect(poleBounds.x, poleBounds.y, poleBounds.width, poleBounds.height);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
	}


	void updateInstructions(){
		// Fades the panel at 2 per second. Its buttons react only once it is at least 0.95 opaque,
		// so taps during a fade do nothing.
		float instrAlphSpd = 2F;
		if (instructions){
			if (instrAlpha < 1){
				instrAlpha += delta * instrAlphSpd;
				if (instrAlpha > 1){
					instrAlpha = 1;
				}
			}
		} 
		if (!instructions){
			if (instrAlpha > 0){
				instrAlpha -= delta * instrAlphSpd;
				if (instrAlpha < 0){
					instrAlpha = 0;
				}
			}
		}
		
		if (justTouched && instrAlpha >= 0.95F){
			if (playCirc.contains(x, y)){
				instructions = false;
			} else if (closeCirc.contains(x, y)){
				leave();
			}
		}
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	void reset(){
		// Used by load and by the transition listener after a game over; clears the flag and
		// returns both players and the ball to their start positions.
		gameOver = false;
		heroBounds.setPosition(200, 150);
		enemyBounds.setPosition(600, 150);
		resetBall();
	}

	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(false);
		instrAlpha = 1;
		instructions = true;
		reset();
		// loadAssets sets loadingAssets, so update only polls the asset manager until it finishes.
		loadAssets();
		Gdx.input.setInputProcessor(inputAdapter);
	}
	
	// Loading and Assets ----------------------------------------------------------------------------
	
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/bounce.mp3", Sound.class);
		manager.load("arcade/" + folder + "/hit.mp3", Sound.class);
		manager.load("arcade/" + folder + "/net.mp3", Sound.class);
	}
	
	private void updateAssets(){
		loadingProgress = manager.getProgress();
		
		// Returns true once every queued asset has loaded; only then are regions and sounds
		// fetched and loadingAssets cleared, so game code never runs before they are set. Paths
		// must match those queued in loadAssets.
		if (manager.update()){
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			wheelR = atlas.findRegion("wheel");
			ballR = atlas.findRegion("ball");
			enemyR = atlas.findRegion("enemy");
			netR = atlas.findRegion("net");
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			Tools.loadArray(atlas, boatR, "boat");
			bounceS = manager.get("arcade/" + folder + "/bounce.mp3", Sound.class);
			hitS = manager.get("arcade/" + folder + "/hit.mp3", Sound.class);
			netS = manager.get("arcade/" + folder + "/net.mp3", Sound.class);
			
			loadingAssets = false;
		}
	}
	
	// GAme Over ----------------------------------------------
	
	private void gameOver() {
		gameOver = true;
		// When the transition finishes, its listener calls reset, which clears gameOver.
		transition.start(0);
	}
	
	
	// Drawing -----------------------------------------------------
	
	@Override
	public void dispose() {
		manager.clear();
	}
	
	private void drawGameOver() {
		transition.draw();
		if (gameOver){
			b.begin();
			a.font.setColor(1, 1, 1, 1F);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 280, WIDTH, 1, true);
			b.end();
		}
	}
	
	void drawDefaultUI(){
		// The exit button fades in as the instruction panel fades out.
		float uiAlpha = 1 - instrAlpha;
		b.setColor(1, 1, 1, uiAlpha);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(Color.WHITE);
		g.drawCoins(-2, -124);
	}

	void drawInstructions(){
		if (instrAlpha != 0){
			b.setColor(1, 1, 1, instrAlpha);
			// Scales the panel by its alpha around its centre, so it grows while fading in.
			b.draw(instructionsR, 405 - a.w(instructionsR) / 2, 25, a.w(instructionsR) / 2, a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(Color.WHITE);
		}
	}
	
	// Movement and controls ---------------------------

	void jump(){
		// Clearing upPointer means a held touch cannot jump again after landing; a new press is
		// needed.
		if (onGround){
			buttonTarAlpha[B_UP] = 0.8F;
			jumpAlphaResetT = 0.15F;
			g.bear.setAnimation("jump", 4, false);
			upPointer = -1;
			onGround = false;
			velocityY = 550;
		}
	}
	
	void moveVertically(){
		if (velocityY > -700){
			// At delta 1/60 the speed drops 25 per frame, so a 550 jump peaks after 22 frames.
			velocityY -= 60 * delta * GRAVITY;
		}
		heroBounds.y += velocityY * delta;
		if (heroBounds.y < GROUND){
			heroBounds.y = GROUND;
			onGround = true;
			g.bear.setRotation(0);
		}
	}

	private void handleInput() {
		boolean movingMoy = false;
		// Right wins over left when both are held. Space uses isKeyJustPressed, so holding it does
		// not repeat the jump.
		if (Gdx.app.getType() != Application.ApplicationType.Desktop){
			if (rightPointer > -1){
				moveRight();
				movingMoy = true;
			} else if (leftPointer > -1){
				moveLeft();
				movingMoy = true;
			}
			if (upPointer > -1){
				jump();
			}
		} else {
			if (Gdx.input.isKeyPressed(Keys.RIGHT)) {
				movingMoy = true;
				moveRight();
			} else if (Gdx.input.isKeyPressed(Keys.LEFT)) {
				movingMoy = true;
				moveLeft();
			}
			if (Gdx.input.isKeyJustPressed(Keys.SPACE)){
				jump();
			}
		}
		
		// Starts idle only when the bear is not moving and not already jumping or idle, so the
		// animation doesn't restart every frame.
		if (!movingMoy && !g.bear.animationType(Bear.jumpingAnimations) && !g.bear.animationType(Bear.idleAnimations)){
			g.bear.setAnimation("idle0", true);
		} 
	}
	
	void moveRight(){
		if (onGround){
			g.bear.setAnimation("walk", 0, true);
		}
		buttonTarAlpha[B_RIGHT] = 0.8F;
		heroBounds.x += SPEED * delta;
		// Keeps the bear's edge at the pole's left side, x 395.
		heroBounds.x = Math.min(heroBounds.x, 395 - heroBounds.radius);
	}
	
	void moveLeft(){
		if (onGround){
			g.bear.setAnimation("walk", 0, true);
		}
		heroBounds.x -= SPEED * delta;
		buttonTarAlpha[B_LEFT] = 0.8F;
		heroBounds.x = Math.max(heroBounds.x, 0 + heroBounds.radius);
	}
	
	TransitionListener listener = new TransitionListener(){
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	InputAdapter inputAdapter = new InputAdapter(){
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button) {
			// Scales screen pixels into the 800×480 space and flips y, which grows downward on
			// screen; with both factors at 1, a touch at (55, 430) maps to (55, 50), the centre of
			// leftCirc.
			float xx = screenX / Tools.Sx;
			float yy = HEIGHT - screenY / Tools.Sy;
			
			if (leftCirc.contains(xx, yy)){
				leftPointer = pointer;
			} 
			if (rightCirc.contains(xx, yy)){
				rightPointer = pointer;
			}
			if (upCirc.contains(xx, yy)){
				upPointer = pointer;
			}
			if (downCirc.contains(xx, yy)){
				downPointer = pointer;
			}

			return true;
		}
		
		@Override
		public boolean touchUp(int screenX, int screenY, int pointer, int button) {
			// Releases only the buttons held by this pointer, so other fingers keep theirs.
			if (leftPointer == pointer){
				leftPointer = -1;
			}
			if (rightPointer == pointer){
				rightPointer = -1;
			}
			if (upPointer == pointer){
				upPointer = -1;
			}
			if (downPointer == pointer){
				downPointer = -1;
			}
			return true;
		}
		
		@Override
		public boolean touchDragged(int screenX, int screenY, int pointer) {
			float xx = screenX / Tools.Sx;
			float yy = HEIGHT - screenY / Tools.Sy;
			
			// A finger can slide from one button onto its opposite without lifting; leaving a
			// circle does not release it.
			if (pointer == rightPointer){
				if (leftCirc.contains(xx, yy)){
					leftPointer = pointer;
					rightPointer = -1;
				}
			} else if (pointer == leftPointer){
				if (rightCirc.contains(xx, yy)){
					rightPointer = pointer;
					leftPointer = -1;
				}
			}
			
			if (pointer == upPointer){
				if (downCirc.contains(xx, yy)){
					downPointer = pointer;
					upPointer = -1;
				}
			} else if (pointer == downPointer){
				if (upCirc.contains(xx, yy)){
					upPointer = pointer;
					downPointer = -1;
				}
			}
			
			return true;
		}
	}; 

}
