/*
 * Runs the restaurant scene. Its atlases, Spine skeletons and sounds load through an AssetManager.
 * Each frame after that, touch input is mapped into an 800x480 space, the shop, customers, timers,
 * player and dirt are updated, and the kitchen is drawn back to front. Loading is incremental:
 * update() calls updateAssets() every frame until manager.update() reports completion, and until
 * then the regions, sounds and skeletons are null. While the shop tween is above zero, update()
 * stops after shop.update(), so gameplay pauses. Dirt flags and interior choices persist in prefs
 * under "restaurant/dirty"+i and "restaurant/interior"+i, and Customer, Timer, Player and Shop
 * receive this instance.
 */
package com.fenlavex.rooms.restaurant;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.World;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.Storage;
import com.fenlavex.utils.Tools;

import java.util.Random;

public class Restaurant extends AppHandler{
	AssetManager manager = new AssetManager();
	public Shop shop;
	Storage storage;
	CoinManager coinManager;
	protected final static int MENU_ROTATION = 0;
	protected final static int SETTINGS_ROTATION = 1;
	/**
	 * SHOP_DROP is used as an index into targetAlpha in updateAlpha, where index 0 finishing its
	 * fade-out is what switches it on.
	 */
	protected final static int SHOP_DROP = 2;
	protected final static int PLAYER = 3;
	/**
	 * Ordinals index interior, whose seven slots match these seven values.
	 */
	public enum Category {FLOOR, BLENDER, STOVEL, STOVER, WALL, COUNTER, DOOR}
	/**
	 * Starts at one so the first customer arrives about a second into play; afterwards each wait
	 * is reset to between 3 and 8 seconds.
	 */
	private float spawnCustomerT = 1;
	private boolean dusting;
	float dusterDeg;
	int customersActive;
	/**
	 * Seconds until another dirt spot appears; reset to 60–75 after each spawn and held at 90
	 * while the duster is dragged.
	 */
	float dirtCD = 60;
	/**
	 * Parallel six-entry arrays: updateAlpha moves each alpha toward its targetAlpha at
	 * ALPHA_SPEED units per second.
	 */
	float[] ALPHA_SPEED = new float[]{1, 1.5f, 1, 1, 1, 1};
	float[] alpha = new float[]{0,0,0,1,0,1};
	float[] targetAlpha = new float[]{0,0,0,1,0,1};
	/**
	 * Five dirt spots: dirty marks a soiled spot, dirtAlpha fades it in up to 1 and dusting wears
	 * it down.
	 */
	float[] dirtAlpha = new float[5];
	boolean[] dirty = new boolean[5];
	Random gen = new Random();
	private float delta;
	float x,y;
	boolean isTouched, justTouched;
	/**
	 * Selected variant per Category ordinal; it indexes the four-entry door, stove, blender and
	 * counter arrays and picks the floor and wall file numbers.
	 */
	int[] interior = new int[7];
	Player player;
	Customer[] customer = new Customer[3];
	Timer[] timer = new Timer[4];
	/**
	 * Gravity of -10 on y; it is stepped at a fixed 1/30 s only while the shop is closed.
	 */
	World world = new World(new Vector2(0, -10), true);
	Box2DDebugRenderer debugRenderer = new Box2DDebugRenderer();
	Skeleton potSkel, cuttingSkel, fryingSkel;
	AnimationState potState, cuttingState, fryingState;
	SkeletonRenderer renderer;
	SkeletonData potData, cuttingBoardData, fryingData;
	
	ShapeRenderer shapeRenderer;
	
	TextureAtlas items;
	TextureRegion floorR, wallR,shelfR, ingredientPlateR, moyPlateR, cuttingR,
					preparationCounterR, ballR, customerPlateR, customerPlateEatenR,
					potLidR, potR, hourglassR, customerBubbleR, timerOutlineR, dusterR,
					dirtySpiderR, soupEmptyR, hourglassExperimentR, fryingPanR;
	
