/*
 * Runs a side-scrolling driving minigame on a Box2D world. A car with two motor-driven wheel
 * joints climbs endless terrain, built from thin polygon slices ahead of the camera and destroyed
 * behind it. load() builds the car, reset() rebuilds the terrain and state, and while assets
 * stream in, update() only polls updateAssets(). After that, each update() reads input, spends
 * fuel, steps physics at a fixed 1/30 s and recycles terrain, and draw() follows the chassis and
 * renders sky, shader-drawn terrain meshes, pickups, car and HUD. beginContact marks collected
 * pickups inactive for update() to destroy, and a crash or empty tank starts a transition whose
 * listener calls reset().
 */
package com.fenlavex.games;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class HillClimb extends AppHandler implements ContactListener {
	
	static final String 	folder = "hillClimb";
	static final int 		MUSIC = 4;
	/**
	 * Pixel width of one terrain physics slice. drawHill picks widths that are multiples of twice
	 * this, so every hill splits into two halves with the same slice count.
	 */
	static final int 		SLICE_WIDTH = 10;
	static final float 		BASE_SPEED = 35;
	/**
	 * drawHill keeps being called until the summed pixel width of live hills reaches this value,
	 * so about 1800 px of ground always exists ahead of the removal point.
	 */
	static final int 		TERRAIN_MIN_WIDTH = 1800;
	/**
	 * Number of terrain slices between the starts of two coin runs, counted across hills by
	 * Hill.createCoins.
	 */
	static final int 		COIN_SECTION_GAP = 250;
	
	boolean garageExit;
	float delta;
	float x,y;
	boolean isTouched, justTouched;
	
	TextureRegion[] carR = new TextureRegion[6];
	TextureRegion[] wheelR = new TextureRegion[6];
	TextureRegion[] particleR = new TextureRegion[4];
	TextureRegion[] starR = new TextureRegion[2];
	TextureRegion brakeR, brakeActiveR, gasR, gasActiveR, fuelBarR, fuelBkR;
	TextureRegion fuelR, instructionsR;
	Texture dirtT, grassT, skyT;
	Sound engineS;
	Sound fuelS;
	boolean accelerating;
	boolean braking;
	boolean left, right;
	boolean gameOver;
	int carID;
	boolean leftOnGround;
	boolean rightOnGround;
	float particleCD;
	int hillIndex = 0;
	float fuel;
	int fuelSliceCounter;
	/**
	 * Slices to count before the next fuel tank: 375 for the first tank after a reset, then
	 * createFuel switches it to 500.
	 */
	int fuelGap = 375;
	private Body chassi;
	private Body leftWheel;
	private Body rightWheel;
	private Body leftWall;
	/**
	 * Sensor box on the chassis. If it touches any Hill body, beginContact ends the run.
	 */
	Fixture moyCrashFixture;
	private WheelJoint leftAxis;
	private WheelJoint rightAxis;
	private ShaderProgram shader;
	int terrainWidth;
	/**
	 * Pixel x where the next generated hill starts. It grows by each hill's width and returns to 0
	 * only in reset().
	 */
	int nextHillX;
	/**
	 * Pixel height at which the next hill starts. It is the value the previous drawHill returned,
	 * so the terrain stays continuous.
	 */
	int nextHillY = 200;
	private float motorSpeed = BASE_SPEED;
	Array<Vector2> hillVector = new Array<Vector2>();
	/**
	 * Slice count that must be reached before a new run of coins is scheduled. It is reloaded with
	 * COIN_SECTION_GAP each time.
	 */
	int coinSectionGap = COIN_SECTION_GAP;
	int coinGapCounter;
	int coinsToCreate;
	
	/**
	 * Pixels per Box2D metre. Every pixel constant is divided by this, so the 800x480 view spans
	 * about 26.7 x 16 world units.
	 */
	float worldScl = 30;
	/**
	 * Leftmost camera x allowed. update() only ever raises it, which keeps the camera from
	 * scrolling back over terrain that has already been destroyed.
	 */
	float camMinX = 400/worldScl;
	float instrAlpha;
	boolean instructions;
	
	Array<Hill> hills = new Array<Hill>();
	Array<Particle> particles = new Array<Particle>();
	Array<HillCoin> coins = new Array<HillCoin>();
	Array<FuelTank> fuelTanks = new Array<FuelTank>();
	Array<Star> stars = new Array<Star>();
	/**
	 * Touch targets in the 800x480 landscape pixel space, matching g.m.xLand/yLand and the HUD
	 * projection set up in draw().
	 */
	Circle playCirc = new Circle(478,65,60);
	Circle closeCirc = new Circle(332,65,60);
	Circle exitCirc = new Circle(760,370,34);
	int coinSliceCounter;
	
	/**
	 * Called when the game-over transition reports it is done, so the world is rebuilt behind the
	 * blackout.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	/**
	 * Handle of the looping engine sound. The value -1 means no loop is playing, and
	 * playEngineSound and stopEngineSound keep it in step with the sound.
	 */
	long engineSound = -1;
	/**
	 * Scratch vector that findCentroid fills and returns. Each call overwrites it, so a caller
	 * must read it before calling again.
	 */
	Vector2 c = new Vector2();
	Transition transition;
	
	OrthographicCamera cam = new OrthographicCamera();
	Box2DDebugRenderer debugRenderer;
	AssetManager manager;
	World world;
	ShapeRenderer debug;
	
	/**
	 * Builds the camera, world, left wall and a first strip of terrain. The car is created later
	 * in load(), which must run before reset() because reset() uses the wheel joints.
	 */
	public HillClimb(Game game) {
		super(game);
		cam.setToOrtho(false, 800/worldScl, 480/worldScl);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		debugRenderer = new Box2DDebugRenderer();
		landscape = true;
		
		// Forty stars get random fixed screen positions once. They are drawn only for terrain 2.
		for (int s = 0; s < 40; s++)
			stars.add(new Star());
		
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
		// Gravity of -10 in world units. Bodies may sleep (true), so resting bodies stop being
		// simulated.
		world = new World(new Vector2(0, -10), true);
		world.setContactListener(this);

		// Create a wall
		BodyDef bdyDef = new BodyDef();
		// The wall sits just left of x = 0 and is 16 units tall (480 px). update() slides it along
		// behind the camera to stop the car reversing off the generated ground.
		bdyDef.position.set(-0.1f, 240/worldScl);
		bdyDef.type = BodyDef.BodyType.StaticBody;
		
		PolygonShape playerBox = new PolygonShape();
		playerBox.setAsBox(0.1f, 240/worldScl);
		 
		FixtureDef fixture = new FixtureDef();
		fixture.shape = playerBox;
		
		leftWall = world.createBody(bdyDef);
		leftWall.createFixture(fixture);
		playerBox.dispose();
		
		// Each hill adds 120–400 px (the first one 300 px), so this usually takes several calls.
		while( terrainWidth < TERRAIN_MIN_WIDTH ) {
			nextHillY = drawHill(nextHillX, nextHillY);
		}	
	}
	
	/**
	 * Background star with a pixel position picked once. Its screen placement is tied to the
	 * camera, so stars never scroll.
	 */
	class Star {
		float x,y;
		float rotation;
		float size;
		int type;
		
		Star() {
			// Coordinates are pixels. y ranges up to 680 so some stars sit above the 480 px view,
			// visible when the camera rises.
			x = MathUtils.random(800f);
			y = MathUtils.random(480 + 200f);
			size = MathUtils.random(0.15f, 0.5f);
			type = MathUtils.random(1);
			this.rotation = MathUtils.random(360f);
		}
		
		void draw() {
			// The x offset is measured from screen centre (400 px) and added to the camera x,
			// which pins the star to the screen horizontally. y stays in world space.
			m.drawTexture(starR[type], cam.position.x + (x-400)/worldScl, y/worldScl, false, false, size/worldScl, rotation);
		}
	}
	
	/**
	 * Wheel grip grows with the garage wheel level. For example, level 0 gives friction 2 and
	 * level 8 gives 2 + 8/8*5 = 7. The cast to float before /8 avoids integer division.
	 */
	private void createVehicle() {
		FixtureDef fixtureDef = new FixtureDef();
		FixtureDef wheelFixtureDef = new FixtureDef();
		fixtureDef.density = 5;
		fixtureDef.friction = 0.4f;
		fixtureDef.restitution = 0.3f;

		wheelFixtureDef.density = fixtureDef.density*1.5f;
		wheelFixtureDef.friction = 2f + (float)g.garage.levelWheels/8*5f;
		wheelFixtureDef.restitution = 0.4f;
		
		// Chassis is 3.2 x 0.75 units (96 x 22.5 px), spawned at pixel (80, 240).
		createCar(fixtureDef,  wheelFixtureDef, 80/worldScl, 240/worldScl, 3.2f, 0.75f );
	}
	
	/**
	 * Fades the instructions panel in or out at 2 alpha per second, so a full fade takes 0.5 s. It
	 * also handles taps on its play and close buttons.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta*instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta*instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
		
		// Taps count only once the panel is nearly opaque, so a tap during the fade-out cannot
		// trigger leave() by accident.
		if (justTouched && instrAlpha >= 0.95f) {
			if (playCirc.contains(x,y)) {
				instructions = false;
			} else if (closeCirc.contains(x,y)) {
				leave();
			}
		}
		
	}
	
	@Override
	public void leave() {
		if (garageExit) {
			g.appTransition.start(Game.APP_TO_APP);
			g.appToLoad = g.garage;
		} else
			g.appTransition.start(Game.APP_TO_MAIN);
		stopEngineSound();
		garageExit = false;
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;
		
		if (!loadingAssets) {
			transition.update(delta);
			checkForGroundCollision();
			
			// Iterates backwards so removeIndex does not shift elements that have not been visited
			// yet.
			for (int i = particles.size-1; i >= 0; i--) {
				Particle p = particles.get(i);
				p.update();
				if (p.alpha <= 0) {
					particles.removeIndex(i);
				}	
			}
			
			for (int i = coins.size-1; i >= 0; i--) {				
				HillCoin c = coins.get(i);
				c.update();
				if (!c.active) {
					// Inactive pickup bodies are destroyed here, outside beginContact, because
					// Box2D locks the world during the step that fires contact callbacks.
					world.destroyBody(c.body);
					coins.removeIndex(i);
				}	
			}
			
			for (int i = fuelTanks.size-1; i >= 0; i--) {
				FuelTank f = fuelTanks.get(i);
				f.update();
				if (!f.active) {
					world.destroyBody(f.body);
					fuelTanks.removeIndex(i);
				}	
			}
			
			// Ratchet: camMinX trails the furthest camera x by 600 px. The wall is placed 1000 px
			// behind, the same distance at which hills and pickups are discarded.
			if (cam.position.x-600/worldScl > camMinX) {
				camMinX = cam.position.x-600/worldScl;
				leftWall.setTransform(cam.position.x-1000/worldScl-0.1f, 240/worldScl, 0);
			}
			
			accelerating = false;
			braking = false;
			if (!instructions && !gameOver) {
				if (fuel > 0) {
					// Torque only turns the chassis while both wheels are off the ground, which
					// gives air control without flipping the car while it drives.
					float chassiTorque = 2f;
					
					// Desktop uses the arrow keys. Other platforms use the touch handling further
					// down.
					if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
						if (Gdx.input.isKeyPressed(Keys.RIGHT)) {
							rightAxis.enableMotor(true);
							// A negative motor speed spins a wheel clockwise, which rolls the car
							// to the right. The right wheel is driven at 60% of the left wheel's
							// speed.
							rightAxis.setMotorSpeed(-motorSpeed*0.6f);
							leftAxis.enableMotor(true);
							leftAxis.setMotorSpeed(-motorSpeed);
							
							if (!leftOnGround) { 
								if (!rightOnGround) { 
									chassi.applyTorque(-chassiTorque, true);
								}
							}
							
							playEngineSound();
							createParticles(false);
							accelerating = true;
						} else if (Gdx.input.isKeyPressed(Keys.LEFT)) {
							leftAxis.enableMotor(true);
							// Reversing or braking drives only the left wheel, with a positive,
							// counter-clockwise speed.
							leftAxis.setMotorSpeed(motorSpeed);
							
							if (!leftOnGround) { 
								if (!rightOnGround) { 
									chassi.applyTorque(chassiTorque, true);
								}
							}
							playEngineSound();
							createParticles(true);
							braking = true;
						} else {
							leftAxis.enableMotor(false);
							rightAxis.enableMotor(false);
							stopEngineSound();
						}
					} else {
						// Up to five touch pointers are checked, and each one is classified by
						// which half of the screen it is in.
						int pointerLeft = -1;
						int pointerRight = -1;
						
						// calculate if either of controls are being touched
						for (int t = 0; t < 5; t++) {
							// Scales the raw pointer x to the 800 px layout width, so the 400
							// split is the screen centre at any resolution.
							float x = Gdx.input.getX(t)*800f/Gdx.graphics.getWidth();
							if (Gdx.input.isTouched(t)) {
								if (x > 400) {
									pointerRight = t;
								} else {
									pointerLeft = t;
								}
							}
						}
						// Gas needs a touch on the right half only. If both halves are held,
						// control falls to the final branch and both motors are switched off.
						if (pointerRight > -1 && pointerLeft == -1) {
							rightAxis.enableMotor(true);
							rightAxis.setMotorSpeed(-motorSpeed*0.6f);
							leftAxis.enableMotor(true);
							leftAxis.setMotorSpeed(-motorSpeed);
							
							if (!leftOnGround) { 
								if (!rightOnGround) { 
									chassi.applyTorque(-chassiTorque, true);
								}
							}
							
							playEngineSound();
							createParticles(false);
							accelerating = true;
						} else if (pointerLeft > -1 && pointerRight == -1) {
							leftAxis.enableMotor(true);
							leftAxis.setMotorSpeed(motorSpeed);
							
							if (!leftOnGround) { 
								if (!rightOnGround) { 
									chassi.applyTorque(chassiTorque, true);
								}
							}
							createParticles(true);
							playEngineSound();
							braking = true;
						} else {
							leftAxis.enableMotor(false);
							rightAxis.enableMotor(false);
							stopEngineSound();
						}
					}
				}
			}
			
			if (accelerating || braking) {
				// Fuel runs from 1 to 0 and drains 0.08 per second of throttle or brake, so a full
				// tank lasts 12.5 s of pedal time.
				fuel -= 0.08f*delta;
				if (fuel < 0) {
					fuel = 0;
					stopEngineSound();
					leftAxis.enableMotor(false);
					rightAxis.enableMotor(false);
				}
			}
			
			// With the tank empty, the run ends once the left wheel has nearly stopped spinning
			// (under 0.5 rad/s), so the car can still coast first.
			if (fuel <= 0) {
				if (Math.abs(leftWheel.getAngularVelocity()) < 0.5f) {
					gameOver();
				}
			}

			// Fixed 1/30 s step regardless of delta, with 4 velocity and 6 position iterations.
			world.step(1/30f, 4, 6);  	   
			
			// Find any hills that are off screen and flag them for removal
			int hillToRemove = -1;
			// Checks only each hill's final slice, whose posX is its right edge, so a hill is
			// removed only once all of it is 1000 px behind the camera. Because of the break, at
			// most one hill goes per frame.
			for (Hill h : hills) {
				if (h.lastSlice && h.posX < cam.position.x-1000/worldScl) {
					hillToRemove = h.index;
					break;
				}
			}
			
			if (hillToRemove > -1) flagHillForRemoval(hillToRemove);
			removeDestroyedHills();
			
			// The exit button is ignored while instructions are up. The panel has its own close
			// button.
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}
			updateInstructions();
		} else { 
			// No gameplay runs until every queued asset has loaded.
			updateAssets();
		}
		
	}

	/**
	 * engineS stays null until updateAssets finishes, and reset() calls this before that point, so
	 * the null check matters.
	 */
	private void stopEngineSound() {
		if (engineS != null) {
			engineS.stop();
			engineSound = -1;
		}
	}

	/**
	 * The first call starts the loop at volume 0.35. Later calls only retune its pitch.
	 */
	private void playEngineSound() {
		if (g.soundOn) {
			if (engineSound == -1) {
				engineSound = engineS.loop(0.35f);
			} else {
				// Pitch follows horizontal speed, clamped to 1.2–2. For example, vx = 10 gives
				// 1.8, and vx = 3 gives 0.54, which is raised to 1.2.
				engineS.setPitch(engineSound, MathUtils.clamp(Math.abs(chassi.getLinearVelocity().x) * 0.18f, 1.2f, 2f));
			}
		}
	}
	
	@Override
	public void load() {
		// For example, engine level 4 gives 35 + 4*2.5 = 45 rad/s of wheel motor speed.
		motorSpeed = BASE_SPEED+(float)g.garage.levelEngine*2.5f;
		carID = g.garage.car;
		
		g.app = this;
		g.m.setOrientation(false);
		instrAlpha = 1;
		instructions = true;
		
		createVehicle();
		// createVehicle must come first because reset() moves and stops the car's bodies and
		// joints.
		reset();
		
		loadAssets();
	}
	
	/**
	 * Queues assets and sets loadingAssets. The mesh shader is compiled synchronously here
	 * instead, because it is not loaded through the AssetManager.
	 */
	private void loadAssets() {
		loadingAssets = true;
		
		Tools.setupLoadingScreen(g.bear);
		createMeshShader();
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		
		manager.load("arcade/" + folder + "/" + "items.atlas", TextureAtlas.class);
		// Ground, grass-top and sky textures have one variant per g.garage.terrain value. The same
		// index selects the particle region in Particle.draw.
		manager.load("arcade/" + folder + "/" + "ground" + g.garage.terrain + ".png", Texture.class);
		manager.load("arcade/" + folder + "/" + "top" + g.garage.terrain + ".png", Texture.class);
		manager.load("arcade/" + folder + "/" + "sky" + g.garage.terrain + ".png", Texture.class);
		manager.load("arcade/" + folder + "/" + "fuel.mp3", Sound.class);
		
		manager.load("arcade/cars/" + "engine.wav", Sound.class);
	}
	
	/**
	 * Called every frame during loading. manager.update() returns true once everything queued is
	 * ready, and only then are regions and sounds fetched.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();

		if (manager.update()) {
			a.setMusic( manager.get("music/music" + MUSIC + ".mp3", Music.class) );
			
			TextureAtlas atlas = manager.get("arcade/" + folder + "/" + "items.atlas", TextureAtlas.class);
			Tools.loadArray(atlas, wheelR, "wheel");
			Tools.loadArray(atlas, carR, "car");
			Tools.loadArray(atlas, particleR, "particle");
			Tools.loadArray(atlas, starR, "star");
			instructionsR = atlas.findRegion("instructions");
			fuelR = atlas.findRegion("fuel");
			fuelBkR = atlas.findRegion("fuelBk");
			gasR = atlas.findRegion("gas");
			gasActiveR = atlas.findRegion("gasActive");
			brakeR = atlas.findRegion("brake");
			brakeActiveR = atlas.findRegion("brakeActive");
			fuelBarR = atlas.findRegion("fuelBar");

			loadingAssets = false;
			
			dirtT = manager.get("arcade/" + folder + "/" + "ground" + g.garage.terrain + ".png", Texture.class);
			// Repeat wrap lets the dirt texture coordinates (world position / 10) tile
			// continuously across all terrain slices.
			dirtT.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
			grassT = manager.get("arcade/" + folder + "/" + "top" + g.garage.terrain + ".png", Texture.class);
			grassT.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			skyT = manager.get("arcade/" + folder + "/" + "sky" + g.garage.terrain + ".png", Texture.class);
			
			engineS = manager.get("arcade/cars/" + "engine.wav", Sound.class);
			fuelS = manager.get("arcade/" + folder+"/fuel.mp3", Sound.class);
		}	
	}
	
	/**
	 * The guard keeps repeated calls, from the fuel check and from contacts, from restarting the
	 * transition. gameOver stays true until reset().
	 */
	private void gameOver() {
		if (!gameOver) {
			gameOver = true;
			transition.start(0);
			stopEngineSound();
		}
	}

	@Override
	public void dispose() {
		manager.clear();
		shader.dispose();
		stopEngineSound();
		garageExit = false;
		chassi.destroyFixture(moyCrashFixture);

		world.destroyJoint( leftAxis );
		world.destroyJoint( rightAxis );
		world.destroyBody( chassi );
		world.destroyBody( leftWheel );
		world.destroyBody( rightWheel );
	}
	
	/**
	 * The transition overlay is drawn every frame. The text appears only once the run has ended.
	 */
	private void drawGameOver() {
		transition.draw();
		
		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 280, 800, Align.center, true);
			b.end();
		}
	}
	
	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out, so the two are never fully shown
		// together.
		float al = (1-instrAlpha);
		b.setColor(1,1,1,al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1,1,1,1);
		
		g.drawCoins(-2,-124);
	}
	
	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// Alpha is also used as the scale about the image centre, so the panel shrinks while
			// it fades.
			b.draw(instructionsR, 405-a.w(instructionsR)/2, 25, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1,1,1,1);
		}
	}

	/**
	 * Builds a chassis polygon, a head-crash sensor and two round wheels joined by motorised wheel
	 * joints. The per-car arrays indexed by carID set where the wheels sit.
	 */
	private void createCar(FixtureDef chassisFixtureDef, FixtureDef wheelFixtureDef, float x, float y, float width, float height) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(x, y);
		
		PolygonShape chassisShape = new PolygonShape();
		// Six-vertex outline: a flat bottom, a slightly pointed front and back at mid height, and
		// a top that slopes down toward the rear.
		chassisShape.set(new float[] { -width/2, -height/2,
								width/2, -height/2,
								width/2*1.1f, 0,
								width/2*0.7f, height/2,
								-width/2*0.9f, height/2*0.8f,
								-width/2*1.05f, 0, }); 
		
		chassisFixtureDef.shape = chassisShape;
		chassi = world.createBody(bodyDef);
		chassi.createFixture(chassisFixtureDef);
		chassisShape.dispose();
		
		// Create crash detection sensor fixture
		PolygonShape moyShape = new PolygonShape();
		// 1 x 1 unit box centred 0.5 units above the chassis centre. Because it is a sensor it
		// never pushes the ground, it only reports contact.
		moyShape.setAsBox(0.5f, 0.5f, new Vector2(0,0.5f), 0);
		FixtureDef moyFixture = new FixtureDef();
		moyFixture.isSensor = true;
		moyFixture.shape = moyShape;
		moyCrashFixture = chassi.createFixture(moyFixture);
		
		CircleShape wheelShape = new CircleShape();
		wheelShape.setRadius(0.5f); 
		wheelFixtureDef.shape = wheelShape;

		// Both wheels start at the chassis position, reusing the same BodyDef. The joints then
		// hold them at their anchors.
		leftWheel = world.createBody(bodyDef);
		leftWheel.createFixture(wheelFixtureDef);
		rightWheel = world.createBody(bodyDef);
		rightWheel.createFixture(wheelFixtureDef);
		
		WheelJointDef axisDef = new WheelJointDef();
		axisDef.bodyA = chassi;
		axisDef.bodyB = leftWheel;
		// Left anchor for car 0: x = -1.6*0.87 + 0.5 = -0.892 and y = -0.375*1.45 ≈ -0.544 units,
		// below and behind the chassis centre.
		axisDef.localAnchorA.set(-width/2*new float[]{0.87f,0.87f,0.95f,0.95f,0.89f,0.83f}[carID]+wheelShape.getRadius(), -height/2*new float[]{1.45f,1.45f,2.15f,2.15f,2.35f,2.05f}[carID]);
		
		float lvlSusp = g.garage.levelSuspension;
		// Equals density*(0.4 + level*0.05). For example, suspension level 0 gives 2 Hz and level
		// 8 gives 4 Hz, so higher levels make the springs stiffer.
		axisDef.frequencyHz = chassisFixtureDef.density * (0.8f-(0.4f - (lvlSusp/8*0.4f)));
		
		// The suspension slides along the chassis's own up axis.
		axisDef.localAxisA.set(Vector2.Y);
		// Motor torque cap is 5*10 = 50 for both wheels.
		axisDef.maxMotorTorque = chassisFixtureDef.density * 10;
		
		leftAxis = (WheelJoint) world.createJoint(axisDef);
		
		axisDef.bodyB = rightWheel;
		// Mirrors the left anchor's x to the front. For car 0, -0.892 * -0.89 ≈ 0.794. The y
		// anchor is reused unchanged.
		axisDef.localAnchorA.x *= new float[]{-0.89f,-0.89f,-0.62f,-0.62f,-0.84f,-1.06f}[carID];
		rightAxis = (WheelJoint) world.createJoint(axisDef);
	}
	
	/**
	 * The shader draws terrain meshes using the u_proj and u_texture uniforms set in draw(). A
	 * failed compile throws with the log, and otherwise any non-null log is printed.
	 */
	protected void createMeshShader() {
		 ShaderProgram.pedantic = false;
	      shader = new ShaderProgram(Gdx.files.internal("arcade/" + folder+"/mesh.vsh"), Gdx.files.internal("arcade/" + folder+"/mesh.fsh"));
	      String log = shader.getLog();
	      if(!shader.isCompiled())
	         throw new GdxRuntimeException(log);
	      if(log != null)
	         Gdx.app.log("shader log", log);
	}
	
	/**
	 * Builds one hill as a full cosine period split into two half-waves. Each half has its own
	 * random amplitude, so the end height differs from the start height. It returns the end height
	 * in pixels, which becomes the next hill's yOffset, keeping consecutive hills joined.
	 */
	int drawHill(float xOffset, int yOffset ) {
		int currentHeight = yOffset;
		
		// Width is 6–20 pairs of slices, so 120–400 px, always an even number of slices.
		int hillWidth = MathUtils.random(6,20)*SLICE_WIDTH*2;
		// The very first hill is a flat 300 px run-up at the start height, 200 after reset.
		if (xOffset == 0) {
			hillWidth = 300;
		}
		
		terrainWidth+=hillWidth;
		nextHillX += hillWidth;

		int numberOfSlices = hillWidth/SLICE_WIDTH;
		// Caps the amplitude of each half. For example, a 240 px hill allows at most 40 px, so at
		// most 80 px of change per half.
		float maxHeightChange = hillWidth/6f;
		
		int randomHeight = 0;
		
		if (xOffset == 0) {
			randomHeight = 0;		
		} else {
			// The first half runs from currentHeight+randomHeight (= yOffset) at slice 0 to
			// currentHeight-randomHeight at the middle, because cos 180 = -1. The loop retries until that
			// middle height, yOffset-2*randomHeight, lies within 100..400.
			do {
				float random = MathUtils.random(0.1f, 1);
				randomHeight = (int)((MathUtils.randomBoolean() ? 1 : -1) * random*maxHeightChange);
			} while (currentHeight-randomHeight*2 > 400 || currentHeight-randomHeight*2 < 100); // is the end height outside 100 to 400?
		}

		
		// currentHeight becomes the centre line of the first half-cosine.
		currentHeight -= randomHeight;
		
		// For example, with yOffset 200 and randomHeight 30, the centre is 170, so the top edge
		// starts at 170+30*cos0 = 200 and reaches 170+30*cos180 = 140 at the middle slice.
		for (int i = 0; i < numberOfSlices/2 ; i++) {
			hillVector.clear();

			// Pixel coordinates converted to world units, in the order bottom-left, bottom-right,
			// top-left, top-right. Each slice reaches down to y = 0, so the terrain is solid to
			// the bottom.
			float[] vertices = new float[] {
					((i*SLICE_WIDTH)+xOffset)/worldScl, 0,
					(((i+1)*SLICE_WIDTH)+xOffset)/worldScl, 0,
					((i*SLICE_WIDTH)+xOffset)/worldScl, 	
							(currentHeight+randomHeight*MathUtils.cosDeg((360f/numberOfSlices)*i))/worldScl,
					(((i+1)*SLICE_WIDTH)+xOffset)/worldScl, 	
							(currentHeight+randomHeight*MathUtils.cosDeg((360f/numberOfSlices)*(i+1)))/worldScl
			};
			
			// Reordered to go around the outline (bottom-left, top-left, top-right, bottom-right)
			// before being used as the polygon.
			hillVector.add(new Vector2( vertices[0], vertices[1] ));
			hillVector.add(new Vector2( vertices[4], vertices[5] ));
			hillVector.add(new Vector2( vertices[6], vertices[7] ));
			hillVector.add(new Vector2( vertices[2], vertices[3] ));
			
			BodyDef sliceBody = new BodyDef();
			// The body is positioned at the slice centroid and the vertices are made relative to
			// it, so each slice shape is centred on its own body.
			Vector2 centre = findCentroid(hillVector.toArray(Vector2.class), hillVector.size);
			sliceBody.position.set(centre.x, centre.y);
			for (int z = 0; z < hillVector.size; z++) hillVector.get(z).sub(centre);
			
			PolygonShape slicePoly = new PolygonShape();
			slicePoly.set(hillVector.toArray(Vector2.class));
			
			FixtureDef sliceFixture = new FixtureDef();
			sliceFixture.shape = slicePoly;
			Body slice = world.createBody(sliceBody);
		    slice.createFixture(sliceFixture);
		    
			// The world-space vertex array is passed on, because Hill builds its render meshes and
			// pickups from absolute coordinates.
			hills.add(new Hill(slice, vertices, hillWidth, false));
		}
		
		// currentHeight is now the middle height, where the first half ended.
		currentHeight -= randomHeight;
		
		// The second amplitude is retried until the final height, middle + 2*r2, lies within
		// 100..400 px. For example, a middle of 140 with r2 = -20 ends at 100, which is accepted.
		if (xOffset == 0) {
			randomHeight = 0;		
		} else {
			do {
				float random = MathUtils.random(0.1f, 1);
				randomHeight = (int)((MathUtils.randomBoolean() ? 1 : -1) * random*maxHeightChange);
			} while (randomHeight*2+currentHeight > 400 || randomHeight*2+currentHeight < 100); // is the end height outside 100 to 400?
		}

		// With the cosine now running from 180 to 360 degrees, the centre middle+r2 makes the
		// curve start exactly at the middle height and rise or fall by 2*r2.
		currentHeight += randomHeight;
		
		for (int i = numberOfSlices/2; i < numberOfSlices ; i++) {
			hillVector.clear();

			float[] vertices = new float[] {
					((i*SLICE_WIDTH)+xOffset)/worldScl, 0,
					(((i+1)*SLICE_WIDTH)+xOffset)/worldScl, 0,
					((i*SLICE_WIDTH)+xOffset)/worldScl, 	
							(currentHeight+randomHeight*MathUtils.cosDeg((360f/numberOfSlices)*i))/worldScl,
					(((i+1)*SLICE_WIDTH)+xOffset)/worldScl, 	
							(currentHeight+randomHeight*MathUtils.cosDeg((360f/numberOfSlices)*(i+1)))/worldScl
			};
			
			hillVector.add(new Vector2( vertices[0], vertices[1] ));
			hillVector.add(new Vector2( vertices[4], vertices[5] ));
			hillVector.add(new Vector2( vertices[6], vertices[7] ));
			hillVector.add(new Vector2( vertices[2], vertices[3] ));
			
			BodyDef bodyDef = new BodyDef();
			Vector2 centre = findCentroid(hillVector.toArray(Vector2.class), hillVector.size);
			bodyDef.position.set(centre.x, centre.y);
			for (int z = 0; z < hillVector.size; z++) hillVector.get(z).sub(centre);
			
			PolygonShape slicePoly = new PolygonShape();
			slicePoly.set(hillVector.toArray(Vector2.class));
			
			FixtureDef sliceFixture = new FixtureDef();
			sliceFixture.shape = slicePoly;
			Body slice = world.createBody(bodyDef);
		    slice.createFixture(sliceFixture);
		    
			// Only the final slice is flagged. update() uses it to decide when to remove the hill,
			// and removeDestroyedHills uses it to subtract the hill's width once.
			hills.add(new Hill(slice, vertices, hillWidth, i == numberOfSlices-1));
		}
		
		currentHeight += randomHeight;
		// Every slice created above read the same hillIndex in its constructor, and the increment
		// comes only after them, so this one value identifies the whole hill for removal.
		hillIndex++;
		return currentHeight;
	}
	
	/**
	 * Restores a fresh run: full fuel, pickup counters, camera limit and wall. It moves the car
	 * back to the start and stops it, then destroys every terrain slice, coin and tank and
	 * generates new terrain from x = 0.
	 */
	void reset() {
		gameOver = false;
		
		leftAxis.enableMotor(false);
		rightAxis.enableMotor(false);
		
		hillIndex=0;
		
		fuel = 1;
		fuelSliceCounter = 0;
		fuelGap = 375;
		terrainWidth = 0;
		nextHillX = 0;
		nextHillY = 200;
		camMinX = 400/worldScl;

		coinSliceCounter = 0;
		coinSectionGap = COIN_SECTION_GAP;
		coinGapCounter = 0;
		coinsToCreate = 0;
		
		stopEngineSound();
		
		leftWall.setTransform(-0.1f, 240/worldScl, 0);
		
		// move the car to start position
		leftWheel.setTransform(80/worldScl, 240/worldScl, 0);
		// All three bodies are placed at the same point. The wheel joints pull the wheels back to
		// their anchors on the next step.
		rightWheel.setTransform(80/worldScl, 240/worldScl, 0);
		chassi.setTransform(80/worldScl, 240/worldScl, 0);
		
		leftAxis.setMotorSpeed(0);
		rightAxis.setMotorSpeed(0);
		
		chassi.setLinearVelocity(0, 0);
		leftWheel.setLinearVelocity(0, 0);
		rightWheel.setLinearVelocity(0, 0);
		
		chassi.setAngularVelocity(0);
		leftWheel.setAngularVelocity(0);
		rightWheel.setAngularVelocity(0);
		
		// The camera is placed right away so the terrain built below uses the new camera position,
		// not the one from the run that just ended.
		cam.position.x = chassi.getWorldCenter().x + 200/worldScl;
		
		for (int i = coins.size-1; i >= 0; i--) { // delete uncollected coins	
			HillCoin c = coins.get(i);
			world.destroyBody(c.body);
		}
		coins.clear();
		
		for (int i = fuelTanks.size-1; i >= 0; i--) { // delete fuel tanks	
			FuelTank f = fuelTanks.get(i);
			world.destroyBody(f.body);
		}
		fuelTanks.clear();
		
		// Bodies and both meshes are freed for every slice, not just hidden, because each Hill
		// owns GPU meshes.
		for (int i = hills.size-1; i >= 0 ; i--) { 
			Hill h = hills.get(i);
			world.destroyBody(h.body);
			h.mesh.dispose();
			h.grassMesh.dispose();
		}
		hills.clear();
		
		// terrainWidth was zeroed above, so this regenerates at least 1800 px from nextHillX = 0.
		while (terrainWidth < TERRAIN_MIN_WIDTH) {
			nextHillY = drawHill(nextHillX, nextHillY);
		}
	}
	
	/**
	 * Dust only spawns while the left wheel touches ground, at random intervals of 0–0.04 s.
	 * particleCD carries over between frames.
	 */
	private void createParticles(boolean right) {
		if (leftOnGround) {
			particleCD -= delta;
			if (particleCD < 0) {
				particleCD = MathUtils.random(0f, 0.04f);
				particles.add(new Particle(right));
			}
		}
	}
	
	/**
	 * Dust particle thrown from under the left wheel. It falls under its own gravity and fades
	 * out.
	 */
	class Particle {
		float alpha = 1.5f;
		float x,y;
		float scale;
		float velY, velX;
		
		Particle(boolean right) {
			x = leftWheel.getPosition().x;
			// 0.43 units below the wheel centre, just above the 0.5-unit wheel radius.
			y = leftWheel.getPosition().y-0.43f;
			
			scale = MathUtils.random(0.6f, 1f);
			
			// Upward speed is twice the car's horizontal speed times a random 0.5–1, clamped to
			// 10–15. For example, vx = 3 gives 6*0.75 = 4.5, which is raised to 10.
			velY = chassi.getLinearVelocity().x*2f;
			if (velY < 0) velY = -velY;
			velY = MathUtils.clamp(velY*MathUtils.random(0.5f, 1f), 10,15);
			
			velX = Math.abs(chassi.getLinearVelocity().x);
			
			// Under throttle the dust flies left, behind the car, and when braking it flies right.
			// Its speed magnitude is held to 20–30 and then reduced by a random 30–100%.
			if (!right) velX = -velX;
			float minSpd = 20;
			if (velX > 0 && velX < minSpd) velX = minSpd;
			if (velX < 0 && velX > -minSpd) velX = -minSpd;
			velX = MathUtils.clamp(velX, -30,30);
			velX *= MathUtils.random(0.3f, 1f);
		}
		
		void update() {
			velY -= delta*30f;
			y += velY*delta;
			x += velX*delta*scale;
			// Starting alpha of 1.5 drops 2 per second, so a particle lives 0.75 s. draw() clamps
			// the alpha to 1, so it stays fully opaque for the first 0.25 s.
			alpha -= delta*2;
		}
		
		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha,0,1));
			int terrain = g.garage.terrain;
			// Particle appearance follows the terrain variant, so particleR needs at least as many
			// regions as there are terrain values.
			float w = particleR[terrain].getRegionWidth();
			float h = particleR[terrain].getRegionHeight();
			b.draw(particleR[terrain], x-w/2, y-h/2, w/2, h/2, w, h, 1/worldScl*scale, 1/worldScl*scale, 0);
			b.setColor(Color.WHITE);
		}
		
	}
	
	/**
	 * Recomputes every frame whether each wheel is grounded. The check looks for a Hill fixture
	 * containing a point 0.7 units below the wheel centre, which is 0.2 below the rim of a
	 * 0.5-radius wheel.
	 */
	private void checkForGroundCollision() {
		leftOnGround = false;
		rightOnGround = false;
		
		for (int i = 0; i < 2; i++) {
			final Body wheel = i == 0 ? leftWheel : rightWheel;
			
			world.QueryAABB(new QueryCallback() {
				
				@Override
				public boolean reportFixture(Fixture fixture) {
					// Returning true keeps the query going past non-terrain fixtures such as the
					// car and sensors.
					boolean flag = true;
					
					if (fixture.getBody().getUserData() != null && fixture.getBody().getUserData() instanceof Hill) {
						flag = false;
						// The query box is only a coarse filter, and this exact point test decides
						// whether the wheel is grounded.
						if (fixture.testPoint(wheel.getPosition().x, wheel.getPosition().y-0.7f)) {
							if (wheel == leftWheel) leftOnGround = true;
							else rightOnGround = true;
						}
						
					}
					
					// The query stops at the first Hill fixture found, whether or not it contained
					// the point.
					return flag;
				}
			}, wheel.getPosition().x-0.1f, wheel.getPosition().y-0.5f-0.2f, wheel.getPosition().x+0.1f, wheel.getPosition().y-0.5f);
		}
	}
	
	/**
	 * One terrain slice: its static body, its dirt and grass meshes, and bookkeeping linking it to
	 * the hill it belongs to. Creating a slice also advances the shared coin and fuel counters.
	 */
	class Hill {
		Body body;
		float posX;
		/**
		 * Shared by all slices of one drawHill call, so flagHillForRemoval can mark the whole hill
		 * at once.
		 */
		int index;
		boolean destroyed;
		boolean lastSlice;
		int hillWidth;
		Mesh mesh;
		Mesh grassMesh;
		
		Hill(Body slice, float[] quadVertices, int hillWidth, boolean lastSlice) {
			// Bottom-right x of the slice in world units, which is the slice's right edge.
			posX = quadVertices[2];
			this.hillWidth = hillWidth;
			index = hillIndex;
			this.lastSlice = lastSlice;
			
			this.body = slice;
			slice.setUserData(this);
			
			// place a coin when the coin counters allow it
			createCoins(quadVertices[4], quadVertices[5]);
			// place a fuel pickup every fuelGap slices
			createFuel(quadVertices[4], quadVertices[5]);
			
			// Four vertices with 2D position and texture coordinates, drawn as a triangle strip
			// with no index buffer.
			mesh = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 2, "a_position"), 
		  		  new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord") );
			
			grassMesh = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 2, "a_position"), 
		  		  new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord") );
			
			float meshScaling = 10;
			// Texture coordinates are world position divided by 10. With Repeat wrap, the dirt
			// therefore tiles once every 10 units (300 px) and lines up across neighbouring
			// slices.
			float[] vertices = new float[] {
					quadVertices[0], quadVertices[1], quadVertices[0]/meshScaling, quadVertices[1]/meshScaling,
					quadVertices[2], quadVertices[3], quadVertices[2]/meshScaling, quadVertices[3]/meshScaling,
					quadVertices[4], quadVertices[5], quadVertices[4]/meshScaling, quadVertices[5]/meshScaling,
					quadVertices[6], quadVertices[7], quadVertices[6]/meshScaling, quadVertices[7]/meshScaling
			};
			mesh.setVertices(vertices);
			
			// create grass mesh
			float grassHeight = 20/worldScl;
			
			// A 20 px band hanging below the slice's top edge. Each slice stretches the whole
			// grass texture across its 10 px width.
			vertices = new float[] {
					quadVertices[4], quadVertices[5]-grassHeight, 0,1,
					quadVertices[6], quadVertices[7]-grassHeight, 1,1,
					quadVertices[4], quadVertices[5], 0,0,
					quadVertices[6], quadVertices[7], 1,0,
			};
			grassMesh.setVertices(vertices);
		}
		
		/**
		 * Counts slices across hills. For example, after a reset the first tank appears on slice
		 * 375 (3750 px) and then every 500 slices, placed 35 px above the slice's top-left corner.
		 */
		private void createFuel(float verticeX, float verticeY) {
			fuelSliceCounter++;
			if (fuelSliceCounter >= fuelGap) {
				fuelGap = 500;
				fuelSliceCounter = 0;
				
				fuelTanks.add( new FuelTank(verticeX, verticeY+35/worldScl) );
			}
		}

		/**
		 * Every 250 slices a run of 3–9 coins is scheduled. coinGapCounter is zeroed, so the first
		 * coin lands on that same slice, and later coins follow every 6 slices (60 px).
		 */
		private void createCoins(float verticeX, float verticeY) {			
			coinSliceCounter++;
			if (coinSliceCounter >= coinSectionGap) {
				coinSectionGap = COIN_SECTION_GAP;
				coinsToCreate = MathUtils.random(3, 9);
				coinSliceCounter = 0;
				coinGapCounter = 0;
			}

			if (coinsToCreate > 0) {
				coinGapCounter--;
				if (coinGapCounter <= 0) {
					coins.add( new HillCoin(verticeX, verticeY+35/worldScl) );
					coinGapCounter = 6;
					coinsToCreate--;
				}
			}
		}
		
		public void drawDirt() {
			mesh.render(shader, GL20.GL_TRIANGLE_STRIP);
		}
		
		public void drawGrass() {
			grassMesh.render(shader, GL20.GL_TRIANGLE_STRIP);
		}
	}
	
	/**
	 * Marks every slice whose index matches. removeDestroyedHills does the actual destruction in
	 * the same update.
	 */
	void flagHillForRemoval(int index ) {
		for (Hill h : hills) {
			if (h.index == index ) h.destroyed = true;
		}
	}
	
	/**
	 * Destroys flagged slices, freeing both their body and meshes. terrainWidth drops once per
	 * hill, through its last slice, and new hills are then generated until the width reaches the
	 * minimum again.
	 */
	private void removeDestroyedHills() {
		for (int i = hills.size-1; i >= 0; i--) {
			Hill h = hills.get(i);
			if (h.destroyed) {
				if (h.lastSlice) terrainWidth -= h.hillWidth;
				world.destroyBody(h.body);
				h.mesh.dispose();
				h.grassMesh.dispose();
				hills.removeIndex(i);
			}
		}
		
		while (terrainWidth < TERRAIN_MIN_WIDTH) {
			nextHillY = drawHill(nextHillX, nextHillY);
		}
	}

	@Override
	public void draw() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		cam.zoom = 1;
		// The camera leads the chassis by 200 px to the right. Its vertical position is clamped
		// between 240 and 400 px in world units, and it never goes left of camMinX.
		cam.position.x = chassi.getWorldCenter().x + 200/worldScl;
		cam.position.y = chassi.getWorldCenter().y;
		if (cam.position.y < 240/worldScl) cam.position.y = 240/worldScl;
		if (cam.position.y > 400/worldScl) cam.position.y = 400/worldScl;
		if (cam.position.x < camMinX) cam.position.x = camMinX;
		cam.update();
		
		b.setProjectionMatrix(cam.combined);
		// The sky covers the whole view, so it is drawn without blending. Blending is switched
		// back on before the stars.
		b.disableBlending();
		b.begin();
		
		b.draw(skyT, cam.position.x-400/worldScl, 0, 800/worldScl, 640/worldScl);
		
		b.enableBlending();
		if (g.garage.terrain == 2)
			for (Star s : stars) s.draw();
		
		b.end();

		// The dirt texture is bound to texture unit 0, matching the u_texture uniform. Each
		// slice's mesh is drawn with the camera matrix.
		Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
		dirtT.bind();
		shader.begin();

		shader.setUniformi("u_texture", 0);
		shader.setUniformMatrix("u_proj", cam.combined);
		
		for (Hill h : hills ) {
			h.drawDirt();
		}

		// Alpha blending is enabled only for the grass pass and disabled again before the shader
		// ends.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		grassT.bind();
		for (Hill h : hills ) {
			h.drawGrass();
		}
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		shader.end();
		
		b.begin();
		
		g.renderFlyingCoins();
		
		for (HillCoin c : coins) {
			c.draw();
		}
		for (FuelTank f : fuelTanks) {
			f.draw();
		}
		
		for (Particle p : particles) {
			p.draw();
		}
		g.bear.setSize(0.23f/worldScl);
		// The driver looks 30 units ahead in the direction the chassis is moving.
		g.bear.lookAt(chassi.getLinearVelocity().x > 0 ? chassi.getPosition().x+30 : chassi.getPosition().x-30, 240/worldScl);
		
		float rotation = chassi.getAngle()*MathUtils.radiansToDegrees;
		float[] rad = new float[] {0.9f, 0.9f, 0.9f, 0.9f, 0.7f, 0.75f};
		float[] extraRotation = new float[]{115,115,115,125,106,84};
		
		// Per-car radius and angle give the seat position relative to the chassis. Adding the
		// chassis rotation turns that offset with the car, so the driver stays seated on slopes.
		g.bear.draw(chassi.getPosition().x + MathUtils.cosDeg(extraRotation[carID]+rotation)*rad[carID], chassi.getPosition().y - 22.885f/worldScl +MathUtils.sinDeg(extraRotation[carID]+rotation)*rad[carID], delta);
		g.bear.setRotation(rotation);
		
		float w = carR[carID].getRegionWidth();
		float h = carR[carID].getRegionHeight();
		
		// Shifts the car sprite 0.15 units along the chassis's local up direction.
		float chassiXOffset = MathUtils.cosDeg(chassi.getAngle()*MathUtils.radiansToDegrees+90)*0.15f;
		float chassiYOffset = MathUtils.sinDeg(chassi.getAngle()*MathUtils.radiansToDegrees+90)*0.15f;
		
		b.draw(carR[carID], chassi.getPosition().x-w/2 + chassiXOffset, chassi.getPosition().y-h/2 + chassiYOffset, w/2, h/2, w, h, 1/worldScl, 1/worldScl, rotation);
		
		w = wheelR[carID].getRegionWidth();
		h = wheelR[carID].getRegionHeight();

		b.draw(wheelR[carID], leftWheel.getPosition().x-w/2, leftWheel.getPosition().y-h/2, w/2, h/2, w, h, 1/worldScl, 1/worldScl, leftWheel.getAngle()*MathUtils.radiansToDegrees);
		b.draw(wheelR[carID], rightWheel.getPosition().x-w/2, rightWheel.getPosition().y-h/2, w/2, h/2, w, h, 1/worldScl, 1/worldScl, rightWheel.getAngle()*MathUtils.radiansToDegrees);
		
		b.end();
		
		// The batch is switched to 800x480 pixel space for the HUD. The next draw() resets it to
		// the camera matrix.
		b.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		b.begin();
		
		// Draw fuel bar
		b.draw(fuelBkR, 400-a.w(fuelBkR)/2, 10);
		// Bar width is the region width times fuel (0..1), so half a tank draws half a bar.
		b.draw(fuelBarR, 312.6f, 29.7f, a.w(fuelBarR)*fuel, a.h(fuelBarR));
		
		// Draw gas and brakes icons
		b.draw(accelerating ? gasActiveR : gasR, 714, 10);
		b.draw(braking ? brakeActiveR : brakeR, 20, 10);
		
		drawDefaultUI();
		
		drawInstructions();
		b.end();
		drawGameOver();
	}
	
	private void drawDebug() { 
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(cam.combined);  
		debug.updateMatrices();
		
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f); 
		debug.begin(ShapeRenderer.ShapeType.Filled); 
		debug.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * Returns the area-weighted centroid of a polygon. It sums signed triangles fanned from the
	 * origin, and the result is written into the shared field c.
	 */
	private Vector2 findCentroid( Vector2[] vs, int count) {
	      c.x=c.y=0.0f;

	      //Calculate area of polygon
	      float A=0.0f;
	      // The fan point is the origin, so each triangle is (origin, vs[i], vs[i+1]), wrapping
	      // back to vs[0] after the last vertex.
	      float p1x = 0;
	      float p1y = 0;
	      float inv3 = 1.0f/3.0f;
	      for(int i=0; i<count; ++i)
	      {
	         Vector2 p2 = vs[i];
	         Vector2 p3 = i+1 < count ? vs[i+1] : vs[0];

	         float e1x = p2.x - p1x;
	         float e1y = p2.y - p1y;

	         float e2x = p3.x - p1x;
	         float e2y = p3.y - p1y;

	         float D = (e1x * e2y - e1y * e2x);

	         float triangleArea = 0.5f * D;

	         A += triangleArea;

	         // Area weighted centroid
	         c.x += triangleArea * inv3 * (p2.x + p1x + p3.x);
	         c.y += triangleArea * inv3 * (p2.y + p1y + p3.y);
	      }

	      //Centroid
	      c.x *= 1.0 / A;
	      c.y *= 1.0 / A;
	      return c;
	}
	
	/**
	 * Collectable coin: a static sensor circle with a 15 px radius and a 20-frame spin animation.
	 */
	class HillCoin {
		float posX,posY;
		Body body;
		boolean active = true;
		int coinFrame;
		float coinTime;
		
		HillCoin(float x, float y ) {
			posX = x;
			posY = y;
			
			BodyDef bodyDef = new BodyDef (); 
			bodyDef.type = BodyType.StaticBody; 
			body = world.createBody(bodyDef);
			CircleShape circleShape = new CircleShape();
			// The body stays at the origin and the circle is offset to the coin's absolute
			// position.
			circleShape.setPosition(new Vector2(x,y));
			circleShape.setRadius(15/worldScl); 
			FixtureDef fixtureDef = new FixtureDef(); 
			fixtureDef.shape = circleShape;
			fixtureDef.isSensor = true;
			body.createFixture(fixtureDef);
		    body.setUserData(this);
		        
		    circleShape.dispose();
		}
		
		void update() {
			// Goes inactive once it is 1000 px behind the camera. update() then destroys its body.
			if (posX < cam.position.x-1000/worldScl ) active = false;
			coinTime+=delta;
			
			// Advances one frame every 0.04 s, so the 20 frames loop every 0.8 s.
			if (coinTime >= 0.04f) {
				coinTime =0;
				coinFrame++;
				if (coinFrame > 19) coinFrame = 0;
			}
		}
		
		void draw() {
			m.drawTexture(a.coinR[coinFrame], posX, posY, false, false, 1/worldScl, 0);
		}

		/**
		 * Adds 2 coins and spawns 3 flying coin effects. The body is destroyed in the next
		 * update(), not here, because this runs inside a contact callback.
		 */
		public void collected() {
			g.addCoins(2);
			g.playSound(a.coinS);
			for (int i = 0; i < 3; i++) g.coinArray.add(new Coin(g, posX, posY, 0.8f/worldScl, true));
			active = false;
		}
	}
	
	/**
	 * Fuel pickup: a static sensor circle like HillCoin's, with the same 1000 px off-screen
	 * cleanup.
	 */
	class FuelTank {
		float posX,posY;
		Body body;
		boolean active = true;
		
		FuelTank(float x, float y ) {
			posX = x;
			posY = y;
			
			BodyDef bodyDef = new BodyDef (); 
			bodyDef.type = BodyType.StaticBody; 
			body = world.createBody(bodyDef);
			CircleShape circleShape = new CircleShape();
			circleShape.setPosition(new Vector2(x,y));
			circleShape.setRadius(15/worldScl); 
			FixtureDef fixtureDef = new FixtureDef(); 
			fixtureDef.shape = circleShape;
			fixtureDef.isSensor = true;
			body.createFixture(fixtureDef);
		    body.setUserData(this);
		        
		    circleShape.dispose();
		}
		
		void update() {
			if (posX < cam.position.x-1000/worldScl ) active = false;
		}
		
		void draw() {
			m.drawTexture(fuelR, posX, posY, false, false, 1/worldScl, 0);
		}

		/**
		 * Refills the tank to full. It is also called from inside a contact callback, so body
		 * destruction is left to update().
		 */
		public void collected() {
			g.playSound(fuelS, 0.8f);
			fuel = 1;
			active = false;
		}
	}

	@Override
	public void beginContact(Contact contact) {
		Body bodyA = contact.getFixtureA().getBody();
		Body bodyB = contact.getFixtureB().getBody();
		
		if (bodyA.getUserData() instanceof HillCoin && bodyB == chassi) {
			HillCoin c = (HillCoin) bodyA.getUserData();
			c.collected();
		} else if (bodyB.getUserData() instanceof HillCoin && bodyA == chassi) {
			HillCoin c = (HillCoin) bodyB.getUserData();
			c.collected();
		}
		
		if (bodyA.getUserData() instanceof FuelTank && bodyB == chassi) {
			FuelTank f = (FuelTank) bodyA.getUserData();
			f.collected();
		} else if (bodyB.getUserData() instanceof FuelTank && bodyA == chassi) {
			FuelTank f = (FuelTank) bodyB.getUserData();
			f.collected();
		}
		
		// A crash needs the head sensor itself to touch terrain. Other chassis fixtures touching a
		// Hill do not end the run.
		if (!gameOver) {
			if (bodyA.getUserData() instanceof Hill && contact.getFixtureB() == moyCrashFixture ) {
				gameOver();
				g.playSound(a.ouchS, 0.7f);
			} else if (bodyB.getUserData() instanceof Hill && contact.getFixtureA() == moyCrashFixture) {
				gameOver();
				g.playSound(a.ouchS, 0.7f);
			}
		}
	}

	@Override
	public void endContact(Contact contact) {
	    Body bodyA = contact.getFixtureA().getBody();
	    Body bodyB = contact.getFixtureB().getBody();

	}
	
	/**
	 * Makes the next leave() return to the garage instead of the main menu.
	 */
	public void setGarageExit() {
		garageExit = true;
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
		
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {

	}
}
