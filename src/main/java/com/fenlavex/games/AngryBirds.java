/*
 * Runs a slingshot mini-game on Box2D in which the player drags from a fixed launch spot and
 * releases to fling a ball at randomly built plank forts, while pairs of crossed kinematic bars
 * drift down between launcher and forts. load shows the instructions, calls reset to build a fresh
 * level and queues assets, and update polls the AssetManager until they are ready before it steps
 * the world. update and draw share touch state and the world; each Part pays coins once when its
 * body falls below y 0. A restart tap or a finished transition calls reset, which destroys every
 * body except the ball and the boundary walls and builds the level again.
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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class AngryBirds extends AppHandler {
    /**
     * Screen size in pixels; divided by worldScl it gives the camera view of about 26.67 by 16
     * world units.
     */
    final static int WIDTH = 800;
    final static int HEIGHT = 480;
    /**
     * Pixels per Box2D unit: every pixel coordinate is divided by this before it reaches a body or
     * the world camera.
     */
    float worldScl = 30f;
    final static String folder = "angryBirds";
    /**
     * GROUND and OBSTACLES share the value 3, but OBSTACLES is used as a count (the number of
     * crossed-bar pairs), while the others tag what a Part draws.
     */
    final static int
            V_PLANK = 0,
            H_PLANK = 1,
            BALL = 2,
            GROUND = 3,
            OBSTACLES = 3,
            MUSIC = 4;

    boolean isTouched, justTouched, instructions, gameOver;
    float instrAlpha, delta;
    float x, y;
    Sound sound;
    TextureRegion instructionsR, backgroundR, groundR, foregroundR, ballR, verticalBeamR, obstacleR, arrowR;
    TextureRegion[] horizontalBeamR = new TextureRegion[2];
    /**
     * These circles are in 800x480 screen pixels and are tested against the touch x and y;
     * ballArea is centred on the launch point, which is the ball's start position (5, 3.33 units)
     * once scaled.
     */
    Circle exitCirc = new Circle(760, 370, 34);
    Circle ballArea = new Circle(150, 100, 50);
    Array<Obstacle> obstacles = new Array<Obstacle>();
    Array<Part> parts = new Array<Part>();
    Vector3 mouse = new Vector3();
    /**
     * Holds both bars of each crossed pair: index i is the first bar and i + OBSTACLES is its
     * perpendicular partner, so six bodies in all.
     */
    Body[] gap = new Body[OBSTACLES * 2];
    float MAX_OBSTACLE_HEIGHT = 40;

    public AngryBirds(Game g) {
        super(g);
        cam.setToOrtho(false, WIDTH / worldScl, HEIGHT / worldScl);
        debug = new ShapeRenderer();
        manager = new AssetManager();

        landscape = true;
        debugRenderer = new Box2DDebugRenderer();
        transition = new Transition(g);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);

        // Gravity of -10 units per second squared, with sleeping bodies allowed so that the level
        // parts created asleep stay still until they are hit.
        world = new World(new Vector2(0, -10), true);

        {
            BodyDef bdyDef = new BodyDef();
            PolygonShape boxShape = new PolygonShape();
            FixtureDef fixture = new FixtureDef();

            bdyDef.type = BodyType.StaticBody;

            // The ceiling is a thin box spanning the full 800-pixel width at the top edge; the
            // same shape is then reshaped into half-screen-tall boxes for the two side walls.
            boxShape.setAsBox(400 / worldScl, .1f);
            fixture.shape = boxShape;
            fixture.density = 1;

            bdyDef.position.set(400 / worldScl, HEIGHT / worldScl);
            ceiling = world.createBody(bdyDef);
            ceiling.createFixture(fixture);

            bdyDef.position.set(0, (HEIGHT / 2f) / worldScl);
            boxShape.setAsBox(.1f, (HEIGHT / 2f) / worldScl);
            fixture.shape = boxShape;
            leftWall = world.createBody(bdyDef);
            leftWall.createFixture(fixture);

            bdyDef.position.set(WIDTH / worldScl, (HEIGHT / 2f) / worldScl);
            rightWall = world.createBody(bdyDef);
            rightWall.createFixture(fixture);

            boxShape.dispose();
        }

        BodyDef cannonDef = new BodyDef();
        {
            cannonDef.position.set(150 / worldScl, 100 / worldScl);
            cannonDef.type = BodyType.DynamicBody;
            // The ball starts asleep so that gravity does not pull it off the launch point before
            // the shot; the bullet flag enables continuous collision for this fast-moving body.
            cannonDef.awake = false;
            cannonDef.bullet = true;

            CircleShape ballShape = new CircleShape();
            ballShape.setRadius(15 / worldScl);

            FixtureDef cannonFixture = new FixtureDef();
            cannonFixture.shape = ballShape;
            cannonFixture.density = 0.3f;
            cannonFixture.restitution = 0.5f;

            ball = world.createBody(cannonDef);
            ball.createFixture(cannonFixture);
        }
    }

    boolean petLaunched, preparingShot;
    float flightTimer, restartA;

    /**
     * Rebuilds the level in place and returns the ball to the launcher; it is called from load,
     * from the restart tap and from the transition listener.
     */
    void reset() {
        petLaunched = gameOver = false;
        flightTimer = 0;

        world.clearForces();
        obstacles.clear();
        parts.clear();

        ball.setTransform(150 / worldScl, 100 / worldScl, 0);
        ball.setAwake(false);

        Array<Body> bodies = new Array<Body>();
        world.getBodies(bodies);
        // Bodies are collected into a separate array first and destroyed from the end, so the
        // world's body list is not changed while it is being read; the ball and the boundaries are
        // kept between rounds.
        for (int i = bodies.size - 1; i >= 0; i--) {
            Body body = bodies.get(i);
            if (body != ball && body != ground && body != ceiling && body != leftWall && body != rightWall)
                world.destroyBody(body);
        }

        // The two x ranges (14–18 and 21–24 units) cannot overlap, so the first fort always stands
        // nearer the launcher than the second.
        createFort(MathUtils.random(14f, 18f));
        createFort(MathUtils.random(21f, 24f));
        createObstacles();

        ball.setAwake(false);
        world.clearForces();
    }

    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int reference) {
            reset();
        }
    };

    Transition transition;

    @Override
    public void update(float delta) {
        this.delta = delta;

        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.xLand;
        y = g.m.yLand;
        mouse.set(x, Gdx.input.getY() * HEIGHT / Gdx.graphics.getHeight(), 0);
        cam.unproject(mouse, 0, 0, WIDTH, HEIGHT);

        if (loadingAssets)
            updateAssets();
        else {
            if (!instructions) {
                // Each bar falls at 1 unit per second while spinning; once its centre is below
                // -1.33 units it jumps to 17.33 units (520 px), just above the top edge, giving an
                // endless stream that keeps its x and angle.
                for (int i = 0; i < gap.length; i++) {
                    gap[i].setLinearVelocity(0, -1);
                    gap[i].setAngularVelocity(-1);
                    if (gap[i].getPosition().y < -MAX_OBSTACLE_HEIGHT / worldScl)
                        gap[i].setTransform(gap[i].getPosition().x, (MAX_OBSTACLE_HEIGHT + HEIGHT) / worldScl, gap[i].getAngle());
                }

                // Releasing the drag fires the shot: the impulse points from the touch to the
                // anchor at (150, 100), scaled by 2/worldScl, so a release at (90, 70) gives an
                // impulse of (4, 2) to the right and upward.
                if (preparingShot && !isTouched) {
                    float force = 2;
                    ball.applyLinearImpulse((150 - x) / worldScl * force, (100 - y) / worldScl * force, ball.getPosition().x, ball.getPosition().y, true);
                    ball.applyAngularImpulse(MathUtils.random(-0.13f, -0.07f), true);

                    preparingShot = false;
                    g.playSound(a.slideS, 1);
                    petLaunched = true;
                    restartA = 0;
                }
                // The restart button starts fading in half a second into the flight and reaches
                // full alpha one second later; restartA is capped at 1 because draw uses it as an
                // alpha.
                if (petLaunched && restartA < 1 && flightTimer > 0.5f) {
                    restartA += delta;
                    if (restartA > 1)
                        restartA = 1;
                }

                for (Part part : parts)
                    part.update();

                if (petLaunched)
                    flightTimer += delta;

                // A drag can only begin before launch and inside ballArea, so each reset allows
                // exactly one shot.
                if (!petLaunched && justTouched && !preparingShot && ballArea.contains(x, y))
                    preparingShot = true;

                // The world advances by a fixed 1/50 second each frame, whatever delta is, so the
                // physics speed follows the frame rate.
                world.step(1 / 50f, 4, 6);
            }

            // The restart tap shares ballArea with the launcher and is accepted only once the
            // button is more than 70% visible.
            if (petLaunched && restartA > 0.7f && justTouched && ballArea.contains(x, y))
                reset();
            transition.update(delta);

            // The exit button is ignored while the instructions are up, because their buttons are
            // handled in updateInstructions.
            if (justTouched && exitCirc.contains(x, y) && !instructions)
                leave();

            updateInstructions();
        }
    }

    Circle playCirc = new Circle(478, 65, 60);
    Circle closeCirc = new Circle(332, 65, 60);

    Box2DDebugRenderer debugRenderer;

    private Body ground, ball, leftWall, rightWall, ceiling;
    World world;

    OrthographicCamera cam = new OrthographicCamera();
    ShapeRenderer debug;
    AssetManager manager;

    @Override
    public void draw() {
        cam.update();
        // The first batch pass uses the world camera, so everything up to the second begin is
        // positioned in Box2D units.
        b.setProjectionMatrix(cam.combined);

        b.begin();
        b.disableBlending();
        b.draw(backgroundR, 0, 0, WIDTH / worldScl, HEIGHT / worldScl);
        b.enableBlending();

        for (Obstacle obstacle : obstacles)
            obstacle.draw();
        for (Part part : parts)
            part.draw();

        m.drawTexture(groundR, 5, 2.56f, false, false, 1 / worldScl * 0.31f, 0);

        g.bear.setSize(0.2f / worldScl);
        g.bear.setRotation(ball.getAngle() * MathUtils.radiansToDegrees);
        // The bear sprite stands in for the ball, drawn at the body's position and angle.
        g.bear.draw(ball.getPosition().x, ball.getPosition().y - 0.6f, delta);

        b.draw(foregroundR, 0, -0.6f, a.w(foregroundR) / worldScl, a.h(foregroundR) / worldScl);

        if (preparingShot) {
            // The aiming arrow sits 1.5 units from the anchor, opposite the touch, and rotates
            // with it; its length comes from the squared drag distance divided by 10 and clamped
            // to 0.5–1.5, so a 60-pixel drag (2 units, squared 4) gives 0.4, which is raised to
            // 0.5.
            float ang = Tools.getAngle(150 / worldScl, 100 / worldScl, x / worldScl, y / worldScl);
            float rad = MathUtils.clamp(Vector2.dst2(150 / worldScl, 100 / worldScl, x / worldScl, y / worldScl) / 10f, 0.5f, 1.5f);

            float dst = -1.5f;
            b.draw(arrowR, 150 / worldScl + MathUtils.cosDeg(ang) * dst - a.w(arrowR) / 2f, 100 / worldScl + MathUtils.sinDeg(ang) * dst - a.h(arrowR) / 2f,
                    a.w(arrowR) / 2f, a.h(arrowR) / 2, a.w(arrowR), a.h(arrowR) * rad, 1 / worldScl * 0.2f, 1 / worldScl * 0.2f, 90 + ang);
        }

        g.renderFlyingCoins();

        if (petLaunched) {
            b.setColor(1, 1, 1, restartA);
            m.drawTexture(a.button_restartR, ballArea.x / worldScl, ballArea.y / worldScl + 0.1f, false, false, 1 / worldScl * 0.8f, 0);
            b.setColor(Color.WHITE);
        }

        b.end();

        // The projection is reset to 800x480 pixel coordinates so that the UI and the instructions
        // are drawn in the same space as the touch circles.
        b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        b.begin();
        drawDefaultUI();
        drawInstructions();
        b.end();

        drawGameOver();
    }

    /**
     * Builds OBSTACLES crossed pairs at x = 10 units: both bars of a pair share one position, and
     * the second fixture is turned a further 90 degrees, so the pair looks like a single cross.
     */
    private void createObstacles() {
        float heightReached = 0;
        float centerX = 300;

        BodyDef bdyDef = new BodyDef();
        PolygonShape boxShape = new PolygonShape();
        FixtureDef fixture = new FixtureDef();

        for (int i = 0; i < OBSTACLES; i++) {
            float height = MAX_OBSTACLE_HEIGHT;

            bdyDef.position.set(centerX / worldScl, heightReached / worldScl);
            bdyDef.type = BodyType.KinematicBody;
            float rotation = MathUtils.random(MathUtils.PI2);
            // Each bar is 0.4 units thick and 2.67 units long, and the random rotation is baked
            // into the fixture rather than the body, which is why Obstacle adds initRot when
            // drawing.
            boxShape.setAsBox(0.2f, height / worldScl, new Vector2(0, 0), rotation);
            fixture.shape = boxShape;

            gap[i] = world.createBody(bdyDef);
            gap[i].createFixture(fixture);
            obstacles.add(new Obstacle(gap[i], rotation));

            boxShape.setAsBox(0.2f, height / worldScl, new Vector2(0, 0), MathUtils.PI / 2f + rotation);
            fixture.shape = boxShape;
            gap[i + OBSTACLES] = world.createBody(bdyDef);
            gap[i + OBSTACLES].createFixture(fixture);
            obstacles.add(new Obstacle(gap[i + OBSTACLES], MathUtils.PI / 2f + rotation));

            // Each next pair sits 130 to 220 pixels higher than the one before, which with three
            // pairs keeps the starting heights below about 440 pixels.
            heightReached += MathUtils.random(MAX_OBSTACLE_HEIGHT * 2 + 50, (HEIGHT - MAX_OBSTACLE_HEIGHT) / 2f);
        }

        boxShape.dispose();
    }

    /**
     * Stacks one fort centred on centerX: a static base slab at a random height of 2.65 to 8.65
     * units, then 2 to 5 floors, each made of two posts and a horizontal plank.
     */
    private void createFort(float centerX) {
        float scale = 0.7f;
        // This local gap shadows the field of the same name and is only the post offset, 1 unit
        // before scaling.
        float gap = 1, heightReached = 2.65f + MathUtils.random(6f), beamHeight = 2.5f, beamWidth = 0.3f;
        // A 0.3 by 2.5 box turned 90 degrees lies flat, so the base is 2.5 units wide and 0.3
        // thick; adding 0.3 afterwards moves heightReached to its top surface.
        createPart(centerX, heightReached + beamWidth / 2f, beamWidth, beamHeight, 90, BodyType.StaticBody);
        heightReached += 0.3f;

        int floors = MathUtils.random(2, 5);
        // One floor, chosen at random, also gets a dynamic ball of radius 0.35 resting on that
        // floor between the posts.
        int ballOnFloor = MathUtils.random(0, floors - 1);

        for (int i = 0; i < floors; i++) {
            if (i == ballOnFloor) {
                float rad = 0.35f;
                createBall(centerX, heightReached + rad, rad, BodyType.DynamicBody);
            }

            // With the 0.7 scale the posts are 0.21 by 0.735 units and stand 0.7 units either side
            // of centre; the plank on top is 1.68 long and 0.35 thick, so each floor raises
            // heightReached by 1.085.
            beamHeight = 1.05f * scale;
            beamWidth = 0.3f * scale;
            createPart(gap * scale + centerX, beamHeight / 2f + heightReached, beamWidth, beamHeight);
            createPart(centerX - gap * scale, beamHeight / 2f + heightReached, beamWidth, beamHeight);
            heightReached += beamHeight;

            beamWidth = 0.5f * scale;
            beamHeight = 2.4f * scale;
            createPart(centerX, heightReached + beamWidth / 2f, beamWidth, beamHeight, 90, BodyType.DynamicBody);
            heightReached += beamWidth;
        }
    }

    private void createBall(float x, float y, float radius, BodyType type) {
        BodyDef bdyDef = new BodyDef();
        bdyDef.type = type;
        bdyDef.awake = false;
        bdyDef.position.set(x, y);

        CircleShape shape = new CircleShape();
        shape.setRadius(radius);
        FixtureDef fixture = new FixtureDef();
        fixture.shape = shape;
        fixture.density = 1.5f;
        fixture.restitution = 0.5f;

        Body bdy = world.createBody(bdyDef);
        bdy.createFixture(fixture);
        parts.add(new Part(bdy, BALL));
    }

    /**
     * Creates a box body and records it as a Part whose type controls how it is drawn; width and
     * height are full sizes, halved here for setAsBox.
     */
    private void createPart(float x, float y, float width, float height, float angleDeg, BodyType bodyType) {
        BodyDef bdyDef = new BodyDef();
        bdyDef.type = bodyType;
        bdyDef.awake = false;
        bdyDef.position.set(x, y);

        PolygonShape shape = new PolygonShape();
        if (angleDeg != 0)
            shape.setAsBox(width / 2f, height / 2f, new Vector2(0, 0), MathUtils.PI / 180f * angleDeg);
        else
            shape.setAsBox(width / 2f, height / 2f);
        FixtureDef fixture = new FixtureDef();
        fixture.shape = shape;
        fixture.density = 1.5f;
        fixture.restitution = 0;

        Body bdy = world.createBody(bdyDef);
        bdy.createFixture(fixture);

        // Type is chosen in order: planks default to vertical, a 90-degree angle makes them
        // horizontal, and a static body is always GROUND whatever its angle, which is how the fort
        // base gets the ground image.
        int type = V_PLANK;
        if (angleDeg == 90)
            type = H_PLANK;
        if (bodyType == BodyType.StaticBody)
            type = GROUND;

        parts.add(new Part(bdy, type));
    }

    private void createPart(float x, float y, float width, float height) {
        createPart(x, y, width, height, 0, BodyType.DynamicBody);
    }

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
     * The instructions fade in or out at 2 alpha per second, and their play and close buttons only
     * respond when the panel is at least 95% visible.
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
            if (playCirc.contains(x, y))
                instructions = false;
            else if (closeCirc.contains(x, y))
                leave();
        }
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
    }

    /**
     * Makes this game the active app, shows the instructions at full alpha and builds the first
     * level before starting the asset loads.
     */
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

        manager.load("music/music4.mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
    }

    /**
     * Called each frame while loadingAssets is true; manager.update returns true once everything
     * has loaded, and only then are the music and regions taken from the manager and the flag
     * cleared.
     */
    private void updateAssets() {
        loadingProgress = manager.getProgress();
        if (manager.update()) {
            a.setMusic(manager.get("music/music4.mp3", Music.class));

            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            foregroundR = atlas.findRegion("foreground");
            ballR = atlas.findRegion("ball");
            groundR = atlas.findRegion("ground");
            verticalBeamR = atlas.findRegion("verticalBeam");
            obstacleR = atlas.findRegion("obstacle");

            arrowR = atlas.findRegion("arrow");

            // Fills both horizontalBeamR slots from the atlas; Part.subType picks one of the two
            // per plank.
            Tools.loadArray(atlas, horizontalBeamR, "horizontalBeam");

            loadingAssets = false;
        }
    }

    /**
     * Shows the game-over text until the transition finishes, at which point the listener calls
     * reset.
     */
    private void gameOver() {
        gameOver = true;
        transition.start(0);
    }

    @Override
    public void dispose() {
        manager.clear();
    }

    private void drawGameOver() {
        transition.draw();

        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1f);
            a.font.draw(b, "Game\nOver", 0, 280, WIDTH, Align.center, true);
            b.end();
        }
    }

    void drawDefaultUI() {
        // The exit button fades in as the instructions fade out, the reverse of the instructions'
        // alpha.
        float al = 1 - instrAlpha;
        b.setColor(1, 1, 1, al);

        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);

        b.setColor(1, 1, 1, 1);

        g.drawCoins(-2, -124);
    }

    void drawInstructions() {
        if (instrAlpha != 0) {
            b.setColor(1, 1, 1, instrAlpha);

            // The instructions image is scaled by its own alpha about its centre, so it shrinks as
            // it fades.
            b.draw(instructionsR, 405 - a.w(instructionsR) / 2f, 25, a.w(instructionsR) / 2f, a.h(instructionsR) / 2f, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);

            b.setColor(1, 1, 1, 1);
        }
    }

    /**
     * Ties a Box2D body to its drawing type; subType is 0 or 1 and picks the horizontal plank
     * image.
     */
    class Part {
        Body body;
        int type, subType;
        boolean valuable = true;

        Part(Body body, int type) {
            this.body = body;
            this.type = type;

            subType = MathUtils.random(1);
        }

        void update() {
            // A part that drops below y 0 pays its coins once: 3 for a ball and 1 otherwise, with
            // one flying coin spawned per coin earned, after which valuable stays false.
            if (body.getPosition().y < 0 && valuable) {
                int value = 1;
                if (type == BALL)
                    value = 3;

                g.addCoins(value);
                g.playSound(a.coinS);

                for (int i = 0; i < value; i++)
                    g.coinArray.add(new Coin(g, body.getPosition().x, body.getPosition().y, 0.8f / worldScl, true));

                valuable = false;
            }
        }

        void draw() {
            switch (type) {
                case V_PLANK:
                    // drawTexture takes a world position, a scale that turns atlas pixels into
                    // units, and the body angle in degrees.
                    m.drawTexture(verticalBeamR, body.getPosition().x, body.getPosition().y, false, false, 0.24f * (1 / worldScl), body.getAngle() * MathUtils.radiansToDegrees);
                    break;
                case H_PLANK:
                    m.drawTexture(horizontalBeamR[subType], body.getPosition().x, body.getPosition().y, false, false, 0.225f * (1 / worldScl), body.getAngle() * MathUtils.radiansToDegrees);
                    break;
                case BALL:
                    m.drawTexture(ballR, body.getPosition().x, body.getPosition().y, false, false, 1 / worldScl * 0.31f, body.getAngle() * MathUtils.radiansToDegrees);
                    break;
                case GROUND:
                    // The ground image is shifted 0.1 units down from the body centre.
                    m.drawTexture(groundR, body.getPosition().x, body.getPosition().y - 0.1f, false, false, 1 / worldScl * 0.31f, 0);
                    break;
            }
        }
    }

    class Obstacle {
        Body body;
        float initRot;

        /**
         * initRot is the angle the fixture was created with inside the body, which the body's own
         * angle does not include.
         */
        Obstacle(Body body, float initRot) {
            this.body = body;
            this.initRot = initRot;
        }

        void draw() {
            m.drawTexture(obstacleR, body.getPosition().x, body.getPosition().y, false, false, 0.65f * (1 / worldScl), (initRot + body.getAngle()) * MathUtils.radiansToDegrees);
        }

    }
}
