/*
 * Runs the aquarium room. The constructor restores saved state; assets then load across frames,
 * and update then drives a towel that wipes dirt, a dispenser that drops food, and fish that
 * wander, flee from taps on the glass and chase food. A shop previews and buys sand, left and
 * right decorations and fish. The inner classes read the shared outer fields delta, x, y and the
 * batch, so update must set these before calling them. Fish get a spine only while active is true,
 * which covers the time between onAssetsLoaded and dispose.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Storage;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.shop.Helper;
import com.fenlavex.utils.shop.Level;
import com.fenlavex.utils.shop.Prices;

import java.util.Random;

public class Aquarium extends AppHandler{
	public Aquarium(Game game) {
		super(game);
		landscape = true;
		
		manager = new AssetManager();
		storage = new Storage(game, "aquarium");
		helper = new Helper(game);

		// Field initializers run before this constructor body, so towelBounds and dispenserBounds
		// already hold their centres here.
		towel = new DragableObject(game, towelBounds.x, towelBounds.y);
		dispenser = new DragableObject(game, dispenserBounds.x, dispenserBounds.y);
		polyBatch = new PolygonSpriteBatch();
		// Only ELVIS fish use this batch, through spine.draw(b, polyBatch, ...). Its 800x480
		// projection matches the virtual landscape screen used by draw.
		polyBatch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		
		//Add bubbles
		bubbles.add(new Bubble(278, 126, 0, 126));
		// There are two columns, at x 278 and x 469, and the last argument is the y each bubble
		// returns to. The lowest bubble of each column starts at that origin with deg 0, and the
		// others start higher with a random sway phase.
		bubbles.add(new Bubble(278, 161, MathUtils.random(360), 126));
		bubbles.add(new Bubble(278, 196, MathUtils.random(360), 126));
		bubbles.add(new Bubble(278, 211, MathUtils.random(360), 126));
		bubbles.add(new Bubble(278, 241, MathUtils.random(360), 126));
		bubbles.add(new Bubble(469, 139, 0, 139));
		bubbles.add(new Bubble(469, 164, MathUtils.random(360), 139));
		bubbles.add(new Bubble(469, 199, MathUtils.random(360), 139));
		bubbles.add(new Bubble(469, 229, MathUtils.random(360), 139));
		bubbles.add(new Bubble(469, 264, MathUtils.random(360), 139));

		//Shop categories
		categoryBounds[SAND].set(177, 122, 50);
		categoryBounds[FISH].set(400, 180, 50);
		categoryBounds[LEFT].set(185, 271, 50);
		categoryBounds[RIGHT].set(665, 265, 50);
		
		// Runs while active is still false, so the fish restored here have a null spine until
		// onAssetsLoaded builds them.
		loadData();
	}
	
	//CONSTANTS
	protected static final String folder = "aquarium";
	static final String savePrep = folder+"_";
	/**
	 * These category values also index categoryBounds, categoryR, Prices.AQUARIUM and
	 * Level.AQUARIUM.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int SAND = 2;
	public static final int FISH = 3;
	
	/**
	 * elapseTime adds minutes to dirtT. Reaching this total resets the counter and adds a fresh
	 * set of five dirt spots.
	 */
	static final int TIME_TO_GET_DIRTY = 1080; //18 hours
	/**
	 * The tank interior in 800x480 coordinates: fish bodies are clamped inside it, and taps inside
	 * it count as glass knocks.
	 */
	static final int MIN_Y = 123, MAX_Y = 287, MIN_X = 120, MAX_X = 680;

	static final int 
		BLUE = 0,
		ELVIS = 1,
		JELLY = 2,
		OCTO = 3,
		ORANGE = 4,
		PIRANHA = 5,
		PURPLE = 6,
		SHARK = 7,
		STRIPES = 8;
	
	//Save
	public int sand, left, right;
	/**
	 * Minutes counted toward the next dirt spawn, saved and restored with the room.
	 */
	int dirtT;
	/**
	 * Holds the committed index for the current non-fish category. changeItem writes left, right
	 * or sand directly as a live preview, and restoreOriginal puts this value back when nothing
	 * was bought.
	 */
	int original;
	
	//Assets
	TextureRegion backgroundR, waterR, waveR, glassR;
	/**
	 * Sized from the Prices tables so that every shop item index has a region.
	 */
	TextureRegion[] sandR = new TextureRegion[Prices.AQ_SAND.length];
	TextureRegion[] leftR = new TextureRegion[Prices.AQ_LEFT.length];
	TextureRegion[] rightR = new TextureRegion[Prices.AQ_RIGHT.length];
	TextureRegion[] categoryR = new TextureRegion[4];
	TextureRegion circleR, bubbleR, towelR, towelActiveR, towelShadowR, dispenserR, dispenserShadowR;
	//Tube
	TextureRegion[] tubeR = new TextureRegion[2];
	//Dirt
	TextureRegion[] dirtR = new TextureRegion[3];
	//Aquarium food
	TextureRegion[] foodR = new TextureRegion[3];
	/**
	 * Set to -1 by updateCleaning whenever the towel is not dragged, which lets the next drag
	 * start a single wipe loop.
	 */
	long wipeSound;

	//Waves
	private float wave0 = 400, wave1 = wave0-659;
	private float towelShadow = 1;
	private float dispenserShadow = 1;
	private float delta;
	
	//Shop variables
	Tweenable shopTween = new Tweenable();
	/**
	 * These pulse the lock or coin icon in drawShop when a purchase is refused for level or coins.
	 */
	Tweenable lockTween = new Tweenable();
	Tweenable coinTween = new Tweenable();
	/**
	 * Blocks toggle while the shop open or close tween is running.
	 */
	public boolean tweenActive;
	private boolean shopOpen;
	static float ARROW_GAP = 155;
	int currentCategory = SAND;
	int currentItem;
	int price, level;
	private boolean equipped, unlocked, lowLevel;
	public int shopFishType;

	//Touch variables
	private float x, y;
	private boolean justTouched, isTouched;
	private boolean active;
	
	//Assets
	AssetManager manager;
	Storage storage;
	Helper helper;
	SkeletonData[] fishD = new SkeletonData[9];
	
	//Interactive variables
	private boolean dispenserShake;
	private float dispenserRot;
	private float ragDeg;
	private boolean scaleTweenActive;
	private boolean drawDispenserBehind;

	//Circles
	Circle[] categoryBounds = new Circle[]{
			new Circle(), new Circle(), new Circle(), new Circle()	};
	Circle exitCirc = new Circle(770, 449, 45);
	Circle shopCirc = new Circle(30, 449, 45);
	Circle towelBounds = new Circle(78, 40, 60);
	Circle dispenserBounds = new Circle(754, 65, 60);
	/**
	 * The arrows sit level with this button's centre, at y = 24 + 53/2 = 50.5, and at x = 245 and
	 * x = 555.
	 */
	Rectangle purchaseBounds = new Rectangle(293, 24, 214, 53); //Center
	Circle leftArrow = new Circle(400 - ARROW_GAP, purchaseBounds.y+purchaseBounds.height/2, 50);
	Circle rightArrow = new Circle(400 + ARROW_GAP, purchaseBounds.y+purchaseBounds.height/2, 50);
	Rectangle tankRect = new Rectangle(MIN_X, MIN_Y, MAX_X-MIN_X, MAX_Y-MIN_Y);
	/**
	 * Inset 30 on each side, giving x 150 to 650 and y 153 to 257. Fish spawn here and only count
	 * down toward an event while inside it, so events do not start against a wall.
	 */
	Rectangle eventArea = new Rectangle(MIN_X+30, MIN_Y+30, MAX_X-MIN_X-60, MAX_Y-MIN_Y-60);
	
	//Physical objects
	Array<Bubble> bubbles = new Array<Bubble>();
	Array<Fish> fish = new Array<Fish>();
	Array<TapCircle> circles = new Array<TapCircle>();
	Array<Dirt> dirt = new Array<Dirt>();
	Array<Food> food = new Array<Food>();
	/**
	 * Food eaten during this frame's fish loop. After the loop every fish drops it as a target, so
	 * no fish keeps steering toward removed food.
	 */
	Array<Food> foodEaten = new Array<Food>();
	
	//Others
	DragableObject towel, dispenser;
	
	@Override
	public void load() {
		g.m.setOrientation(false);
		communicator.showBanners(false);
		//Make sure is working app
		g.app = this;
		//Load other assets
		loadAssets();
		//Play ambient sound
		if (g.soundOn)
			a.aq_bubblesS.loop();
	}
	/**
	 * The order must match the fish type constants, because type indexes both this array and
	 * fishD.
	 */
	String[] fishNames = new String[]{"blue", "elvis", "jelly", "octo", "orange", 
			"piranha", "purple", "shark", "stripes"};
	
	/**
	 * Only queues the files. update keeps calling updateAssets while loadingAssets is true, and no
	 * game logic runs during that time.
	 */
	private void loadAssets(){
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		//Queue up approriate files
		manager.load(folder+"/water.png", Texture.class);
		manager.load(folder+"/items.atlas", TextureAtlas.class);
		for (int i = 0; i < fishNames.length; i++){
			manager.load(folder+"/fish/"+fishNames[i]+"/skeleton.atlas", TextureAtlas.class);
		}
	}
	
	private void updateAssets(){
		loadingProgress = manager.getProgress();

		// Returns true only once every queued file has finished loading, so the regions are looked
		// up exactly once.
		if (manager.update()){
			TextureAtlas atlas = manager.get(folder+"/items.atlas", TextureAtlas.class);
			//Load regions
			backgroundR = atlas.findRegion("background");
			
			glassR = atlas.findRegion("glass");
			circleR = atlas.findRegion("circle");
			bubbleR = atlas.findRegion("bubble");
			towelR = atlas.findRegion("rag");
			towelActiveR = atlas.findRegion("ragActive");
			dispenserR = atlas.findRegion("dispenser");
			towelShadowR = atlas.findRegion("towelShadow");
			dispenserShadowR = atlas.findRegion("dispenserShadow");

			//Load arrays
			Tools.loadArray(atlas, leftR, "left");
			Tools.loadArray(atlas, rightR, "right");
			Tools.loadArray(atlas, categoryR, "category");
			Tools.loadArray(atlas, sandR, "sand");
			
			Tools.loadArray(atlas, tubeR, "tube");
			Tools.loadArray(atlas, dirtR, "dirt");
			Tools.loadArray(atlas, foodR, "aqFood");
			
			//Make water region
			Texture waterT = manager.get(folder+"/water.png", Texture.class);
			// The water body is the top-left 659x225 of the texture, and the 25-pixel wave strip
			// starts at y 231 of the same texture.
			waterR = new TextureRegion(waterT, 659, 225);
			waveR = new TextureRegion(waterT, 0, 231, 659, 25);

			for (int i = 0; i < fishNames.length; i++){
				fishD[i] = a.createSkeletonData(manager.get(folder+"/fish/"+fishNames[i]+"/skeleton.atlas", TextureAtlas.class),folder+"/fish/"+fishNames[i], 1);
			}
			
			// Spines and the shop fish are built before loadingAssets is cleared, so the first
			// normal update already has them.
			onAssetsLoaded();
			loadingAssets = false;
		}
	}

	/**
	 * Gives existing fish their spines, previews fish type 0 in the shop, and sets active so that
	 * fish added later build a spine at once.
	 */
	private void onAssetsLoaded() {
		for (Fish f : fish)
			f.loadSpineFile(true);
		loadShopFish(0);
		active = true;
	}

	private void loadShopFish(int fishType) {
		shopFish = new SpineObject(g, fishD[fishType]);
		// Placed 70 above the fish category icon. update scales it by shopTween, so it grows and
		// shrinks with the shop.
		shopFish.setPosition(categoryBounds[FISH].x, categoryBounds[FISH].y+70);
		shopFish.setAnimation("idle", true);
	}
	
	/**
	 * Fish are stored only by type and size, so on reload each fish is placed at a fresh random
	 * position by its constructor.
	 */
	public void saveData(){
		storage.save();

		prefs.putInteger(savePrep+"Sand", sand);
		prefs.putInteger(savePrep+"DecLeft", left);
		prefs.putInteger(savePrep+"DecRight", right);
		
		prefs.putInteger(savePrep+"DirtT", dirtT);
		// The count is written first so loadData knows how many indexed keys to read. Higher-index
		// keys left by an earlier, larger save are ignored.
		prefs.putInteger(savePrep+"DirtSize", dirt.size);
		for (int i = 0; i < dirt.size; i++){
			prefs.putInteger(savePrep+"DirtID"+i, dirt.get(i).id);
			prefs.putFloat(savePrep+"DirtAlpha"+i, dirt.get(i).alpha);
		}
		
		prefs.putInteger(savePrep+"Size", fish.size);
		
		for (int i = 0; i < fish.size; i++){
			Fish f = fish.get(i);
			prefs.putFloat(savePrep+"Size"+i, f.size);
			prefs.putInteger(savePrep+"Type"+i, f.type);
		}
	}
	
	/**
	 * Preferences return 0 for missing keys, so a first visit starts with item 0 in each slot, no
	 * dirt and no fish.
	 */
	public void loadData(){
		sand = prefs.getInteger(savePrep+"Sand");
		left = prefs.getInteger(savePrep+"DecLeft");
		right = prefs.getInteger(savePrep+"DecRight");
		
		dirtT = prefs.getInteger(savePrep+"DirtT");
		
		int dirtAmount = prefs.getInteger(savePrep+"DirtSize");
		for (int i = 0; i < dirtAmount; i++){
			dirt.add(new Dirt(prefs.getInteger(savePrep+"DirtID"+i), prefs.getFloat(savePrep+"DirtAlpha"+i)));
		}
		
		int size = prefs.getInteger(savePrep+"Size");
		
		for (int i = 0; i < size; i++){
			Fish f = new Fish(prefs.getInteger(savePrep+"Type"+i));
			f.size = prefs.getFloat(savePrep+"Size"+i);
			fish.add(f);
		}
	}
	
	/**
	 * A stain at one of five fixed spots chosen by id, which must be 0 to 4. type picks which of
	 * the three dirt textures that spot uses.
	 */
	class Dirt{
		float[] dirtX = new float[]{164, 268, 406, 535, 609};
		float[] dirtY = new float[]{163, 282, 168, 275, 168};
		int[] type = new int[]{2, 1, 1, 0, 2};
		int texture;
		float alpha;
		int id;
		Circle bounds = new Circle();
		
		Dirt(int id, float alpha){
			this.id = id;
			this.alpha = alpha;
			texture = type[id];
			bounds.set(dirtX[id], dirtY[id], 60);
		}
		
		void update(){
			if (towel.draging()){
				// The towel is dragged at y+50 (see updateCleaning), so this tests the towel's
				// position rather than the finger's. Alpha falls by 1 per second, so a full stain
				// needs about 0.95 s of rubbing before it snaps to 0 and update removes it.
				if (bounds.contains(x, y + 50)){
					alpha -= delta;
					
					if (alpha < 0.05f)
						alpha = 0;
				}
			}
		}
		
		void draw(){
			b.setColor(1, 1, 1, alpha);
			b.draw(dirtR[texture], bounds.x-a.w(dirtR[texture])/2, bounds.y-a.h(dirtR[texture])/2);
			// Resets the tint so later sprites are not drawn translucent.
			b.setColor(1, 1, 1, 1);
		}
	}
	
	private void setOriginal(){
		switch(currentCategory){
		// FISH has no case, so original keeps its last value while the fish category is shown.
		case LEFT: original = left; break;
		case RIGHT: original = right; break;
		case SAND: original = sand; break;
		}
	}
	
	public void onPause(){
		// Reverts an unpurchased preview so it does not stay equipped after the app is paused.
		if (g.app == this && shopOpen)
			restoreOriginal();
	}
	
	private void restoreOriginal(){
		if (g.app == this){
			switch (currentCategory){
			case LEFT: left = original; break;
			case RIGHT: right = original; break;
			case SAND: sand = original; break;
			}
		}
	}
	
	private void equipItem(){
		// Proceeds when the item is already unlocked or the purchase succeeds. A fish always adds
		// a new fish, while a decoration commits the previewed index by copying it into original.
		if ((!unlocked && unlockedItem()) || unlocked){
			if (currentCategory == FISH){
				addFish(currentItem);
			}
			else{
				setOriginal();
			}
			updateCurrentItem();
		}
	}
	
	private void changeCategory(int cat){
		// Reverts the old category's preview before switching, then records the new category's
		// committed value.
		restoreOriginal();
		currentCategory = cat;
		setOriginal();
		updateCurrentItem();
	}
	
	private boolean unlockedItem(){
		boolean purchased = false;
		// The level check comes before the coin check: too low a level pulses the lock icon, and
		// too few coins pulses the coin icon. Fish are never stored as unlocked, so each fish
		// costs its price again.
		if (lowLevel){
			scaleReq(lockTween);
		}
		else if (g.coins < price){
			scaleReq(coinTween);
		}
		else{
			g.coins -= price;
			g.playSound(a.purchaseS);
			//Unlock item if not fish
			if (currentCategory != FISH)
				storage.unlock(currentCategory, currentItem);
			purchased = true;
		}
		return purchased;
	}

	private void scaleReq(Tweenable tween) {
		if (!scaleTweenActive){
			scaleTweenActive = true;
			// Four 0.25 s legs (0 to 1, back, again, back) last 1 s and end at 0. The callback
			// fires at completion, so overlapping pulses are ignored until then.
			Tween.to(tween, 0, 0.25f).ease(TweenEquations.easeInOutCubic).target(1).repeatYoyo(3, 0).setCallback(new TweenCallback(){
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					scaleTweenActive = false;
				}
			}).start(m.tweenManager);
		}
	}

	void changeItem(int change){
		switch(currentCategory){
		case LEFT:left = getIndex(left+change, Prices.AQ_LEFT.length); break;
		case RIGHT:right = getIndex(right+change, Prices.AQ_RIGHT.length); break;
		case SAND:sand = getIndex(sand+change, Prices.AQ_SAND.length); break;
		// Switching fish rebuilds the preview spine for the new type.
		case FISH:shopFishType = getIndex(shopFishType+change, Prices.FISH.length); loadShopFish(shopFishType); break;
		}
		updateCurrentItem();
	}
	
	private int getIndex(int value, int length){
		// Wraps one step at a time: with length 4, -1 becomes 3 and 4 becomes 0. Any value at or
		// above length becomes 0.
		if (value < 0)
			value = length-1;
		else if (value >= length)
			value = 0;
		return value;
	}
	
	public void toggle(){
		if (!tweenActive){
			// Opening records the committed items, and closing reverts any unbought preview.
			if (!shopOpen)
				setupShop();
			else
				restoreOriginal();
			g.playSound(a.menuButton1S);
			tweenActive = true;
			// Animates shopTween over 0.5 s. shopOpen flips only when the tween completes, so it
			// is still false while the shop is sliding open.
			Tween.to(shopTween, 0, 0.5f).target(shopOpen?0:1).ease(TweenEquations.easeInOutCubic).setCallback(new TweenCallback(){
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					if (type == TweenCallback.COMPLETE){
						tweenActive = false;
						shopOpen = !shopOpen?true:false;
					}
				}
			}).start(m.tweenManager);
		}
	}
	
	private void setupShop(){
		setOriginal();
		// A change of 0 keeps the current index, refreshes the fish preview when needed and
		// recomputes the item state.
		changeItem(0);
		updateCurrentItem();
	}
	
	void updateCurrentItem(){
		currentItem = helper.getAquariumIndex(currentCategory);
		price = Prices.AQUARIUM[currentCategory][currentItem]; 
		level = Level.AQUARIUM[currentCategory][currentItem];
		
		// An item counts as unlocked when it is free at level 0 or was bought before. Fish are
		// then forced locked, so the button always charges for them.
		unlocked = ((price == 0 && level == 0) || storage.isUnlocked(currentCategory, currentItem));
		
		if (currentCategory == Aquarium.FISH)
			unlocked = false;
		
		equipped = helper.isAquariumItemEquipped(currentCategory, original);
		
		// Compares the player's level with the item's required level; drawShop uses this to draw
		// the lock and required level.
		lowLevel = (g.stats.level < level);
	}
	
	public void elapseTime(int minutesElapsed) {
		// Extra minutes beyond the threshold are discarded: starting from 0, 2000 elapsed minutes
		// produce one batch and leave dirtT at 0. Existing dirt is kept, so a new batch adds
		// stains on the same spots.
		dirtT += minutesElapsed;
		if (dirtT >= TIME_TO_GET_DIRTY){
			dirtT = 0;
			for (int i = 0; i < 5; i++)
				dirt.add(new Dirt(i, 1));
		}
	}
	
	/**
	 * Rises at 30 px/s times 0.8 to 1.2 and sways sideways by up to 20 × multi px along a sine of
	 * deg.
	 */
	class Bubble{
		float posX, posY;
		float deg, origY, yVelMulti, degMulti, alpha, multi, scale;
		
		Bubble(float posX, float posY, float deg, float origY){
			this.posX = posX;
			this.posY = posY;
			this.deg = deg;
			this.origY = origY;
			yVelMulti = MathUtils.random(0.8f, 1.2f);
			degMulti = MathUtils.random(-1f, 1f);
			alpha = 1;
			multi = MathUtils.random(0.8f, 1.2f);
			scale = MathUtils.random(0.4f, 0.7f);
		}
		
		void update(){
			posY += delta * 30 * yVelMulti;
			deg += delta * 70 * multi;
			// Above y 259 the bubble fades at 1 per second. Once fully faded it restarts at origY
			// with new random speed, sway and scale.
			if (posY > 259){
				alpha -= delta;
				
				if (alpha < 0){
					alpha = 1;
					posY = origY;
					deg = 0;
					yVelMulti = MathUtils.random(0.8f, 1.2f);
					degMulti = MathUtils.random(-1f, 1f);
					scale = MathUtils.random(0.45f, 0.7f);
					multi = MathUtils.random(0.8f, 1.2f);
				}
			}
		}
		
		void draw(){
			b.setColor(1, 1, 1, alpha);
			
			m.drawTexture(bubbleR, posX + MathUtils.sinDeg(deg * degMulti) * 20 * multi, posY, false, false, scale, 0);
			
			b.setColor(1, 1, 1, 1);
		}
	}
	
	public void addFish(int type){
		// After assets have loaded, active is true, so the new fish builds its spine immediately.
		fish.add(new Fish(type));
		g.unlockAchievement("YOUR_ACHIEVEMENT_ID");
	}
	
	/**
	 * A food pellet that falls at 190 px/s until y 310. Below that it becomes available to fish
	 * and sinks, swaying, until it rests at a random minY between 143 and 190.
	 */
	class Food{
		float deg;
		float posX, posY, multi, degMulti, minY;
		int type;
		boolean available;
		
		Food(float x, float y){
			posX = x;
			posY = y;
			type = MathUtils.random(2);
			multi = MathUtils.random(0.8f, 1.2f);
			degMulti = MathUtils.random(-1f, 1f);
			minY = MathUtils.random(143, 190);
		}
		
		void update(){
			if (posY < 310){
				available = true;

				float retardation = 1;
				if (posY - minY < 40)
					retardation = Math.max((posY - minY)/40, 1);
				
				if (posY > minY){
					deg += delta*60*multi;
					posY -= (delta*20) * retardation;
				}
				
				if (posY < minY)
					posY = minY;
			}
			else
				posY -= delta*190;
		}
		
		void draw(){
			// Drawn with a rotation of up to ±30° that follows the same sway angle.
			m.drawTexture(foodR[type], posX + MathUtils.sinDeg(deg * degMulti) * 20 * multi, posY, false, false, 1, -30 * MathUtils.sinDeg(deg));
		}
	}
	
	/**
	 * Each fish either cruises, runs a timed event (idle, sleep, special or sprint), flees, or
	 * chases food. modifier scales both its swim speed and its animation speed.
	 */
	class Fish{
		
		boolean eventActive;
		private float eventDuration;
		private float eventCD;
		private float eventT;
		boolean sprint;
		private float fleeT;
		private float modifier;
		private float velocity;
		private float angle;
		float size;
		private float delta;
		private float foodCD;
		boolean goingForFood;
		Food targetFood;
		Random generator = new Random();
		SpineObject spine;
		/**
		 * Body sizes per type at size 1, used by limits after scaling by size.
		 */
		final float[] WIDTH = new float[]{
				50,
				61,
				58,
				50,
				57,
				72,
				63,
				58,
				65};
		final float[] HEIGHT = new float[]{
				48,
				59,
				58,
				72,
				36,
				48,
				30,
				50,
				64};
		Circle bounds = new Circle();
		
		//Food
		Array<Food> possibleFood = new Array<Food>();
		
		public Fish(int type){
			this.type = type;
			// Spawns inside eventArea heading either right (0° ±20) or left (180° ±20), at a
			// random scale between 0.5 and 1.
			pos.set(MathUtils.random(eventArea.x, eventArea.x + eventArea.width), MathUtils.random(eventArea.y, eventArea.y + eventArea.height));
			size = MathUtils.random(0.5f, 1);
			eventCD = MathUtils.random(5f, 10f);
			modifier = MathUtils.random(0.8f, 1.2f);
			velocity = MathUtils.random(18f, 22f);
			angle = MathUtils.randomBoolean()?MathUtils.random(180-20, 180+20):MathUtils.random(-20, 20);
			
			//Load fish image
			loadSpineFile(active);
		}
		
		void loadSpineFile(boolean load){
			if (load){
				spine = new SpineObject(g, fishD[type], pos.x, pos.y, "swim", 0.5f, null);
				spine.setSize(size);
			}
			else{
				spine = null;
			}
		}
		
		/**
		 * Only fish within 110 px react. A calm fish wakes at 5× speed, while a fish already
		 * fleeing gains 1 per tap up to 20. A fish heading toward the tap turns away, and any food
		 * target is dropped.
		 */
		public void fleeFrom(float x, float y){
			if (Tools.dst(pos.x, pos.y, x, y) < 110){
				if (fleeT <= 0){
					wakeFishy();
					modifier = 5;
				}
				else if (modifier < 20)
					modifier += 1;
				
				if (swimingLeft && pos.x > x || !swimingLeft && pos.x < x)
					angle = pos.x > x?MathUtils.random(-20, 20):MathUtils.random(180-20, 180+20);
				
				fleeT = MathUtils.random(1.5f, 3.5f);
				
				//Stop going for food
				targetFood = null;
			}
		}
		
		/**
		 * Ends any event and returns to the swim animation. This needs a non-null spine.
		 */
		private void wakeFishy() {
			eventT = 0;
			eventActive = false;
			eventCD = MathUtils.random(5f, 10f);
			sprint = false;
			spine.setAnimation("swim", true);
		}
		
		boolean swimingLeft;
		Vector2 pos = new Vector2();
		int type;
		
		public void update(float delta){
			this.delta = delta;
			isTouched = Gdx.input.isTouched();

			// Angles strictly between 90 and 270 count as leftward. Food steering keeps angles
			// within 0 to 360, and the edge headings of -20 to 0 still read as rightward.
			swimingLeft = angle > 90 && angle < 270;
			if (foodCD > 0)
				foodCD -= delta;
			
			//Food follow and eating
			lookForFood();
			
			//Fleeing
			updateFleeing();
			
			//Move
			move();
			
			limits();
			
			spine.setFlipX(swimingLeft);
			spine.setPosition(pos.x, pos.y);
			// A leftward fish is flipped, so its angle is mirrored: a heading of 200° gives a
			// rotation of -20°.
			spine.setRotation(swimingLeft?(-angle+180):angle);
			
			// The 10 px radius around the centre is the eating range tested in move.
			bounds.set(pos.x, pos.y, 10);
		}

		private void lookForFood() {
			// A fish only looks for food when it has no target, is not fleeing and its eating
			// cooldown is over. It picks any available pellet at random and sets off at 2.5 to
			// 4.5× speed.
			if (targetFood == null && fleeT <= 0 && foodCD <= 0){
				possibleFood.clear();
				for (Food f : food)
					if (f.available)
						possibleFood.add(f);
				if (possibleFood.size > 0){
					targetFood = possibleFood.get(MathUtils.random(possibleFood.size-1));
					wakeFishy();
					modifier = MathUtils.random(2.5f, 4.5f);
				}
			}
		}

		private void updateFleeing() {
			if (fleeT > 0){
				fleeT -= delta;
				
				// When fleeing ends, speed returns to the normal 0.8 to 1.2 range.
				if (fleeT <= 0){
					modifier = MathUtils.random(0.8f, 1.2f);
				}
			}
		}

		private void move() {
			if (eventActive){
				eventT += delta;
				
				if (eventT > eventDuration){
					modifier = MathUtils.random(0.8f, 1.2f);
					wakeFishy();
				}
				
				// A sprint keeps moving through the rest of move. Idle, sleep and special events
				// return here, so the fish holds still until eventDuration passes.
				if (sprint)
					;
				else
					return;
			}
			
			// The countdown only runs while cruising inside eventArea, not while sprinting,
			// fleeing or chasing food.
			if (eventArea.contains(pos.x, pos.y) && !sprint && fleeT <= 0 && targetFood == null){
				eventCD -= delta;
			}

			if (targetFood != null){
				angle = MathUtils.atan2(targetFood.posY-pos.y, targetFood.posX-pos.x)*MathUtils.radiansToDegrees;

				if (angle < 0)
					angle += 360;
				
				// Eating removes the pellet from food and queues it in foodEaten, so other fish
				// chasing it let go after the fish loop. It also starts a cooldown of 1.5 to 4 s
				// before the next search.
				if (bounds.contains(targetFood.posX, targetFood.posY)){
					food.removeValue(targetFood, true);
					foodEaten.add(targetFood);
					targetFood = null;
					modifier = MathUtils.random(0.8f, 1.2f);
					foodCD = MathUtils.random(1.5f, 4f);
				}
			}
			
			if (eventCD < 0 && !sprint){
				eventActive = true;
				
				// Picks from 0 to 3 inclusive. A jellyfish rolling sleep gets no event, and
				// because eventCD is still negative it rolls again next frame.
				switch(MathUtils.random(3)){
				case 0:
					//Idle
					eventDuration = MathUtils.random(3.5f, 8.5f);
					spine.setAnimation("idle", true);
					break;

				case 1:
					if (type == JELLY)
						eventActive = false;
					else{
						//Sleep
						eventDuration = MathUtils.random(6.5f, 16.5f);
						spine.setAnimation("sleep", true);
					}
					break;
					
				case 2:
					//Special animation
					eventDuration = spine.getAnimationDuration("special");
					spine.setAnimation("special", false);
					break;
					
				case 3:
					//Sprint
					sprint = true;
					modifier = 2.8f;
					eventDuration = MathUtils.random(2.5f, 5.2f);
					break;
				}
			}
			
			// At velocity 20, modifier 1, angle 0 and 1/60 s, the fish moves 0.33 px right per
			// frame.
			pos.x += MathUtils.cosDeg(angle) * velocity * delta * modifier;
			pos.y += MathUtils.sinDeg(angle) * velocity * delta * modifier;
		}

		public void stopChasingThisFood(Food eatenFood) {
			if (targetFood == eatenFood){
				targetFood = null;
				modifier = MathUtils.random(0.8f, 1.2f);
			}
		}

		private void limits() {
			// Walls are skipped while chasing food. At a side wall the fish turns back. At the top
			// or bottom it keeps its left or right direction but tilts away from the edge.
			if (targetFood == null){
				//Left and right edge
				if (pos.x + (WIDTH[type]/2)*size >= MAX_X){
					angle = MathUtils.random(180-20, 180+20);
				}
				else if (pos.x - (WIDTH[type]/2)*size <= MIN_X){
					angle = MathUtils.random(-20, 20);
				}
	
				//Top and bottom edge
				if (pos.y + (HEIGHT[type]/2)*size >= MAX_Y){
					angle = swimingLeft?MathUtils.random(180, 180+20):MathUtils.random(-20, 0);
				}
				else if (pos.y - (HEIGHT[type]/2)*size <= MIN_Y){
					angle = swimingLeft?MathUtils.random(180-20, 180):MathUtils.random(0, 20);
				}
				
				//Keep body inside the tank
				pos.x = MathUtils.clamp(pos.x, MIN_X + (WIDTH[type]/2)*size, MAX_X - (WIDTH[type]/2)*size);
				pos.y = MathUtils.clamp(pos.y, MIN_Y + (HEIGHT[type]/2)*size, MAX_Y - (HEIGHT[type]/2)*size);
			}
		}

		public void draw() {
			if (type == ELVIS){
				// Animation runs at normal speed during idle, sleep and special events, and
				// otherwise at modifier, so fleeing and sprinting fish animate faster.
				spine.draw(b, polyBatch, (eventActive && !sprint?1:modifier)*delta);
			}
			else
				spine.render((eventActive && !sprint?1:modifier)*delta);
		}
	}

	/**
	 * The ring shown where the glass was tapped. It grows by 5 per second from 0.3, starts fading
	 * at 0.7 (after 0.08 s), then fades out over about 0.33 s.
	 */
	class TapCircle{
		float posX, posY, scale, alpha;
		
		TapCircle(float posX, float posY){
			this.posX = posX;
			this.posY = posY;
			
			scale = 0.3f;
			alpha = 1;
		}
		
		void render(){
			scale += delta*5;
			
			if (scale > 0.7f)
				alpha -= delta*3;
			
			if (alpha < 0)
				alpha = 0;
			
			b.setColor(1, 1, 1, alpha);
			m.drawTexture(circleR, posX, posY, false, false, scale, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	
	private float tapCD;
	
	private void tapTheGlass(){
		// Because of this cooldown, holding a finger on the glass knocks again every 0.2 s.
		tapCD = 0.2f;
		
		g.playSound(a.aq_knockS, 1);
		circles.add(new TapCircle(x, y));
		for (Fish f : fish)
			f.fleeFrom(x, y);
	}
	
	private void updateFoodBottle() {
		// The dispenser is dragged 80 px above the finger.
		dispenser.update(delta, x, y+80, isTouched);
		
		drawDispenserBehind = false;
		// While the dispenser is dragged over x 281 to 589 above y 347, it tips to 100° at 200°/s.
		// It then rocks between 100° and 110°, rising at 60°/s and falling at 20°/s, and drops one
		// pellet each time it reaches 110°, about every 0.67 s.
		if (x > 281 && x < 589 && y > 347 && dispenser.draging()){
			if (dispenserRot < 100)
				dispenserRot += delta*200;
			
			if (dispenserRot >= 100){
				// Once fully tipped, the dispenser is drawn before the glass instead of after it.
				drawDispenserBehind = true;
				if (dispenserShake){
					dispenserRot += delta*60;
					
					if (dispenserRot > 110){
						dispenserRot = 110;
						dispenserShake = false;
						
						g.playSound(a.aq_foodS, 1);
						spawnFood();
					}
				}
				else{
					dispenserRot -= delta*20;

					if (dispenserRot < 100){
						dispenserRot = 100;
						dispenserShake = true;
					}
				}
			}
		}
		else{
			// Anywhere else the dispenser swings back upright at 220°/s.
			if (dispenserRot > 0){
				dispenserRot -= delta*220;
				
				if (dispenserRot < 0)
					dispenserRot = 0;
			}
		}
	}
	
	private void spawnFood() {
		food.add(new Food(x-MathUtils.random(38, 45), y+MathUtils.random(50, 70)));
	}

	private void updateCleaning() {
		// The towel is dragged 50 px above the finger, matching the offset that Dirt.update tests.
		towel.update(delta, x, y+50, isTouched);
		
		if (towel.draging()){		
			if (g.soundOn && wipeSound == -1)
				wipeSound = a.aq_wipeS.loop();
			// Drives the rag's sideways wobble in draw, which follows sin of this angle times 20.
			ragDeg += delta*600;
		}
		else{
			a.aq_wipeS.stop();
			wipeSound = -1;
			ragDeg = 0;
		}
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		
		// All hit tests and the inner classes use these landscape coordinates for this frame.
		x = m.xLand; y = m.yLand;
		justTouched = m.justTouched;
		isTouched = m.isTouched;
		
		if (loadingAssets)
			updateAssets();
		else{

			//Update shop fish
			if (shopFish != null){
				shopFish.setSize(shopTween.getValue());
				shopFish.update(delta);
			}
			
			//Shadows of towel and dispenser
			updateShadows();
			
			//Cleaning tools
			updateCleaning();
			
			//All things food
			updateFoodBottle();
			
			//Update fish and acts
			for (Fish f : fish){
				f.update(delta);
			}
			
			//Bubbles
			for (Bubble b : bubbles)
				b.update();
			
			for (Food f : food)
				f.update();

			//Dirt
			for (int i = dirt.size-1; i >= 0; i--){
				Dirt d = dirt.get(i);
				d.update();
				
				if (d.alpha <= 0)
					dirt.removeIndex(i);
			}
			
			for (Food fe : foodEaten)
				for (Fish f: fish)
					f.stopChasingThisFood(fe);
			
			foodEaten.clear();

			//Back button
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0){
				g.backInputT = 0.5f;
				
				if (shopOpen)
					toggle();
				else
					leave();
			}
			
			//Buttons
			if (justTouched){
				// Exit takes priority. The towel and dispenser can only be picked up while the
				// shop is fully closed.
				if (exitCirc.contains(x, y)){
					if (shopOpen)
						toggle();
					else
						leave();
				}
				else if (shopTween.getValue() == 0 && towelBounds.contains(x, y))
					towel.startDraging();
				else if (shopTween.getValue() == 0 && dispenserBounds.contains(x, y))
					dispenser.startDraging();
				else if (shopCirc.contains(x, y))
					toggle();
			
				// Only a fully open shop (the tween ends exactly at its target) accepts category,
				// arrow and purchase taps.
				if (shopTween.getValue() == 1){//If shop is completely opened
					
					for (int i = 0; i < categoryBounds.length; i++){
						if (categoryBounds[i].contains(x, y) && currentCategory != i){
							g.playSound(a.menuButtonS);
							changeCategory(i);
						}
					}
					
					if (rightArrow.contains(x, y)){
						g.playSound(a.menuButton1S);
						changeItem(1);
					}
					else if (leftArrow.contains(x, y)){
						g.playSound(a.menuButton1S);
						changeItem(-1);
					}
					else if (purchaseBounds.contains(x, y)){
						equipItem();
					}
				}
			}
			
			//Update waves
			updateWaves();
			
			//Update cooldown
			tapCD -= delta;
			
			//Check for touching glass
			if (shopTween.getValue() == 0 && isTouched 
					&& tankRect.contains(x, y) && !shopCirc.contains(x, y) 
					&& !towelBounds.contains(x, y) && !towel.draging()
					&& !dispenserBounds.contains(x, y) && !dispenser.draging()
					&& (justTouched || tapCD <= 0)){
				
				tapTheGlass();
			}
		}
	}

	/**
	 * The two 659-wide strips start 659 apart (400 and -259) and drift right at 20 px/s. When one
	 * reaches 1059 it jumps back 1318, landing 659 behind the other, so the surface stays
	 * seamless.
	 */
	private void updateWaves() {
		float spd = delta * 20;
		wave0 += spd;
		wave1 += spd;
		
		if (wave0 >= 1059)
			wave0 -= 659 * 2;
		if (wave1 >= 1059)
			wave1 -= 659 * 2;
	}
	
	void updateShadows(){
		// Shadows grow at 4 per second and shrink at 3 per second within 0 to 1. draw uses them as
		// the shadow scale.
		dispenserShadow += dispenser.shouldGrowShadow()?(delta * 4):-(delta * 3);
		towelShadow += towel.shouldGrowShadow()?(delta * 4):-(delta * 3);
		
		//Clamp
		dispenserShadow = MathUtils.clamp(dispenserShadow, 0, 1);
		towelShadow = MathUtils.clamp(towelShadow, 0, 1);
	}
	
	private float waveDeg;
	
	@Override
	public void draw() {
		b.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		b.begin();
		
		//Background
		b.disableBlending();
		b.draw(backgroundR, 0, 0, 800, 480);
		
		//Water
		b.enableBlending();
		m.drawTexture(waterR, 400, 191);

		// Flushing first keeps earlier sprites out of the scissor clip, and the second flush draws
		// the waves while the clip is still on.
		b.flush();
		
		//Scissor waves
		Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
		// The scissor works in physical pixels, so the virtual 659x35 strip at (70, 303) is scaled
		// by Tools.Sx and Tools.Sy.
		Gdx.gl.glScissor((int)(70*Tools.Sx), (int)(303*Tools.Sy), (int)(659*Tools.Sx), (int)(35*Tools.Sy));
		
		waveDeg += delta * 150;
		// Wave height swings ±15% with a 2.4 s period, since the angle advances 150° per second.
		float waveCompression = 1 + MathUtils.sinDeg(waveDeg)*0.15f;
		
		//Draw waves
		b.draw(waveR, (int)(wave0) - 330, 303, a.w(waveR), a.h(waveR) * waveCompression);
		b.draw(waveR, (int)(wave1) - 330, 303, a.w(waveR), a.h(waveR) * waveCompression);

		b.flush();
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		
		//Sand
		m.drawTexture(sandR[sand], 400, 150);
		
		m.drawTexture(leftR[left], 250, 150+a.h(leftR[left])/2);
		b.draw(rightR[right], 615 - a.w(rightR[right]), 155);

		//Bubbles
		for (Bubble bubble : bubbles)
			bubble.draw();
		
		//Tubes
		b.draw(tubeR[0], 260, 110);
		b.draw(tubeR[1], 450, 120);
		
		//Food dispenser, if under tank
		if (drawDispenserBehind)
			dispenser.draw(dispenserR, 0.9f, dispenserRot);
		
		for (Food f : food)
			f.draw();

		//Fish
		for (Fish f : fish)
			f.draw();
		
		//Tank
		m.drawTexture(glassR, 400, 233);

		//Dirt
		for (Dirt d : dirt)
			d.draw();
		
		//Tap animation
		for (int i = circles.size-1; i >= 0; i--){
			TapCircle c = circles.get(i);
			// render also advances each ring's animation, so rings are updated here in draw rather
			// than in update.
			c.render();
			
			if (c.alpha <= 0)
				circles.removeIndex(i);
		}
		
		//Shadows
		m.drawTexture(towelShadowR, towel.getOrigX(), towel.getOrigY()-5, towelShadow, 0);
		m.drawTexture(dispenserShadowR, dispenser.getOrigX(), dispenser.getOrigY()-40, dispenserShadow, 0);

		//Cleaning Tool
		towel.draw((towel.draging()?towelActiveR:towelR), 1, MathUtils.sinDeg(ragDeg) * 20);
		
		//Food dispenser, if in front of tank
		if (!drawDispenserBehind)
			dispenser.draw(dispenserR, 0.9f, dispenserRot);
		
		//Draw shop
		drawShop();

		// The shop and exit buttons shrink and spin away as the shop opens, while the return
		// button grows in their place.
		m.drawTexture(a.button_shopR, shopCirc.x, shopCirc.y, 
				1 - shopTween.getValue(), shopTween.getValue()*-360);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, 
				1 - shopTween.getValue(), shopTween.getValue()*-360);
		m.drawTexture(a.button_returnR, exitCirc.x, exitCirc.y, 
				shopTween.getValue(), shopTween.getValue()*360);
		
		b.end();
	}
	
	PolygonSpriteBatch polyBatch;
	SpineObject shopFish;

	private void drawShop() {

		// Nothing is drawn while the shop is closed. As it opens, the panel slides up from 120 px
		// below (tw goes from -120 to 0) and the coin counter slides in.
		if (shopTween.getValue() <= 0)
			return;
		g.drawCoins(((shopTween.getValue() * 200)-200), -58);
		
		for (int i = 0; i < categoryBounds.length; i++){
			// Icons scale to 0.8 of the tween value, and the selected one adds the shared pulse.
			m.drawTexture(categoryR[i], categoryBounds[i].x, categoryBounds[i].y, 
					(shopTween.getValue() + (currentCategory==i?g.iconPulse:0)) * 0.8f, 
					shopTween.getValue()*360);
			
			if (i == currentCategory)
				g.shopParticles.render(delta, categoryBounds[i].x, categoryBounds[i].y, 
						shopTween.getValue()*27, 
						shopTween.getValue()*0.8f);
		}
		
		//Draw fish in shop
		if (shopFish != null && shopTween.getValue() > 0){
			if (shopFishType == ELVIS)
				shopFish.draw(b, polyBatch, delta);
			else
				shopFish.draw();
		}
		
		float tw = -120 + shopTween.getValue() * 120;
		float xOff = 160;
		
		//Item and price display
		m.drawTexture(a.shopPurchaseBkR, 
				240 + xOff, 50 + tw);
		
		a.font.setColor(Color.WHITE);
		if (unlocked){
			m.drawTexture(equipped?a.shopEquippedR:a.shopUnequippedR, 240 + xOff, 50 + tw);
		}
		else{
			//Draw level requirement
			if (lowLevel){
				m.drawTexture(a.shopLockedR, 184 + xOff, 95 + tw);
				m.drawTexture(a.shopLockR, 147 + xOff, 99 + tw, 
						1 + lockTween.getValue()*0.3f, -28 * lockTween.getValue());
				
				a.font.getData().setScale(0.35f);
				a.font.draw(b, Integer.toString(level), 138 + xOff, 105 + tw, 100, 1, false);
			}
			
			//Draw price
			a.font.getData().setScale(0.5f);
			a.font.draw(b, Integer.toString(price), 140 + xOff, 63 + tw, 200, 1, false);
			m.drawTexture(a.shopCoinR, 335 + xOff, 70 + tw, 1 + coinTween.getValue()*0.3f, coinTween.getValue()*10);
		}

		//Draw arrows
		m.drawTexture(a.arrowLeftR, leftArrow.x, leftArrow.y+tw);
		m.drawTexture(a.arrowRightR, rightArrow.x, rightArrow.y+tw);
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
		a.aq_bubblesS.stop();
	}
	
	@Override
	public void dispose() {
		// With active false, fish added later get no spine until assets load again.
		active = false;
		
		// Unloads everything the manager loaded, so the fish spines and shop fish that reference
		// those assets are dropped next.
		manager.clear();
		
		a.aq_bubblesS.stop();
		
		shopFish = null;

		for (Fish f : fish)
			f.loadSpineFile(false);
	}
}