	TextureRegion[] ingredientR = new TextureRegion[11];
	TextureRegion[] doorR = new TextureRegion[4];
	TextureRegion[] stoveR = new TextureRegion[4];
	TextureRegion[] blenderR = new TextureRegion[4];
	TextureRegion[] counterR = new TextureRegion[4];
	TextureRegion[] dishR = new TextureRegion[Player.DISHES.length];
	TextureRegion[] upgradeIconR = new TextureRegion[7];
	TextureRegion[] ingredientPreparedR = new TextureRegion[11];
	TextureRegion[] dirtyR = new TextureRegion[5];
	TextureRegion[] foodCrumbR = new TextureRegion[3];
	TextureRegion[] smileyR = new TextureRegion[3];

	DragableObject duster;
	Texture floorT, wallT;

	/**
	 * Press area for picking up the duster and the duster's resting position.
	 */
	Circle dusterCircle = new Circle(182, 392, 60);
	/**
	 * Hit areas for dusting, indexed like dirty and dirtAlpha.
	 */
	Circle dirtCircle[] = new Circle[5];

	/**
	 * Also the positions where drawGUI draws the exit/return and shop buttons.
	 */
	Circle exitCirc = new Circle(770,449,45);
	Circle shopCirc = new Circle(42,377,45);
	
	float blenderShake;
	
	/**
	 * Builds the three customers with slots 0–2 and the fixed dirt hit areas, and reads persisted
	 * state before the four timers are created.
	 */
	public Restaurant(Game game) {
		super(game);
		coinManager = new CoinManager(game);
		storage = new Storage(game, "restaurant");
		duster = new DragableObject(game, dusterCircle.x, dusterCircle.y);
		shapeRenderer = new ShapeRenderer();
		player = new Player(this);
		shop = new Shop(game, this);
		renderer = new SkeletonRenderer();

		customer[0] = new Customer(this, 0);
		customer[1] = new Customer(this, 1);
		customer[2] = new Customer(this, 2);
		
		dirtCircle[0] = new Circle(147,189,20);
		dirtCircle[1] = new Circle(722,262,20);
		dirtCircle[2] = new Circle(323,288,30);
		dirtCircle[3] = new Circle(775,454,50);
		dirtCircle[4] = new Circle(478,399,30);
		
		loadData();
		
		for (int i = 0; i < 4; i++)
			timer[i] = new Timer(this,i);
	}
	
	/**
	 * True as soon as the tween leaves zero, so also during the opening and closing animation.
	 */
	public boolean shopOpen() {
		return (shop.tween.getValue() > 0);
	}
	
	private void loadData() {
		for (int i = 0; i < dirty.length;i++)
			dirty[i] = prefs.getBoolean("restaurant/dirty"+i);
		for (int i = 0; i < interior.length;i++)
			interior[i] = prefs.getInteger("restaurant/interior"+i);
	}
		
	/**
	 * When a texture is already loaded, -1 disposes it and returns without loading another;
	 * otherwise floor<i>.png replaces it. The region is 804x240 from the texture's top-left
	 * corner.
	 */
	public void loadFloor(int i) {
		if (floorT != null) {
			floorT.dispose();
			if (i == -1) return;
		}
		
		floorT = new Texture(Gdx.files.internal("restaurant/floors/floor"+i+".png"));
		floorT.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		floorR = new TextureRegion(floorT, 804, 240);
	}
	
	/**
	 * Same scheme as loadFloor, with a 802x312 region from wall<i>.png.
	 */
	public void loadWall(int i) {
		if (wallT != null) {
			wallT.dispose();
			if (i == -1) return;
		}
		
		wallT = new Texture(Gdx.files.internal("restaurant/walls/wall"+i+".png"));
		wallT.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		wallR = new TextureRegion(wallT, 802, 312);
	}
	
