/*
 * A block-stacking sandbox screen: a Box2D world with a ground and two side walls, where the user
 * drags shapes out of a three-slot side menu and drops them as dynamic bodies, and can grab bodies
 * already placed. update reads touch state from g.m and converts it into world units in
 * updateMouse before stepping the world. It then handles grabbing, placing, the back key, exit,
 * menu and color taps, and a deferred reset. The single mouseJoint field is shared: it pulls
 * uiBody while a shape is being placed, or a grabbed body, and is destroyed when the touch ends.
 * draw first renders the world with the camera matrix, then switches the batch to an 800x480
 * screen projection for the menu, picker and buttons.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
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
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

public class Blocks extends AppHandler {
	
	/**
	 * Shape indices into the texture arrays and Block's WIDTH/HEIGHT tables; TRIANGLE_R is 2 and
	 * TRIANGLE_L is 3, so menu page 0 shows circle, box and right triangle.
	 */
	final static int CIRCLE = 0;
	final static int BOX = 1;
	final static int TRIANGLE_L = 3; 
	final static int TRIANGLE_R = 2;
	final static int BLUNT = 4;
	final static int BEAM_H = 5;
	final static int BEAM_V = 6;
	final static int BEAM_LONG_H = 7;
	final static int BEAM_LONG_V = 8;
	
	/**
	 * Converts screen pixels to world units: the camera spans 80x48 units over an 800x480 screen,
	 * so yOffset 70 px becomes 7 units.
	 */
	final static float SCL = 0.1f;
	
	OrthographicCamera cam;
	World world;
	Box2DDebugRenderer box2Ddebug;
	ShapeRenderer debug;
	
	TextureAtlas atlas;
	TextureRegion menuR, floorR, wallR;
	
	/**
	 * Channels are 0–255 and are divided by 255 when drawn; each palette has three tones, picked
	 * per shape through shapeColor.
	 */
	protected final static float[] BROWN0 = new float[]{171, 106, 62 };
	protected final static float[] BROWN1 = new float[]{220, 166, 128 };
	protected final static float[] BROWN2 = new float[]{187, 125, 90 };
	protected final static float[][] BROWN_CLRS = new float[][]{BROWN0, BROWN1, BROWN2};
	
	protected final static float[] GUY0 = new float[]{85, 153, 255};
	protected final static float[] GUY1 = new float[]{0, 217, 2};
	protected final static float[] GUY2 = new float[]{51, 215, 255};
	protected final static float[][] GUY_CLRS = new float[][] {GUY0, GUY1, GUY2};
	
	protected final static float[] GIRL0 = new float[]{255, 51, 214};
	protected final static float[] GIRL1 = new float[]{153, 85, 255};
	protected final static float[] GIRL2 = new float[]{223, 102, 255};
	protected final static float[][] GIRL_CLRS = new float[][] { GIRL0, GIRL1, GIRL2 };
	
	protected final static float[] RED0 = new float[]{255, 221, 85};
	protected final static float[] RED1 = new float[]{255, 112, 61};
	protected final static float[] RED2 = new float[]{236, 0, 0};
	protected final static float[][] RED_CLRS = new float[][] { RED0, RED1, RED2 };
	
	/**
	 * Palette for new blocks and the menu; when it is BROWN_CLRS (compared by identity), the wood
	 * textures are used instead of the plain ones.
	 */
	float[][] activeColor = BROWN_CLRS;
	
	/**
	 * Cycles the tones 0,1,2 by shape index, so shapes 0, 3 and 6 share tone 0.
	 */
	final static int[] shapeColor = new int[] {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
	
	TextureRegion[] blockShapeR = new TextureRegion[9];
	TextureRegion[] blockShapeWoodR = new TextureRegion[9];
	TextureRegion[] colorsR = new TextureRegion[4];
	TextureRegion colorIconR;
	
	/**
	 * Non-null while a shape is dragged out of the menu; it gets no physics body until it is
	 * dropped.
	 */
	Blocks.Block blockBeingPlaced;
	
	/**
	 * uiBody is an inactive sensor circle that the joint pulls during placement, so the drop can
	 * inherit its velocity; mouseBody is the static bodyA of every mouse joint.
	 */
	Body uiBody, mouseBody;
	GestureDetector detector;
	/**
	 * x and y are raw touch coordinates on the 800x480 screen; x > 100 means right of the block
	 * menu.
	 */
	boolean justTouched, isTouched, resetWarranted;
	float x, y;
	
	CamHandler camHandler;
	float sclX, sclY;
	/**
	 * yOffset lifts the placement preview and the drop point 70 px above the finger.
	 */
	float delta, uiDeltaX, uiDeltaY, yOffset = 70;

	Vector3 mouse = new Vector3();
	Vector2 target = new Vector2();

	Circle exitCirc = new Circle(752, 383, 35), 
			resetCirc = new Circle(752, 303, 35);

	MouseJoint mouseJoint;
	
	Array<Block> blocks = new Array<Block>();
	/**
	 * Screen-space hit areas along the left 100 px: prev page at the top, the three shape slots,
	 * then next page at the bottom.
	 */
	Rectangle blockTopRect = new Rectangle(0, 255, 100, 100), 
			blockMiddleRect = new Rectangle(0, 155, 100, 100),
			blockBottomRect = new Rectangle(0, 55, 100, 100), 
			nextMenuRect = new Rectangle(0, 0, 100, 55),
			prevMenuRect = new Rectangle(0, 355, 100, 55);
	Circle colorBtn = new Circle(149, 480-111, 40), colorCirc[] = new Circle[4];
	/**
	 * Menu page from 0 to 2; slot i shows shape blockMenu*3+i.
	 */
	int blockMenu;
	
	/**
	 * Set by the point query and kept while dragging, so pan leaves the camera still.
	 */
	Body hitBody;
	/**
	 * Keeps the first fixture that really contains the touch point and returns false to stop the
	 * query; true moves on to the next AABB candidate.
	 */
	QueryCallback callback = new QueryCallback() {
		
		@Override
		public boolean reportFixture(Fixture f) {
			if (f.testPoint(mouse.x, mouse.y)) {
				hitBody = f.getBody();
				return false;
			} else {
				return true;
			}
		}
	};
	
	GestureAdapter gestureAdapter = new GestureAdapter() {
		
		@Override
		public boolean pan(float x, float y, float deltaX, float deltaY) {
			// Screen deltas are scaled to 800x480 pixels and then by SCL to world units; x is
			// subtracted and y added because screen y grows downward.
			if (Blocks.this.x > 100 && blockBeingPlaced == null && hitBody == null) {
				sclY = 480f/Gdx.graphics.getHeight();
				sclX = 800f/Gdx.graphics.getWidth();
				cam.position.x -= sclX*deltaX * SCL;
				cam.position.y += sclY*deltaY * SCL;
			}
			return false;
		}
	};
	
	/**
	 * Animated between 0 (picker hidden) and 1 (picker shown).
	 */
	Tweenable colorTween = new Tweenable();

	public Blocks(Game game) {
		super(game);
		
		Box2D.init();
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, 80, 48);
		camHandler = new CamHandler(cam, false);
		camHandler.setValues(125, 20, 1);
		camHandler.setScreenLimits(0, 250, 0, 120);
		
		// Gravity of 28 units/s² downward; bodies may sleep.
		world = new World(new Vector2(0, -28), true);
		box2Ddebug = new Box2DDebugRenderer();
		debug = new ShapeRenderer();
		
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyType.StaticBody;
		bodyDef.position.set(125, 0);
		
		Body ground = world.createBody(bodyDef);
		PolygonShape rect = new PolygonShape();
		// Half extents: the ground is 260x18 centred at (125,0), so its top lies at y 9.
		rect.setAsBox(130, 9);
		FixtureDef fixt = new FixtureDef();
		fixt.friction = 0.9f;
		fixt.shape = rect;
		ground.createFixture(fixt);
		
		bodyDef.position.set(-2, 69);
		Body lWall = world.createBody(bodyDef);
		// The same shape serves both walls, each 4 wide and 120 tall, centred at y 69, spanning y
		// 9 to 129.
		rect.setAsBox(2, 60);
		lWall.createFixture(rect, 0);
		bodyDef.position.set(252, 69);
		world.createBody(bodyDef).createFixture(rect, 0);
		rect.dispose();
		
		bodyDef.type = BodyType.DynamicBody;
		bodyDef.position.set(80, 20);
		// Inactive so it does not simulate until createBlock activates it; as a sensor it never
		// pushes blocks.
		bodyDef.active = false;
		uiBody = world.createBody(bodyDef);
		CircleShape c = new CircleShape();
		c.setRadius(1);
		FixtureDef uiFixtureDef = new FixtureDef();
		uiFixtureDef.isSensor = true;
		uiFixtureDef.shape = c;
		uiBody.createFixture(uiFixtureDef);
		c.dispose();
		
		// A default BodyDef is static, giving joints a fixed anchor.
		mouseBody = world.createBody(new BodyDef());
		
		colorCirc[0] = new Circle(149, 480-185, 30);
		colorCirc[1] = new Circle(149, 480-245, 30);
		colorCirc[2] = new Circle(149, 480-305, 30);
		colorCirc[3] = new Circle(149, 480-364, 30);
		
		detector = new GestureDetector(gestureAdapter);
	}
	
	/**
	 * Indices past the nine shapes are ignored; uiBody is teleported to the touch point before the
	 * joint is made, so the joint starts with no stretch.
	 */
	private void createBlock(int block) {
		if (block < blockShapeR.length) {
			blockBeingPlaced = new Block(mouse.x, mouse.y, block);
			uiBody.setActive(true);
			uiBody.setTransform(mouse.x, mouse.y, 0);
			createMouseJoint(uiBody, 2000);
		}
	}
	
	private void createMouseJoint(Body targetBody, float maxForce) {
		MouseJointDef def = new MouseJointDef();
		def.bodyA = mouseBody;
		def.bodyB = targetBody;
		def.collideConnected = true;
		def.target.set(mouse.x, mouse.y);
		
		mouseJoint = (MouseJoint) world.createJoint(def);
		mouseJoint.setMaxForce(maxForce);
	}
	
	/**
	 * On release: over the play area the block gets its body at the touch point plus yOffset,
	 * matching the preview, and takes uiBody's velocity so a fling carries over; a release over
	 * the menu cancels. Either way the joint is removed and uiBody parked.
	 */
	private void dragBlock(){
		if (blockBeingPlaced != null) {
			if (!isTouched) {
				if (x > 100) {
					blockBeingPlaced.createBody(mouse.x, mouse.y+yOffset*SCL, uiBody.getLinearVelocity().x, uiBody.getLinearVelocity().y);
					blocks.add(blockBeingPlaced);
				}
				blockBeingPlaced = null;
				destroyMouseJoint();
				uiBody.setActive(false);
			} 
		}
	}
	
	@Override
	public void update(float delta) {
		// mouse must be updated before the step so the joint target is current.
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;
		updateMouse();
		camHandler.update();
		// Fixed 1/45 s step whatever delta is, with 2 velocity and 6 position iterations.
		world.step(1f/45f, 2, 6);
		
		// Grabbing is tried only in the play area and not on the exit or reset buttons.
		if (justTouched && x > 100 && !exitCirc.contains(x, y) && !resetCirc.contains(x, y)) {
			checkForMovableBlocks();
		}
		dragBlock();
		
		// backInputT debounces the back key for 0.5 s.
		if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
			g.backInputT = 0.5f;
			leave();
		}

		if (justTouched) {
			if (exitCirc.contains(x, y)) {
				leave();
			} else if (blockTopRect.contains(x, y)) {
				createBlock(blockMenu*3);
			} else if (blockMiddleRect.contains(x, y)) {
				createBlock((blockMenu*3+1));
			} else if (blockBottomRect.contains(x, y)) { 
				createBlock((blockMenu*3+2));
			} else if (nextMenuRect.contains(x, y)) {
				changeMenu(true);
			} else if (prevMenuRect.contains(x, y)) {
				changeMenu(false);
			} else if (resetCirc.contains(x, y)) {
				resetWarranted = true;
			}
			// Runs on every tap, including taps on the menu.
			checkColorInput();
		}
		// A reset request is deferred to here, after this frame's input.
		if (resetWarranted) reset();
		if (!isTouched) {
			// Releases a grabbed body; during placement dragBlock has already destroyed the joint.
			if (hitBody != null && mouseJoint != null) destroyMouseJoint();
		} 
	}
	
	private void checkColorInput() {
		if (colorBtn.contains(x, y)) {
			// Toggles the target between 0 and 1 over one second, with an easeOutBack overshoot.
			Tween.to(colorTween, 0, 1f).ease(TweenEquations.easeOutBack).target(colorTween.getValue() > 0 ? 0 : 1).start(m.tweenManager);
 		} else if (colorTween.getValue() >= 0.9f) {
        	// Swatches respond only once the picker is at least 90% open.
        	for (int i = 0; i < colorCirc.length; i++) {
				if (colorCirc[i].contains(x, y)) {
	        		switch(i) {
	        		case 0: activeColor = BROWN_CLRS; return;
	        		case 1: activeColor = GUY_CLRS; return;
	        		case 2: activeColor = GIRL_CLRS; return;
	        		case 3: activeColor = RED_CLRS; return;
	        		}
				}
			}
		}
	}
	
	private void checkForMovableBlocks() {
		hitBody = null;
		// A 0.0002-unit box around the touch point; the callback then checks exact containment.
		world.QueryAABB(callback, mouse.x-0.0001f, mouse.y-0.0001f, mouse.x+0.0001f, mouse.y+0.0001f);
		if (hitBody == mouseBody) hitBody = null; 
		// Static bodies cannot be dragged. The joint force is 1000 times the mass, so a heavy
		// block follows as readily as a light one.
		if (hitBody != null && hitBody.getType() == BodyType.StaticBody) hitBody = null;
		else if (hitBody != null) {
			createMouseJoint(hitBody, 1000*hitBody.getMass());
			hitBody.setAwake(true);
		}
	}
	
	private void destroyMouseJoint() {
		if (mouseJoint != null) {
			world.destroyJoint(mouseJoint);
			mouseJoint = null;
		}
	}
	
	private void updateMouse() {
		// Flips y against the screen height and unprojects through an 800x480 viewport into world
		// units.
		mouse.set(x, Gdx.graphics.getHeight()-y, 0);
		cam.unproject(mouse, 0, 0, 800, 480);
		target.set(mouse.x, mouse.y);
		
		if (mouseJoint != null) mouseJoint.setTarget(target);
	}
	
	private void reset() {
		// Only dropped blocks are removed; a block still being placed is not affected.
		for (Block b : blocks) world.destroyBody(b.body);
		blocks.clear();
		resetWarranted = false;
	}
	
	private void changeMenu(boolean c) {
		blockMenu += c ? 1 : -1;
		// Wraps around: next from page 2 gives 0, prev from page 0 gives 2.
		if (blockMenu < 0) blockMenu = 2;
		else if (blockMenu > 2) blockMenu = 0;
	}

	@Override
	public void load() {
		g.m.setOrientation(false);
		g.app = this;
		// The gesture detector drives camera panning; touch state itself comes from g.m.
		Gdx.input.setInputProcessor(detector);
		loadTextures();
		// Regions are fetched again from the newly loaded atlas.
		for (Block b : blocks) b.setTexture();
	}
	
	private void loadTextures() {
		atlas = new TextureAtlas(Gdx.files.internal("blocks/items.atlas"));
		menuR = atlas.findRegion("menu");
		floorR = atlas.findRegion("blockFloor");
		wallR = atlas.findRegion("blockWall");
		colorIconR = atlas.findRegion("blockColorIcon");
		Tools.loadArray(atlas, blockShapeR, "blockShape");
		Tools.loadArray(atlas, blockShapeWoodR, "blockShapeWood");
		Tools.loadArray(atlas, colorsR, "blockColor");
	}

	@Override
	public void dispose() {
		Gdx.input.setInputProcessor(null);
		atlas.dispose();
	}
	
	@Override
	public void leave() {
		Gdx.input.setInputProcessor(null);
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(camHandler.getCam().combined);
		b.begin();
		// Floor and walls are drawn opaque; blending is turned back on for the blocks.
		b.disableBlending();
		b.draw(floorR, 0, 0, 250, 21);
		b.draw(wallR, 0, 21, 80, 120);
		b.draw(wallR, 80, 21, 80, 120);
		b.draw(wallR, 160, 21, 80, 120);
		b.draw(wallR, 240, 21, 80, 120);
		b.enableBlending();
		for (Block block : blocks) block.draw();
		b.end();
		// Switches to the 800x480 screen projection for the UI pass.
		b.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		b.begin();
		// The icon spins a full turn as the picker opens.
		m.drawTexture(colorIconR, 152, (480-104)-0.5f, false, false, 1, colorTween.getValue()*360);
		for (int i = 0; i < colorsR.length; i++) {
			// Swatches slide in x from 20 (value 0) to 120 (value 1), at y 280, 220, 160 and 100.
			b.draw(colorsR[i], ((colorTween.getValue()* 100)+120)-100, 280-(i*60));
		}
		drawBlockMenu();
		if (blockBeingPlaced != null) blockBeingPlaced.drawPlacing(x, y+yOffset);
		b.draw(a.button_exitR, exitCirc.x-a.w(a.button_exitR)/2, exitCirc.y-a.h(a.button_exitR)/2);
		b.draw(a.button_restartR,  resetCirc.x-a.w(a.button_restartR)/2, resetCirc.y-a.h(a.button_restartR)/2);
		b.end();
	}
	
	private void drawDebug() {
		debug.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 1);
		debug.begin(ShapeType.Filled);
		debug.rect(nextMenuRect.x, nextMenuRect.y, nextMenuRect.width, nextMenuRect.height);
		debug.setColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, 1);
		debug.rect(prevMenuRect.x, prevMenuRect.y, prevMenuRect.width, prevMenuRect.height);
		debug.end();
	}
	
	private void drawBlockMenu() {
		b.draw(menuR, 0, 0);
		
		for(int i = 0; i < 3; i++) {
			int shape = i + blockMenu*3;
			TextureRegion region;
			if (activeColor == BROWN_CLRS) region = blockShapeWoodR[shape];
			else region = blockShapeR[shape];
			float w = a.w(region), h = a.h(region);
			// Shrinks icons to fit the menu slot while keeping their aspect ratio.
			float s = getScale(w, h, shape);
			b.setColor(activeColor[shapeColor[shape]][0]/255, activeColor[shapeColor[shape]][1]/255, activeColor[shapeColor[shape]][2]/255, 1);
			b.draw(region, 47-w/2, 305-h/2-i*100, w/2, h/2, w, h, s, s, 0);
			b.setColor(1, 1, 1, 1);
		}
		
	}
	
	/**
	 * Fits a region into a 40 px box, or 60 px for beams (index > 4), and keeps the aspect ratio
	 * by taking the smaller factor; a 120x30 beam gives min(0.5, 1) = 0.5.
	 */
	private float getScale(float w, float h, int block) {
		float sclW = 1, sclH = 1;
		float max = 40;
		if (block > 4) max = 60;
		if (w > max) sclW = max/w;
		if (h > max) sclH = max/h;
		return Math.min(sclW, sclH);
	}
	
	class Block {
		Body body;
		/**
		 * World-unit sizes by shape; a beam's long side is 12 or 18, and for a circle the width is
		 * its diameter.
		 */
		final float HEIGHT[] =  new float[] {6, 6, 6, 6, 6, 3, 12, 4.5f, 18}, WIDTH[] = new float[] {6, 6, 6, 6, 6, 12, 3, 18, 4.5f}; 
		int shape;
		float width, height;
		TextureRegion text;
		float[][] color;
		boolean polygonShape;

		Block(float posX, float posY, int shape) {
			this.shape = shape;
			this.width = WIDTH[shape];
			this.height = HEIGHT[shape];
			text = activeColor == BROWN_CLRS ? blockShapeWoodR[shape] : blockShapeR[shape];
			this.color = activeColor;
			// These shapes use vertex polygons whose origin is their bottom-left corner, not their
			// centre.
			polygonShape = shape == TRIANGLE_L || shape == TRIANGLE_R || shape == BLUNT;
		}
		
		void setTexture() {
			text = activeColor == BROWN_CLRS ? blockShapeWoodR[shape] : blockShapeR[shape];
		}
		
		void createBody(float posX, float posY, float velX, float velY) {
			// Lifts the body half its height so its bottom sits at the drop point.
			posY += this.height/2;
			
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = BodyType.DynamicBody;
			// Polygon vertices start at the body origin, so the body is moved back by half the
			// texture size in world units to centre the shape under the drop point.
			bodyDef.position.set(posX-(polygonShape ? a.w(text)/2*SCL : 0), posY-(polygonShape ? (a.h(text)/2*SCL) : 0));
			body = world.createBody(bodyDef);

			PolygonShape shape = new PolygonShape();
			Shape mainFixture = shape;
			if (polygonShape) shape.set(getVertices());
			else shape.setAsBox(width/2, height/2);
			
			CircleShape circle = new CircleShape();
			circle.setRadius(width/2);
			
			FixtureDef fixtureDef = new FixtureDef();
			// Circles use a radius of width/2 (3 units); all other shapes use the polygon.
			fixtureDef.shape = this.shape == CIRCLE ? circle : mainFixture;
			fixtureDef.restitution = 0.2f;
			fixtureDef.density = 1.5f;
			fixtureDef.friction = 0.7f;
			body.createFixture(fixtureDef);
			circle.dispose();
			body.setLinearVelocity(velX, velY);
		}
		
		/**
		 * Local vertices within a 6x6 square, with the origin at the bottom-left; the method
		 * returns null for any other shape and is called only when polygonShape is true.
		 */
		private float[] getVertices() {
			float[] v = null;
			switch(shape) {
			case TRIANGLE_R: v = new float[]{0, 0,
												6, 0, 
												0, 6}; break;
			case TRIANGLE_L: v = new float[]{0, 0, 
												6, 0, 
												6, 6}; break;
			case BLUNT: v = new float[]{0, 0, 
										6, 0, 
										6, 3.3f,
										3, 6,
										0, 3.3f};
			}
			return v;
		}
		
		void update(float delta) {
		
		}
		
		void draw() {
			b.setColor(color[shapeColor[shape]][0]/255, color[shapeColor[shape]][1]/255, color[shapeColor[shape]][2]/255, 1);
			// Polygon textures are drawn from their corner and rotate around the body origin,
			// matching vertices that start at (0,0); the other shapes are drawn centred.
			if (polygonShape) drawPolyTexture(text, body.getPosition().x, body.getPosition().y, width, height, body.getAngle()*MathUtils.radiansToDegrees);
			else drawTexture(text, body.getPosition().x, body.getPosition().y, width, height, body.getAngle()*MathUtils.radiansToDegrees);
			b.setColor(1, 1, 1, 1);
		}
		
		void drawPlacing(float posX, float posY) {
			// Screen-space preview at 70% alpha; height/2/SCL lifts it by half the block height in
			// pixels, mirroring the shift in createBody.
			posY += height/2/SCL;
			b.setColor(color[shapeColor[shape]][0]/255, color[shapeColor[shape]][1]/255, color[shapeColor[shape]][2]/255, 0.7f);
			if (polygonShape) drawPolyTexture(text, posX-a.w(text)/2, posY-a.h(text)/2, a.w(text), a.h(text), 0);
			else drawTexture(text, posX, posY, a.w(text), a.h(text), 0);
			b.setColor(1, 1, 1, 1);
		}
		
		private void drawPolyTexture(TextureRegion t, float x, float y, float w, float h, float rotation) {
			// Draws with the origin at the corner and 1% larger than its size.
			b.draw(t, x, y, 0, 0, w, h, 1.01f, 1.01f, rotation);
		}
		
		void drawTexture(TextureRegion t, float x, float y, float w, float h, float rotation) {
			// Centres the region on (x, y) and rotates it around its middle.
			b.draw(t, x-w/2, y-h/2, w/2, h/2, w, h, 1.01f, 1.01f, rotation);
		}
	}

}
