/*
 * Runs a ladder-climbing arcade minigame in which the hero walks, jumps and climbs ladders between
 * stacked floors while barrels roll or bounce across each floor, and touching any barrel ends the
 * run. load() builds the floor stack and queues assets. update() polls the AssetManager until
 * loading is done, then each frame applies input, gravity and the ladder test, advances the
 * current floor and recycles floors that drop below the camera. draw() eases the camera toward the
 * current floor or the climbing hero, then draws the scene and the on-screen arrows. After a hit,
 * gameOver() starts a Transition whose listener calls reset() to rebuild the floors.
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
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class BarrelJump extends AppHandler {
	
	static final String folder = "barrelJump";
	static final int WIDTH = 800;
	static final int HEIGHT = 480;
	/**
	 * Spliced into the music path as music/music12.mp3; loadAssets and updateAssets build the same
	 * string, so they must stay in step.
	 */
	final static int MUSIC = 12;
	/**
	 * moveVertically multiplies this by 60 per second, so velocityY drops by 1500 units per second
	 * every second.
	 */
	static final float GRAVITY = 25f;
	/**
	 * Units per second for walking and climbing; crossing the playable width of 750 takes about
	 * 2.9 seconds.
	 */
	static final float SPEED = 260f;
	
	TextureRegion barrelR;
	TextureRegion ladderR;
	TextureRegion backgroundR;
	TextureRegion groundR;
	TextureRegion instructionsR;
	Sound bounceS;
	Sound hitS;
	
	/**
	 * Indices into buttonAlpha and buttonTarAlpha, one per on-screen arrow.
	 */
	public final static int B_LEFT = 0;
	public final static int B_RIGHT = 1;
	public final static int B_UP = 2;
	public final static int B_DOWN = 3;
	
	private float deltaX;
	private float deltaY;
	
	ObjectShaker shaker;
	
	Vector2 heroPos;
	Circle heroBounds;
	
	/**
	 * reset() fills this with six floors, and update() replaces each removed floor with one new
	 * floor, so the count stays at six.
	 */
	Array<Floor> floors;
	
	/**
	 * Generator state read and advanced by each Floor constructor: the height of the next floor,
	 * the side its ladder goes on, and its index.
	 */
	float nextHeight;
	boolean nextSideRight;
	int floorIndex;
	
	/**
	 * Ground clamping, the ladder test and floor advancing all measure against this floor.
	 */
	Floor currentFloor;
	int currentFloorIndex;
	
	float instrAlpha;
	boolean instructions;
	boolean gameOver;
	
	/**
	 * Seconds the up arrow stays highlighted after a jump before updateButtonAlpha drops its
	 * target back to 0.4.
	 */
	float jumpAlphaResetT;
	
	boolean onGround;
	boolean onLadder;
	float velocityY;
	
	AssetManager manager;
	OrthographicCamera cam;
	ShapeRenderer debug;
	
	float delta;
	float x, y;
	boolean isTouched, justTouched;
	public float[] buttonAlpha;
	public float[] buttonTarAlpha;
	
	Circle playCirc, closeCirc, exitCirc;
	public Circle leftCirc, rightCirc, upCirc, downCirc;
	/**
	 * inputAdapter sets each to the id of the pointer pressing that arrow and to -1 on release;
	 * handleInput treats any value above -1 as held.
	 */
	int leftPointer, rightPointer, upPointer, downPointer;
	CamHandler camHandler;
	Transition transition;
	
	public BarrelJump(Game game) {
		super(game);
		
		buttonAlpha = new float[4];
		buttonTarAlpha = new float[4];
		
		shaker = new ObjectShaker();
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		
		manager = new AssetManager();
		
		heroPos = new Vector2();
		heroBounds = new Circle(0, 0, 25f);
		playCirc = new Circle(478, 65, 60f);
		closeCirc = new Circle(332, 65, 60f);
		exitCirc = new Circle(760, 370, 34f);
		
		// Arrow hit circles in the 800x480 screen space that inputAdapter maps touches into; the
		// right and down arrows sit 150 units inward from the left and up arrows.
		leftCirc = new Circle(55, 50, 70f);
		rightCirc = new Circle(leftCirc.x + 150, 50, 70f);
		upCirc = new Circle(740, 50, 70f);
		downCirc = new Circle(upCirc.x - 150, 50, 70f);
		
		floors = new Array<Floor>();
		
		camHandler = new CamHandler(cam, true);
		camHandler.setHorizontalLimit(0, WIDTH);
		camHandler.setLerpSpeed(0.04f);
		
		landscape = true;
		
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
	}
	
	/**
	 * Rebuilds the floors once the transition started by gameOver() reports that it is done.
	 */
	TransitionListener listener = new TransitionListener() {
		
		@Override
		public void transitionDone(int reference) {
			reset();
		}
		
	};
	
	/**
	 * Order matters: movement and the ladder test run before heroBounds is moved, so barrel
	 * collisions in Floor.update test this frame's hero position.
	 */
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;
		
		if (loadingAssets) {
			updateAssets();
		}else {
			
			// Resets the arrow targets to 0.4 every frame; the move methods called from
			// handleInput raise a held arrow to 0.8, so a released arrow fades back.
			setButtonAlpha(0.4f);
			
			shaker.update(delta);
			
			transition.update(delta);
			
			if (!gameOver) {
				// While the instructions card is up, input is skipped and barrel spawning pauses,
				// but gravity still acts.
				if (!instructions)
					handleInput();
				
				moveVertically();
				
				checkForLadders();
				
				heroBounds.setPosition(heroPos.x, heroPos.y + 30);
				
				updateButtonAlpha();
				
				// Floors are 200 apart and the hero stands 38 above a floor, so this fires once
				// the hero passes the next floor's standing height: for a floor at 100, 100 + 238
				// = 338 = 300 + 38.
				if (heroPos.y > currentFloor.posY + 238) {
					setNextFloor();
				}
				
				// Walks backwards so removeIndex does not skip an entry; the replacement appended
				// at the end is not visited this frame.
				for (int i = floors.size - 1; i >= 0; i--) {
					Floor f = floors.get(i);
					f.update();
					
					// Camera centre minus 240 is the bottom edge of the view; with the camera at
					// 700 a floor below 110 is dropped and a new one is built at nextHeight.
					if (f.posY < camHandler.getY() - HEIGHT/2 - 350) {
						floors.removeIndex(i);
						floors.add(new Floor(floorIndex));
					}
				}
				
				if (justTouched) {
					if (exitCirc.contains(x, y)){
						if(!instructions)
							leave();
					}
				}
				
				updateInstructions();
			}
		}
	}
	
	private void checkForLadders() {
		// Tests only the x span of the current floor's ladder texture, so any x inside that span
		// counts as being on the ladder at any height.
		onLadder = heroPos.x > currentFloor.ladderX && heroPos.x < currentFloor.ladderX + a.w(ladderR);
	}

	public void draw() {
		
		// Horizontal target stays at 240 plus shake; vertically the camera follows the hero while
		// on a ladder and otherwise sits 160 above the current floor.
		camHandler.setTarget(shaker.x * 10 + 240, (onLadder ? heroPos.y + 122 : currentFloor.posY + 160) + shaker.y * 10);
		camHandler.update();
		
		b.begin();
		
		// The background is drawn opaque with the screen projection that the end of draw() leaves
		// on the batch, offset only by the shake.
		b.disableBlending();
		b.draw(backgroundR, shaker.x, shaker.y);
		b.enableBlending();
		
		b.end();
		
		b.setProjectionMatrix(camHandler.getCam().combined);
		b.begin();
		
		// Ground strips for every floor are drawn first, so ladders, coins and barrels always
		// appear above all the ground strips.
		for (Floor f : floors) {
			f.draw();
		}
		
		for (Floor f : floors) {
			f.drawLadder();
		}
		
		g.bear.setSize(0.3f);
		// Passing 0 as delta after a hit freezes the bear's animation.
		g.bear.draw(heroPos.x, heroPos.y, gameOver ? 0 : delta);
		moveEyes();
		
		b.end();
		// Switches back to the fixed 800x480 screen projection so the UI ignores camera movement.
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		b.begin();
		
		drawDefaultUI();
		b.setColor(1, 1, 1, buttonAlpha[B_LEFT]);
		m.drawTexture(a.moveLeftR, leftCirc.x, leftCirc.y);
		b.setColor(1, 1, 1, buttonAlpha[B_RIGHT]);
		m.drawTexture(a.moveRightR, rightCirc.x, rightCirc.y);
		b.setColor(1, 1, 1, buttonAlpha[B_UP]);
		m.drawTexture(a.moveUpR, upCirc.x, upCirc.y);
		b.setColor(1, 1, 1, buttonAlpha[B_DOWN]);
		m.drawTexture(a.moveDownR, downCirc.x, downCirc.y);
		b.setColor(Color.WHITE);
		drawInstructions();
		
		b.end();
		
		drawGameOver();
	}
	
	private float prevX, prevY;
	
	/**
	 * Points the bear's eyes along its movement since the last frame, scaled by distance moved: a
	 * move of 3 right and 4 up gives about 53 degrees and an amount of 3.2 × 5 = 16.
	 */
	private void moveEyes() {
		float angleToLastLoc = MathUtils.radiansToDegrees * MathUtils.atan2(g.bear.spine.getY() - prevY, g.bear.spine.getX() - prevX);
		deltaX = Math.abs(g.bear.spine.getX() - prevX);
		deltaY = Math.abs(g.bear.spine.getY() - prevY);
		
		g.bear.moveEyes(angleToLastLoc, 3.2f * (float)Math.sqrt(deltaX*deltaX + deltaY*deltaY));
		
		prevX = g.bear.spine.getX();
		prevY = g.bear.spine.getY();
	}
	
	/**
	 * Eases each alpha toward its target, the up and down arrows at 3 per second and left and
	 * right at 1.5, then clamps so it never overshoots; 0.4 to 0.8 takes about 0.27 seconds for
	 * left or right.
	 */
	public void updateButtonAlpha() {
		
		if (jumpAlphaResetT <= 0) {
			buttonTarAlpha[B_UP] = 0.4f;
		}else
			jumpAlphaResetT -= delta;
		
		float spd = 1.5f;
		
		for (int i = 0; i < 4; i++) {
			if (buttonAlpha[i] < buttonTarAlpha[i]) {
				buttonAlpha[i] += i == B_UP || i == B_DOWN ? delta * spd * 2 : delta * spd;
				if (buttonAlpha[i] > buttonTarAlpha[i]) {
					buttonAlpha[i] = buttonTarAlpha[i];
				}
			}else if (buttonAlpha[i] > buttonTarAlpha[i]) {
				buttonAlpha[i] -= i == B_UP || i == B_DOWN ? delta * spd * 2 : delta * spd;
				if (buttonAlpha[i] < buttonTarAlpha[i]) {
					buttonAlpha[i] = buttonTarAlpha[i];
				}
			}
		}
	}
	
	/**
	 * Leaves the up target alone so the jump highlight timer controls it, and sets the down target
	 * to 0 off a ladder, which hides the down arrow.
	 */
	void setButtonAlpha(float alpha) {
		for (int i = 0; i < 4; i++) {
			if (!onLadder && i == B_DOWN)
				buttonTarAlpha[i] = 0;
			else if (i != B_UP)
				buttonTarAlpha[i] = alpha;
		}
	}
	
	/**
	 * Fills the hero's collision circle in translucent red using the world camera, turning GL
	 * blending on only around this draw.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(camHandler.getCam().combined);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.circle(heroBounds.x, heroBounds.y, heroBounds.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * Fades the card at 2 per second, so it fully shows or hides in half a second; its buttons
	 * respond only once alpha reaches 0.95.
	 */
	void updateInstructions() {
		
		float instrAlphSpd = 2f;
		
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
		
		if (justTouched) {
			if (instrAlpha >= 0.95f) {
				if (playCirc.contains(x, y)) {
					instructions = false;
				}else if (closeCirc.contains(x, y)) {
					leave();
				}
			}
		}
	}
	
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * Builds floors at 100, 300 up to 1100, with the first ladder on the right, and puts the hero
	 * at 138, which is the first floor plus the 38 standing offset; the camera is snapped rather
	 * than eased.
	 */
	void reset() {
		gameOver = false;
		nextHeight = 100;
		floors.clear();
		nextSideRight = true;
		floorIndex = 0;
		for (int i = 0; i < 6; i++) {
			floors.add(new Floor(floorIndex));
		}
		heroPos.set(50, 138);
		currentFloorIndex = 0;
		currentFloor = floors.get(currentFloorIndex);
		camHandler.setValues(WIDTH/2, currentFloor.posY + 160, 1);
	}
	
	/**
	 * Looks the floor up by index rather than by array position; if no floor matches, currentFloor
	 * stays the same while the index still grows.
	 */
	void setNextFloor() {
		currentFloorIndex++;
		for (Floor f : floors) {
			if (f.index == currentFloorIndex) {
				currentFloor = f;
				break;
			}
		}
	}

	/**
	 * The instructions card starts fully shown, and update() runs no game logic until updateAssets
	 * sees loading finish.
	 */
	public void load() {
		g.app = this;
		g.m.setOrientation(false);
		
		instrAlpha = 1;
		instructions = true;
		
		reset();
		
		loadAssets();
		Gdx.input.setInputProcessor(inputAdapter);
	}
	
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/bounce.mp3", Sound.class);
		manager.load("arcade/" + folder + "/hit.mp3", Sound.class);
	}
	
	private void updateAssets() {
		loadingProgress = manager.getProgress();

		// update() returns true once every queued asset has loaded; only then are the regions and
		// sounds taken from the manager.
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			barrelR = atlas.findRegion("barrel");
			groundR = atlas.findRegion("ground");
			ladderR = atlas.findRegion("ladder");
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			bounceS = manager.get("arcade/" + folder + "/bounce.mp3", Sound.class);
			hitS = manager.get("arcade/" + folder + "/hit.mp3", Sound.class);
			
			loadingAssets = false;
		}
	}
	
	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	public void dispose() {
		manager.clear();
	}
	
	/**
	 * The transition is drawn every frame; the game-over text is centred across the 800-wide
	 * screen at height 280.
	 */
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
	
	void drawDefaultUI() {
		// The exit button fades in as the instructions card fades out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, -124);
	}
	
	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Scales around the card's centre by instrAlpha, so the card shrinks as it fades.
			b.draw(instructionsR, WIDTH/2 + 5 - a.w(instructionsR)/2, 25, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR),
					a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	
	/**
	 * Jumps only from the ground; 35% of jumps also play a voice clip with the mouth animation.
	 */
	void jump() {
		if (onGround) {
			
			if (MathUtils.randomBoolean(0.35f)) {
				g.playSound(a.jumpS[MathUtils.random(a.jumpS.length - 1)], 0.5f);
				g.bear.setAnimation("jump_mouth", 4, false);
			}else 
				g.bear.setAnimation("jump", 4, false);
			
			buttonTarAlpha[B_UP] = 0.8f;
			jumpAlphaResetT = 0.15f;
			// Clearing upPointer means the touch that caused the jump no longer counts as held, so
			// it cannot start a ladder climb.
			upPointer = -1;
			onGround = false;
			// With gravity removing 1500 per second, a launch at 550 rises roughly 100 units.
			velocityY = 550;
		}
	}
	
	/**
	 * On a ladder neither gravity nor the ground clamp applies; otherwise the fall speed stops
	 * growing near -700 and the hero lands at 38 above the current floor.
	 */
	void moveVertically() {
		if (!onLadder) {
			if (velocityY > -700)
				velocityY -= delta * 60f * GRAVITY;
			heroPos.y += delta * velocityY;
			if (heroPos.y < currentFloor.posY + 38) {
				heroPos.y = currentFloor.posY + 38;
				g.bear.setRotation(0);
				onGround = true;
			}
		}
	}
	
	private void handleInput() {
		// On touch devices the pointer state drives movement, with right taking priority over
		// left; up climbs on a ladder and otherwise jumps only on the frame a touch begins.
		if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
			boolean movingMoy = false;
			if (rightPointer > -1) {
				moveRight();
				movingMoy = true;
			}else if (leftPointer > -1) {
				moveLeft();
				movingMoy = true;
			}
			if (upPointer > -1) {
				if (onLadder) {
					velocityY = 0;
					moveUp();
					movingMoy = true;
				}else if (justTouched) {
					jump();
				}
			}else if (downPointer > -1 && onLadder && heroPos.y > currentFloor.posY + 38) {
				moveDown();	
				movingMoy = true;
			}
			// Falls back to the idle animation when nothing moved, unless a jump or idle animation
			// is already playing.
			if (!movingMoy && !g.bear.animationType(Bear.jumpingAnimations) && !g.bear.animationType(Bear.idleAnimations)) g.bear.setAnimation("idle0", true);
		}else {
			// On desktop the arrow keys move and climb, and space jumps only while off a ladder.
			boolean movingMoy = false;
			if (Gdx.input.isKeyPressed(Keys.DPAD_RIGHT)) {
				movingMoy = true;
				moveRight();
			}else if (Gdx.input.isKeyPressed(Keys.DPAD_LEFT)) {
				movingMoy = true;
				moveLeft();
			}
			if (onLadder) {
				velocityY = 0;
				if (Gdx.input.isKeyPressed(Keys.DPAD_UP)) {
					movingMoy = true;
					moveUp();
				}else if (Gdx.input.isKeyPressed(Keys.DPAD_DOWN) && heroPos.y > currentFloor.posY + 38) {
					movingMoy = true;
					moveDown();
				}
			}else {
				if (Gdx.input.isKeyJustPressed(Keys.SPACE)) {
					jump();
				}
			}
			if (!movingMoy && !g.bear.animationType(Bear.jumpingAnimations) && !g.bear.animationType(Bear.idleAnimations)) g.bear.setAnimation("idle0", true);
		}
	}

	void moveDown() {
		buttonTarAlpha[B_DOWN] = 0.8f;
		g.bear.setAnimation("walk", 0, true);
		heroPos.y -= delta * SPEED;
		// Stops the climb down at the current floor's standing height.
		if (heroPos.y < currentFloor.posY + 38) {
			onGround = true;
			heroPos.y = currentFloor.posY + 38;
		}
	}

	void moveUp() {
		buttonTarAlpha[B_UP] = 0.8f;
		g.bear.setAnimation("walk", 0, true);
		heroPos.y += delta * SPEED;
	}

	void moveRight() {
		if (onGround)
			g.bear.setAnimation("walk", 0, true);
		buttonTarAlpha[B_RIGHT] = 0.8f;
		heroPos.x += delta * SPEED;
		// Clamps x to the range 25 to 775 so the collision circle stays on screen.
		heroPos.x = Math.min(heroPos.x, WIDTH - heroBounds.radius);
	}

	void moveLeft() {
		if (onGround)
			g.bear.setAnimation("walk", 0, true);
		heroPos.x -= delta * SPEED;
		buttonTarAlpha[B_LEFT] = 0.8f;
		heroPos.x = Math.max(heroPos.x, heroBounds.radius);
	}
	
	/**
	 * Converts screen pixels into 800x480 space using the Tools scale factors, with y flipped so 0
	 * is at the bottom.
	 */
	InputAdapter inputAdapter = new InputAdapter() {
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button) {
			float main_x = (float)screenX / Tools.Sx;
			float main_y = HEIGHT - ((float)screenY / Tools.Sy);
			
			if (leftCirc.contains(main_x, main_y)) leftPointer = pointer;
			if (rightCirc.contains(main_x, main_y)) rightPointer = pointer;
			if (upCirc.contains(main_x, main_y)) upPointer = pointer;
			if (downCirc.contains(main_x, main_y)) downPointer = pointer;
			
			return true;
		}
		
		@Override
		public boolean touchUp(int screenX, int screenY, int pointer, int button) {

			if (leftPointer == pointer) leftPointer = -1;
			if (rightPointer == pointer) rightPointer = -1;
			if (upPointer == pointer) upPointer = -1;
			if (downPointer == pointer) downPointer = -1;
			
			return true;
		}
		
		@Override
		public boolean touchDragged(int screenX, int screenY, int pointer) {
			
			float main_x = (float)screenX / Tools.Sx;
			float main_y = HEIGHT - ((float)screenY / Tools.Sy);
			
			if (pointer == rightPointer) {
				if (leftCirc.contains(main_x, main_y)) {
					leftPointer = pointer;
					rightPointer = -1;
				}
			}else if (pointer == leftPointer) {
				if (rightCirc.contains(main_x, main_y)) {
					rightPointer = pointer;
					leftPointer = -1;
				}
			}
			
			if (pointer == upPointer) {
				if (downCirc.contains(main_x, main_y)) {
					downPointer = pointer;
					upPointer = -1;
				}
			}else if (pointer == downPointer) {
				if (upCirc.contains(main_x, main_y)) {
					upPointer = pointer;
					downPointer = -1;
				}
			}
			
			return true;
		}
	};
	
	class Floor {
		
		Array<Barrel> barrels;
		Array<BarrelCoin> coins;
		
		float spawnBarrelCD;
		boolean ladderRightSide;
		float ladderX;
		
		int index;
		float posY;
		
		Floor(int index) {
			barrels = new Array<Barrel>();
			coins = new Array<BarrelCoin>();
			this.index = index;
			ladderRightSide = nextSideRight;
			// Ladders go at 450 to 600 on the right side or 100 to 250 on the left.
			ladderX = ladderRightSide ? MathUtils.random(450, 600) : MathUtils.random(100, 250);
			posY = nextHeight;
			// The first barrel arrives after 1, 2 or 3 whole seconds; later barrels come every 2
			// to 3 seconds.
			spawnBarrelCD = MathUtils.random(1, 3);
			float coinsToSpawn = 6;
			for (int i = 0; i < coinsToSpawn; i++) {
				// Places six coins evenly at steps of 800/7 ≈ 114.3, from 114.3 to 685.7, at 65
				// above the floor.
				coins.add(new BarrelCoin((WIDTH/(coinsToSpawn + 1)) + WIDTH/(coinsToSpawn + 1) * i, posY + 65));
			}
			nextSideRight = !nextSideRight;
			nextHeight += 200;
			floorIndex++;
		}
		
		void update() {
			
			if (!instructions)
				spawnBarrelCD -= delta;
			
			if (spawnBarrelCD < 0) {
				spawnBarrelCD = MathUtils.random(2f, 3f);
				// Barrels always enter from the side the floor's ladder is on.
				barrels.add(new Barrel(ladderRightSide, posY));
			}
			
			for (int i = barrels.size - 1; i >= 0; i--) {
				Barrel b = barrels.get(i);
				b.update(index);
				if (b.inactive)
					barrels.removeIndex(i);
			}
			
			for (int i = coins.size - 1; i >= 0; i--) {
				BarrelCoin bc = coins.get(i);
				bc.update();
				if (bc.inactive) {
					coins.removeIndex(i);
				}
			}
		}
		
		void draw() {
			b.draw(groundR, -2, posY);
		}
		
		void drawLadder() {
			b.draw(ladderR, ladderX, posY + 35);
			for (BarrelCoin bc : coins)
				bc.draw();
			for (Barrel b : barrels)
				b.draw();
		}
	}
	
	class Barrel {
		final static float BARREL_GROUND_OFFSET = 60f;
		
		Circle bounds;
		boolean bounce;
		float groundY;
		float speed;
		float velY;
		float rotation;
		float rotSpd;
		boolean inactive;
		
		/**
		 * Starts 60 beyond the ladder-side edge and heads for the far side; bouncing barrels move
		 * at 150 per second and start 150 above the floor, while rolling ones move at 250 per
		 * second along the floor line.
		 */
		Barrel(boolean spawnFromRight, float posY) {
			bounds = new Circle(0, 0, 26);
			groundY = posY + BARREL_GROUND_OFFSET;
			rotSpd = (spawnFromRight ? 1 : -1) * 10;
			bounce = MathUtils.randomBoolean();
			speed = (bounce ? 150 : 250) * (!spawnFromRight ? 1 : -1);
			bounds.x = spawnFromRight ? WIDTH + BARREL_GROUND_OFFSET : -BARREL_GROUND_OFFSET;
			bounds.y = bounce ? 150 + posY : posY + BARREL_GROUND_OFFSET;
		}
		
		void update(final int barrelFloorIndex) {
			// Spins at 400 degrees per second, with the sign set by the side the barrel enters
			// from.
			rotation += delta * 40f * rotSpd;
			bounds.x += speed * delta;
			if (bounce) {
				velY -= delta * 60f * 10;
				bounds.y += delta * velY;
				
				// Rebounds at 370 on reaching 60 above the floor; the bounce sound plays only when
				// the barrel is on screen and on the hero's current floor.
				if (bounds.y <= groundY) {
					velY = 370;
					bounds.y = groundY;
					
					if (bounds.x > 0 && bounds.x < WIDTH && currentFloorIndex == barrelFloorIndex)
						g.playSound(bounceS, 1);
				}
			}
			// A barrel on any floor ends the run, and the flag stops a second hit from restarting
			// the game over.
			if (Intersector.overlaps(bounds, heroBounds) && !gameOver) {
				gameOver();
				shaker.shake(1.5f, 10);
				g.playSound(a.ouchS, 1);
			}
			
			// Marked inactive once 60 past the far edge, which lets Floor.update remove it.
			if (speed > 0 && bounds.x > WIDTH + BARREL_GROUND_OFFSET || speed < 0 && bounds.x < -BARREL_GROUND_OFFSET) {
				inactive = true;
			}
		}
		
		void draw() {
			m.drawTexture(barrelR, bounds.x, bounds.y, false, false, 1, rotation);
		}
	}
	
	class BarrelCoin {
		
		Coin c;
		Circle bounds;
		boolean inactive;
		boolean collected;
		
		BarrelCoin(float posX, float posY) {
			c = new Coin(g, posX, posY);
			bounds = new Circle(0, 0, 20f);
			bounds.setPosition(posX, posY);
		}
		
		/**
		 * Collects once for 2 coins, then advances the Coin's own animation; inactive is set when
		 * the Coin's alpha is 0 or below, and Floor.update then removes the coin.
		 */
		void update() {
			if (!collected && Intersector.overlaps(bounds, heroBounds)) {
				collected = true;
				g.playSound(a.coinS);
				g.addCoins(2);
			}
			
			if (collected)
				c.update(delta);
			
			inactive = c.alpha <= 0;
		}
		
		void draw() {
			// Uncollected coins use render and collected ones use draw.
			if (!collected)
				c.render(0, delta);
			else c.draw();
		}
		
	}

}