	/**
	 * Needs all three SkeletonData read first, so onAssetsLoaded calls it. Each skeleton gets a
	 * fixed position and a looping "Idle" animation on track 0.
	 */
	void initiateSpineData() {
		cuttingSkel = new Skeleton(cuttingBoardData);
		cuttingSkel.setX(750);
		cuttingSkel.setY(200);
		cuttingState = new AnimationState(new AnimationStateData(cuttingBoardData));
		cuttingState.setAnimation(0, "Idle", true);
		
		fryingSkel = new Skeleton(fryingData);
		fryingSkel.setX(543);
		fryingSkel.setY(320);
		fryingState = new AnimationState(new AnimationStateData(fryingData));
		fryingState.setAnimation(0, "Idle", true);
				
		potSkel = new Skeleton(potData);
		potSkel.setX(636);
		potSkel.setY(327);
		potState = new AnimationState(new AnimationStateData(potData));
		potState.setAnimation(0, "Idle", true);
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	Sound boilS, fryS, lvl_upS, poke_soundS, scribbleS;
	Sound door_openS, door_closeS, blenderS, food_readyS, buy_itemS, cut_foodS, eat_soundS, buttonS, cashS;

	/**
	 * Clears every managed asset, stops the three sounds that are played continuously, and frees
	 * the floor and wall textures through their -1 path.
	 */
	@Override
	public void dispose() {
		manager.clear();
		boilS.stop();
		fryS.stop();
		blenderS.stop();
		loadWall(-1);
		loadFloor(-1);
	}
	
	@Override
	public void load() {
		g.m.setOrientation(false);
		communicator.showBanners(false);
		g.app = this;
		loadAssets();
	}
	
	private void loadAssets() {
		// While this flag is set, update hands each frame to updateAssets and skips gameplay.
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("restaurant/items.atlas", TextureAtlas.class);
		manager.load("restaurant/cutting/skeleton.atlas", TextureAtlas.class);
		manager.load("restaurant/pot/skeleton.atlas", TextureAtlas.class);
		manager.load("restaurant/frying/skeleton.atlas", TextureAtlas.class);

		manager.load("restaurant/sounds/music.mp3", Music.class);
		manager.load("restaurant/sounds/blender.mp3", Sound.class);
		manager.load("restaurant/sounds/boil.mp3", Sound.class);
		manager.load("restaurant/sounds/buy_item.mp3", Sound.class);
		manager.load("restaurant/sounds/cut_food.mp3", Sound.class);
		manager.load("restaurant/sounds/door_close.mp3", Sound.class);
		manager.load("restaurant/sounds/door_open.mp3", Sound.class);
		manager.load("restaurant/sounds/food_ready.mp3", Sound.class);
		manager.load("restaurant/sounds/fry.mp3", Sound.class);
		manager.load("restaurant/sounds/lvl_up.mp3", Sound.class);
		manager.load("restaurant/sounds/poke_sound.mp3", Sound.class);
		manager.load("restaurant/sounds/eat_sound.mp3", Sound.class);
		manager.load("restaurant/sounds/scribble.mp3", Sound.class);
		manager.load("restaurant/sounds/button.mp3", Sound.class);
		manager.load("restaurant/sounds/cash.mp3", Sound.class);
	}
	
	private void updateAssets() {
		// Progress is read before the next update() call, so the value shown lags one step behind.
		loadingProgress = manager.getProgress();

		// Each call loads a slice of the queue; the block below runs once, on the frame everything
		// has finished.
		if (manager.update()) {

			blenderS = manager.get("restaurant/sounds/blender.mp3", Sound.class);
			boilS = manager.get("restaurant/sounds/boil.mp3", Sound.class);
			buy_itemS = manager.get("restaurant/sounds/buy_item.mp3", Sound.class);
			cut_foodS = manager.get("restaurant/sounds/cut_food.mp3", Sound.class);
			door_closeS = manager.get("restaurant/sounds/door_close.mp3", Sound.class);
			door_openS = manager.get("restaurant/sounds/door_open.mp3", Sound.class);
			food_readyS = manager.get("restaurant/sounds/food_ready.mp3", Sound.class);
			fryS = manager.get("restaurant/sounds/fry.mp3", Sound.class);
			lvl_upS = manager.get("restaurant/sounds/lvl_up.mp3", Sound.class);
			poke_soundS = manager.get("restaurant/sounds/poke_sound.mp3", Sound.class);
			scribbleS = manager.get("restaurant/sounds/scribble.mp3", Sound.class);
			eat_soundS = manager.get("restaurant/sounds/eat_sound.mp3", Sound.class);
			buttonS = manager.get("restaurant/sounds/button.mp3", Sound.class);
			cashS = manager.get("restaurant/sounds/cash.mp3", Sound.class);
			

			// Skeleton JSON is read synchronously from internal files, with region lookups going
			// to the atlas the manager has already loaded.
			TextureAtlas cuttingAtl = manager.get("restaurant/cutting/skeleton.atlas", TextureAtlas.class);
			SkeletonJson json = new SkeletonJson(cuttingAtl);
			cuttingBoardData = json.readSkeletonData(Gdx.files.internal("restaurant/cutting/skeleton.json"));
			
			TextureAtlas potAtl = manager.get("restaurant/pot/skeleton.atlas", TextureAtlas.class);
			json = new SkeletonJson(potAtl);
			potData = json.readSkeletonData(Gdx.files.internal("restaurant/pot/skeleton.json"));
			
			TextureAtlas fryingAtl = manager.get("restaurant/frying/skeleton.atlas", TextureAtlas.class);
			json = new SkeletonJson(fryingAtl);
			fryingData = json.readSkeletonData(Gdx.files.internal("restaurant/frying/skeleton.json"));

			items = manager.get("restaurant/items.atlas", TextureAtlas.class);
			preparationCounterR = items.findRegion("preparationCounter");
			shelfR = items.findRegion("shelf");
			ingredientPlateR = items.findRegion("ingredientPlate");
			potLidR = items.findRegion("potLid");
			potR = items.findRegion("pot");
			fryingPanR = items.findRegion("fryingPan");
			moyPlateR = items.findRegion("moyPlate");
			customerPlateEatenR = items.findRegion("customerPlateEaten");
			customerPlateR = items.findRegion("customerPlate");
			hourglassR = items.findRegion("hourglass");
			customerBubbleR = items.findRegion("customerBubble");
			ballR = items.findRegion("ball");
			soupEmptyR = items.findRegion("soupEmpty");
			cuttingR = items.findRegion("cutting");
			timerOutlineR = items.findRegion("timerOutline");
			dusterR = items.findRegion("duster");
			dirtySpiderR = items.findRegion("dirtySpider");
			hourglassExperimentR = items.findRegion("hourglassExperiment");
			
			loadTextureArray(counterR, "counter");
			loadTextureArray(upgradeIconR, "upgradeIcon");
			loadTextureArray(dishR, "dish");
			loadTextureArray(ingredientR, "ingredient");
			loadTextureArray(ingredientPreparedR, "ingredientPrepared");
			loadTextureArray(doorR, "door");
			loadTextureArray(stoveR, "stove");
			loadTextureArray(blenderR, "blender");
			loadTextureArray(smileyR, "smiley");
			loadTextureArray(dirtyR, "dirty");
			loadTextureArray(foodCrumbR, "foodCrumb");

			// Runs before loadingAssets is cleared, so skeletons, floor and wall exist before the
			// first gameplay frame.
			onAssetsLoaded();
			loadingAssets = false;
		}
	}
	
	private void onAssetsLoaded() {
		initiateSpineData();
		loadFloor(interior[Category.FLOOR.ordinal()]);
		loadWall(interior[Category.WALL.ordinal()]);
	}
	
	/**
	 * Fills every slot with the region named name+index, e.g. "door0" to "door3" for doorR; a
	 * missing name leaves that slot null.
	 */
	private void loadTextureArray(TextureRegion[] arr, String name) {
		for (int i = 0; i < arr.length;i++) {
			arr[i] = items.findRegion(name+i);
		}
	}

	/**
	 * Counts down only while fewer than three customers are active. On expiry it draws a wait of 3
	 * to 8 seconds (nextFloat*5+3) and starts a random slot. The retry loop ends only once it
	 * draws a slot whose alpha is not above zero.
	 */
	void spawnCustomers() {
		if (customersActive == 3)
			return;

		spawnCustomerT -= delta;
		if (spawnCustomerT < 0) {
			spawnCustomerT = gen.nextFloat()*5+3;

			int r = gen.nextInt(3);

			while (customer[r].alpha > 0)
				r = gen.nextInt(3);

			customer[r].start();
		}
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		// Converts pixels to an 800x480 space and flips y, because input has its origin at the
		// top-left. On a 1600x960 screen a touch at (400,240) becomes x=200,
		// y=(960-240)*480/960=360.
		x = Gdx.input.getX()*800f/Gdx.graphics.getWidth();
		y = (Gdx.graphics.getHeight()-Gdx.input.getY())*480f/Gdx.graphics.getHeight();
		justTouched = Gdx.input.justTouched();
		isTouched = Gdx.input.isTouched();
		if (loadingAssets) {
			updateAssets();
			return;
		}

		// g.backInputT debounces the back key for half a second. Back closes an open shop,
		// otherwise it leaves the scene.
		if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
			g.backInputT = 0.5f;
			if (shop.tween.getValue() > 0)
				shop.toggle();
			else leave();
		}
			
		if (justTouched) {
			// The shop button reacts only when the shop is fully closed. The exit circle also acts
			// as the return button while the shop is open.
			if (shopCirc.contains(x,y) && shop.tween.getValue() == 0)
				shop.toggle();
			if(exitCirc.contains(x,y)) {
				if (shop.tween.getValue() > 0)
					shop.toggle();
				else leave();
			}
		}

		// The duster, alpha fades and shop animate even with the shop open; everything after the
		// early return pauses.
		duster.update(delta, x, y, isTouched);
		updateAlpha();
		shop.update(delta);
		if (shop.tween.getValue() > 0) return;
		world.step(1/30.f, 6, 2);
	    coinManager.update(delta);
	    
	    for (Customer cus : customer)
	    	cus.update(delta);
	    
		for (Timer t : timer)
			if (t.active) t.update(delta);
	    
	    player.update(delta, x, y, justTouched);
	    spawnCustomers();
	    updateDirt();
	}
	
