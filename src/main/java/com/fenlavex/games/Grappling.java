/*
 * Runs a side-scrolling rope-swing minigame on a Box2D world in which the hero is a dynamic box. A
 * fresh touch fires a hook ray at a fixed angle and joins the hero to whatever it hits with a
 * distance joint; the joint shortens while the touch is held and is destroyed on release. The
 * level is built from Segment objects, each 1600 pixels wide, which are appended ahead and
 * destroyed once far behind the camera. Each segment holds Block bodies whose user data lets
 * beginContact detect lethal hits. update drives input, physics, camera and parallax, and draw
 * renders them with separate screen-space and world-space projections. A fall below the screen, or
 * three seconds after a crash, starts a transition whose listener calls reset to rebuild the
 * level.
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJoint;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Grappling extends AppHandler implements ContactListener {
	static final String folder = "grappling";
	static final int MUSIC = 11;
	
	static final int HEIGHT = 480;
	static final int WIDTH = 800;
	/**
	 * Pixels-to-meters factor: every pixel position or size is multiplied by it before it reaches
	 * Box2D, so the 800x480 screen becomes a camera view of about 26.7 by 16 meters.
	 */
	static final float SCL = 1/30f;

	OrthographicCamera cam;
	ShapeRenderer debug;

	TextureRegion backgroundR;
	TextureRegion instructionsR;
	TextureRegion overlayTopR, overlayBottomR;
	TextureRegion pillarTopR, pillarBottomR;
	
	/**
	 * Pixel x offsets of two background copies that start one screen apart; each wraps by two
	 * widths once it is fully off the left edge.
	 */
	float bk0, bk1 = WIDTH;
	float overlay0, overlay1 = WIDTH;
	
	static final int PILLAR_TOP = 4;
	static final int PILLAR_BOTTOM = 5;
	/**
	 * Full pixel sizes of the four obstacle images, indexed by block type 0 to 3; Block receives
	 * half of each as box half-extents.
	 */
	static final float[] OBSTACLE_W = {150, 112, 108, 60};
	static final float[] OBSTACLE_H = {100, 63, 159, 60};

	TextureRegion[] obstacleR = new TextureRegion[4];
	TextureRegion[] crashR = new TextureRegion[5];

	Transition transition;
	float delta;
	float x, y;
	boolean isTouched;
	boolean justTouched;
	boolean gameOver = false;
	
	Circle playCirc = new Circle(478,65,60);
	Circle closeCirc = new Circle(332,65,60);
	Circle exitCirc = new Circle(760, 370, 34);

	boolean instructions;
	float instrAlpha;

	Vector2 pt1 = new Vector2();
	Vector2 pt2 = new Vector2();

	boolean hooked;
	
	Block startBlock;
	/**
	 * Set by rayCallback during world.rayCast and cleared before each cast, so a non-null value
	 * after the cast means the ray hit something.
	 */
	Fixture rayFixture;
	Vector2 rayPoint = new Vector2();
	DistanceJoint rope;
	/**
	 * Visible tip of the rope, eased from the hero toward the hook anchor so the rope appears to
	 * shoot out.
	 */
	Vector2 ropeEnd = new Vector2();
	DistanceJointDef ropeDef = new DistanceJointDef();

	Vector3 tmp = new Vector3();

	Sound ropeS, impactS;
	float deathT;
	
	boolean crashed;
	float crashX, crashY, crashT;
	int crashF;

	/**
	 * Hero angle at the moment of hooking, added to the rope direction so the hero keeps its
	 * orientation relative to the swing.
	 */
	float initAngle;
	
	Body hero;
	World world;
	Box2DDebugRenderer box2dDebug = new Box2DDebugRenderer();
	
	Array<Coin> coins = new Array<Coin>();
	Array<Segment> segments = new Array<Segment>();
	/**
	 * Pixel x of the center of the next segment to build; each Segment constructor advances it by
	 * 1600.
	 */
	float nextSegmentX;
	
	float prevCam;
	float camDelta;
	/**
	 * Greatest hero x so far, in meters; the camera follows it, so it never scrolls back to the
	 * left.
	 */
	float xReached;
	
	Vector2 camLerp = new Vector2();
	Vector2 camTarget = new Vector2();

	AssetManager manager;

	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	RayCastCallback rayCallback = new RayCastCallback() {
		@Override
		public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
			rayFixture = fixture;
			// The point is copied because the vector passed to the callback may be reused after it
			// returns.
			rayPoint = point.cpy();
			// Returning the fraction clips the ray at this hit, so later reports can only be
			// closer and the last stored fixture and point are the nearest hit.
			return fraction;
		}
	};
	
	public Grappling(final Game g) {
		super(g);
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH * SCL, HEIGHT * SCL);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		landscape = true;

		world = new World(new Vector2(0, -9.81f), true);
		world.setContactListener(this);
		
		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
		// Static wall at x 0, 10 pixels wide and spanning the full screen height, which stops the
		// hero at the left edge.
		createBox(0, HEIGHT/2, 5, HEIGHT/2);
		startBlock = new Block(50, 160, OBSTACLE_W[1]/2, OBSTACLE_H[1]/2, 1);
		startBlock.lethal = false;
		
		BodyDef bdyDef = new BodyDef();
		bdyDef.position.set(50 * SCL, 50 * SCL);
		bdyDef.type = BodyType.DynamicBody;

		PolygonShape boxShape = new PolygonShape();
		// Hero box of 32 by 46 pixels; restitution 0.6 makes it bounce off surfaces.
		boxShape.setAsBox(16 * SCL, 23 * SCL);
	
		FixtureDef fxtDef = new FixtureDef();
		fxtDef.shape = boxShape;
		fxtDef.density = 0.8f;
		fxtDef.restitution = 0.6f;
		
		hero = world.createBody(bdyDef);
		hero.createFixture(fxtDef);
	}
	
	/**
	 * Posx and posY are the center, and width and height are half-extents, all in pixels and
	 * scaled to meters here.
	 */
	Body createBox(float posX, float posY, float width, float height) {
		BodyDef bdyDef = new BodyDef();
		PolygonShape boxShape = new PolygonShape();
		FixtureDef fixture = new FixtureDef();
		
		bdyDef.type = BodyType.StaticBody;
		bdyDef.position.set(posX *  SCL, posY *  SCL);
		boxShape.setAsBox(width *  SCL, height *  SCL);
		fixture.shape = boxShape;
		fixture.density = 1;

		Body bdy = world.createBody(bdyDef);
		bdy.createFixture(fixture);
		return bdy;
	}

	/**
	 * nextSegmentX must be reset before the segments are rebuilt, because each Segment reads and
	 * advances it. The camera is snapped onto the hero with no easing.
	 */
	void reset() {
		gameOver = false;
		crashed = false;
		destroyRope();
		deathT = 0;
		hero.setLinearVelocity(0, 0);
		hero.setTransform(50 * SCL, 180 * SCL, 0);
		hero.setAngularVelocity(0);

		camTarget.set(hero.getPosition().x, HEIGHT/2 * SCL);
		camLerp.set(camTarget.cpy());
		cam.position.set(camTarget.x, camTarget.y, 0);
		camDelta = 0;
		prevCam = cam.position.x;
		xReached = 0;

		coins.clear();
		nextSegmentX = 800;
		
		clearSegments();
		// The first segment is built while the array is empty, so it has only its ceiling; the
		// other three get obstacles, covering pixels 0 to 6400 in all.
		for (int i = 0; i < 4; i ++) {
			segments.add(new Segment());
		}
	}
	
	private void clearSegments() {
		for (Segment s : segments) {
			for (Block b : s.blocks) {
				world.destroyBody(b.body);
			}
		}
		segments.clear();
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		if (loadingAssets) updateAssets();
		else {
			// A hook fires only on a fresh touch during play, outside the exit button, and when no
			// rope exists.
			if (justTouched && !instructions && !gameOver && !crashed && !exitCirc.contains(x, y) && rope == null) {
				tmp.set(x, HEIGHT - y, 0);
				cam.unproject(tmp, 0, 0, WIDTH, HEIGHT);

				// Cast the hook ray at a fixed angle from the hero
				pt1.set(hero.getPosition().x, hero.getPosition().y);
				float hookDeg = 75;
				// The ray always points 75 degrees up and forward and is 600 meters long, reaching
				// about 155 meters right and 580 meters up from the hero, so it can hit a ceiling
				// or an obstacle.
				pt2.set(pt1.x + MathUtils.cosDeg(hookDeg) * 600, pt1.y + MathUtils.sinDeg(hookDeg) * 600);
				rayFixture = null;
				world.rayCast(rayCallback, pt1, pt2);
				if (rayFixture != null) {
					// The joint length becomes the current hero-to-hit distance; collideConnected
					// keeps the hero colliding with the body it hangs from.
					ropeDef.initialize(hero, rayFixture.getBody(), hero.getWorldCenter(), rayPoint);
					ropeDef.collideConnected = true;
					rope = (DistanceJoint)world.createJoint(ropeDef);

					ropeEnd.set(hero.getWorldCenter());
					hooked = true;
					initAngle = hero.getAngle();
					hero.setAngularVelocity(0);

					g.playSound(ropeS, 1);
				}
			}
			// While held, the rope shortens by 2 percent each update, so after 35 updates it is
			// about 49 percent of its length. The world allows sleeping, so the hero is woken for
			// the new length to act on it.
			if (isTouched && hooked && rope != null) {
				hero.setAwake(true);
				rope.setLength(rope.getLength() * 0.98f);
				hero.setAngularVelocity(hero.getAngularVelocity() + 0.05f);

				// Moves the rope tip 60 percent of the remaining way to the hook each update.
				if (ropeEnd.dst(rope.getAnchorB()) > 0)
					ropeEnd.lerp(rope.getAnchorB(), 0.6f);
			}

			// Releasing the touch or crashing drops the rope; destroyRope does nothing when there
			// is none.
			if (!isTouched || crashed) destroyRope();

			// Iterates backwards so that removing a faded coin does not skip the next one.
			for (int i = coins.size -1; i >= 0; i--) {
				Coin c = coins.get(i);
				c.update(delta);
				if (c.alpha <= 0) coins.removeIndex(i);
			}
			
			// The background moves 1.5 pixels per meter of camera shift, far slower than the
			// world's 30. The overlay converts the shift to pixels with /SCL, so at 60 fps it
			// moves in step with the world.
			bk0 -= 60 * delta * camDelta * 1.5f;
			bk1 -= 60 * delta * camDelta * 1.5f;

			// A copy that reaches -800 jumps to 800, just right of the other copy.
			if (bk0 <= -WIDTH) bk0 += WIDTH * 2;
			if (bk1 <= -WIDTH) bk1 += WIDTH * 2;

			overlay0 -= 60 * delta * camDelta / SCL;
			overlay1 -= 60 * delta * camDelta / SCL;

			if (overlay0 <= -WIDTH) overlay0 += WIDTH * 2;
			if (overlay1 <= -WIDTH) overlay1 += WIDTH * 2;
			
			for (int i = segments.size -1; i >= 0; i--) {
				Segment s = segments.get(i);
				s.update();
				// A segment is dropped once its left edge lies more than 3200 pixels left of the
				// visible area. A new one is appended at nextSegmentX, so the array stays at four.
				if (s.top.posX < cam.position.x - WIDTH * 0.5f * SCL - WIDTH * 4 * SCL) {
					for (Block b : s.blocks) world.destroyBody(b.body);
					segments.removeIndex(i);
					segments.add(new Segment());
				}
			}
			
			if (rope != null) {
				// While hanging, the hero is turned to follow the direction from the hero anchor
				// to the hook, plus initAngle.
				float desiredAngle = (Tools.getAngle(rope.getAnchorA().x, rope.getAnchorA().y, rope.getAnchorB().x, rope.getAnchorB().y) - 90) * MathUtils.degRad;
				float nextAngle = hero.getAngle() +  hero.getAngularVelocity() / 3f;
				float f = desiredAngle - nextAngle;
				hero.setTransform(hero.getPosition().x, hero.getPosition().y, initAngle + desiredAngle);
			}
			
			// The gameOver flag makes the fall below 50 pixels under the screen end the game and
			// play the sound only once.
			if (hero.getPosition().y < -50 * SCL && !gameOver) {
				g.playSound(a.timberFallS);
				gameOver();
			}

			if (crashed) {
				deathT += delta;
				// After a crash, three seconds pass before game over so that the crash animation
				// and the fall can play out.
				if (deathT > 3 && !gameOver) gameOver();
			}
			
			// Fixed 1/30 second step per update, whatever delta is.
			world.step(1/30f, 4, 6);

			if (hero.getPosition().x > xReached) xReached = hero.getPosition().x;
			camTarget.set(xReached, HEIGHT/2 * SCL);
			camLerp.lerp(camTarget, 0.5f);
			cam.position.set(camLerp.x, camLerp.y, 0);
			limitCamera();
			// Camera shift this update in meters, which drives the parallax on the next update.
			camDelta = cam.position.x - prevCam;
			prevCam = cam.position.x;
			
			transition.update(delta);
			if (justTouched && exitCirc.contains(x, y) && !instructions) leave();
			updateInstructions();
		}
	}

	private void destroyRope() {
		if (rope != null) {
			world.destroyJoint(rope);
			rope = null;
			hooked = false;
		}
	}

	private void limitCamera() {
		// Keeps the camera's left edge at x 0 or to the right of it.
		if (cam.position.x < WIDTH/2 * SCL) cam.position.x = WIDTH/2 * SCL;
	}

	@Override
	public void draw() {
		cam.update();
		// Edits the batch's projection in place before begin, so the background is drawn in screen
		// pixels.
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);

		b.begin();
		// Blending is off only for the opaque background.
		b.disableBlending();
		b.draw(backgroundR, (int)bk0, 0);
		b.draw(backgroundR, (int)bk1, 0);
		b.enableBlending();
		b.end();
		
		// Blocks, rope, hero and coins are drawn in world meters through the camera.
		b.setProjectionMatrix(cam.combined);
		b.begin();
		startBlock.draw();
		for (Segment s : segments) s.draw();
		b.end();
		
		b.begin();
		drawRope();
		b.end();

		b.begin();
		drawPet();
		for (Coin c : coins) c.draw();
		drawCrash();
		b.end();
		
		// Switches back to screen pixels for the overlays, buttons and instructions.
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		b.begin();
		b.draw(overlayTopR, (int)overlay0, HEIGHT-a.h(overlayTopR));
		b.draw(overlayBottomR, (int)overlay0, 0);
		b.draw(overlayTopR, (int)overlay1, HEIGHT-a.h(overlayTopR));
		b.draw(overlayBottomR, (int)overlay1, 0);
		drawDefaultUI();
		drawInstructions();
		b.end();
		
		drawGameOver();
	}

	/**
	 * Plays the five crash frames at 0.1 seconds each, then stops; the timer advances in draw
	 * using the last update's delta.
	 */
	private void drawCrash() {
		if (crashed && crashF < 5) {
			m.drawTexture(crashR[crashF], crashX, crashY, SCL, 0);
			crashT += delta;
			if (crashT > 0.1f) {
				crashT = 0;
				crashF++;
			}
		}
	}
	
	private void drawBox2D() {
		b.end();
		b.setProjectionMatrix(cam.combined);
		b.begin();
		box2dDebug.render(world, cam.combined);
		b.end();
		
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		b.begin();
	}

	/**
	 * The bear is drawn 0.9 meters along the hero's rotated downward direction (angle plus 270
	 * degrees), so at angle 0 it sits at an offset of (0, -0.9).
	 */
	private void drawPet() {
		g.bear.setSize(SCL / 4);
		float heroAngle = hero.getAngle() * MathUtils.radDeg;
		g.bear.spine.setRotation(heroAngle);
		g.bear.draw(hero.getPosition().x + MathUtils.cosDeg(heroAngle + 270) * 0.9f, hero.getPosition().y + MathUtils.sinDeg(270 + heroAngle) * 0.9f, delta);
		g.bear.moveEyesRandomly(delta);
	}
	
	/**
	 * The rope is a thick dark line under a thin light line, running from the hero anchor to the
	 * animated tip, with a two-tone circle at the hook.
	 */
	private void drawRope() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(cam.combined);
		debug.updateMatrices();
		debug.begin(ShapeType.Filled);
		if (rope != null) {
			debug.setColor(120/255f, 68/255f, 33/255f, 1);
			debug.rectLine(rope.getAnchorA(), ropeEnd, 0.1f);
			debug.setColor(211/255f, 141/255f, 95/255f, 1);
			debug.rectLine(rope.getAnchorA(), ropeEnd, 0.03f);
			debug.setColor(120/255f, 68/255f, 33/255f, 1);
			debug.circle(rope.getAnchorB().x, rope.getAnchorB().y, 0.13f, 20);
			debug.setColor(211/255f, 141/255f, 95/255f, 1);
			debug.circle(rope.getAnchorB().x, rope.getAnchorB().y, 0.09f, 20);
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * Fades at 2 alpha per second, so 0.5 seconds in or out; the buttons react only once the panel
	 * is nearly opaque, at 0.95.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1) instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0) instrAlpha = 0;
		}
		if (justTouched && instrAlpha >= 0.95f) {
			if (playCirc.contains(x, y)) {
				instructions = false;
			} else if (closeCirc.contains(x, y)) leave();
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(false);
		instrAlpha = 1;
		instructions = true;
		
		reset();
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
		manager.load("arcade/" + folder + "/background.png", Texture.class);
		manager.load("arcade/" + folder + "/rope.mp3", Sound.class);
		manager.load("arcade/" + folder + "/impact.mp3", Sound.class);
	}

	/**
	 * Polled each update while loading; manager.update returns true once every queued asset is
	 * loaded, and only then are the regions and sounds fetched.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
			Texture bkT = manager.get("arcade/" + folder + "/background.png", Texture.class);
			// Region of 800 by 480 pixels taken from the texture's top-left corner.
			backgroundR = new TextureRegion(bkT, WIDTH, HEIGHT);
			instructionsR = atlas.findRegion("instructions");
			overlayBottomR = atlas.findRegion("overlayBottom");
			overlayTopR = atlas.findRegion("overlayTop");
			pillarBottomR = atlas.findRegion("pillarBottom");
			pillarTopR = atlas.findRegion("pillarTop");
			Tools.loadArray(atlas, obstacleR, "obstacle");
			Tools.loadArray(atlas, crashR, "crash");
			ropeS = manager.get("arcade/" + folder + "/rope.mp3", Sound.class);
			impactS = manager.get("arcade/" + folder + "/impact.mp3", Sound.class);
			loadingAssets = false;
		}
	}
	
	private void gameOver() {
		destroyRope();
		gameOver = true;
		// When this transition finishes, the listener calls reset.
		transition.start(0);
	}

	@Override
	public void dispose() {
		// Unloads every asset the manager loaded.
		manager.clear();
	}

	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			String s = "Game\nOver";
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1f);
			// Game-over text centered across the screen width at y 280.
			a.font.draw(b, s, 0, 280, WIDTH, 1, true);
			b.end();
		}
	}
	
	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, -124);
	}
	
	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The panel's scale equals its alpha, about its own center, so it grows as it fades
			// in; it is centered at x 405.
			b.draw(instructionsR,
					405 - a.w(instructionsR)/2, 25,
					a.w(instructionsR)/2, a.h(instructionsR)/2,
					a.w(instructionsR), a.h(instructionsR),
					instrAlpha, instrAlpha, 0); // pivot, size, scale, rotation
			b.setColor(1, 1, 1, 1);
		}
	}

	/**
	 * Adds five coins to the total and spawns five Coin effects at the given world position.
	 */
	void collectCoins(float spawnX, float spawnY) {
		g.addCoins(5);
		g.playSound(a.coinS);
		for (int i = 0; i < 5; i++) {
			coins.add(new Coin(g, spawnX, spawnY, SCL, true));
		}
	}

	@Override
	public void beginContact(Contact contact) {
		Body bdyA = contact.getFixtureA().getBody();
		Body bdyB = contact.getFixtureB().getBody();

		// Either fixture may be A, so both orders are checked for the hero touching a lethal
		// Block; the crash animation restarts at the first contact point.
		if ((bdyA.getUserData() != null && bdyA.getUserData() instanceof Block && ((Block)bdyA.getUserData()).lethal && bdyB == hero)
				|| (bdyB.getUserData() != null && bdyB.getUserData() instanceof Block && ((Block)bdyB.getUserData()).lethal && bdyA == hero)) {
			crashed = true;
			crashX = contact.getWorldManifold().getPoints()[0].x;
			crashY = contact.getWorldManifold().getPoints()[0].y;
			crashF = 0;
			crashT = 0;
			g.playSound(impactS, 1);
		}
	}
	@Override
	public void endContact(Contact contact) {
	}
	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	}
	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
	}

	/**
	 * Constructor width and height are pixel half-extents, stored as full sizes in meters; posX
	 * and posY are the bottom-left corner, so spawn (50, 160) with half-extents (56, 31.5) gives
	 * about (-0.2, 4.28) meters. Type -1 is not drawn, 0 to 3 use obstacle art, 4 and 5 use pillar
	 * art.
	 */
	class Block {
		boolean lethal;
		float width, height;
		int type;
		float posX, posY;
		Body body;

		Block(float spawnX, float spawnY, float width, float height, int type) {
			lethal = true;
			this.width = width * 2 * SCL;
			this.height = height * 2 * SCL;
			this.type = type;
			this.posX = (spawnX - width) * SCL;
			this.posY = (spawnY - height) * SCL;
			body = createBox(spawnX, spawnY, width, height);
			// beginContact reads this user data to find lethal blocks.
			body.setUserData(this);
		}

		void draw() {
			if (type > -1) {
				if (type == PILLAR_TOP) {
					b.draw(pillarTopR, posX - 0.2f, posY - 0.1f, a.w(pillarTopR) * SCL, a.h(pillarTopR) * SCL);
				} else if (type == PILLAR_BOTTOM) {
					// The bottom-pillar image is placed so that its top lines up with the block's
					// top edge, plus a small offset.
					b.draw(pillarBottomR, posX - 0.37f, posY + 0.1f - a.h(pillarBottomR) * SCL + height, a.w(pillarBottomR) * SCL, a.h(pillarBottomR) * SCL);
				} else {
					m.drawTexture(obstacleR[type], body.getPosition().x, body.getPosition().y, SCL, 0);
				}
			}
		}
	}

	/**
	 * One slice of level, 1600 pixels wide and centered on nextSegmentX at construction. Every
	 * segment but the first in the array gets pillars, with a 30 percent chance, or else 3 to 6
	 * obstacles.
	 */
	class Segment {
		boolean collectedCoin;
		Array<Block> blocks;
		Block top;
		
		Segment() {
			blocks = new Array<Block>();
			// Non-lethal, undrawn ceiling 1600 pixels wide and 10 thick at y 450.
			top = new Block(nextSegmentX, HEIGHT - 30, WIDTH, 5, -1);
			top.lethal = false;
			blocks.add(top);
			
			if (segments.size > 0) {
				if (MathUtils.randomBoolean(0.3f)) { // Pillars
					final float PILLAR_WIDTH = 20;
					float[] xx = new float[3];
					xx[0] = nextSegmentX - WIDTH * 0.75f;
					xx[1] = nextSegmentX;
					xx[2] = nextSegmentX + WIDTH * 0.75f;
					for (int i = 0; i < 3; i ++) {
						float centerOpening = MathUtils.random(120f, 320f);
						
						// For an opening centered at 200, the top pillar spans 300 to 435 (center
						// 367.5, half 67.5) and the bottom spans 5 to 100, leaving a 200-pixel
						// gap.
						float topLow = centerOpening + 100, topHigh = HEIGHT - 45;
						float topHeight = (topHigh - topLow)/2;
						float topCenter = topLow + topHeight;
						
						float bottomHigh = centerOpening - 100, bottomLow = 5;
						float bottomHeight = (bottomHigh - bottomLow)/2;
						float bottomCenter = bottomLow + bottomHeight;
						
						blocks.add(new Block(xx[i], topCenter, PILLAR_WIDTH, topHeight, PILLAR_TOP));
						blocks.add(new Block(xx[i], bottomCenter, PILLAR_WIDTH, bottomHeight, PILLAR_BOTTOM));
					}
				} else { // Random blocks
					int blocksToCreate = MathUtils.random(3, 6);
					for (int i = 0; i < blocksToCreate; i ++) {
						int type = MathUtils.random(3);
						float width = OBSTACLE_W[type]/2, height = OBSTACLE_H[type]/2;
						// Obstacles are spread evenly over 1400 pixels; with 4 blocks their
						// offsets from the center are -700, -350, 0 and 350.
						float posX = nextSegmentX - 700 + 1400f/blocksToCreate * i;
						// The y range keeps each box between 5 and 435 pixels.
						float posY = MathUtils.random(5 + height, HEIGHT - 45 - height);
						blocks.add(new Block(posX, posY, width, height, type));
					}
				}
			}
			nextSegmentX += WIDTH * 2;
		}
		
		void update() {
			// Coins are awarded once, when the hero passes the segment's center.
			if (!collectedCoin && hero.getPosition().x >= top.body.getPosition().x) {
				collectedCoin = true;
				collectCoins(hero.getPosition().x, hero.getPosition().y);
			}
		}
		
		void draw() {
			if (!collectedCoin) {
				// Until the coins are collected, a translucent yellow strip 0.1 meters wide and 16
				// meters tall marks the segment center.
				b.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.5f);
				b.draw(a.whiteR, top.body.getPosition().x, 0, 0.1f, 16);
				b.setColor(Color.WHITE);
			}
			for (Block b : blocks) b.draw();
		}
	}
}
