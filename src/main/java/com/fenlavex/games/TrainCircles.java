/*
 * A libGDX arcade minigame in which the player's train circles a loop centred near (243, 173)
 * while other trains slide in from the right and circle a second loop centred at (531, 175). Both
 * loops have radius 177 and their centres are 288 apart, so the loops cross. update() copies touch
 * state into fields, polls the asset manager until loading finishes, then advances speed, angle,
 * particles, laps, coins and trains, testing circle overlaps for crashes. draw() renders the same
 * fields. load() calls reset() and queues the assets. A crash starts a transition whose listener
 * calls reset() when it finishes.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class TrainCircles extends AppHandler{

	/**
	 * WIDTH and HEIGHT are the virtual screen the camera, touch scaling and debug shapes use;
	 * MUSIC picks the file "music/music10.mp3".
	 */
	final static int WIDTH = 800, HEIGHT = 480, MUSIC = 10;
	final static float ORIG_X = 243, ORIG_Y = 173, RAD = 177;
	final static String folder = "train";
	/**
	 * Compared with laps before it is incremented, so the first lap pass (laps 0) already adds a
	 * train, and no trains are added after lap 80.
	 */
	final static int[] SPAWN_TRAIN_LAPS = new int[]{0, 4, 8, 13, 15, 20, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};

	Random gen = new Random();

	OrthographicCamera cam;
	ShapeRenderer debug;
	AssetManager manager;
	ObjectShaker shaker;
	Transition transition;

	TextureRegion[] trainR = new TextureRegion[3];
	TextureRegion instructionsR, backgroundR, moyTrainR, speedSlowR, speedFastR, goalR;

	ParticleEffect smoke, brake0, brake1;

	Sound brakeS, chugS, crashS, hornS, lapS;
	/**
	 * Id returned by chugS.loop, or -1 while no loop is running, which lets update() start the
	 * loop lazily.
	 */
	long chugSound;

	boolean isTouched, justTouched, instructions, gameOver, completedLap;
	boolean playedBrake, playedHorn, braking;
	/**
	 * x and y hold the landscape touch point; deg is the player's angle in degrees and only
	 * decreases while playing; speed is in degrees per second.
	 */
	float delta, x, y, deg, speed;
	float instrAlpha, trainCD;
	int laps;


	//Circles
	Circle playCirc = new Circle(478, 65, 60);
	Circle closeCirc = new Circle(332, 65, 60);
	Circle exitCirc = new Circle(760, 370, 34);
	/**
	 * Collision circles of radius 20 around the player's train, rebuilt every frame at deg+7 and
	 * deg-5.
	 */
	Circle moyBound0 = new Circle();
	Circle moyBound1 = new Circle();

	Array<Train> trains = new Array<Train>();
	Array<TrainCoin> coins = new Array<TrainCoin>();


	/**
	 * Field initializers run after super(game) and before the rest of this body, so listener is
	 * already set when it is handed to the transition.
	 */
	public TrainCircles(Game game){
		super(game);
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;

		shaker = new ObjectShaker();

		smoke = new ParticleEffect();
		smoke.load(Gdx.files.internal("particles/trainSmoke"),
				Gdx.files.internal("particles"));

		brake0 = new ParticleEffect();
		brake0.load(Gdx.files.internal("particles/trainBrake"),
				Gdx.files.internal("particles"));
		brake1 = new ParticleEffect();
		brake1.load(Gdx.files.internal("particles/trainBrake"),
				Gdx.files.internal("particles"));

		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}

	/**
	 * instrAlpha moves toward 1 or 0 at 2 per second, so a full fade takes 0.5 s, and the buttons
	 * ignore taps until the panel is at least 95% visible.
	 */
	void updateInstructions(){
		float instrAlphSpd = 2f;

		if(instructions && instrAlpha < 1){
			instrAlpha += delta * instrAlphSpd;
			if(instrAlpha > 1)
				instrAlpha = 1;
		}

		if(!instructions && instrAlpha > 0){
			instrAlpha -= delta * instrAlphSpd;
			if(instrAlpha < 0)
				instrAlpha = 0;
		}

		//Only react once the instructions are (almost) fully shown
		if(justTouched && instrAlpha >= 0.95f){

			//Menu button
			if(playCirc.contains(x, y)){
				instructions = false;
			}else if(closeCirc.contains(x, y))
				leave();
		}
	}

	@Override
	public void leave(){
		chugS.stop();
		g.appTransition.start(Game.APP_TO_MAIN);
	}


	/**
	 * deg -180 puts the train at the leftmost point of its loop, which is exactly the lap line.
	 * Because the lap test is deg < -180, the first frame of movement counts lap 0, which spawns
	 * the first train without playing the lap sound. Each Train owns its own smoke effect, so
	 * those are disposed before the list is cleared.
	 */
	void reset(){

		instrAlpha = 1;
		instructions = true;
		gameOver = false;
		completedLap = false;

		for(Train t : trains)
			t.trainSmoke.dispose();
		trains.clear();
		coins.clear();
		chugSound = -1;

		laps = 0;
		deg = -180;
		smoke.reset();
		brake0.reset();
		brake1.reset();
	}

	@Override
	public void update(float delta){
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		if(loadingAssets){
			updateAssets();
		}else{
			shaker.update(delta);

			if(!instructions && !gameOver){
				// Speeds are in degrees per second; changeVel is the acceleration, so going from
				// 40 to 120 takes 0.5 s.
				float minSpeed = 15, normalSpeed = 40, highSpeed = 120, changeVel = 160;

				//Get multitouched input
				int pointerLeft = -1, pointerRight = -1;

				// Up to five pointers are scaled to the 800-wide space; only x > 550 or x < 250
				// count, the middle band is ignored, and the highest pointer index on a side wins.
				for(int i = 0; i < 5; i++){
					float x = (Gdx.input.getX(i) * (float) WIDTH) / Gdx.graphics.getWidth();
					if(Gdx.input.isTouched(i))
						if(x > 550)
							pointerRight = i;
						else if(x < 250)
							pointerLeft = i;
				}

				braking = false;

				//Speeding up
				if(pointerRight > -1 && pointerLeft == -1){
					// The horn plays once per press, because playedHorn is cleared only when
					// braking or when both zones are released.
					if(!(speed >= highSpeed)){

						if(!playedHorn){
							playedHorn = true;
							playedBrake = false;
							g.playSound(hornS, 1);
						}

						speed += delta * changeVel;
						if(speed > highSpeed)
							speed = highSpeed;
					}
				}else
					if(pointerLeft > -1 && pointerRight == -1){ //Slowing down
						// braking is set even at minimum speed, so the brake sparks keep drawing
						// while the left side is held.
						braking = true;
						if(!(speed <= minSpeed)){

							if(!playedBrake){
								playedBrake = true;
								playedHorn = false;
								g.playSound(brakeS, 1);
							}

							speed -= delta * changeVel;
							if(speed < minSpeed)
								speed = minSpeed;
						}
					}

				//Not speeding up or braking?
				if(pointerLeft == -1 && pointerRight == -1){

					playedHorn = false;
					playedBrake = false;

					// Above normal speed the train slows at 240 per second, one and a half times
					// the rate it recovers from below, so releasing at 120 returns to 40 in about
					// a third of a second.
					if(speed > normalSpeed){
						speed -= delta * changeVel * 1.5f;
						if(speed < normalSpeed)
							speed = normalSpeed;
					}else{
						if(speed < normalSpeed){
							speed += delta * changeVel;
							if(speed > normalSpeed)
								speed = normalSpeed;
						}
					}
				}

				//Chug sound
				if(g.soundOn){
					if(chugSound == -1)
						chugSound = chugS.loop(0.4f);
				}

				// Pitch is 1 at the normal speed of 40, about 1.44 at 120 and about 0.86 at 15.
				if(chugSound > -1)
					chugS.setPitch(chugSound, 1f + ((speed - 40) / 180));

				// Wrapping keeps deg at or above -360; lap detection relies on this range.
				deg -= speed * delta;
				if(deg < -360)
					deg += 360;

				// The half-size offsets move from the sprite's lower-left draw position to its
				// centre, because draw() places moyTrainR at ORIG + cos/sin × RAD.
				moyBound0.set(ORIG_X + MathUtils.cosDeg(deg + 7) * RAD + (a.w(moyTrainR) / 2),
						ORIG_Y + MathUtils.sinDeg(deg + 7) * RAD + (a.h(moyTrainR) / 2), 20);
				moyBound1.set(ORIG_X + MathUtils.cosDeg(deg - 5) * RAD + (a.w(moyTrainR) / 2),
						ORIG_Y + MathUtils.sinDeg(deg - 5) * RAD + (a.h(moyTrainR) / 2), 20);

				smoke.setPosition(ORIG_X + MathUtils.cosDeg(deg - 6) * RAD + (a.w(moyTrainR) / 2),
						ORIG_Y + MathUtils.sinDeg(deg - 6) * RAD + (a.h(moyTrainR) / 2));
				smoke.update(delta);

				// The spark emitters sit 10° from the train on the inner (RAD-17) and outer
				// (RAD+18) rail.
				brake0.setPosition(ORIG_X + MathUtils.cosDeg(deg - 10) * (RAD - 17) + (a.w(moyTrainR) / 2),
						ORIG_Y + MathUtils.sinDeg(deg - 10) * (RAD - 17) + (a.h(moyTrainR) / 2));
				brake1.setPosition(ORIG_X + MathUtils.cosDeg(deg - 10) * (RAD + 18) + (a.w(moyTrainR) / 2),
						ORIG_Y + MathUtils.sinDeg(deg - 10) * (RAD + 18) + (a.h(moyTrainR) / 2));
				brake0.update(delta);
				brake1.update(delta);

				//Every lap completed
				if(deg < -180 && !completedLap){

					// The latch stops one pass of -180 from counting repeatedly; it is re-armed
					// only once deg wraps into (-90, 0].
					completedLap = true;

					if(Tools.arrayContainsValue(SPAWN_TRAIN_LAPS, laps))
						trains.add(new Train());

					//PLAY GOAL SOUND
					if(laps > 0)
						g.playSound(lapS, 0.5f);

					laps++;

					float coinDeg = 210;
					// The random bound is drawn again on every iteration, so at least one and at
					// most five coins appear, each 30 to 60 degrees after the last, starting at
					// 210.
					for(int i = 0; i < MathUtils.random(1, 5); i++){
						coins.add(new TrainCoin(coinDeg));
						coinDeg += MathUtils.random(30f, 60f);
					}
				}

				//Update coins
				for(int i = coins.size - 1; i >= 0; i--){
					TrainCoin c = coins.get(i);
					c.update();
					if(c.collected)
						coins.removeIndex(i);
				}

				if(deg > -90)
					if(completedLap)
						completedLap = false;

				//Update trains
				for(Train t : trains)
					t.update();
			}


			//Leave on exit button
			transition.update(delta);
			// The exit button still works after a crash, but not while the instructions are up;
			// transition.update runs even while gameplay is frozen.
			if(justTouched)
				if(exitCirc.contains(x, y))
					if(!instructions)
						leave();

			updateInstructions();
		}



	}

	@Override
	public void load(){
		g.app = this;
		g.m.setOrientation(false);
		reset();
		loadAssets();
	}

	/**
	 * Assets are only queued here; updateAssets polls them each frame while loadingAssets is true.
	 */
	private void loadAssets(){
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);

		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/brake.mp3", Sound.class);
		manager.load("arcade/" + folder + "/chug.ogg", Sound.class);
		manager.load("arcade/" + folder + "/crash.mp3", Sound.class);
		manager.load("arcade/" + folder + "/horn.mp3", Sound.class);
		manager.load("arcade/" + folder + "/lap.mp3", Sound.class);
	}

	private void updateAssets(){
		loadingProgress = manager.getProgress();

		// manager.update() returns true once every queued asset is loaded, and only then are the
		// regions and sounds looked up.
		if(manager.update()){

			//Assign music
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas",
					TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			moyTrainR = atlas.findRegion("moyTrain");
			speedFastR = atlas.findRegion("speedFast");
			speedSlowR = atlas.findRegion("speedSlow");
			goalR = atlas.findRegion("goal");
			Tools.loadArray(atlas, trainR, "train");

			brakeS = manager.get("arcade/" + folder + "/brake.mp3", Sound.class);
			chugS = manager.get("arcade/" + folder + "/chug.ogg", Sound.class);
			crashS = manager.get("arcade/" + folder + "/crash.mp3", Sound.class);
			hornS = manager.get("arcade/" + folder + "/horn.mp3", Sound.class);
			lapS = manager.get("arcade/" + folder + "/lap.mp3", Sound.class);

			loadingAssets = false;
		}
	}

	/**
	 * The gameOver flag freezes the gameplay branch of update(); transition reference 0 is what
	 * makes the listener call reset(), and clearing chugSound lets the loop restart next round.
	 */
	private void gameOver(){
		gameOver = true;
		shaker.shake(1f, 8f);
		transition.start(0);
		chugS.stop();
		g.playSound(crashS, 1);
		chugSound = -1;
	}

	/**
	 * A train sits right of the screen at x 850 and slides left at twice its speed in pixels per
	 * second until it reaches origX. It then circles its own loop. The start y of -2 or 352 equals
	 * origY minus or plus rad, the loop's bottom or top, matching deg -90 or -270 there. The first
	 * train spawned gets a slow speed of 15 to 35.
	 */
	class Train{
		boolean inLoop;
		float origX = 531, origY = 175, rad = 177;
		Circle bound0 = new Circle(), bound1 = new Circle();
		ParticleEffect trainSmoke = new ParticleEffect();
		boolean clockWise;
		float posX, posY;
		int type;
		float deg, speed;

		Train(){

			trainSmoke.load(Gdx.files.internal("particles/trainSmoke"),
					Gdx.files.internal("particles"));

			clockWise = MathUtils.randomBoolean();
			posX = 850;
			posY = clockWise ? -2 : 352;
			type = MathUtils.random(2);
			deg = clockWise ? -90 : -270;
			speed = MathUtils.random(15f, 110f);
			if(trains.size == 0)
				speed = MathUtils.random(15f, 35f);
		}

		void update(){
			if(!inLoop){
				posX -= delta * speed * 2;

				trainSmoke.setPosition(posX + (a.w(trainR[type]) / 2) - 8,
						posY + (a.h(trainR[type]) / 2));

				if(posX < origX){
					posX = origX;
					inLoop = true;
				}
			}else{
				// Clockwise trains decrease deg, just as the player's train does.
				deg += (clockWise ? -1 : 1) * speed * delta;
				posX = origX + (MathUtils.cosDeg(deg) * rad);
				posY = origY + (MathUtils.sinDeg(deg) * rad);

				bound0.set(origX + (MathUtils.cosDeg(deg - 6) * rad) + (a.w(trainR[type]) / 2),
						origY + (MathUtils.sinDeg(deg - 6) * rad) + (a.h(trainR[type]) / 2), 19);

				bound1.set(origX + (MathUtils.cosDeg(deg + 5) * rad) + (a.w(trainR[type]) / 2),
						origY + (MathUtils.sinDeg(deg + 5) * rad) + (a.h(trainR[type]) / 2), 19);

				trainSmoke.setPosition(origX + (MathUtils.cosDeg(deg + (clockWise ? -3 : 4)) * rad) + (a.w(trainR[type]) / 2),
						origY + (MathUtils.sinDeg(deg + (clockWise ? -3 : 4)) * rad) + (a.h(trainR[type]) / 2));

				//Check collision
				if(Intersector.overlaps(bound0, moyBound0)
						|| Intersector.overlaps(bound0, moyBound1)
						|| Intersector.overlaps(bound1, moyBound0)
						|| Intersector.overlaps(bound1, moyBound1))
					gameOver();

			}

		}

		void draw(){
			// A y-scale of -1 mirrors clockwise trains; rotation follows deg.
			b.draw(trainR[type], posX, posY,
					a.w(trainR[type]) / 2, a.h(trainR[type]) / 2,
					a.w(trainR[type]), a.h(trainR[type]),
					1, clockWise ? -1 : 1, deg);

			trainSmoke.draw(b, delta);
		}

	}

	/**
	 * Coins fade in at 3 per second and are collected only by the player's leading circle,
	 * moyBound1; a collected coin adds 2 coins and spawns five flying coins, and update() removes
	 * it in the same pass.
	 */
	class TrainCoin{

		Circle bounds = new Circle();
		boolean collected;
		float alpha;

		TrainCoin(float deg){
			bounds.set(ORIG_X + (MathUtils.cosDeg(deg) * RAD) + 21,
					ORIG_Y + (MathUtils.sinDeg(deg) * RAD) + 43.5f, 30);
		}

		void update(){

			if(alpha < 1)
				alpha += delta * 3;

			//Check collision
			if(Intersector.overlaps(bounds, moyBound1)){
				collected = true;
				g.addCoins(2);
				g.playSound(a.coinS);

				for(int i = 0; i < 5; i++)
					g.coinArray.add(new Coin(g, bounds.x, bounds.y, 0.8f, true));
			}
		}

		void draw(){
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0f, 1f));
			m.drawTexture(a.coinR[0], bounds.x, bounds.y, false, false, 1, 0);
			b.setColor(Color.WHITE);
		}
	}

	@Override
	public void dispose(){
		chugS.stop();
		for(Train t : trains)
			t.trainSmoke.dispose();
		trains.clear();
		manager.clear();
	}

	@Override
	public void draw(){

		// 400 and 240 are the centre of the 800×480 view.
		if(shaker.active)
			cam.position.set(400 + shaker.x, 240 + shaker.y, 0);

		cam.update();
		b.setProjectionMatrix(cam.combined);

		b.begin();

		//Background

		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		if(braking){
			brake0.draw(b);
			brake1.draw(b);
		}

		for(TrainCoin c : coins)
			c.draw();
		for(Train t : trains)
			t.draw();

		//MoyTrain
		b.draw(moyTrainR, ORIG_X + (MathUtils.cosDeg(deg) * RAD), ORIG_Y + (MathUtils.sinDeg(deg) * RAD),
				a.w(moyTrainR) / 2, a.h(moyTrainR) / 2,
				a.w(moyTrainR), a.h(moyTrainR), 1, -1, deg);

		smoke.draw(b);

		//Coins
		g.renderFlyingCoins();
		b.draw(goalR, 19, 200);

		b.draw(speedFastR, 714, 20);
		b.draw(speedSlowR, 21, 20);

		// Instructions
		drawDefaultUI();
		drawInstructions();

		b.end();

		// drawGameOver runs after b.end() because it begins its own batch for the game-over text.
		drawGameOver();

	}

	private void drawGameOver(){

		transition.draw();

		if(gameOver){
			b.begin();
			a.font.setColor(1, 1, 1, 1f);
			a.font.getData().setScale(1f);
			a.font.draw(b, "Game\nOver", 0, 280f, WIDTH, 1, true);
			b.end();
		}
	}

	/**
	 * Fills the train and player collision circles in 60%-alpha red, in screen space that ignores
	 * the shaking camera.
	 */
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);

		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();

		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);

		for(Train t : trains){
			debug.circle(t.bound0.x, t.bound0.y, t.bound0.radius);
			debug.circle(t.bound1.x, t.bound1.y, t.bound1.radius);
		}

		debug.circle(moyBound0.x, moyBound0.y, moyBound0.radius);
		debug.circle(moyBound1.x, moyBound1.y, moyBound1.radius);

		debug.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void drawDefaultUI(){

		// The exit button fades in as the instructions fade out.
		float al = 1f - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, -124);
	}

	void drawInstructions(){
		if(instrAlpha != 0){

			b.setColor(1, 1, 1, instrAlpha);

			// Scale equals alpha, so the panel grows while it fades in.
			b.draw(instructionsR, 405 - a.w(instructionsR) / 2, 25,
					a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR),
					instrAlpha, instrAlpha, 0);

			b.setColor(1, 1, 1, 1);

		}
	}

	//Listener
	TransitionListener listener = new TransitionListener(){

		@Override
		public void transitionDone(int reference){
			reset();
		}
	};

}