	/**
	 * Releasing the touch ends dusting. While dusting, spots neither darken nor spawn.
	 */
	void updateDirt() {
		if (dusting) 
			if (!isTouched)
				dusting = false;
		if (dusting) return;

		for (int i = 0; i < 5; i++)
			if (dirty[i] && dirtAlpha[i] < 1) {
				// At 0.5 per second a fresh spot reaches full opacity in two seconds.
				dirtAlpha[i] += delta*0.5f;
				if (dirtAlpha[i] > 1)
					dirtAlpha[i] = 1;
			}
		
		boolean allDirty = true;
		
		for (int i =0 ; i < 5; i++)
			if (!dirty[i])
				allDirty = false;

		// With all five dirty the countdown stops. This also means the retry loop below always has
		// a clean spot to find.
		if (allDirty) return;
		
		dirtCD -= delta;
		if (dirtCD < 0) {
			dirtCD = gen.nextFloat()*15+60;
			int r = gen.nextInt(5);
			
			while (dirty[r])
				r = gen.nextInt(5);

			dirty[r] = true;
		}
	}

	@Override
	public void draw() {
		b.begin();
		
		// Layers are drawn back to front: floor, wall, door, customers, counter, stoves, shelves
		// and ingredients, then cookware, timers, player, front counter, duster, overhead bubbles,
		// coins and GUI. Each dirt spot is drawn at its own layer.
		b.draw(floorR, 0, -4, a.w(floorR), a.h(floorR));
		b.draw(wallR, 0, 168, a.w(wallR), a.h(wallR));
		
		// Centers the chosen door on x=67 by subtracting half its width.
		b.draw(doorR[interior[Category.DOOR.ordinal()]], 67-a.w(doorR[interior[Category.DOOR.ordinal()]])/2, 179);
		drawDirt(0, 130, 170);

		for (Customer cus : customer)
			if (cus.alpha > 0)
				cus.draw();
		
		b.draw(counterR[interior[Category.COUNTER.ordinal()]], 272-a.w(counterR[interior[Category.COUNTER.ordinal()]])/2, 0);
		drawDirt(2, 310,275);
		b.draw(stoveR[interior[Category.STOVEL.ordinal()]], 523-a.w(stoveR[interior[Category.STOVEL.ordinal()]])/2, 215);
		b.draw(stoveR[interior[Category.STOVER.ordinal()]], 635-a.w(stoveR[interior[Category.STOVER.ordinal()]])/2, 215);
		b.draw(shelfR, 270, 358);
		b.draw(shelfR, 270, 420);
		b.draw(shelfR, 375, 297);
		b.draw(shelfR, 375, 358);
		b.draw(shelfR, 375, 420);
		b.draw(shelfR, 480, 420);
		b.draw(shelfR, 585, 420);
		b.draw(shelfR, 690, 297);
		b.draw(ingredientR[0], 396, 434);
		b.draw(ingredientR[1], 499, 434);
		b.draw(ingredientR[2], 610, 433);
		b.draw(ingredientR[3], 295, 434);
		b.draw(ingredientR[4], 397, 373);
		b.draw(ingredientR[5], 299, 373);
		b.draw(ingredientR[6], 396, 313);
		b.draw(ingredientR[7], 713, 310);
		drawFryingPan();
		drawPot();
		drawDirt(3, 740, 422);
		drawDirt(4, 452, 371);
		timer[0].draw();
		timer[1].draw();
		player.draw();
		b.draw(preparationCounterR, 800-a.w(preparationCounterR), 0);
		drawDirt(1, 710, 245);
		drawBlender();
		drawCuttingBoard();
		b.draw(ingredientPlateR, 610, 27, a.w(ingredientPlateR), a.h(ingredientPlateR));
		b.draw(ingredientPlateR, 718, 27, a.w(ingredientPlateR), a.h(ingredientPlateR));
		b.draw(ingredientPlateR, 718, 86, a.w(ingredientPlateR), a.h(ingredientPlateR));
		b.draw(ingredientR[8], 737, 97, a.w(ingredientR[8]), a.h(ingredientR[8]));
		b.draw(ingredientR[9], 619, 38, a.w(ingredientR[9]), a.h(ingredientR[9]));
		b.draw(ingredientR[10], 740, 38, a.w(ingredientR[10]), a.h(ingredientR[10]));
		timer[2].draw();
		timer[3].draw();
		drawDuster();

		for (Customer cus : customer)
			if (cus.alpha > 0)
				cus.drawOverhead();
					
		coinManager.draw();

		drawGUI();

			
		b.end();
	}

