/*
 * A zoo mini-game screen that shows habitats as horizontally swipeable pages and a lottery machine
 * that slides in over them. Animals wander within their page and drop coins, which the player taps
 * to collect. In the machine, a Box2D kinematic wheel spins ten dynamic balls. Paying the current
 * cost slows the wheel to a stop, and the ball nearest a fixed point wins an animal from that
 * ball's environment. That animal joins an existing habitat or starts a new page. The value of
 * lotteryTween (0 when closed, 1 when open) decides whether swiping, habitat updates and animal
 * movement run. load() must run first: update() does only asset loading until every asset is
 * ready.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureAdapter;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

import java.util.Comparator;

public class Zoo extends AppHandler {

	/**
	 * Angular velocity in radians per second, applied to the wheel every frame. Once the wheel is
	 * stopped, update() raises it by 0.25 per second, so coming to rest from -1.2 takes 4.8
	 * seconds.
	 */
	static final float DEF_WHEEL_SPEED = -1.2f;
	static final float WIN_BALL_Y = 62f;
	static final boolean PORTRAIT = true;

	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	static final int INITIAL_ANIMAL_COST = 400;
	/**
	 * Pixels per physics meter. Screen pixels are divided by it for Box2D and multiplied by it for
	 * drawing, so the 480-pixel width is 16 meters.
	 */
	static float SCL = 30;

	protected static final String folder = "zoo";
	final static String savePrep = "Zoo_";

	TextureAtlas atlas;
	Sort sorter = new Sort();
	TextureRegion[] ballR = new TextureRegion[3];
	TextureRegion pageDotR;
	TextureRegion[] backgroundR = new TextureRegion[3];
	TextureRegion[] grassR = new TextureRegion[5];
	TextureRegion[] desertR = new TextureRegion[5];
	TextureRegion[] iceR = new TextureRegion[5];
	/**
	 * Indexed first by environment (0 grass, 1 desert, 2 ice) and then by animal type. It holds
	 * the same arrays that updateAssets fills, so it sees the loaded regions.
	 */
	TextureRegion[][] animalR = new TextureRegion[][] { grassR, desertR, iceR };

	TextureRegion fenceR;
	/**
	 * Runs from 0 (machine hidden) to 1 (machine fully shown). Several checks test for exactly 0,
	 * so the habitats stay frozen for the whole slide.
	 */
	Tweenable lotteryTween = new Tweenable(); 
	private boolean lotteryTweenActive;
	ParticleEffect smoke = new ParticleEffect();
	TextureRegion wheelR;
	Box2DDebugRenderer debugRenderer = new Box2DDebugRenderer();
	float wheelSpeed = DEF_WHEEL_SPEED;
	TextureRegion spakenR;
	/**
	 * Starts at 400 and grows by 100 after each paid spin while it is below 1500, so it stops at
	 * 1500.
	 */
	int wheelCost = INITIAL_ANIMAL_COST; 
	
	TextureRegion shadowR;
	TextureRegion machineR;
	Sound cowS;
	Sound elephantS;
	Sound horseS;
	Sound pigS;

	OrthographicCamera cam = new OrthographicCamera();

	boolean isTouched, justTouched;
	float delta, x, y;
	Circle exitCirc = new Circle(WIDTH - 48, HEIGHT - 140, 40);
	Circle lotteryBounds = new Circle(40, HEIGHT - 207, 40);

	boolean lotteryActive;
	/**
	 * Vertical shift in pixels applied to the wheel centre and to the balls' starting positions.
	 */
	float wheelOffset = -95;

	boolean stoppedWheel;
	Body wheel;
	/**
	 * A value of -1 means no won animal picture is drawn.
	 */
	int wonAnimal;
	

	/**
	 * In meters: (240/30, (400-95)/30), which is about (8, 10.17).
	 */
	Vector2 wheelCenter = new Vector2(WIDTH / 2f / SCL, (HEIGHT / 2f + wheelOffset) / SCL);

	/**
	 * Starting ball centres in pixels, before wheelOffset is added. The index also sets each
	 * ball's environment in the Ball constructor.
	 */
	float[] ball_x = { 159f, 159f, 256f, 249f, 325f, 287f, 231f, 332f, 204f, 280f }, ball_y = {
			444f, 381f, 473f, 395f, 443f, 339f, 324f, 376f, 424f, 430f };
	Array<Ball> balls = new Array<Ball>();
	Array<Habitat> habitats = new Array<Habitat>();
	/**
	 * Horizontal scroll in pixels. Page i is centred when menuPos equals -530 * i.
	 */
	float menuPos;
	Rectangle spakenBounds = new Rectangle(347, 256, 133, 282);

	int winningEnvironment;
	float wonAnimalAlpha;
	ShapeRenderer debug;
	GestureDetector detector;
	/**
	 * Scroll step in pixels per frame. updateSwipe applies it only above 3.5 in magnitude and
	 * multiplies it by 0.93 every frame.
	 */
	float flingVel;

	/**
	 * Counts down the one-second pause between choosing a winning ball and awarding its animal.
	 */
	float particleTimer;
	AssetManager manager;
	float wheelRadius = 140.5f, wheelPieces = 24;
	CoinManager coinManager;


	Vector2 tmpBall = new Vector2();
	World world = new World(new Vector2(0, -9.8f), true);
	Ball winningBall;
	Habitat currentHabitat;
	/**
	 * Each handler returns false, so the detector does not treat the gesture as consumed. Each
	 * handler acts only while the machine is fully hidden.
	 */
	GestureAdapter adapter = new GestureAdapter() {
		@Override
		public boolean pan(float x, float y, float deltaX, float deltaY) {
			if (canSwipeMenu())
				menuPos += deltaX / Tools.Sx;
			return false;
		}

		@Override
		public boolean fling(float velocityX, float velocityY, int button) {
			// The fling speed is divided by 35 and by Tools.Sx to give a per-frame step for
			// updateSwipe.
			if (canSwipeMenu())
				flingVel = (velocityX / 35 / Tools.Sx);
			return false;
		}

		@Override
		public boolean touchDown(float x, float y, int pointer, int button) {
			// Touching down stops any fling still in progress, so the page can be grabbed
			// mid-scroll.
			if (canSwipeMenu())
				flingVel = 0;
			return false;
		};
	};

	public Zoo(Game game_) {
		super(game_);

		cam.setToOrtho(false, WIDTH / SCL, HEIGHT / SCL);
		manager = new AssetManager();
		debug = new ShapeRenderer();
		landscape = !PORTRAIT;
		coinManager = new CoinManager(g);
		
		// gap is one twenty-fourth of a turn, about 0.262 rad. fenceMid is the half-length a rim
		// segment needs to reach the next one: 140.5 * tan(0.131) / 30 ≈ 0.617 m.
		float gap = MathUtils.PI2 / wheelPieces;
		float fenceMid = (float) (wheelRadius * Math.tan(gap / 2) / SCL);
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(wheelCenter);
		// A kinematic body moves only by the velocity set on it, and balls bounce off it without
		// pushing it.
		bodyDef.type = BodyType.KinematicBody;
		wheel = world.createBody(bodyDef);
		detector = new GestureDetector(adapter);

		

		PolygonShape polyShape = new PolygonShape();
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.restitution = 0.8f;
		fixtureDef.friction = 0.8f;
		fixtureDef.density = 1f;
		fixtureDef.shape = polyShape;

		// Builds a ring of 24 thin boxes, each centred on the rim and rotated so its long side
		// lies along the circle.
		for (int i = 0; i < wheelPieces; i++) {
			// This angle is in radians, not a screen coordinate.
			float angle = MathUtils.PI2 / wheelPieces * i;
			polyShape.setAsBox(0.1f, fenceMid, new Vector2(wheelRadius / SCL * MathUtils.cos(angle), wheelRadius
					/ SCL
					* MathUtils.sin(angle)), angle);
			wheel.createFixture(fixtureDef);
			// ceil(24 / 3) is 8, so at i = 0, 8 and 16 a paddle is added. The quarter-turn extra
			// rotation points its long side along the radius, so it crosses the rim and pushes the
			// balls around.
			if (i % MathUtils.ceil(wheelPieces / 3) == 0) {
				polyShape.setAsBox(12.5f / SCL, 68f / SCL,
						new Vector2(wheelRadius / SCL * MathUtils.cos(angle), wheelRadius
								/ SCL * MathUtils.sin(angle)),
						MathUtils.PI2 / 4f + angle);
				wheel.createFixture(fixtureDef);
			}
		}
		// The fixtures keep their own copy of the shape, so the native shape can be freed once
		// every fixture is built.
		polyShape.dispose();

		// 15 pixels is 0.5 m. The same bodyDef and fixtureDef are reused, now as dynamic and
		// bouncier than the wheel.
		CircleShape ballShape = new CircleShape();
		ballShape.setRadius(15f / SCL);
		bodyDef.type = BodyType.DynamicBody;
		fixtureDef.restitution = 0.9f;
		fixtureDef.shape = ballShape;

		for (int i = 0; i < ball_x.length; i++) {
			bodyDef.position.set(ball_x[i] / SCL, (ball_y[i] + wheelOffset) / SCL);
			Body ball = world.createBody(bodyDef);
			ball.createFixture(fixtureDef);
			balls.add(new Ball(ball, i));
		}
		ballShape.dispose();

		smoke.load(Gdx.files.internal("particles/zoo"), Gdx.files.internal("particles"));
		loadData();
	}

	/**
	 * Rebuilds each saved habitat by calling addAnimal once per stored animal. The first call
	 * creates the page, already holding one animal, and each further call adds one, so the count
	 * matches what was saved. A saved quantity of 0 creates no page. With nothing saved, one grass
	 * page with a random animal type from 0 to 4 is created.
	 */
	private void loadData() {
		wheelCost = prefs.getInteger(savePrep + "wheelCost", INITIAL_ANIMAL_COST);

		int habitatSize = prefs.getInteger(savePrep + "habitatSize");
		for (int i = 0; i < habitatSize; i++) {
			int env = prefs.getInteger(savePrep + "habitat" + i + "Environment");
			int ani = prefs.getInteger(savePrep + "habitat" + i + "Animal");
			int qt = prefs.getInteger(savePrep + "habitat" + i + "Quantity");
			for (int j = 0; j < qt; j++) {
				addAnimal(env, ani, false);
			}
		}
		if (habitats.size == 0)
			habitats.add(new Habitat(0, MathUtils.random(grassR.length - 1)));
	}

	/**
	 * Writes the same keys that loadData reads, in page order, storing the animal count as the
	 * quantity.
	 */
	public void saveData() {
		prefs.putInteger(savePrep + "wheelCost", wheelCost);

		prefs.putInteger(savePrep + "habitatSize", habitats.size);
		for (int i = 0; i < habitats.size; i++) {
			Habitat h = habitats.get(i);
			prefs.putInteger(savePrep + "habitat" + i + "Environment", h.environment);
			prefs.putInteger(savePrep + "habitat" + i + "Animal", h.animalType);
			prefs.putInteger(savePrep + "habitat" + i + "Quantity", h.animals.size);
		}
	}

	/**
	 * Puts a deactivated winning ball back into the simulation at (8 m, 301/30 m) and hides the
	 * won animal picture.
	 */
	void resetWheel() {
		wheelSpeed = DEF_WHEEL_SPEED;
		stoppedWheel = false;
		if (winningBall != null) {
			winningBall.body.setActive(true);
			winningBall.body.setTransform(WIDTH / 2 / SCL, 301f / SCL, 0);
		}
		winningBall = null;
		wonAnimal = -1;
	}

	/**
	 * Runs the animals' walking and coin timers. Each animal returns early while the machine is
	 * showing.
	 */
	public void updateAlways(float delta) {
		for (Habitat h : habitats) {
			h.updateAlways(delta);
		}
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = m.isTouched;
		justTouched = m.justTouched;
		x = m.x;
		y = m.y;

		// Until manager reports that every asset is loaded, no game logic runs.
		if (loadingAssets)
			updateAssets();
		else {

			// g.backInputT acts as a half-second debounce, so a single held key press leaves only
			// once.
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
				g.backInputT = 0.5f;
				leave();
			}

			updateSwipe();

			// At 60 frames per second each frame adds about 0.0042. Reaching exactly zero picks
			// the winning ball once, because the check fails while wheelSpeed is 0.
			if (stoppedWheel && wheelSpeed < 0) {
				wheelSpeed += 0.25f * delta;
				if (wheelSpeed >= 0) {
					wheelSpeed = 0;
					checkForWinningBall();
				}
			}
			coinManager.update(delta);

			if (lotteryTween.getValue() == 0) {

				for (Habitat h : habitats) {
					h.update();
				}
			}
			// A slow touch on the visible page draws its animals toward the finger. A fast fling
			// leaves them alone.
			if (currentHabitat != null && isTouched && canSwipeMenu() && Math.abs(flingVel) < 1) {
				currentHabitat.moveAnimalsToward(x, y);
			}

			if (particleTimer > 0) {
				particleTimer -= delta;
				// After the one-second pause the ball is moved far off-screen in meters, smoke
				// plays at the win spot, and the animal picture shows for 3 seconds. The animal is
				// then added, and the camera jumps to a new page if one is created.
				if (particleTimer <= 0) {
					winningBall.body.setTransform(-999, -999, 0);
					smoke.reset();
					smoke.start();
					winningEnvironment = winningBall.type;
					wonAnimal = getWonAnimal();
					wonAnimalAlpha = 3;
					addAnimal(winningEnvironment, wonAnimal, true);
				}
			}
			wheel.setAngularVelocity(wheelSpeed);

			// Taps are ignored while the machine is sliding. While the machine is open, the exit
			// circle closes it, except while the wheel is stopping.
			if (justTouched && !lotteryTweenActive) {

				if (exitCirc.contains(x, y)) {
					if (!lotteryActive)
						leave();
					else if(!stoppedWheel) toggleLotteryMachine();
				} else
				if (!lotteryActive && lotteryBounds.contains(x, y))
					toggleLotteryMachine();
				else if (lotteryActive) {

					// The lever works only while the wheel is still spinning and the player can
					// pay. Example: with 450 coins and a cost of 400, the player keeps 50 and the
					// next cost is 500.
					if (!stoppedWheel && spakenBounds.contains(x, y) && g.coins >= wheelCost) {
						stoppedWheel = true;
						g.coins -= wheelCost;
						if (wheelCost < 1500) wheelCost += 100;
					}
				}

			}
			updateWinningAlpha();
			// The physics step is fixed at 1/30 s per frame and does not depend on delta.
			world.step(1 / 30f, 4, 6);
		}
	}

	/**
	 * A negative value marks the routine as idle. The field starts at 0, so the first call resets
	 * the wheel once. After a win it counts down from 3 s, then resets the wheel and goes idle
	 * again.
	 */
	private void updateWinningAlpha() {
		if (wonAnimalAlpha < 0) return;

		wonAnimalAlpha -= delta;
		if (wonAnimalAlpha <= 0) resetWheel();
	}

	/**
	 * Returns a random index into the won environment's array, 0 to 4 inclusive for five regions.
	 * It returns 0 for an unknown environment.
	 */
	private int getWonAnimal() {
		int random = 0;
		switch (winningEnvironment) {
		case 0:
			random = MathUtils.random(grassR.length - 1);
			break;
		case 1:
			random = MathUtils.random(desertR.length - 1);
			break;
		case 2:
			random = MathUtils.random(iceR.length - 1);
			break;
		}
		return random;
	}

	/**
	 * Chooses the ball whose centre is nearest the screen point (240, 180) in pixels. That ball
	 * stops being simulated and is parked below the machine at WIN_BALL_Y until particleTimer runs
	 * out.
	 */
	private void checkForWinningBall() {
		winningBall = null;
		for (Ball ball : balls) {
			tmpBall.set(ball.body.getPosition().x * SCL, ball.body.getPosition().y * SCL);
			if (winningBall == null || tmpBall.dst(WIDTH / 2f, 180f) < winningBall.body.getPosition()
					.scl(SCL).dst(WIDTH / 2f, 180f)) winningBall = ball;
		}
		particleTimer = 1;
		winningBall.body.setActive(false);
		winningBall.body.setTransform(WIDTH / 2 / SCL, WIN_BALL_Y / SCL, 0);
	}

	@Override
	public void load() {
		g.m.setOrientation(PORTRAIT);
		
		g.app = this;
		Gdx.input.setInputProcessor(detector);
		loadAssets();
	}

	private void loadAssets() {

		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);

		manager.load(folder + "/items.atlas", TextureAtlas.class);
		manager.load(folder + "/pig.mp3", Sound.class);
		manager.load(folder + "/cow.mp3", Sound.class);
		manager.load(folder + "/horse.mp3", Sound.class);
		manager.load(folder + "/elephant.mp3", Sound.class);

	}

	/**
	 * manager.update() returns true only when every queued asset is ready. Only then are the
	 * regions and sounds taken out and loading switched off.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()) {
			TextureAtlas atlas = manager.get(folder + "/items.atlas", TextureAtlas.class);
			spakenR = atlas.findRegion("spaken");
			machineR = atlas.findRegion("machine");
			wheelR = atlas.findRegion("wheel");
			fenceR = atlas.findRegion("fence");
			shadowR = atlas.findRegion("shadow");
			pageDotR = atlas.findRegion("pageDot");
			Tools.loadArray(atlas, ballR, "ball");
			Tools.loadArray(atlas, backgroundR, "background");
			Tools.loadArray(atlas, grassR, "grass");
			Tools.loadArray(atlas, iceR, "ice");
			Tools.loadArray(atlas, desertR, "desert");

			pigS = manager.get(folder + "/pig.mp3", Sound.class);
			cowS = manager.get(folder + "/cow.mp3", Sound.class);
			horseS = manager.get(folder + "/horse.mp3", Sound.class);
			elephantS = manager.get(folder + "/elephant.mp3", Sound.class);
			loadingAssets = false;
		}
	}

	@Override
	public void dispose() {
		// Clearing the manager unloads every asset it loaded.
		manager.clear();
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void draw() {
		// Habitats are drawn first, then the page dots, the machine overlay, the buttons and the
		// coin count on top.
		b.begin();

		for (Habitat h : habitats)
			h.draw(menuPos);

		coinManager.draw();

		// The dots are spaced 30 pixels apart and centred. With 3 pages the offsets are -30, 0 and
		// 30. The current page's dot is fully opaque at its page centre and fades to 0.3 at 265
		// pixels away. For example, i = 1 and menuPos = -400 give alpha ≈ 0.66.
		for (int i = 0; i < habitats.size; i++) {
			if (currentHabitat == habitats.get(i)) {
				b.setColor(1, 1, 1, 0.3f + 0.7f * (1 - Math.abs(i * -530 - menuPos) / 265f));
			} else b.setColor(1, 1, 1, 0.3f);
			b.draw(pageDotR, MathUtils.round(WIDTH / 2f - a.w(pageDotR) / 2f + i * 30
					- (habitats.size - 1) * 30 / 2), 15);
			b.setColor(Color.WHITE);
		}

		

		drawLotteryMachine();

		// As the machine opens, the shop and exit buttons spin and shrink away while the return
		// button grows in at the exit spot.
		m.drawTexture(a.button_shopR, lotteryBounds.x, lotteryBounds.y, 1 - lotteryTween.getValue(),
				lotteryTween.getValue() * 360);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y,
				1 - lotteryTween.getValue(), lotteryTween.getValue() * 360);
		m.drawTexture(a.button_returnR, exitCirc.x, exitCirc.y,
				lotteryTween.getValue(), -360 * lotteryTween.getValue());

		g.drawCoins(0, HEIGHT / 5f);

		b.end();
	}

	/**
	 * Tweens lotteryTween's value to the opposite end over one second. lotteryActive flips only
	 * when the tween completes, and lotteryTweenActive blocks taps and repeated toggles until
	 * then.
	 */
	void toggleLotteryMachine() {
		if (!lotteryTweenActive) {
			lotteryTweenActive = true;

			Tween
			.to(lotteryTween, 0, 1)
			.target(lotteryActive ? 0 : 1)
			.setCallback(new TweenCallback() {

				@Override
				public void onEvent(int type, BaseTween<?> source) {
					lotteryActive = !lotteryActive;
					lotteryTweenActive = false;
				}
			}).ease(TweenEquations.easeOutCubic).start(m.tweenManager);
		}
	}

	private void drawLotteryMachine() {
		float tw = lotteryTween.getValue();
		if (tw <= 0) return;
		
		m.drawOverlay(Colors.OVERLAY_GREEN, 0.7f * tw);

		// Slides the whole machine down from a full screen height above. For example, tw = 0.5
		// gives an offset of 400 pixels.
		float tweenOffset = HEIGHT - HEIGHT * tw;

		// The lever pivots 11 pixels above its bottom. Its vertical scale of -1 flips it once the
		// wheel has been stopped.
		b.draw(spakenR, 355, HEIGHT * 300f / 800 + tweenOffset, a.w(spakenR) / 2f, 11,
				a.w(spakenR), a.h(spakenR), 1,
				stoppedWheel ? -1 : 1, 0);

		

		m.drawTexture(machineR, 226, HEIGHT * 330f / 800 + tweenOffset);

		a.font.setColor(Color.WHITE);
		a.font.getData().setScale(0.45f);
		a.font.draw(b, Integer.toString(wheelCost), 0, 524
				+ tweenOffset, WIDTH, 1, false);

		m.drawTexture(wheelR, wheelCenter.x * SCL, wheelCenter.y * SCL + tweenOffset, 1,
				wheel.getAngle() * MathUtils.radiansToDegrees);

		for (Ball ball : balls)
			ball.draw(tweenOffset);

		if (wonAnimal > -1) {
			// Alpha stays at 1 for the first 2 of the 3 seconds and then fades to 0.
			b.setColor(1, 1, 1, MathUtils.clamp(wonAnimalAlpha, 0, 1));
			switch (winningEnvironment) {
			case 0:
				m.drawTexture(grassR[wonAnimal], WIDTH / 2, WIN_BALL_Y
						+ tweenOffset, 0.8f, 0);
				break;
			case 1:
				m.drawTexture(desertR[wonAnimal], WIDTH / 2, WIN_BALL_Y
						+ tweenOffset, 0.8f, 0);
				break;
			case 2:
				m.drawTexture(iceR[wonAnimal], WIDTH / 2, WIN_BALL_Y
						+ tweenOffset, 0.8f, 0);
				break;
			}

			b.setColor(Color.WHITE);
		}

		// Drawing with delta also advances the particle simulation, so the smoke moves only while
		// the machine is drawn.
		if (!smoke.isComplete()) {
			smoke.setPosition(WIDTH / 2, WIN_BALL_Y + tweenOffset);
			smoke.draw(b, delta);
		}
	}

	/**
	 * Each environment and type pair has at most one page. A new page is appended with one animal,
	 * and with adjustCamera set the view jumps to it, which is page (size - 1) at -530 * (size -
	 * 1).
	 */
	void addAnimal(int environment, int type, boolean adjustCamera) {

		for (Habitat h : habitats) {

			if (h.environment == environment && h.animalType == type) {
				h.addAnimal();
				return;
			}
		}

		habitats.add(new Habitat(environment, type));
		if(adjustCamera) {
			menuPos = (habitats.size - 1) * -530;
			flingVel = 0;
		}
		
		System.out.println("new habitat");
		
	}

	/**
	 * The scroll may go 50 pixels past either end page. For example, with 3 pages menuPos stays
	 * within [-1110, 50].
	 */
	void updateSwipe() {
		if (flingVel > 3.5f || flingVel < -3.5f) menuPos += flingVel;
		flingVel *= 0.93f;

		int size = habitats.size;
		float eyeCandyOffset = 50f;
		if (menuPos > eyeCandyOffset) {
			menuPos = eyeCandyOffset;
			flingVel = 0;
		}
		if (menuPos < (size - 1) * -530 - eyeCandyOffset) {
			menuPos = (size - 1) * -530 - eyeCandyOffset;
			flingVel = 0;
		}

		int closestPage = -1;
		float leastDst = 999;
		for (int i = 0; i < size; i++) {
			float center = i * -530;
			if (Math.abs(menuPos - center) < leastDst) {
				closestPage = i;
				leastDst = Math.abs(menuPos - center);
			}
		}

		// Matching on order works because order is set from the list size at creation and pages
		// are only ever appended.
		for (Habitat h : habitats)
			if (h.order == closestPage) {
				currentHabitat = h;
				break;
			}

		// The snap moves delta * 60 * (0.3 + distance / 10) pixels. At 60 frames per second and
		// 100 pixels from the target, that is 10.3 pixels per frame, and the position is clamped
		// so it cannot overshoot.
		if (!isTouched && flingVel >= -3.5f && flingVel <= 3.5f) {
			float targetPos = closestPage * -530;

			if (menuPos > targetPos) {
				menuPos -= delta * 60
						* (0.3f + Math.abs(targetPos - menuPos) / 10);
				if (menuPos < targetPos) menuPos = targetPos;

			} else if (menuPos < targetPos) {
				menuPos += delta * 60
						* (0.3f + Math.abs(targetPos - menuPos) / 10);
				if (menuPos > targetPos) menuPos = targetPos;
			}
		}

	}

	boolean canSwipeMenu() {
		return lotteryTween.getValue() == 0;
	}

	@SuppressWarnings("unused")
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
	 * Switches between walking for 5 to 8 seconds and resting for 3 to 6, with a random heading in
	 * degrees each time. It bounces off the page edges and drops coins on its own timer.
	 */
	class Animal {

		static final float SIZE = 0.4f;
		float walkDuration, walkAngle, deg, restDurationT, speed, spawnCoinT;
		boolean walking;
		Habitat habitat;
		int environment, type;
		Vector2 pos = new Vector2();
		float walkT, restT;

		Animal(Habitat habitat, int environment, int type) {
			walkDuration = MathUtils.random(5f, 8f);
			restDurationT = MathUtils.random(3f, 6f);
			walkAngle = MathUtils.random(360);
			// The whole-second range of 35 to 55 applies only to the first coin. Later coins come
			// every 45 to 85 seconds.
			spawnCoinT = MathUtils.random(35, 55);
			speed = MathUtils.random(20f, 40f);

			this.habitat = habitat;
			this.environment = environment;
			this.type = type;
			walking = MathUtils.randomBoolean();

			pos.set(MathUtils.random(80, WIDTH - 80), MathUtils.random(80,
					HEIGHT - 200));
		}

		void update() {

		}

		/**
		 * Setting deg to 0 removes the walking wobble while the animal rests.
		 */
		private void rest(float delta) {
			if (!walking) {
				deg = 0;
				restT += delta;
				if (restT >= restDurationT) {
					restDurationT = MathUtils.random(3f, 6f);
					restT = 0;
					walking = true;
					walkAngle = MathUtils.random(360);
				}
			}
		}

		private void walk(float delta) {
			if (walking) {

				// The 900 degrees per second drives the sin(deg) * 8 tilt in draw, making the walk
				// wobble.
				deg += 900 * delta;
				pos.add(MathUtils.cosDeg(walkAngle) * delta * speed, MathUtils
						.sinDeg(walkAngle)
						* delta * speed);

				float w, h;
				// Falls back to a 150-pixel sprite before the atlas has loaded, since updateAlways
				// can run during loading.
				if (animalR[0][0] == null) {
					w = h = 150;
				} else {
					w = a.w(animalR[environment][type]);
					h = a.h(animalR[environment][type]);
				}
				w = w / 2 * SIZE;
				h = h / 2 * SIZE;

				// Only one edge is handled per frame. The heading turns by 90 degrees away from
				// the wall. For example, heading 30 at the right edge becomes 120, and heading 300
				// becomes 210. pos.y is the sprite's bottom, so the top limit uses the full scaled
				// height.
				if (pos.x + w >= WIDTH) {
					pos.x = WIDTH - w;
					walkAngle += walkAngle >= 0 && walkAngle <= 90 ? 90 : -90;
				} else if (pos.x - w <= 0) {
					pos.x = w;
					walkAngle += walkAngle >= 90 && walkAngle <= 180 ? -90
							: 90;
				} else if (pos.y + h * 2 >= 700) {
					pos.y = 700 - h * 2;
					walkAngle += walkAngle >= 0 && walkAngle <= 90 ? -90 : 90;
				} else if (pos.y <= 0) {
					pos.y = 0;
					walkAngle += walkAngle >= 180 && walkAngle <= 270 ? -90 : 90;
				}

				if (walkAngle > 360) walkAngle -= 360;
				else if (walkAngle < 0) walkAngle += 360;

				walkT += delta;
				if (walkT >= walkDuration) {
					walkT = 0;
					walkDuration = MathUtils.random(5f, 8f);
					walking = false;
				}
			}
		}

		void draw(float xOffset) {
			TextureRegion t = animalR[environment][type];
			// The sprite's origin is its bottom centre. It is mirrored while the heading is
			// between 90 and 270 degrees, so the animal faces left.
			b.draw(t, pos.x + xOffset - a.w(t) / 2f, pos.y,
					a.w(t) / 2f, 0, a.w(t), a.h(t), SIZE
							* (walkAngle > 90 && walkAngle < 270 ? -1 : 1), SIZE,
					MathUtils.sinDeg(deg) * 8);
		}

		public void updateAlways(float delta) {
			if (lotteryTween.getValue() != 0) return;
			walk(delta);
			rest(delta);

			spawnCoinT -= delta;
			if (spawnCoinT < 0) {
				spawnCoinT = MathUtils.random(45, 85);
				habitat.spawnCoin(pos.x, pos.y);
			}

		}

		/**
		 * Setting walkT to one second before walkDuration makes the walk end about a second after
		 * the last call. Calling it every frame while the finger is held keeps the animal heading
		 * toward the touch point.
		 */
		public void moveTowards(float x, float y) {
			if (Vector2.dst(x, y, pos.x, pos.y) > 5) {
				walking = true;
				restT = 0;
				walkT = walkDuration - 1;
				walkAngle = Tools.getAngle(pos.x, pos.y, x, y);
			}
		}

	}

	/**
	 * One page with a single animal type in one environment. order is its page index and sets its
	 * horizontal offset of order * 530.
	 */
	class Habitat {
		int environment, animalType;
		Array<Animal> animals = new Array<Animal>();
		Array<Coin> coins = new Array<Coin>();
		int order;
		float arrangeT;

		float animalSoundT = MathUtils.random(15f, 30f);

		Habitat(int environment, int type) {
			this.animalType = type;
			this.environment = environment;
			order = habitats.size;
			addAnimal();
		}

		/**
		 * Sorts by descending y, so animals lower on screen are drawn later and appear in front.
		 * The int cast treats gaps under one pixel as equal.
		 */
		void arrangeDrawOrder() {
			sorter.sort(animals, new Comparator<Animal>() {
				@Override
				public int compare(Animal a, Animal b) {
					return (int) (b.pos.y - a.pos.y);
				}
			});
		}

		void addAnimal() {
			animals.add(new Animal(this, environment, animalType));
		}

		void update() {

			// Re-sorting every 0.3 s instead of every frame keeps the draw order current while
			// doing less work.
			arrangeT += delta;
			if (arrangeT > 0.3f) {
				arrangeT = 0;
				arrangeDrawOrder();
			}

			for (Animal a : animals)
				a.update();

			// Iterating backwards lets removeIndex run without skipping the next coin. Only the
			// visible page's coins can be tapped.
			for (int i = coins.size - 1; i >= 0; i--) {
				Coin c = coins.get(i);
				c.update();
				if (currentHabitat == this && justTouched && c.bounds.contains(x, y))
					c.collect();
				if (c.scale <= 0)
					coins.removeIndex(i);
			}

			animalSoundT -= delta;
			if (animalSoundT < 0) {
				// Only some pairs make a sound: grass types 2, 3 and 4 and desert type 3. The
				// timer is reset either way.
				if (environment == 0) {
					if (animalType == 2) {
						g.playSound(horseS);
					} else if (animalType == 3) {
						g.playSound(pigS);
					} else if (animalType == 4) {
						g.playSound(cowS);
					}

				} else if (environment == 1 && animalType == 3) {
					g.playSound(elephantS);
				}
				animalSoundT = MathUtils.random(15f, 30f);

			}
		}

		void draw(float menuPos) {

			// The background and fences are drawn without blending. Page 0 also gets a fence 50
			// pixels left of its edge.
			b.disableBlending();

			if (order == 0) b.draw(fenceR, -50 + menuPos, 0);

			b.draw(backgroundR[environment], order * 530
					+ menuPos, 0);
			b.draw(fenceR, order * 530 + WIDTH
					+ menuPos, 0);

			b.enableBlending();

			for (Animal a : animals)
				a.draw(order * 530 + menuPos);

			for (Coin c : coins)
				c.draw(order * 530 + menuPos);

		}

		public void updateAlways(float delta) {
			for (Animal a : animals)
				a.updateAlways(delta);
		}

		public void spawnCoin(float x, float y) {
			// Caps the uncollected coins on a page at twice its animal count.
			if (coins.size < animals.size * 2)
				coins.add(new Coin(x, y));
		}

		public void moveAnimalsToward(float x, float y) {
			for (Animal a : animals)
				a.moveTowards(x, y);
		}
	}

	class Ball {
		Body body;
		int type;

		/**
		 * Groups the ten ball indices by environment: 0 to 3 grass, 4 to 6 desert, 7 to 9 ice. The
		 * same value also picks the ball texture.
		 */
		Ball(Body body, int type) {
			this.body = body;
			if (type < 4)
				this.type = 0;
			else if (type < 7)
				this.type = 1;
			else this.type = 2;

		}

		void draw(float tweenOffset) {
			m.drawTexture(ballR[type], body.getPosition().x * SCL,
					body.getPosition().y * SCL + tweenOffset,
					winningBall == this ? 0.8f : 0.5f, body.getAngle() * MathUtils.radiansToDegrees);
		}
	}

	class Coin {
		boolean collected;
		static final float SIZE = 0.9f;
		Circle bounds = new Circle();
		float scale = 1, velX, velY, targetY;
		float coinTime;
		int coinFrame;
		boolean flying = true;

		/**
		 * The coin pops up and curves toward the screen centre, then lands back at its spawn
		 * height. With velY at 300 and gravity at 600 pixels per second squared, it peaks after
		 * 0.5 s and lands after about 1 s.
		 */
		Coin(float x, float y) {
			bounds.setRadius(25);
			bounds.setPosition(x, y);
			targetY = y;
			velX = (x > WIDTH / 2 ? -1 : 1) * MathUtils.random(40f, 120f);
			velY = MathUtils.random(250f, 350f);
		}

		void update() {
			spinCoin();
			if (flying) {
				bounds.x += delta * velX;
				bounds.y += delta * velY;
				velY -= delta * 60 * 10;
			}
			if (bounds.y < targetY && velY < 0) {
				bounds.y = targetY;
				flying = false;
			}

			// A collected coin shrinks at 4 per second and vanishes in 0.25 s. Habitat.update then
			// removes it once its scale reaches 0.
			if (collected && scale > 0)
				scale -= delta * 4;
		}

		/**
		 * Twenty frames at 0.04 s each give one spin every 0.8 s.
		 */
		void spinCoin() {
			coinTime += delta;
			if (coinTime >= 0.04f) {
				coinTime = 0;
				coinFrame++;
				if (coinFrame > 19) coinFrame = 0;
			}
		}

		void draw(float xOffset) {
			m.drawTexture(a.coinR[coinFrame], bounds.x + xOffset, bounds.y,
					Math.max(0, scale * SIZE), 0);
		}

		/**
		 * The collected flag makes sure each coin pays its 5 coins only once. coinManager shows
		 * the gain starting from the coin's position.
		 */
		public void collect() {
			if (!collected) {
				collected = true;
				g.playSound(a.coinS);
				g.addCoins(5);
				coinManager.addCoins(5, bounds.x, bounds.y, 0.71999997f);
			}
		}
	}
}
