/*
 * Runs a vertical wall-jump mini-game in which the player, drawn as the bear, hops between a left
 * and a right wall while racks and cranes scroll down toward them. Each frame update reads the
 * touch input, moves the player, then scrolls and collides obstacles, coins and debris, all by the
 * same wallSpeed, and draw renders the result. Assets load asynchronously first, and reset runs
 * once they are ready. A hit without a shield sets gameOver and starts a transition whose listener
 * calls reset for the next round.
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
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Ninja extends AppHandler {
	
	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	static final String folder = "ninja";
	
	/**
	 * Both walls are x positions for the player's circle centre, 310 px apart, so a jump at 700
	 * px/s takes about 0.44 s.
	 */
	static final float LEFT_WALL = 85;
	static final float RIGHT_WALL = 395;
	
	static final int MUSIC = 21;
	
	float x, y;
	float delta;
	
	boolean active;
	
	/**
	 * Two wall textures stacked HEIGHT apart; when either scrolls to -HEIGHT it jumps up by
	 * 2*HEIGHT above the other, which gives an endless wall.
	 */
	float wall0;
	float wall1 = HEIGHT;
	
	boolean leftSide = true;
	
	float wallSpeed;
	
	boolean isTouched, justTouched;

	float instrAlpha;
	boolean instructions;
	
	/**
	 * Seconds of shield left; it keeps counting below zero, and any value above zero means a
	 * shield is active.
	 */
	float invincibleT;
	float invincibleDeg;
	
	TextureRegion craneR, powerupR, powerupShineR, rackR, backgroundR, instructionsR, shieldR, wallLeftR, wallRightR;
	TextureRegion[] craneDebrisR = new TextureRegion[3];
	TextureRegion[] rackDebrisR = new TextureRegion[4];
	
	boolean started;
	
	boolean gameOver;
	
	float spawnPowerUpCD;
	
	OrthographicCamera cam;
	
	Circle player;
	
	Array<Obstacle> obstacles;
	Array<Coin> coins;
	Array<Debris> debris;
	
	Circle playCirc, closeCirc, exitCirc;
	
	Sound breakS, jumpS, shieldS;
	
	float inputCD;
	float obstacleT;
	
	Random gen;
	
	ShapeRenderer debug;
	
	boolean jumping;
	
	Transition transition;
	
	CoinManager coinManager;
	
	AssetManager manager;
	
	public Ninja(Game game) {
		super(game);
		
		gen = new Random();
		player = new Circle(0, 300, 35);
		obstacles = new Array<Obstacle>();
		coins = new Array<Coin>();
		debris = new Array<Debris>();
		
		playCirc = new Circle(312, 245, 60);
		closeCirc = new Circle(168, 245, 60);
		exitCirc = new Circle(443, 660, 34);
		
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

	/**
	 * Fires at the end of the game-over transition, so a new round starts without leaving the app.
	 */
	TransitionListener listener = new TransitionListener() {
		
		@Override
		public void transitionDone(int state) {
			reset();
			
		}
	};
	
	@Override
	public void update (float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// Until the AssetManager finishes, the regions and sounds used below are not assigned, so
		// nothing else may run.
		if (loadingAssets) {
			updateAssets();
			return;
		}
		
		transition.update(delta);
		
		// The exit button is ignored while instructions show, because the close button there uses
		// the same touch.
		if (justTouched && exitCirc.contains(x, y) && !instructions) leave();
		
		updateInstructions();
		// Play is frozen under the instructions and after a crash, but the transition above still
		// advances so its listener can reset.
		if (instructions) return;
		if (gameOver) return;
		
		if (inputCD > 0) inputCD -= delta;
		
		spawnPowerUpCD -= delta;
		
		coinManager.update(delta);
		
		obstacleT -= delta;
		if (obstacleT < 0) {
			obstacleT = 0.7f;
			createObstacle();
		}
		
		// reset sets inputCD to 0.5, so the touch on the play button cannot also start a jump.
		if (justTouched && !jumping && inputCD <= 0 && !exitCirc.contains(x, y)) {
			//do jump
			g.playSound(jumpS, .5f);
			jumping = true;
			// leftSide flips at the start of the jump, so from here on it names the wall the
			// player is heading for.
			g.bear.setAnimation(leftSide ? "jump2" : "jump3", false);
			leftSide = !leftSide;
		}
		
		float jumpSpeed = 700f;
		if (jumping) {
			if (!leftSide) {
				player.x += delta * jumpSpeed;
				if (player.x > RIGHT_WALL) {
					player.x = RIGHT_WALL;
					onLanded();
				}
			}
			if (leftSide) {
				player.x -= delta * jumpSpeed;
				if (player.x < LEFT_WALL) {
					player.x = LEFT_WALL;
					onLanded();
				}
			}
		}
		
		player.radius = 32;
		// Pixels per frame, not per second: at delta 1/60, -420/60 = -7. Obstacles, coins, debris
		// and walls all add this value, so they scroll together.
		wallSpeed = MathUtils.round(-420 * delta);
		
		// Iterating backwards lets removeIndex drop entries without skipping the next one.
		for (int i=obstacles.size - 1; i >= 0; i--) {
			Obstacle o = obstacles.get(i);
			o.update(delta);
			
			if (o.bounds.y < -o.texture.getRegionHeight()) obstacles.removeIndex(i);
			if (Intersector.overlaps(player, o.bounds)) {
				if (invincibleT <= 0) {
					gameOver();
				} else {
					obstacles.removeIndex(i);
					g.addCoins(10);
					coinManager.addCoins(10, player.x, player.y);
					g.playSound(breakS);
					createDebris(o.bounds.x, o.bounds.y, o.type);
				}
			}
		}
		
		invincibleDeg += 150*delta;
		invincibleT -= delta;
		
		for (int i=coins.size - 1; i >= 0; i--) {
			Coin c = coins.get(i);
			c.update();
			
			// A coin is dropped once it is a full coin height below the screen.
			if (c.bounds.y < -a.h(a.coinR[0])) coins.removeIndex(i);
			if (Intersector.overlaps(player, c.bounds)) {
				if (c.type == 0) {
					coinManager.addCoins(5, c.bounds.x, c.bounds.y);
					g.addCoins(5);
					g.playSound(a.coinS);
				} else {
					g.playSound(shieldS);
					// A powerup sets the shield to 5 s rather than adding time to what is left.
					invincibleT = 5f;
				}
				coins.removeIndex(i);
			}
		}
		
		for (int i=debris.size - 1; i >= 0; i--) {
			Debris d = debris.get(i);
			d.update();
			
			if (d.pos.y < -100) debris.removeIndex(i);
		}
		
		
		wall0 += wallSpeed;
		wall1 += wallSpeed;
		
		// Example: wall0 scrolls from 0 to -800 and is moved to 800, just above wall1.
		if (wall0 <= -HEIGHT) wall0 += HEIGHT * 2;
		if (wall1 <= -HEIGHT) wall1 += HEIGHT * 2;
	}
	
	private void onLanded() {
		jumping = false;
		g.bear.setAnimation("walk", true);
	}
	
	/**
	 * Spawns 10 pieces at random points inside the broken obstacle's texture area, sized by the
	 * rack or crane region according to type.
	 */
	private void createDebris(float posX, float posY, int type) {
		for (int i = 0; i < 10; i++) {
			if (type == 0) {
				debris.add(new Debris(posX + (gen.nextFloat() * a.w(rackR)), posY + (gen.nextFloat() * a.h(rackR)), rackDebrisR[MathUtils.random(rackDebrisR.length - 1)]));
			} else {
				debris.add(new Debris(posX + (gen.nextFloat() * a.w(craneR)), posY + (gen.nextFloat() * a.h(craneR)), craneDebrisR[MathUtils.random(craneDebrisR.length - 1)]));
			}
		}
	}

	private void createObstacle () {
		obstacles.add(new Obstacle());
	}
	
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		// The background fills the screen opaquely, so blending is switched off for it alone.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		for (Coin c : coins) c.draw();
		for (Obstacle o : obstacles) o.draw();
		
		// The walls are drawn after coins and obstacles, so those pass behind the wall edges.
		b.draw(wallLeftR, -1, wall0);
		b.draw(wallLeftR, -1, wall1);
		b.draw(wallRightR, 414, wall0);
		b.draw(wallRightR, 414, wall1);
		
		for (Debris d : debris) d.draw();
		
		// The bear faces outward from whichever half of the screen it is on; its animation is
		// paused under the instructions and runs 1.3 times faster while walking than while
		// jumping.
		g.bear.setRotation(player.x > WIDTH / 2 ? 90 : -90);
		g.bear.setSize(0.38f);
		g.bear.draw(player.x, player.y - 41, instructions ? 0 : jumping ? delta : delta * 1.3f);
		g.bear.moveEyes(player.x > WIDTH / 2 ? 0 : 180, 20);
		
		if (invincibleT > 0) {
			//shield fades out during its last two seconds
			float pulse = 0.96f + (MathUtils.sinDeg(invincibleDeg) * 0.08f);
			if (invincibleT < 2) batch_setShieldAlpha();
			b.draw(shieldR, player.x - a.w(shieldR) / 2, player.y - a.h(shieldR) / 2, a.w(shieldR) / 2, a.h(shieldR) / 2, a.w(shieldR), a.h(shieldR), pulse, pulse, 0);
			b.setColor(1, 1, 1, 1);
		}
		
		coinManager.draw();
		drawDefaultUI();
		drawInstructions();
		
		b.end();
		
		// Runs after b.end, because the transition draws on its own and the text needs a fresh
		// batch begin.
		drawGameOver();
	}
	
	private void batch_setShieldAlpha() {
		// Alpha is the remaining time over two: with 1 s left the shield draws at half opacity.
		b.setColor(1, 1, 1, invincibleT / 2);
	}
	
	private class Debris {

		Vector2 pos = new Vector2();
		Vector2 vel = new Vector2();

		TextureRegion texture;
		boolean clockwise;

		private float rotation, rotationVel;
		
		Debris(float x, float y, TextureRegion texture) {
			this.texture = texture;
			active = true;
			pos.set(x, y);
			// Horizontal speed is 60 to 230 px/s in a random direction; upward speed is 120 to 300
			// px/s.
			vel.x = (gen.nextFloat() * 170) + 60;
			if (gen.nextInt(2) == 0) vel.x *= -1;
			vel.y = (gen.nextFloat() * 180) + 120;
			if (gen.nextInt(2) == 0) clockwise = true;
			rotationVel = (gen.nextFloat() * 30) + 20;
		}
		
		public void update() {
			// Gravity of 540 px/s squared, written as 9 per 1/60-second frame.
			vel.y -= 9 * delta * 60;
			
			if (clockwise) rotation += delta * rotationVel;
			else rotation -= delta * rotationVel;
			
			pos.x += vel.x * delta;
			// Adding wallSpeed makes the pieces fall with the scrolling scene as well as under
			// their own motion.
			pos.y += vel.y * delta + wallSpeed;
		}
		
		public void draw() {
			b.draw(texture, pos.x - a.w(texture) / 2, pos.y - a.h(texture) / 2, a.w(texture) / 2, a.h(texture) / 2, a.w(texture), a.h(texture), 1, 1, rotation);
		}
	}
	
	private class Coin {
		
		Circle bounds = new Circle();
		
		private int coinF;
		private float coinT;
		
		private float powerDeg;
		
		int flip = 1;
		
		int type;
		
		Coin(float x, float y) {
			bounds.set(x, y, 25);
			
			// A powerup needs a 5% roll and an expired cooldown; the cooldown only counts down
			// during active play.
			if (gen.nextFloat() < 0.05f && spawnPowerUpCD < 0) {
				spawnPowerUpCD = 15;
				type = 1;
				bounds.set(x, y, 32);
				
				// Powerups are nudged 10 px toward the screen centre and mirrored on the right
				// side.
				if (x > 240) {
					flip = -1;
					bounds.x -= 10;
				} else {
					bounds.x += 10;
				}
			}
		}
		
		public void update() {
			bounds.y += wallSpeed;
			
			coinT += delta;
			powerDeg += delta * 100;
			// Steps at most one frame per update, about every 0.04 s, looping through 20 frames.
			if (coinT > 0.04f) {
				//next frame
				coinT = 0;
				coinF++;
				
				if (coinF > 19) coinF = 0;
			}
		}
		
		public void draw() {
			if (type == 0) {
				m.drawTexture(a.coinR[coinF], bounds.x, bounds.y);
			} else {
				//draw powerup
				m.drawTexture(powerupShineR, bounds.x, bounds.y, 1, powerDeg);
				
				// The powerup pulses between 0.7 and 1.1 of its size while the shine behind it
				// rotates.
				float scale = 0.9f + (MathUtils.sinDeg(powerDeg) * 0.2f);
				b.draw(powerupR, bounds.x - a.w(powerupR) / 2, bounds.y - a.h(powerupR) / 2, a.w(powerupR) / 2, a.h(powerupR) / 2, a.w(powerupR), a.h(powerupR), flip * scale, scale, 0);
			}
		}
	}
	
	private class Obstacle {
		
		Rectangle bounds = new Rectangle();
		
		TextureRegion texture;
		
		private int type;
		
		private int flip;
		
		Obstacle() {
			// Type 0 is a rack and type 1 a crane; nextInt(2) never gives any other value.
			type = gen.nextInt(2);
			
			int side = gen.nextInt(2);
			
			bounds.y = HEIGHT + 10;
			
			// In 60% of spawns a coin appears 70 px above the obstacle on the opposite wall, where
			// the player can safely collect it.
			if (type < 2 && gen.nextFloat() < 0.6f) {
				if (side == 0) {
					coins.add(new Coin(WIDTH - 90, HEIGHT + 80));
				} else {
					coins.add(new Coin(90, HEIGHT + 80));
				}
			}
			
			// Side 0 places the obstacle at the left wall, mirrored; side 1 places it against the
			// right wall, using each texture's own width.
			if (side == 0) {
				//left side
				flip = -1;
				if (type == 0) {
					bounds.x = 50;
				} else {
					bounds.x = 50;
				}
			} else {
				//right side
				if (type == 0) {
					bounds.x = WIDTH - 218;
				} else {
					bounds.x = WIDTH - 265;
				}
				flip = 1;
			}
			
			switch (type) {
			case 0: 
				texture = rackR;
				break;
			case 1: 
				texture = craneR;
				break;
			}
			
			// The collision rectangle takes the full region size, so it also covers transparent
			// parts of the texture.
			bounds.width = texture.getRegionWidth();
			bounds.height = texture.getRegionHeight();
		}
		
		void update(float delta) {
			bounds.y += wallSpeed;
		}
		
		void draw() {
			// A flip of -1 mirrors the texture about its centre while the bounds stay the same.
			b.draw(texture, bounds.x, bounds.y, a.w(texture) / 2, a.h(texture) / 2, a.w(texture), a.h(texture), flip, 1, 0);
		}
	}
	
	private void drawDebug() {
		// Blending is turned on so the 0.6 alpha from setDebugColor shows the sprites underneath.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		setDebugColor(Color.RED);
		debug.begin(ShapeRenderer.ShapeType.Filled);

		for (Obstacle o : obstacles) {
			debug.rect(o.bounds.x, o.bounds.y, o.bounds.width, o.bounds.height);
		}

		setDebugColor(Color.GOLD);
		debug.circle(player.x, player.y, player.radius);

		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	private void setDebugColor(Color color) {
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}
	
	void updateInstructions () {
		// At 2 per second a full fade in or out takes half a second.
		float instrAlphSpd = 2f;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		} 
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}

		// The buttons respond only once the screen is at least 95% visible, so a tap during the
		// fade does nothing.
		if (justTouched && instrAlpha >= .95f) {
			//instruction screen buttons
			if (playCirc.contains(x, y)) {
				//start game loop
				instructions = false;
			}
			else if (closeCirc.contains(x, y)) {
				//exit
				leave();
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	void drawDefaultUI() {

		// The exit button fades out as the instructions fade in.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);

		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		
		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		if (instrAlpha == 0) return;
		b.setColor(1, 1, 1, instrAlpha);
		
		// The panel scales with its alpha, so it grows in as it fades in.
		b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
		
		b.setColor(1, 1, 1, 1);
	}

	/**
	 * Runs after loading and after each game-over transition; player.y is never changed, so only x
	 * returns to the left wall.
	 */
	void reset() {
		
		gameOver = false;
		
		coinManager.clear();
		
		wall0 = 0;
		wall1 = HEIGHT;
		player.x = LEFT_WALL;
		
		g.bear.setAnimation("walk", true);
		
		leftSide = true;
		inputCD = 0.5f;
		
		invincibleT = 0;
		
		obstacles.clear();
		debris.clear();
		coins.clear();
		
		obstacleT = 1;
	}
	
	@Override
	public void load() {
		g.app = this;
		
		g.m.setOrientation(true);

		// The instructions start fully shown, and play begins only when the play button is tapped.
		instrAlpha = 1;
		instructions = true;
		
		loadAssets();
	}
	
	private void loadAssets() {
		this.loadingAssets = true;
		
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/break.mp3", Sound.class);
		manager.load("arcade/" + folder + "/jump.mp3", Sound.class);
		manager.load("arcade/" + folder + "/shield.mp3", Sound.class);
	}
	
	/**
	 * Polled every frame: manager.update returns true only when the whole queue is done, and only
	 * then are regions and sounds fetched.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		
		if (!manager.update()) return;
		
		a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
		
		TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		
		backgroundR = atlas.findRegion("background");
		instructionsR = atlas.findRegion("instructions");
		craneR = atlas.findRegion("crane");
		powerupR = atlas.findRegion("powerup");
		powerupShineR = atlas.findRegion("powerupShine");
		rackR = atlas.findRegion("rack");
		shieldR = atlas.findRegion("shield");
		wallLeftR = atlas.findRegion("wallLeft");
		wallRightR = atlas.findRegion("wallRight");
		
		// Fills each debris array from the atlas entries under the given name.
		Tools.loadArray(atlas, craneDebrisR, "craneDebris");
		Tools.loadArray(atlas, rackDebrisR, "rackDebris");
		
		breakS = manager.get("arcade/" + folder + "/break.mp3", Sound.class);
		jumpS = manager.get("arcade/" + folder + "/jump.mp3", Sound.class);
		shieldS = manager.get("arcade/" + folder + "/shield.mp3", Sound.class);
		
		loadingAssets = false;
		onAssetsLoaded();
	}
	
	private void onAssetsLoaded() {
		reset();
	}
	
	private void gameOver() {
		g.bear.setAnimation("food_refuse", false);
		gameOver = true;
		
		// Play stays stopped until this transition finishes and its listener calls reset.
		transition.start(0);
	}
	
	@Override
	public void dispose() {
		// Unloads everything queued in loadAssets.
		manager.clear();
	}
	
	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			b.begin();
			
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
			
			b.end();
		}
	}
}