	void drawDirt(int dirtIndex, float x, float y) {
		// Tints the batch with the spot's alpha and restores opaque white afterwards so later
		// draws are not faded.
		b.setColor(1,1,1,dirtAlpha[dirtIndex]);
		b.draw(dirtyR[dirtIndex], x, y, a.w(dirtyR[dirtIndex]), a.h(dirtyR[dirtIndex]));
		b.setColor(1,1,1,1);
	}
	
	/**
	 * Also updates dusting state from inside draw. dusterDeg grows by 800° per second, and its
	 * sine gives a ±15 wobble that snaps back to 0 when not dusting.
	 */
	void drawDuster() {
		if (dusting)
			dusterDeg += delta*800;
		else dusterDeg = 0;

		duster.draw(dusterR, 0, dusting ? 60 : 0, 1, MathUtils.sinDeg(dusterDeg)*15, a.w(dusterR)/2, 0);
		// Pick-up needs a fresh press inside dusterCircle and a fully closed shop.
		if (!dusting && justTouched && dusterCircle.contains(x,y) && !shopOpen()) {
			duster.startDraging();
			dusting = true;
		}
		
		if (dusting && isTouched) {
			// Keeps resetting the spawn timer, so no new spot appears during dusting or for 90
			// seconds after it.
			dirtCD = 90;
			for (int i = 0; i < 5; i++)
				if (dirtAlpha[i] > 0 && dirtCircle[i].contains(x, y + 20 + 65)) {
					dirtAlpha[i] -= delta*0.8f;
					if (dirtAlpha[i] < 0.1f) {
						dirtAlpha[i] = 0;
						dirty[i] = false;
					}
				}
				
		}
	}

