/*
 * Runs a falling-ball arcade game in which the player pushes a Box2D ball sideways through gaps in
 * pairs of platforms while the camera scrolls downward. On desktop the push comes from the arrow
 * keys; elsewhere it comes from tilting the device. If the ball is left too far above the view,
 * the round ends. Each frame, update polls asset loading, fades the instructions, recycles
 * platforms and awards coins, scrolls the camera, applies input force, takes a fixed physics step
 * and ages particles. Hits reported in postSolve cause screen shake, impact sounds and particle
 * bursts; the particles are queued and only created after world.step returns. draw renders the
 * background in pixel space, the world through a shaken camera and then the UI in pixel space, and
 * the game-over transition calls reset to rebuild the course.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class FallDown extends AppHandler implements ContactListener {
	/**
	 * Asset subfolder under "arcade/" that holds this game's atlas and impact sounds.
	 */
	final static String folder = "fallDown";

	private Body ball, leftWall, rightWall;
	/**
	 * Pixels per Box2D unit. The 480x800 view becomes 16 by about 26.7 world units, and every
	 * pixel constant below is divided by this value.
	 */
	static float worldScl = 30;
	/**
	 * Set by gameOver() and cleared by reset(). While it is true, update stops stepping the
	 * physics and the "Game Over" text is drawn.
	 */
	boolean gameOver;

	Random gen = new Random();

	TextureRegion backgroundR, ballR, platformR, instructionsR;

	/**
	 * Holds one slot per impact sound. loadAssets and updateAssets both loop over its length, so a
	 * larger array needs matching impactN.mp3 files.
	 */
	Sound impactS[] = new Sound[3];

	boolean isTouched, justTouched, instructions;
	float delta, x, y, instrAlpha;

	Array<Platform> platforms = new Array<Platform>();
	Array<Particle> particles = new Array<Particle>();
	/**
	 * Spawn requests made inside the contact callback. They become Particle bodies after
	 * world.step, because Box2D locks the world during a step and bodies cannot be created then.
	 */
	Array<QueuedParticle> particleQueue = new Array<QueuedParticle>();
	Array<Coin> coins = new Array<FallDown.Coin>();

	/**
	 * World y for the next platform pair. Each new or recycled pair takes this value and then
	 * lowers it by 6 to about 8.3 units, so rows keep stacking downward.
	 */
	float nextY;

	/**
	 * Tap targets in the 480x800 pixel space that g.m.x and g.m.y are tested against: play and
	 * close on the instructions panel, and the exit button.
	 */
	Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168,
			245, 60), exitCirc = new Circle(443, 660, 34);

	/**
	 * Runs when the game-over transition reports that it is done, so the round is rebuilt at that
	 * point.
	 */
	TransitionListener listener = new TransitionListener() {

		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	OrthographicCamera cam = new OrthographicCamera();
	ShapeRenderer debug;
	AssetManager manager;
	Box2DDebugRenderer debugRenderer;
	CamHandler camHandler;
	ObjectShaker shaker;
	CoinManager coinManager;
	World world;
	Transition transition;
	final static int MUSIC = 13;

	public FallDown(Game game) {
		super(game);
		// The camera works in world units, 16 wide and about 26.7 tall.
		cam.setToOrtho(false, 480 / worldScl, 800 / worldScl);
		debug = new ShapeRenderer();
		manager = new AssetManager();
		debugRenderer = new Box2DDebugRenderer();
		camHandler = new CamHandler(cam, true);
		shaker = new ObjectShaker();
		coinManager = new CoinManager(game);

		world = new World(new Vector2(0, -9.8f), true);
		world.setContactListener(this);

		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);

		BodyDef bdyDef = new BodyDef();

		// The walls are static boxes 0.2 wide and 40 tall, because setAsBox takes half extents,
		// centred at x 0 and x 16. update re-centres them on the camera every frame.
		bdyDef.position.set(0, 400 / worldScl);
		bdyDef.type = BodyType.StaticBody;

		PolygonShape boxShape = new PolygonShape();
		boxShape.setAsBox(0.1f, 600 / worldScl);

		FixtureDef fixture = new FixtureDef();
		fixture.shape = boxShape;
		leftWall = world.createBody(bdyDef);
		leftWall.createFixture(fixture);

		bdyDef.position.set(480 / worldScl, 400 / worldScl);
		rightWall = world.createBody(bdyDef);
		rightWall.createFixture(fixture);
		boxShape.dispose();

		// The BodyDef and FixtureDef are reused for the ball, so the type, position and shape are
		// set again here. The ball has a radius of 1 unit (30 px) and starts at the horizontal
		// centre.
		bdyDef.type = BodyType.DynamicBody;
		bdyDef.position.set(240 / worldScl, 400 / worldScl);

		CircleShape shape = new CircleShape();
		shape.setRadius(30 / worldScl);

		fixture.shape = shape;
		fixture.restitution = 0.4f;
		fixture.friction = 0.7f;
		fixture.density = 1;

		ball = world.createBody(bdyDef);
		ball.createFixture(fixture);
	}

	/**
	 * Old platform bodies are destroyed before the list is cleared so none stay in the world. The
	 * ball is then stopped at its start point, and eight new pairs are laid from y 6.67 downward.
	 */
	void reset() {
		gameOver = false;
		for (Platform p : platforms) {
			world.destroyBody(p.leftPlatform);
			world.destroyBody(p.rightPlatform);
		}
		platforms.clear();
		nextY = 200 / worldScl;
		ball.setTransform(240 / worldScl, 400 / worldScl, 0);
		ball.setLinearVelocity(0, 0);
		ball.setAngularVelocity(0);
		camHandler
				.setValues(240 / worldScl, ball.getPosition().y, 1);
		for (int i = 0; i < 8; i++) {
			platforms.add(new Platform());
		}
	}

	@Override
	public void update(float delta) {
		// Input is copied into fields once per frame, so Platform, Particle and the UI code all
		// read the same snapshot.
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		// Nothing else runs until every queued asset is ready, since the regions and sounds stay
		// null until then.
		if (loadingAssets) {
			updateAssets();
		} else {
			coinManager.update(delta);

			transition.update(delta);

			updateInstructions();

			if (justTouched) {
				if (exitCirc.contains(x, y) && !instructions) {
					leave();
				}
			}

			// Platforms, camera, physics and particles are frozen while the instructions show and
			// after game over.
			if (!gameOver && !instructions) {
				for (Platform p : platforms)
					p.update();

				shaker.update(delta);

				// While the ball centre is no more than 2 units below the camera centre, the
				// camera slides down at 4 units per second; otherwise camHandler follows the ball.
				// For example, with the camera at 20 and the ball at 19, 19+2 ≥ 20, so the scroll
				// continues.
				if (ball.getPosition().y + 2 >= cam.position.y) {
					cam.position.y -= delta * 4;
					camHandler.setValues(cam.position.x, cam.position.y, 1);
					// The top of the view is 13.33 above the centre, so a ball centre 15 units
					// above it means the ball (radius 1) has fully left the screen.
					if (ball.getPosition().y > cam.position.y + 450 / worldScl) {
						gameOver();
					}
				} else {
					camHandler.setTarget(240 / worldScl, ball.getPosition().y);
					camHandler.update();
				}

				handleInput();

				// Physics advances a fixed 1/30 s per update whatever delta is, using 4 velocity
				// and 6 position iterations.
				world.step(1 / 30f, 4, 6);

				// Walking backwards lets removeIndex drop an item without skipping the next one.
				// Each dead particle's body is destroyed first so it leaves the world as well.
				for (int i = particles.size - 1; i >= 0; i--) {
					Particle p = particles.get(i);
					p.update();
					if (p.alpha <= 0) {
						world.destroyBody(p.body);
						particles.removeIndex(i);
					}
				}
				// The step has returned, so the bodies requested by postSolve can be created now.
				for (QueuedParticle pQ : particleQueue) {
					particles.add(new Particle(pQ.pos, pQ.force, pQ.angle));
				}
				particleQueue.clear();
				// draw overwrites x with the shake offset, so x is put back at the centre every
				// frame.
				cam.position.x = 240 / worldScl;

				leftWall.setTransform(0, cam.position.y, 0);
				rightWall.setTransform(480 / worldScl, cam.position.y, 0);

			}
		}
	}

	private void gameOver() {
		gameOver = true;
		transition.start(0);
	}

	private void handleInput() {
		if (Gdx.app.getType().equals(ApplicationType.Desktop)) {
			if (Gdx.input.isKeyPressed(Keys.LEFT))
				ball.applyForceToCenter(-20, 0, true);
			if (Gdx.input.isKeyPressed(Keys.RIGHT))
				ball.applyForceToCenter(20, 0, true);
		} else {
			// The reading is negated, scaled by 12 and capped at ±25. For example, an X reading of
			// 1.5 gives -18, and 3 gives -36, which is clamped to -25.
			float maxForce = 25;
			float force = MathUtils.clamp(Gdx.input.getAccelerometerX() * -12,
					-maxForce, maxForce);
			ball.applyForceToCenter(force, 0, true);
		}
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

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);

		manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);

		for (int i = 0; i < impactS.length; i++) {
			manager.load("arcade/" + folder + "/impact" + i + ".mp3",
					Sound.class);
		}
	}

	/**
	 * Called each frame while loading. manager.update returns true only once the whole queue has
	 * loaded, and only then are the regions and sounds fetched and loadingAssets cleared.
	 */
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()) {
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3",
					Music.class));

			TextureAtlas atlas = manager.get("arcade/" + folder
					+ "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			ballR = atlas.findRegion("ball");
			platformR = atlas.findRegion("platform");

			for (int i = 0; i < impactS.length; i++) {
				impactS[i] = manager.get("arcade/" + folder + "/impact" + i
						+ ".mp3", Sound.class);
			}
			loadingAssets = false;
		}
	}

	@Override
	public void dispose() {
		// Unloads every asset this manager loaded.
		manager.clear();
	}

	@Override
	public void draw() {
		// Background is drawn independent of the cam
		b.getProjectionMatrix()
				.setToOrtho2D(0, 0, 480, 800);
		b.begin();
		b.disableBlending();
		m.drawTexture(backgroundR, 240 + shaker.x, 400 + shaker.y);
		b.enableBlending();
		b.end();

		// The real camera y is saved so the drawing-only shake offset can be undone afterwards and
		// never affects scrolling or the game-over test.
		float realCamY = cam.position.y;

		cam.position.y += shaker.y / worldScl;
		cam.position.x = (240 + shaker.x) / worldScl;
		cam.update();

		b.setProjectionMatrix(cam.combined);
		b.begin();

		for (Platform p : platforms) {
			p.draw();
		}

		// The ball texture is scaled by 1/worldScl to map pixels to units, and Box2D's radians are
		// converted to degrees for the batch.
		m.drawTexture(ballR, ball.getPosition().x, ball.getPosition().y,
				1 / worldScl, ball.getAngle() * MathUtils.radiansToDegrees);

		for (Particle p : particles) {
			p.draw();
		}

		coinManager.draw();

		b.end();

		cam.position.y = realCamY;
		b.getProjectionMatrix()
				.setToOrtho2D(0, 0, 480, 800);
		b.begin();
		drawDefaultUI();
		drawInstructions();
		b.end();
		// Called outside the batch because it draws the transition and opens its own batch for the
		// text.
		drawGameOver();

	}

	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out, since the two alphas always sum
		// to 1.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false,
				false, 1f, 0);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The panel is both faded and scaled by instrAlpha about its centre, so it shrinks
			// while it disappears.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200,
					a.w(instructionsR) / 2, a.h(instructionsR) / 2,
					a.w(instructionsR), a.h(instructionsR),
					instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	private void drawGameOver() {
		transition.draw();

		if (gameOver) {
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, 480, 1, true);
			b.end();
		}
	}

	/**
	 * One row of the course: two static bars whose gap is the hole the ball drops through. Rows
	 * are moved to the bottom again instead of being recreated.
	 */
	class Platform {
		float leftOrigX, rightOrigX, moveDeg;
		/**
		 * setAsBox takes half extents, so each bar is 12 units (360 px) long and 0.83 units thick.
		 */
		final float width = 180 / worldScl, height = 12.5f / worldScl;
		/**
		 * Stays true until the ball first passes below this row, so each placement pays coins
		 * once.
		 */
		boolean valuable = true;
		float movementSpd = MathUtils.random(100, 200);
		boolean moving = MathUtils.randomBoolean(0.4f);
		Body leftPlatform, rightPlatform;

		Platform() {
			// For example, centerX 0 and a gap of 500 px (16.67 units) put the left bar over -6..6
			// and the right bar over 10.67..22.67. That leaves a 4.67-unit hole for a 2-unit ball,
			// and gaps of 470 to 520 px keep the hole between 3.67 and 5.33 units.
			float centerX = MathUtils.random(-140 / worldScl, 140 / worldScl);
			float platformGap = MathUtils.random(470, 520) / worldScl;
			leftOrigX = centerX;
			rightOrigX = centerX + platformGap;

			BodyDef bdyDef = new BodyDef();
			bdyDef.type = BodyType.StaticBody;

			bdyDef.position.set(leftOrigX, nextY);

			PolygonShape polyShape = new PolygonShape();
			polyShape.setAsBox(width, height);

			FixtureDef fixture = new FixtureDef();
			fixture.shape = polyShape;
			leftPlatform = world.createBody(bdyDef);
			// The user data lets postSolve map a touched body back to its row.
			leftPlatform.setUserData(this);
			leftPlatform.createFixture(fixture);

			bdyDef.position.set(rightOrigX, nextY);
			rightPlatform = world.createBody(bdyDef);
			rightPlatform.setUserData(this);
			rightPlatform.createFixture(fixture);

			nextY -= MathUtils.random(180, 250) / worldScl;
		}

		/**
		 * Reuses the existing bodies with a new random layout and motion, moves them to nextY and
		 * re-arms the coin award.
		 */
		void reposition() {
			valuable = true;
			movementSpd = MathUtils.random(100, 200);
			moving = MathUtils.randomBoolean(0.4f);

			float centerX = MathUtils.random(-140 / worldScl, 140 / worldScl);
			float platformGap = MathUtils.random(470, 520) / worldScl;
			leftOrigX = centerX;
			rightOrigX = centerX + platformGap;

			leftPlatform.setTransform(leftOrigX, nextY, 0);
			rightPlatform.setTransform(rightOrigX, nextY, 0);
			nextY -= MathUtils.random(180, 250) / worldScl;
		}

		void update() {
			// A left bar 16.67 units above the camera centre is past the top of the view (13.33),
			// so the row is moved to the bottom.
			if (leftPlatform.getPosition().y > cam.position.y + 500 / worldScl) {
				reposition();
			}
			if (ball.getPosition().y < leftPlatform.getPosition().y
					&& valuable) {
				valuable = false;
				coinManager.addCoins(2, ball.getPosition().x,
						ball.getPosition().y, 1f / worldScl);
				g.playSound(a.coinS);
				g.addCoins(2);
			}
			if (moving) {
				// moveDeg advances 100 to 200 degrees per second, so one full swing takes 1.8 to
				// 3.6 s.
				moveDeg += delta * movementSpd;
				// The offset (cos+1)·60 px runs from 0 to 120 px (0 to 4 units). At moveDeg 90,
				// cos is 0, which gives 2 units. Rows whose left origin is right of 0 swing left;
				// the others swing right.
				if (leftOrigX > 0) {
					leftPlatform.setTransform(leftOrigX
							+ ((MathUtils.cosDeg(moveDeg) + 1)) * (-60)
							/ worldScl, leftPlatform.getPosition().y, 0);
					rightPlatform.setTransform(rightOrigX
							+ ((MathUtils.cosDeg(moveDeg) + 1)) * (-60)
							/ worldScl, rightPlatform.getPosition().y, 0);
				} else {
					leftPlatform.setTransform(leftOrigX
							+ ((MathUtils.cosDeg(moveDeg) + 1)) * (60)
							/ worldScl, leftPlatform.getPosition().y, 0);
					rightPlatform.setTransform(rightOrigX
							+ ((MathUtils.cosDeg(moveDeg) + 1)) * (60)
							/ worldScl, rightPlatform.getPosition().y, 0);

				}
			}
		}

		void draw() {
			m.drawTexture(platformR, leftPlatform.getPosition().x,
					leftPlatform.getPosition().y, 1f / worldScl, 0);
			m.drawTexture(platformR, rightPlatform.getPosition().x,
					rightPlatform.getPosition().y, 1f / worldScl, 0);
		}
	}

	class Particle {
		Body body;
		/**
		 * alpha starts at 2.5 and drops by delta each update, so a particle lives 2.5 s and fades
		 * only over its last second. scale, from 0.7 to 1.8, sets both the radius and the drawn
		 * size.
		 */
		float x, y, alpha = 2.5f, scale = MathUtils.random(0.7f, 1.8f);

		Particle(Vector2 position, float force, float angleDeg) {
			BodyDef def = new BodyDef();
			def.position.set(position);
			def.type = BodyType.DynamicBody;

			CircleShape circle = new CircleShape();
			circle.setRadius(5 / worldScl * scale);

			FixtureDef fixture = new FixtureDef();
			fixture.density = 0.5f;
			fixture.restitution = 0.6f;
			fixture.friction = 0.5f;
			fixture.shape = circle;

			body = world.createBody(def);
			body.createFixture(fixture);
			// Splits the force along angleDeg: 0 pushes right, 90 up and 180 left.
			body.applyForceToCenter(MathUtils.cosDeg(angleDeg) * force,
					MathUtils.sinDeg(angleDeg) * force, true);
		}

		void update() {
			alpha -= delta;
		}

		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
			// Draws at scale/6 of the ball's texture scale, matching the 5 px to 30 px ratio of
			// the body radii.
			m.drawTexture(ballR, body.getPosition().x,
					body.getPosition().y, scale * (1 / 6f) / worldScl,
					body.getAngle() * MathUtils.radDeg);
			b.setColor(Color.WHITE);
		}
	}

	/**
	 * A static body with a single sensor circle. Sensors report contacts but do not push the ball.
	 */
	class Coin {

		boolean active = true;
		float posX, posY;
		Body body;

		Coin(float x, float y) {
			posX = x;
			posY = y;
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = BodyType.StaticBody;
			body = world.createBody(bodyDef);
			CircleShape circleShape = new CircleShape();
			// The circle is offset by (x, y) inside a body at the origin, so the fixture sits at
			// that world point.
			circleShape.setPosition(new Vector2(x, y));
			circleShape.setRadius(15 / worldScl);
			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = circleShape;
			fixtureDef.isSensor = true;
			body.createFixture(fixtureDef);
			body.setUserData(this);
			circleShape.dispose();
		}

		void update() {
			if (posX < cam.position.x - 1000 / worldScl) {
				active = false;
			}
		}

		void draw() {

		}

		public void collected() {
			active = false;
		}

	}

	class QueuedParticle {
		Vector2 pos = new Vector2();
		float force, angle;

		QueuedParticle(Vector2 pos, float force, float angle) {
			this.pos = pos;
			this.force = force;
			this.angle = angle;
		}
	}

	@Override
	public void beginContact(Contact contact) {
		Body bodyA = contact.getFixtureA().getBody();
		Body bodyB = contact.getFixtureB().getBody();
	}

	@Override
	public void endContact(Contact contact) {
		Body bodyA = contact.getFixtureA().getBody();
		Body bodyB = contact.getFixtureB().getBody();
	}

	Vector2 tmp = new Vector2();

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {

	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
		Body bodyA = contact.getFixtureA().getBody();
		Body bodyB = contact.getFixtureB().getBody();

		// Uses the first point's normal impulse as the hit strength and ignores hits under 10.
		float impulseForce = impulse.getNormalImpulses()[0];
		Vector2 position = contact.getWorldManifold().getPoints()[0];

		if (impulseForce < 10)
			return;

		// The ball may be fixture A or B, so both branches run the same logic with the bodies
		// swapped; any change must go into both.
		if (bodyA == ball) {
			shakeScreen(impulseForce);
			// Volume grows with the hit, so an impulse of 25 plays at 0.5.
			g.playSound(impactS[MathUtils.random(impactS.length - 1)],
					impulseForce / 50f);
			// For the left wall, the leftmost contact point is taken and the debris flies right at
			// 0°. The start value of 999 ensures that any real point replaces it.
			if (bodyB == leftWall) {
				tmp.set(999, -999);
				for (int i = 0; i < contact.getWorldManifold()
						.getNumberOfContactPoints(); i++) {
					if (contact.getWorldManifold().getPoints()[i].x < tmp.x) {
						tmp = contact.getWorldManifold().getPoints()[i];
					}
				}
				createParticles(tmp, impulseForce, 0f);
			} else if (bodyB == rightWall) {
				tmp.set(-999, -999);
				for (int i = 0; i < contact.getWorldManifold()
						.getNumberOfContactPoints(); i++) {
					if (contact.getWorldManifold().getPoints()[i].x > tmp.x) {
						tmp = contact.getWorldManifold().getPoints()[i];
					}
				}
				createParticles(tmp, impulseForce, 180f);
			} else if (bodyB.getUserData() != null
					&& bodyB.getUserData() instanceof Platform) {
				Platform p = (Platform) bodyB.getUserData();
				// When the ball is past width/2 from the bar's centre toward the hole, debris
				// sprays into the hole at 0°; otherwise it sprays up at 90°.
				if (bodyB == p.leftPlatform) {
					if (ball.getPosition().x > p.leftPlatform.getPosition().x
							+ p.width / 2) {

						createParticles(position, impulseForce, 0f);
					} else {

						createParticles(position, impulseForce, 90f);
					}
				} else if (bodyB == p.rightPlatform) {
					// Mirrors the left-bar case: near the hole the debris flies left at 180°.
					if (ball.getPosition().x < p.rightPlatform.getPosition().x
							- p.width / 2) {
						createParticles(position, impulseForce, 180f);
					} else {

						createParticles(position, impulseForce, 90f);
					}
				}
			}
		} else if (bodyB == ball) {
			// Same handling as above, with the ball as body B.
			shakeScreen(impulseForce);
			g.playSound(impactS[MathUtils.random(impactS.length - 1)],
					impulseForce / 50f);
			if (bodyA == leftWall) {
				tmp.set(999, -999);
				for (int i = 0; i < contact.getWorldManifold()
						.getNumberOfContactPoints(); i++) {
					if (contact.getWorldManifold().getPoints()[i].x < tmp.x) {
						tmp = contact.getWorldManifold().getPoints()[i];
					}
				}
				createParticles(tmp, impulseForce, 0f);
			} else if (bodyA == rightWall) {
				tmp.set(-999, -999);
				for (int i = 0; i < contact.getWorldManifold()
						.getNumberOfContactPoints(); i++) {
					if (contact.getWorldManifold().getPoints()[i].x > tmp.x) {
						tmp = contact.getWorldManifold().getPoints()[i];
					}
				}
				createParticles(tmp, impulseForce, 180f);
			} else if (bodyA.getUserData() != null
					&& bodyA.getUserData() instanceof Platform) {
				Platform p = (Platform) bodyA.getUserData();
				if (bodyA == p.leftPlatform) {
					if (ball.getPosition().x > p.leftPlatform.getPosition().x
							+ p.width / 2) {

						createParticles(position, impulseForce, 0f);
					} else {

						createParticles(position, impulseForce, 90f);
					}
				} else if (bodyA == p.rightPlatform) {
					if (ball.getPosition().x < p.rightPlatform.getPosition().x
							- p.width / 2) {
						createParticles(position, impulseForce, 180f);
					} else {

						createParticles(position, impulseForce, 90f);
					}
				}
			}
		}
	}

	/**
	 * Only impulses above 56 shake the screen, because impulse/14 must exceed 4. An impulse of 84
	 * gives force 6 and amplitude 4.2, with the amplitude capped at 8.
	 */
	private void shakeScreen(float impulse) {
		float force = impulse / 14;
		if (force > 4) {
			shaker.shake(0.5f, MathUtils.clamp(0.7f * force, 0, 8));
		}
	}

	void createParticles(Vector2 position, float impulseForce, float angle) {
		float force = impulseForce / 8;
		if (force <= 1)
			return;

		// An impulse of 40 gives force 5 and five particles, each spread by a random ±40° around
		// angle; an impulse of 200 is capped at 12 particles.
		int count = MathUtils.clamp((int) force, 2, 12);

		for (int i = 0; i < count; i++) {
			particleQueue.add(new QueuedParticle(position, force, MathUtils
					.random(-40, 40) + angle));
		}
	}

	void updateInstructions() {
		// The fade runs at 2 per second, so a full fade in or out takes 0.5 s.
		float instrAlphSpd = 2;

		if (instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if (instrAlpha > 1)
				instrAlpha = 1;
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if (instrAlpha < 0)
				instrAlpha = 0;
		}
		// Taps count only once the panel is nearly fully shown.
		if (justTouched && instrAlpha >= 0.95f) {
			if (playCirc.contains(x, y)) {
				instructions = false;
			} else if (closeCirc.contains(x, y)) {
				leave();
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
}
