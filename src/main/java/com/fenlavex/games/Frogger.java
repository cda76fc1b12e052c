/*
 * Runs an endless, vertically scrolling frog-crossing minigame inside the host Game. load() queues
 * assets, and update() polls the AssetManager until loading finishes; then reset() builds the
 * starting terrain and gestures begin driving jump(). Each frame, update() lowers worldY to scroll
 * the world, moves the frog and any platform it rides, and updates terrain rows, lane objects and
 * coins, dropping those that scroll below the screen. Removing the last row of a section creates a
 * new section above, so the course keeps extending. A crash, a drowning or falling off the bottom
 * calls gameOver(), which starts a transition whose listener calls reset() again.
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
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Frogger extends AppHandler {
	
	/**
	 * Virtual screen size in pixels; the camera and all layout below use these coordinates.
	 */
	static final int WIDTH = 480, HEIGHT = 800;
	
	TextureRegion backgroundR, instructionsR, waveR, stockR, stripesR, sidewalkR, trainTrackR, grassWaterR, waterGrassR, waterR, roadR, roadWaterR;
	TextureRegion waterRoadR;Random gen = new Random();
	TextureRegion[] grassR = new TextureRegion[2], carR = new TextureRegion[6], mowerR = new TextureRegion[3], trainR = new TextureRegion[2];
	TextureRegion[] leafR = new TextureRegion[3], frogR = new TextureRegion[3];
	Sound carS, mowerS, splashS, runOverS, jumpS[] = new Sound[3];
	/**
	 * Id returned by the looping mower sound, or -1 when no loop is playing; update() starts a
	 * loop only while it is -1.
	 */
	long mowerSound = -1;
	float checkNoiseyObjectsT, honkCD;
	/**
	 * worldY is added to every world y when drawing and only ever decreases. yToMove is forward
	 * scroll still to apply. yToRecover counts pixels already auto-scrolled or stepped back since
	 * the last forward jump, and that amount is subtracted from the next forward scroll.
	 */
	int frogFrame, yToRecover, yToMove, worldY;
	/**
	 * Directions and terrain types are separate sets of constants that reuse the values 0 to 3.
	 */
	static final int FORWARD = 0, LEFT = 1, RIGHT = 2, BACK = 3, GRASS = 0, WATER = 1, ROAD = 2, TRAIN = 3;
	boolean mowerOnScreen, carOnScreen, instructions, lastTextureSideWalk, started, performedGesture, gameOver, moving, isTouched, justTouched;
	/**
	 * queueJump holds a direction requested mid-hop, or -1 for none.
	 */
	int nextPosX, lastTerrainType, queueJump;
	/**
	 * dstToMove is what remains of the current 60-pixel hop. xToLandOn is a column x to slide to,
	 * with 0 meaning none; no column target is ever 0.
	 */
	float xToLandOn, rotation, targetRotation, nextPosY, delta, instrAlpha, moveAcc, frogScale, frogFrameT, dstToMove, x, y;
	boolean waterObjectDirection, drowned, runOver;
	/**
	 * Touch areas for the instruction screen's play and close buttons and for the exit button, in
	 * camera coordinates.
	 */
	Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60), exitCirc = new Circle(443, 660, 34);
	Array<Terrain> terrain = new Array<Terrain>();
	Array<Object> objects = new Array<Object>();
	Array<FroggerCoin> coins = new Array<FroggerCoin>();
	Circle frogBounds = new Circle();
	/**
	 * Water object the frog is standing on; its last per-frame displacement is added to the frog's
	 * x.
	 */
	Object frogFloater;
	static final String folder = "frogger";
	static final int MUSIC = 9;
	/**
	 * The only transition started here is the game-over one, so finishing it always restarts the
	 * round.
	 */
	TransitionListener listener = new TransitionListener(){
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter(){
		@Override
		public boolean pan(float x, float y, float deltaX, float deltaY) {
			if (!started || performedGesture) return false;
			if (deltaX/Tools.Sx < -20f && frogBounds.x > 60){
				performedGesture = true;
				jump(LEFT);
			} else if (deltaX/Tools.Sx > 20 && frogBounds.x < WIDTH-60){
				performedGesture = true;
				jump(RIGHT);
			}
			else {
				if (-deltaY/Tools.Sy > 20){
					performedGesture = true;
					jump(FORWARD);
				} else if (-deltaY/Tools.Sy < -20){
					performedGesture = true;
					jump(BACK);
				}
			}
			return false;
		}
		@Override
		public boolean tap(float x, float y, int count, int button) {
			// && binds tighter than ||, so a tap is ignored before the start, or while the frog
			// rides a platform that has carried it past a side of the screen.
			if (!started || (frogBounds.x < 0 || frogBounds.x > WIDTH) && frogFloater != null) return false;
			jump(FORWARD);
			return false;
		}
	};
	int direction;
	OrthographicCamera cam = new OrthographicCamera();
	{
		// y-up camera with the origin at the bottom-left.
		cam.setToOrtho(false, WIDTH, HEIGHT);
	}
	ShapeRenderer debug = new ShapeRenderer();
	AssetManager manager = new AssetManager();
	{
		frogBounds.radius = 20;
	}
	GestureDetector detector = new GestureDetector(adapter);
	Transition transition;
	/**
	 * Smoke and grass effects are loaded once and pooled; the pool arguments are initial capacity
	 * and maximum size.
	 */
	public Frogger(Game g) {
		super(g);
		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		ParticleEffect carE = new ParticleEffect();
		carE.load(Gdx.files.internal("particles/carSmoke"), Gdx.files.internal("particles"));
		carSmokePool = new ParticleEffectPool(carE, 5, 15);
		ParticleEffect trainE = new ParticleEffect();
		trainE.load(Gdx.files.internal("particles/froggerTrainSmoke"), Gdx.files.internal("particles"));
		trainSmokePool = new ParticleEffectPool(trainE, 1, 4);
		ParticleEffect grassE = new ParticleEffect();
		grassE.load(Gdx.files.internal("particles/froggerGrass"), Gdx.files.internal("particles"));
		grassPool = new ParticleEffectPool(grassE, 5, 15);
	}
	
	/**
	 * A request made during a hop replaces any earlier queued one and runs when the hop ends.
	 * Sideways jumps are refused at x 60 and 420 so the frog stays on the columns. Forward and
	 * back jumps drop the platform, and when a jump leaves water for land, the frog is also
	 * steered onto the nearest column.
	 */
	void jump(int d){
		if (moving) {
			queueJump = d;
			return;
		}
		if (d == RIGHT && frogBounds.x >= WIDTH-60 || d == LEFT && frogBounds.x <= 60) return;
		direction = d;
		setTargetRotation();
		frogFrame = 2;
		dstToMove = 60;
		frogFrameT = 0;
		moving = true;
		if (d == FORWARD){
			yToMove += 60 - yToRecover;
			frogFloater = null;
			yToRecover = 0;
			// Checks whether the current row is water and the row 60 above is not; only then is a
			// landing column picked.
			if (inWater(frogBounds.y) && !inWater(frogBounds.y + 60)) getClosestLandX();
		} else if (d == BACK){
			yToRecover += 60;
			frogFloater = null;
			if (inWater(frogBounds.y) && !inWater(frogBounds.y - 60)) getClosestLandX();
		}
		g.playSound(jumpS[MathUtils.random(2)], 1f);
	}
	/**
	 * Chooses the facing angle that needs at most a 90 degree turn. For example, facing left at
	 * -270 and then jumping forward targets -360, not 0, which updateRotation later folds back to
	 * 0.
	 */
	void setTargetRotation(){
		switch (direction){
		case FORWARD:
			if (rotation == -270) targetRotation = -360;
			else if (rotation == 270) targetRotation = 360;
			else targetRotation = 0;
			break;
		case LEFT:
			// Empty statement: already facing left, so the target is left unchanged.
			if (rotation == -270 || rotation == 90) ; // already facing left
			else if (rotation == -180) targetRotation = -270;
			else targetRotation = 90;
			break;
		case RIGHT:
			if (rotation == 270 || rotation == -90) ; // already facing right
			else if (rotation == 180) targetRotation = 270;
			else targetRotation = -90;
			break;
		case BACK:
			if (rotation == -90) targetRotation = -180;
			else targetRotation = 180;
			break;
		}
	}
	/**
	 * Turns at 900 degrees per second and clamps at the target; at 60 fps a 90 degree turn takes 6
	 * frames. Reaching plus or minus 360 resets both angles to 0, so the angle stays within -270
	 * to 270.
	 */
	void updateRotation(){
		if (rotation < targetRotation) {
			rotation += 900*delta;
			if (rotation > targetRotation){
				rotation = targetRotation;
				if (rotation == 360) {
					targetRotation = rotation = 0;
				}
			}
		} else if (rotation > targetRotation) {
			rotation -= 900*delta;
			if (rotation < targetRotation){
				rotation = targetRotation;
				if (rotation == -360){
					targetRotation = rotation = 0;
				}
			}
		}
	}
	/**
	 * Scans the columns 60, 120 and so on up to 420 for the one nearest the frog. For example, x
	 * 137 gives 120.
	 */
	void getClosestLandX(){
		float closest = 999, closestDst = 999;
		for (int x = 60; x <= WIDTH - 60; x += 60){
			if (Math.abs(frogBounds.x - x) < closestDst){
				closest = x;
				closestDst = Math.abs(frogBounds.x - x);
			}
		}
		xToLandOn = closest;
	}
	/**
	 * Fades the instructions at 2 per second. The buttons react only above 0.95 alpha, so taps
	 * during a fade are ignored.
	 */
	void updateInstructions(){
		float instrAlphSpd = 2f;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta*instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0){
			instrAlpha -= delta*instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
		if (justTouched && instrAlpha >= 0.95f){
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
		Gdx.input.setInputProcessor(null);
		mowerS.stop();
		mowerSound = -1;
	}
	/**
	 * Restores every round variable, puts the frog at (240, 150) and rebuilds terrain from
	 * nextPosY 0. The honk countdown gets a fresh 3 to 7 second delay.
	 */
	void reset(){
		gameOver = false;
		terrain.clear();
		objects.clear();
		moving = started = drowned = false;
		frogScale = 1;
		mowerSound = -1;
		lastTextureSideWalk = false;
		frogFloater = null;
		dstToMove = 0;
		runOver = false;
		direction = FORWARD;
		coins.clear();
		frogBounds.x = 240;
		performedGesture = false;
		queueJump = -1;
		frogBounds.y = 150;
		honkCD = MathUtils.random(3f, 7f);
		frogFrame = 0;
		xToLandOn = 0;
		yToMove = 0;
		targetRotation = 0;
		rotation = 0;
		nextPosY = 0;
		yToRecover = 0;
		worldY = 0;
		moveAcc = 0;
		createInitialTerrain();
	}
	private void createInitialTerrain() {
		for (int i = 0; i < 7; i ++){
			createTerrainSection();
		}
	}
	/**
	 * The first section is grass. Later sections pick grass, water or road, retrying until the
	 * type differs from the previous one; train is never picked as a section type. A length of 1
	 * to 3 yields length+1 rows: row 0 is the entry row, and the final row is flagged so that
	 * removing it spawns the next section.
	 */
	private void createTerrainSection() {
		int type = GRASS;
		if (terrain.size > 0){
			type = MathUtils.random(2);
			while (type == lastTerrainType) type = MathUtils.random(2);
		}
		int length = MathUtils.random(1,3);
		for (int j = 0; j < length + 1; j++) {
			terrain.add(new Terrain(type, j, j == length));
		}
	}
	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		if (loadingAssets) updateAssets();
		else 
		{
			if (!gameOver) updateRotation();
			transition.update(delta);
			if (!gameOver && !instructions && started){
				// Auto-scroll adds 1 pixel each time the accumulator passes 1, which is about 8
				// pixels per second.
				moveAcc += 8*delta;
				if (moveAcc > 1){
					moveAcc = 0;
					yToRecover++;
					worldY--;
				}
				if (yToMove > 0){
					// Pending forward scroll is applied at up to 4 pixels per frame; a negative
					// yToMove is left unconsumed.
					if (yToMove >= 4){
						worldY -= 4;
						yToMove -= 4;
					} else {
						worldY--;
						yToMove--;
					}
				}
				// The frog dies once its screen y drops 20 pixels below the bottom edge.
				if (frogBounds.y + worldY < -20) gameOver();
				checkNoiseyObjectsT -= delta;
				// Checks for on-screen cars and mowers once a second; the mower loop starts only
				// if sound is on and stops as soon as no mower is visible.
				if (checkNoiseyObjectsT < 0){
					checkNoiseyObjectsT = 1;
					carOnScreen = itemOnScreen(ROAD);
					mowerOnScreen = itemOnScreen(GRASS);
					if (mowerOnScreen && g.soundOn && mowerSound == -1) mowerSound = mowerS.loop(0.2f);
					if (!mowerOnScreen) {
						mowerS.stop();
						mowerSound = -1;
					}
				}
				if (carOnScreen) {
					honkCD -= delta;
					if (honkCD < 0){
						honkCD = MathUtils.random(4f, 12f);
						g.playSound(carS, 1f);
					}
				}
				if (frogFloater != null) frogBounds.x += frogFloater.actualSpd;
				moveFrog();
				// Loops run backwards so removeIndex does not skip the next element; -140 places
				// anything removed fully below the screen.
				for (int i = terrain.size-1; i >= 0; i--){
					Terrain t = terrain.get(i);
					t.update();
					if (t.posY + worldY < -140){
						terrain.removeIndex(i);
						if (t.lastSegment) createTerrainSection();
					}
				}
				for (int i = objects.size-1; i >= 0; i--){
					Object o = objects.get(i);
					o.update();
					if (o.bounds.y + worldY < -140){
						// Returns the object's effect to its pool before the object is dropped.
						o.freeParticle();
						objects.removeIndex(i);
					}
				}
				for (int i = coins.size-1; i >= 0; i--){
					FroggerCoin c = coins.get(i);
					c.update();
					if (c.collected || c.bounds.y + worldY < -140) coins.removeIndex(i);
				}
			}
			// The shrink and swell animations sit outside the game-over check, so they keep
			// playing during the transition.
			if (drowned) {
				frogScale -= 2*delta;
				if (frogScale < 0) frogScale = 0;
			}
			if (runOver){
				frogScale += 2.5f * delta;
				if (frogScale > 1.4f) frogScale = 1.4f;
			}
			// The first touch after the instructions close starts the round.
			if (!gameOver && !instructions && !started){
				if (justTouched) started = true;
			}
			if (performedGesture){
				if (justTouched)performedGesture = false;
			}
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}
			updateInstructions();
		}
	}
	boolean itemOnScreen(int type){
		for (Object o : objects){
			if (o.type == type && o.bounds.y + worldY > 0 && o.bounds.y + worldY < HEIGHT){
				return true;
			}
		}
		return false;
	}
	/**
	 * A queued jump fires only between hops. The landing frame fades back from 2 to 0 in 0.1
	 * second steps, and the frog travels at 250 pixels per second.
	 */
	void moveFrog(){
		if (!moving && queueJump > -1) {
			jump(queueJump);
			queueJump = -1;
		}
		frogFrameT += delta;
		if (frogFrame > 0 && frogFrameT > 0.1f) {
			frogFrame--;
			frogFrameT = 0;
		}
		if (moving){
			float spd = delta*250;
			float remainder = 0;
			// On the last frame, the overshoot is subtracted from the step so the hop totals
			// exactly 60. For example, 3 left at a speed of 4 moves 3. Landing in water with no
			// platform rectangle under the frog's centre drowns it.
			if (dstToMove - spd <= 0){
				moving = false;
				remainder = spd - dstToMove;
				boolean inWater = inWater(frogBounds.y);
				frogFloater = null;
				if (inWater){
					for (Object o : objects){
						if (o.type == WATER){
							if (o.bounds.contains(frogBounds.x, frogBounds.y)) {
								frogFloater = o;
								break;
							}
						}
					}
					if (frogFloater == null) {
						drowned = true;
						g.playSound(splashS, 1f);
						gameOver();
					}
				}
			}
			// Slides toward the landing column at hop speed, snapping onto it and clearing the
			// target once reached or passed.
			if (xToLandOn > 0){
				if (frogBounds.x < xToLandOn){
					frogBounds.x += spd;
					if (frogBounds.x >= xToLandOn) {
						frogBounds.x = xToLandOn;
						xToLandOn = 0;
					}
				} else if (frogBounds.x > xToLandOn){
					frogBounds.x -= spd;
					if (frogBounds.x <= xToLandOn) {
						frogBounds.x = xToLandOn;
						xToLandOn = 0;
					}
				}
			}
			dstToMove -= spd;
			switch (direction){
			case FORWARD: frogBounds.y += spd - remainder; break;
			case LEFT: frogBounds.x -= spd - remainder; break;
			case RIGHT: frogBounds.x += spd - remainder; break;
			case BACK: frogBounds.y -= spd - remainder; break;
			}
		}
	}
	/**
	 * Only full 120-pixel water rows count, not the 60-pixel shore strips, and a y exactly on a
	 * row edge is not treated as water.
	 */
	boolean inWater(float landY){
		for (Terrain t : terrain){
			if (t.texture == waterR && landY > t.posY && landY < t.posY + 120){
				return true;
			}
		}
		
		return false;
	}
	@Override
	public void load(){
		g.app = this;
		g.m.setOrientation(true);
		instrAlpha = 1;
		instructions = true;
		loadAssets();
	}
	private void loadAssets(){
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music"+MUSIC+".mp3", Music.class);
		manager.load("arcade/"+folder+"/items.atlas", TextureAtlas.class);
		manager.load("arcade/"+folder+"/terrain.png", Texture.class);
		manager.load("arcade/"+folder+"/frogger_car.mp3", Sound.class);
		manager.load("arcade/"+folder+"/frogger_mower.ogg", Sound.class);
		manager.load("arcade/"+folder+"/splash.mp3", Sound.class);
		manager.load("arcade/"+folder+"/runOver.mp3", Sound.class);
		for (int i = 0; i < 3; i++) 
			manager.load("arcade/"+folder+"/jump"+i+".mp3", Sound.class);
	}
	/**
	 * manager.update() returns true once everything is loaded. The terrain sheet is then cut into
	 * 480x120 full rows and 480x60 strips by pixel rectangle, and gestures are connected only
	 * after reset(), so no jump can run before terrain exists.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()){
			a.setMusic(manager.get("music/music"+MUSIC+".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/"+folder+"/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			waveR = atlas.findRegion("wave");
			stockR = atlas.findRegion("stock");
			stripesR = atlas.findRegion("stripes");
			Tools.loadArray(atlas, leafR, "leaf");
			Tools.loadArray(atlas, mowerR, "mower");
			Tools.loadArray(atlas, trainR, "train");
			Tools.loadArray(atlas, carR, "car");
			Tools.loadArray(atlas, frogR, "frog");
			Texture terrainT = manager.get("arcade/"+folder+"/terrain.png", Texture.class);
			grassR[0] = new TextureRegion(terrainT, 0, 0, 480, 120);
			grassR[1] = new TextureRegion(terrainT, 544, 0, 480, 120);
			waterR = new TextureRegion(terrainT, 0, 137, 480, 120);
			roadR = new TextureRegion(terrainT, 544, 137, 480, 120);
			sidewalkR = new TextureRegion(terrainT, 544, 277, 480, 60);
			trainTrackR = new TextureRegion(terrainT, 0, 277, 480, 60);
			roadWaterR = new TextureRegion(terrainT, 0, 357, 480, 60);
			waterRoadR = new TextureRegion(terrainT, 0, 427, 480, 60);
			grassWaterR = new TextureRegion(terrainT, 544, 357, 480, 60);
			waterGrassR = new TextureRegion(terrainT, 544, 427, 480, 60);
			carS = manager.get("arcade/"+folder+"/frogger_car.mp3", Sound.class);
			mowerS = manager.get("arcade/"+folder+"/frogger_mower.ogg", Sound.class);
			splashS = manager.get("arcade/"+folder+"/splash.mp3", Sound.class);
			runOverS = manager.get("arcade/"+folder+"/runOver.mp3", Sound.class);
			for (int i = 0; i < 3; i++) 
				jumpS[i] = manager.get("arcade/"+folder+"/jump"+i+".mp3", Sound.class);
			loadingAssets = false;
			reset();
			Gdx.input.setInputProcessor(detector);
		}
	}
	/**
	 * Stops the mower loop here because update() stops checking sounds once gameOver is set.
	 */
	private void gameOver() {
		gameOver = true;
		transition.start(0);
		mowerS.stop();
		mowerSound = -1;
	}
	@Override
	public void dispose() {
		Gdx.input.setInputProcessor(null);
		mowerS.stop();
		mowerSound = -1;
		manager.clear();
	}
	
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		for (Terrain t : terrain) {
			if (t.type != GRASS) b.disableBlending();
			t.draw();
			if (t.type != GRASS) b.enableBlending();
		}
		for (FroggerCoin c : coins) c.draw();
		for (Terrain t : terrain) t.drawObjects();
		for (Object o : objects) o.drawBelow();
		drawFrog();
		for (Object o : objects) o.drawOnTop();
		g.renderFlyingCoins(worldY);
		drawDefaultUI();
		drawInstructions();
		b.end();
		drawGameOver();
	}
	private void drawFrog() {
		// dstToMove runs from 60 down to 0 during a hop, so the sine rises from 0 to a peak at the
		// midpoint, giving a scale of 1.1 there. The origin at 52 matches the -52 y offset, so the
		// sprite turns about the frog's position, and a drowning frog spins as it shrinks.
		float jumpGrow = (MathUtils.sinDeg((dstToMove/60)*180)*0.2f);
		float floatOffsetY = 0;
		if (frogFloater != null) floatOffsetY = frogFloater.offset;
		b.draw(frogR[frogFrame], frogBounds.x - a.w(frogR[0])/2, frogBounds.y + worldY - 52 + floatOffsetY,
				a.w(frogR[0])/2, 52, a.w(frogR[0]), a.h(frogR[0]), (0.9f+jumpGrow)*frogScale, (0.9f+jumpGrow)*frogScale, rotation + (drowned ? frogScale*360 : 0));
	}
	private void drawGameOver() {
		transition.draw();
		if (gameOver){
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);
			b.end();
		}
	}
	/**
	 * Land lanes get objects only once at least 4 rows exist, so the first rows stay clear; water
	 * lanes always get platforms. The water flag flips on every call, so the two lanes of one
	 * water row move in opposite directions.
	 */
	void createObjects(int type, float posY){
		if (terrain.size >= 4 || type == WATER) {
			boolean moveRight = MathUtils.randomBoolean();
			if (type == WATER) moveRight = waterObjectDirection;
			waterObjectDirection = !waterObjectDirection;
			float speed = MathUtils.random(60f, 100f);
			int maxObjects = 3, minObjects = 0;
			if (type == WATER) {
				maxObjects = 5;
				minObjects = 2;
			}
			if (type == ROAD) speed = MathUtils.random(70f, 130f);
			else if (type == TRAIN) {
				speed = MathUtils.random(120f, 160f);
				maxObjects = 1;
			}
			// Right-moving lanes start between x -120 and 20, left-moving lanes between 420 and
			// 490. Placement stops once the next spot passes 320 or drops below 0.
			if (moveRight) nextPosX = MathUtils.random(-120, 20);
			else nextPosX = MathUtils.random(WIDTH-60, WIDTH+10);
			for (int i = 0; i < MathUtils.random(minObjects, maxObjects); i++) {
				if (moveRight && nextPosX > WIDTH/3*2 || !moveRight && nextPosX < 0) break;
				objects.add(new Object(type, posY, moveRight, speed));
			}
			// Each grass or road lane gets one coin on a random column from 60 to 420, at the
			// lane's vertical centre.
			if (type == GRASS || type == ROAD) coins.add(new FroggerCoin(MathUtils.random(1, 7)*60, 30+posY));
		}
	}
	void drawDefaultUI(){
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}
	void drawInstructions(){
		if (instrAlpha == 0) return;
		b.setColor(1, 1, 1, instrAlpha);
		b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2,
				a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
		b.setColor(1, 1, 1, 1);
	}
	/**
	 * A coin is collected on overlap with the frog's circle; it grants 7 coins and spawns 7 flying
	 * coin sprites, and the update loop then removes it.
	 */
	class FroggerCoin {
		Circle bounds = new Circle();
		boolean collected;
		FroggerCoin(float posX, float posY){
			bounds.set(posX, posY, 25);
		}
		void update(){
			if (Intersector.overlaps(bounds, frogBounds)) {
				collected = true;
				g.addCoins(7);
				g.playSound(a.coinS);
				for (int i = 0; i < 7; i++) g.coinArray.add(new Coin(g, bounds.x, bounds.y, 0.8f, true));
			}
		}
		void draw(){
			m.drawTexture(a.coinR[0], bounds.x, bounds.y + worldY, false, false, 1, 0);
		}
	}
	/**
	 * Draws the frog, object and coin collision shapes in translucent yellow, with the same worldY
	 * and float offsets used for drawing.
	 */
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0,0,WIDTH,HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.5f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.circle(frogBounds.x, frogBounds.y + worldY, frogBounds.radius);
		for (Object o : objects) debug.rect(o.bounds.x, o.bounds.y + worldY + o.offset, o.bounds.width, o.bounds.height);
		for (FroggerCoin coin : coins) debug.circle(coin.bounds.x, coin.bounds.y + worldY, coin.bounds.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	/**
	 * One terrain row at posY, taken from nextPosY. Row 0 of a section may be a 60-pixel shore or
	 * sidewalk strip that depends on the previous type; other rows are 120 pixels with two
	 * 60-pixel lanes, and building a row fills those lanes with objects.
	 */
	class Terrain {
		int type, segment, flipX = 1, flipY = 1;
		float posY, wave0X, wave1X = WIDTH, trainY = -1, waterDeg;
		TextureRegion texture;
		boolean drawStripes, lastSegment;
		Terrain(int type, int segment, boolean lastSegment) {
			this.type = type;
			this.segment = segment;
			this.lastSegment = lastSegment;
			posY = nextPosY;
			switch (type){
			case GRASS:
				if (segment == 0 && lastTerrainType != GRASS){
					if (lastTerrainType == WATER)  {
						texture = waterGrassR;
					} else if (lastTerrainType == ROAD) {
						texture = sidewalkR;
					}
				} else {
					texture = grassR[MathUtils.random(1)];
					flipX = MathUtils.randomBoolean() ? 1 : -1;
					if (segment > 0) {
						createObjects(GRASS, posY);
						if (MathUtils.randomBoolean(0.2f)) {
							// 20% of inner grass rows turn their upper lane into a train track
							// instead of a mower lane.
							trainY = posY + 60;
							createObjects(TRAIN, posY + 60);
						} else createObjects(GRASS, posY + 60);
					}
				}
				break;
			case WATER:
				if (segment == 0 && lastTerrainType != WATER){
					if (lastTerrainType == GRASS) {
						texture = grassWaterR;
					} else if (lastTerrainType == ROAD) {
						texture = roadWaterR;
					}
				} else {
					texture = waterR;
					if (segment > 0) {
						createObjects(WATER, posY);
						createObjects(WATER, posY + 60);
					}
				}
				break;
			case ROAD:
				if (segment == 0){
					if (lastTerrainType == WATER) {
						texture = waterRoadR;
						drawStripes = true;
					} else {
						texture = sidewalkR;
						// A road row right after a sidewalk skips its lower stripe, and later road
						// rows draw both.
						lastTextureSideWalk = true;
					}
				} else {
					if (!lastTextureSideWalk) drawStripes = true;
					lastTextureSideWalk = false;
					texture = roadR;
					flipX = MathUtils.randomBoolean() ? 1 : -1;
					createObjects(ROAD, posY);
					// The top lane of a road section's last row gets no cars.
					if (!lastSegment) createObjects(ROAD, posY + 60);
				}
				break;
			}
			// Advances the next row's base by this texture's height, either 60 or 120.
			nextPosY += texture.getRegionHeight();
			lastTerrainType = type;
		}
		public void drawObjects(){
			// Three wave lines at heights 10, 50 and 100 bob with different sine phases. Each line
			// is drawn twice, 480 apart, so the scrolling wraps without a gap.
			if (texture == waterR){
				float waterOffset = MathUtils.sinDeg(waterDeg)*5;
				b.draw(waveR, wave0X + waterOffset*0.4f, posY + worldY + waterOffset + 10);
				b.draw(waveR, wave1X + waterOffset*0.4f, posY + worldY + waterOffset + 10);
				waterOffset = MathUtils.sinDeg(waterDeg*0.5f + 90)*5;
				b.draw(waveR, wave0X + waterOffset*0.4f, posY + worldY + waterOffset + 50);
				b.draw(waveR, wave1X + waterOffset*0.4f, posY + worldY + waterOffset + 50);
				waterOffset = MathUtils.sinDeg(waterDeg-45)*5;
				b.draw(waveR, wave0X + waterOffset*0.4f, posY + worldY + waterOffset + 100);
				b.draw(waveR, wave1X + waterOffset*0.4f, posY + worldY + waterOffset + 100);
			}
			if (texture == roadR){
				if (drawStripes) b.draw(stripesR, 30, posY + worldY);
				b.draw(stripesR, 30, posY + worldY + 60);
			}
		}
		void update(){
			waterDeg += delta*100;
			wave0X -= delta*20;
			wave1X -= delta*20;
			// Shifting by 960 keeps the pair contiguous; for example, -481 becomes 479.
			if (wave0X < -WIDTH) wave0X += WIDTH*2;
			if (wave1X < -WIDTH) wave1X += WIDTH*2;
		}
		void draw(){
			b.draw(texture, 0, posY + worldY, WIDTH/2, a.h(texture)/2, WIDTH, a.h(texture), flipX, flipY, 0);
			if (trainY > -1) b.draw(trainTrackR, 0, trainY + worldY);
		}
	}
	ParticleEffectPool carSmokePool, trainSmokePool, grassPool;
	/**
	 * Water objects are platforms, and all other types end the round on contact. Pooled effect
	 * angles are changed for right-moving objects.
	 */
	class Object {
		boolean moveRight;
		int type, flipX, flipY = 1;
		Rectangle bounds = new Rectangle();
		TextureRegion texture;
		float degSpd, speed, deg, actualSpd, offset;
		ParticleEffectPool.PooledEffect particle;
		Object(int type, float posY, boolean moveRight, float speed){
			this.moveRight = moveRight;
			this.speed = speed;
			this.type = type;
			flipX = moveRight ? -1 : 1;
			if (type == GRASS) {
				texture = mowerR[MathUtils.random(2)];
				particle = grassPool.obtain();
				particle.reset();
				if (moveRight) for (int i = 0; i < particle.getEmitters().size; i++){
					ParticleEmitter p = particle.getEmitters().get(i);
					p.getAngle().setHigh(150, 210);
				}
			} else if (type == WATER){
				texture = MathUtils.randomBoolean() ? stockR : leafR[MathUtils.random(2)];
				flipX = MathUtils.randomBoolean() ? 1 : -1;
				flipY = MathUtils.randomBoolean() ? 1 : -1;
			} else if (type == ROAD){
				texture = carR[MathUtils.random(5)];
				particle = carSmokePool.obtain();
				particle.reset();
				if (moveRight) for (int i = 0; i < particle.getEmitters().size; i++){
					ParticleEmitter p = particle.getEmitters().get(i);
					p.getAngle().setHigh(150, 210);
					p.getAngle().setLow(180);
				}
			} else if (type == TRAIN){
				texture = trainR[MathUtils.random(1)];
				particle = trainSmokePool.obtain();
				particle.reset();
				if (moveRight) for (int i = 0; i < particle.getEmitters().size; i++){
					ParticleEmitter p = particle.getEmitters().get(i);
					p.getAngle().setHigh(180);
				}
			}
			bounds.width = texture.getRegionWidth();
			bounds.height = texture.getRegionHeight();
			// Left-moving objects are placed so their right edge sits at nextPosX.
			bounds.x = nextPosX + (moveRight ? 0 : -bounds.width);
			// Centres the object vertically in its lane, whose middle is posY + 30.
			bounds.y = +30 + posY - bounds.height/2;
			degSpd = MathUtils.random(50, 130);
			// Water platforms get gaps of 10 to 50 pixels; other objects get 15 to 165.
			if (type == WATER) nextPosX += (moveRight ? 1 : -1) * (bounds.width + 10 + MathUtils.random(40f));
			else nextPosX += (moveRight ? 1 : -1) * (bounds.width + 15 + MathUtils.random(150f));
		}
		public void drawOnTop() {
			if (type == WATER) return;
			if (particle != null){
				switch (type){
				case ROAD:
					if (moveRight) particle.setPosition(bounds.x + 5, bounds.y + worldY + 34);
					else particle.setPosition(bounds.x + 70,  bounds.y + worldY + 13);
					particle.draw(b);
					break;
				case GRASS:
					if (moveRight) particle.setPosition(bounds.x + 20, bounds.y + worldY + 10);
					else particle.setPosition(bounds.x + 40,  bounds.y + worldY + 10);
					particle.draw(b);
					break;
				}
			}
			b.draw(texture, bounds.x, bounds.y + worldY, a.w(texture)/2, a.h(texture)/2, a.w(texture), a.h(texture), flipX, flipY, 0);
			if (particle != null){
				if (type == TRAIN){
					if (moveRight) particle.setPosition(bounds.x + 75, bounds.y + worldY + 25);
					else particle.setPosition(bounds.x + 32,  bounds.y + worldY + 25);
					particle.draw(b);
				}
			}
		}
		void freeParticle(){
			if (particle != null) particle.free();
		}
		void update() {
			if (particle != null) particle.update(delta);
			deg += degSpd*delta;
			if (type == WATER) offset = MathUtils.sinDeg(deg)*2.5f;
			// Stored so a riding frog can copy it; update() applies it before objects move, so the
			// frog uses the previous frame's value.
			actualSpd = speed*delta*(moveRight ? 1 : -1);
			bounds.x += actualSpd;
			if (type != WATER){
				if (Intersector.overlaps(frogBounds, bounds)){
					runOver = true;
					g.playSound(runOverS, 1f);
					gameOver();
				}
			}
			// Wrapping by 670 takes a right-moving object from past 490 back to -180, and a
			// left-moving one from below -180 to 490. A frog on that platform is carried along.
			if (moveRight && bounds.x > WIDTH+10){
				bounds.x -= 670;
				if (frogFloater == this) frogBounds.x -= 670;
			} else if (!moveRight && bounds.x < -WIDTH*0.375f){
				bounds.x += 670;
				if (frogFloater == this) frogBounds.x += 670;	
			}
		}
		/**
		 * Platforms are drawn before the frog so it appears on top of them.
		 */
		void drawBelow(){
			if (type == WATER) b.draw(texture, bounds.x, bounds.y+offset+worldY, a.w(texture)/2, a.h(texture)/2, a.w(texture), a.h(texture), flipX, flipY, 0);
		}
	}
}