	private void drawGUI() {
		shop.draw();

		// The shop and exit buttons get 1 minus the tween and the return button gets the tween
		// itself, at the same exit position, so at tween 1 the return button replaces the other
		// two.
		m.drawTexture(a.button_shopR, shopCirc.x, shopCirc.y, 1-shop.tween.getValue(), shop.tween.getValue()*-360);
		m.drawTexture(a.button_exitR, exitCirc.x,exitCirc.y, 1-shop.tween.getValue(), shop.tween.getValue()*-360);
		m.drawTexture(a.button_returnR, exitCirc.x,exitCirc.y, shop.tween.getValue(), shop.tween.getValue()*360);
		
	}
	
	/**
	 * Advance, apply, then update world transforms before rendering; the renderer draws from world
	 * transforms, so skipping that step would draw a stale pose.
	 */
	void drawCuttingBoard() {
		cuttingState.update(delta);
		cuttingState.apply(cuttingSkel);
		cuttingSkel.updateWorldTransform();
		renderer.draw(b,cuttingSkel);
	}
	
	private void drawPot() {
		potState.update(delta);
		potState.apply(potSkel);
		potSkel.updateWorldTransform();
		renderer.draw(b,potSkel);
	}

	private void drawFryingPan() {
		fryingState.update(delta);
		fryingState.apply(fryingSkel);
		fryingSkel.updateWorldTransform();
		renderer.draw(b,fryingSkel);
	}

	private void drawBlender() {
		// Centers the chosen blender on x=547, shifted horizontally by blenderShake.
		b.draw(blenderR[interior[Category.BLENDER.ordinal()]],547-a.w(blenderR[interior[Category.BLENDER.ordinal()]])/2 + blenderShake, 25);
	}

	/**
	 * Writes the storage first, then each dirt flag and interior slot under the keys loadData
	 * reads.
	 */
	public void saveData() {
		storage.save();
		for (int i = 0; i < dirty.length;i++)
			prefs.putBoolean("restaurant/dirty"+i, dirty[i]);
		for (int i = 0; i < interior.length;i++)
			prefs.putInteger("restaurant/interior"+i, interior[i]);
	}
	
	/**
	 * Moves each alpha toward its target and clamps on arrival. ALPHA_SPEED[0]=1, so entry 0 takes
	 * one second to fall from 1 to 0.
	 */
	public void updateAlpha() {
		for (int i = 0 ; i < alpha.length; i++) {
			if (targetAlpha[i] < alpha[i]) {
				alpha[i] -= delta*ALPHA_SPEED[i];
			if (alpha[i] <= targetAlpha[i]) {
				alpha[i] = targetAlpha[i];
				// Once entry 0 finishes fading out while the shop is open, the shop-drop entry
				// starts fading in, so the two run in sequence.
				if (i == 0 && shop.tween.getValue() > 0 && targetAlpha[SHOP_DROP] == 0)
					targetAlpha[SHOP_DROP] = 1; // Toggle on shop
					}
			} else if (targetAlpha[i] > alpha[i]) {
				alpha[i] += delta*ALPHA_SPEED[i];
				if (alpha[i] >= targetAlpha[i]) {
					alpha[i] = targetAlpha[i];
				}
			}
		}	
	}
}
