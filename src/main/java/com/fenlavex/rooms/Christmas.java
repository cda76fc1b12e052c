/*
 * Runs a Christmas room screen where the player spends coins to assemble Spine-animated
 * decorations piece by piece. Loading is asynchronous: load queues atlases on an AssetManager,
 * update polls it each frame, and only after it finishes are skeletons built, decorations sorted
 * for drawing and saved progress applied. Each Decoration owns Pieces, one per bone, that start
 * 800 units away and drop into place with a bounce tween when bought. Purchases follow a single
 * sequence: nextDecorationToUpgrade picks the decoration being filled and upgradeLevel indexes
 * COST; both, plus each decoration's level, are stored in preferences under the "christmas_"
 * prefix.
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
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

import java.util.Comparator;

public class Christmas extends AppHandler{

	
	/**
	 * Decoration type codes; loadSpine switches on them to pick the skeleton data and the bone
	 * list for that type.
	 */
	final static int CANE = 0,
			ELF = 1,
			HOUSE = 2,
			PRESENT_BLUE = 3,
			PRESENT_RED = 4,
			SNOWMAN = 5,
			TREE0 = 6,
			TREE1 = 7,
			XMAS_TREE = 8;
	
	/**
	 * Price of each purchase, indexed by upgradeLevel, which counts pieces bought across all
	 * decorations. The 17 decorations hold 49 pieces in total, so indices 0 to 48 are read. For
	 * example, the first purchase costs 50 and the second 75.
	 */
	final static int[] COST = { //10
									50, 75, 100, 150, 250, 300, 500, 200, 150, 100,
									//20
									100, 100, 900, 500, 400, 400, 350, 300, 300, 250,
									//30
									150, 250, 150, 150, 150, 800, 150, 150, 150, 150,
									//40
									150, 150, 150, 150, 150, 150, 150, 175, 175, 175,
									//50
									1500, 200, 150, 50, 1000, 450, 250, 250, 250, 150};
	
	protected final static String folder = "christmas";
	final static String savePrep = "christmas_";
	
	/**
	 * Bone names per skeleton; list order is the order in which a decoration's pieces are
	 * unlocked. Bones in the *_INVERTED lists are dropped in along X rather than Y.
	 */
	final static String[]
			CANE_BONES = {"Body"},
			ELF_BONES = {"Body", "Mustach"},
			HOUSE_BONES = {"House", "Door", "Window", "Krans", "Light0", "Light1"},
			PRESENT_BLUE_BONES = {"Body", "Ribbon"},
			PRESENT_RED_BONES = {"Body", "Ribbon"},
			SNOWMAN_BONES =	{"Body", "Head", "Arm_back", "Arm_front", "Face", "Hat", "Scarf"},
			TREE0_BONES = {"Body"},
			TREE1_BONES = {"Body"},
			XMAS_TREE_BONES = {"Tree_Body", "Krims0", "Krims1", "Krims2", "Krims3", "Ball_Blue0", "Ball_Blue1", "Ball_Blue2", "Ball_Red0", "Ball_Red1", "Ball_Red2", "Ball_Red3", "Ginger0", "Ginger1", "Ginger2", "Star"},
			
			ELF_INVERTED = {"Mustach"},
			HOUSE_INVERTED = {"Krans"},
			PRESENT_INVERTED = {"Ribbon"},
			SNOWMAN_INVERTED = {"Head", "Arm_back", "Arm_front", "Face", "Hat", "Scarf"},
			XMAS_TREE_INVERTED = {"Krims0", "Krims1", "Krims2", "Krims3","Ball_Blue0", "Ball_Blue1", "Ball_Blue2", "Ball_Red0", "Ball_Red1", "Ball_Red2", "Ball_Red3","Ginger0", "Ginger1", "Ginger2", "Star"};
	
	
	/**
	 * After loading, this is sorted by groundY, so an index here is both the draw position and the
	 * key under which a decoration's level is saved.
	 */
	Array<Decoration> decorations;
	
	float x, y;
	
	final static int WIDTH = 480;
	final static int HEIGHT = 800;
	final static boolean PORTRAIT = true;
	
	float delta;
	/**
	 * Index of the decoration currently being filled. Once it equals decorations.size,
	 * purchaseUpgrade does nothing and draw hides the purchase button.
	 */
	int nextDecorationToUpgrade;
	
	/**
	 * Touch areas in the 480x800 portrait coordinate space that update tests taps against.
	 */
	Rectangle purchaseBounds = new Rectangle(133, 24, 214, 53);
	
	Circle exitCirc = new Circle(432, 660, 40);
	
	boolean justTouched, isTouched;
	/**
	 * Set to the piece whose drop tween is running and cleared when that tween completes; update
	 * makes the bear look at it.
	 */
	Piece pieceFalling;
	
	/**
	 * Keeps insufficientFunds from stacking coin shake tweens while one is still running.
	 */
	boolean tweenActive;
	int upgradeLevel;
	/**
	 * Runs from 0 to 1 and back during the shake; draw turns it into the coin icon's scale and
	 * rotation.
	 */
	Tweenable coinTween = new Tweenable();
	
	Sort sorter;
	AssetManager manager;
	ShapeRenderer debug;
	
	TextureRegion backgroundR, upgradeIconR;
	
	SkeletonData caneD, elfD, houseD, presentBlueD, presentRedD, snowmanD, tree0D, tree1D, xmasTreeD;
	
	TextureAtlas atlas;
	
	public Christmas(Game game) {
		super(game);
		landscape = false;
		 sorter = new Sort();
		 manager = new AssetManager();
		 debug = new ShapeRenderer();
		 
		decorations = new Array<Decoration>();
		// Decorations exist from construction on, but their spine and pieces are only built in
		// onAssetsLoaded.
		createDecorations();
		
	};
	
	private void createDecorations() {
		decorations.add(new Decoration(TREE0, 35, 337));
		decorations.add(new Decoration(TREE1, 139, 338));
		decorations.add(new Decoration(TREE0, 239, 352));
		// Flipped, scale-1 variant; posY also becomes groundY, which decides draw order.
		decorations.add(new Decoration(TREE1, 285, 336, true, 1));
		decorations.add(new Decoration(TREE0, 366, 336));
		decorations.add(new Decoration(TREE1, 441, 336));
		
		decorations.add(new Decoration(XMAS_TREE, 225, 175));
		decorations.add(new Decoration(HOUSE, 380, 245));
		decorations.add(new Decoration(ELF, 170, 98));
		decorations.add(new Decoration(SNOWMAN, 90, 235));

		decorations.add(new Decoration(PRESENT_BLUE, 447, 113));
		decorations.add(new Decoration(PRESENT_RED, 412, 89, false, 0.9f));

		decorations.add(new Decoration(CANE, 36, 125));
		decorations.add(new Decoration(CANE, 85, 95, true, 0.9f));
		decorations.add(new Decoration(PRESENT_BLUE, 18, 204));
		decorations.add(new Decoration(PRESENT_RED, 46, 180, false, 0.9f));
		decorations.add(new Decoration(PRESENT_RED, 123, 207, false, 0.9f));

		
	}

	void loadData() {
		// The current field value is the default, so a missing key leaves upgradeLevel unchanged.
		upgradeLevel = prefs.getInteger(savePrep+"upgradeLevel", upgradeLevel);
		nextDecorationToUpgrade = prefs.getInteger(savePrep+"nextDecorationToUpgrade", nextDecorationToUpgrade);

		for(int i = 0; i < decorations.size; i++){
			// Preferences.getInteger without a default returns 0, so a decoration with no saved
			// entry starts with no pieces. setSavedData reads pieces, so this must run after
			// loadSpine.
			int decLevel = prefs.getInteger(savePrep+"decorationLevel"+(i));
			decorations.get(i).setSavedData(decLevel);
			
			System.out.println("loading dec: "+i+" level: "+decLevel);
		}

	}
	
	public void saveData(){
		// Levels are loaded on the first visit; until then the saved ones are kept.
		if(decorations.first().spine == null) return;
		prefs.putInteger(savePrep+"upgradeLevel", upgradeLevel);
		prefs.putInteger(savePrep+"nextDecorationToUpgrade", nextDecorationToUpgrade);
		for(int i = 0; i < decorations.size; i++){
			Decoration d = decorations.get(i);
			prefs.putInteger(savePrep+"decorationLevel"+(i), d.level);
			System.out.println("saving dec: "+i+" level: "+d.level);
		}
		// Writes the values put above to storage.
		prefs.flush();
	}
	
	public void update(float delta) {
		this.delta = delta;
		isTouched = m.isTouched;
		justTouched = m.justTouched;

		x = m.x;
		y = m.y;
		
		// While assets load, decorations have no spine, so only the loader is advanced this frame.
		if(loadingAssets) {
			updateAssets();
			return;
		}
		
		for(Decoration d : decorations) d.update();
		
		// backInputT works as a cooldown: leaving sets it to 0.5 so a held back key does not fire
		// again at once.
		if(Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
			g.backInputT = 0.5f;
			leave();
		}
		
		// The falling piece's world position is its skeleton's position plus the bone's local
		// offset, which the piece's tween is moving.
		if(pieceFalling != null)
			g.bear.lookAt(pieceFalling.spineRef.getX()+pieceFalling.bone.getX(), pieceFalling.spineRef.getY()+pieceFalling.bone.getY());
		else if(isTouched)
			g.bear.lookAt(x, y);
		else g.bear.moveEyesRandomly(delta);
		
		if(justTouched) {
			if(purchaseBounds.contains(x, y)) purchaseUpgrade();
			else if(exitCirc.contains(x, y)) leave();
		}
	
	}

	public void load() {
		g.m.setOrientation(true);
		g.app = this;
		// Only queues files; the actual loading is driven frame by frame from update.
		loadAssets();
	}
	
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load(folder+"/items.atlas", TextureAtlas.class);
		
		manager.load(folder+"/cane/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/elf/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/house/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/presentBlue/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/presentRed/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/snowman/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/tree0/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/tree1/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/xmasTree/skeleton.atlas", TextureAtlas.class);

		
	
	}
	
	private void updateAssets() {
		// The progress value feeds the loading screen until manager.update reports that all queued
		// assets are done.
		loadingProgress = manager.getProgress();
		if(manager.update()){
			
			TextureAtlas atlas = manager.get(folder+"/items.atlas", TextureAtlas.class);

			backgroundR = atlas.findRegion("background"); 
			this.upgradeIconR = atlas.findRegion("upradeIcon");

			TextureAtlas caneA = manager.get(folder+"/cane/skeleton.atlas", TextureAtlas.class);
			TextureAtlas elfA = manager.get(folder+"/elf/skeleton.atlas", TextureAtlas.class);
			TextureAtlas houseA = manager.get(folder+"/house/skeleton.atlas", TextureAtlas.class);
			TextureAtlas presentBlueA = manager.get(folder+"/presentBlue/skeleton.atlas", TextureAtlas.class);
			TextureAtlas presentRedA = manager.get(folder+"/presentRed/skeleton.atlas", TextureAtlas.class);
			TextureAtlas snowmanA = manager.get(folder+"/snowman/skeleton.atlas", TextureAtlas.class);
			TextureAtlas tree0A = manager.get(folder+"/tree0/skeleton.atlas", TextureAtlas.class);
			TextureAtlas tree1A = manager.get(folder+"/tree1/skeleton.atlas", TextureAtlas.class);
			TextureAtlas xmasTreeA = manager.get(folder+"/xmasTree/skeleton.atlas", TextureAtlas.class);

			// Each skeleton is built from its own atlas and folder at scale 1; these fields are
			// read by Decoration.loadSpine.
			caneD = a.createSkeletonData(caneA, folder+"/cane", 1);
			elfD = a.createSkeletonData(elfA, folder+"/elf", 1);
			houseD = a.createSkeletonData(houseA, folder+"/house", 1);
			presentBlueD = a.createSkeletonData(presentBlueA, folder+"/presentBlue", 1);
			presentRedD = a.createSkeletonData(presentRedA, folder+"/presentRed", 1);
			snowmanD = a.createSkeletonData(snowmanA, folder+"/snowman", 1);
			tree0D = a.createSkeletonData(tree0A, folder+"/tree0", 1);
			tree1D = a.createSkeletonData(tree1A, folder+"/tree1", 1);
			xmasTreeD = a.createSkeletonData(xmasTreeA, folder+"/xmasTree", 1);

			// Cleared before onAssetsLoaded, so the next update runs the normal room logic.
			loadingAssets = false;
			onAssetsLoaded();

		}
		
	}
	
	/**
	 * Order matters: loadSpine creates the pieces, sorting fixes the indices, and loadData then
	 * restores levels by those indices.
	 */
	private void onAssetsLoaded() {
		g.bear.setShadowActive(true);
		for(Decoration d : decorations) d.loadSpine();
		sortDrawOrder();
		loadData();
	}
	
	private void sortDrawOrder() {
		sorter.sort(decorations, new Comparator<Decoration>(){

			@Override
			public int compare(Decoration dec0, Decoration dec1) {
				// Sorts by groundY, highest first, so farther decorations are drawn underneath
				// nearer ones. For example, 337 vs 352 gives 15 > 0, so the 352 decoration is
				// drawn first.
				return (int) (dec1.groundY - dec0.groundY);
			}
	    	
	    });
	}

	void purchaseUpgrade() {
		if(nextDecorationToUpgrade < decorations.size){
			// The cost is read before unlockUpgrade raises upgradeLevel, so the price shown in
			// draw is the one charged.
			int cost = COST[upgradeLevel];
			if(g.coins >= cost){
				unlockUpgrade();
				g.playSound(a.purchaseS);
				// Coins are deducted only after the unlock and the sound.
				g.coins -= cost;
			}
			else insufficientFunds();
		}
		
	}

	private void unlockUpgrade() {
		if(nextDecorationToUpgrade<decorations.size){
			decorations.get(nextDecorationToUpgrade).upgrade();
			upgradeLevel++;
		}
	}

	/**
	 * Each leg of the shake lasts 0.25 s, and the yoyo repeats it three times: 0 to 1, back to 0,
	 * up again and back. After about one second the complete callback clears tweenActive.
	 */
	void insufficientFunds() {
		if(!tweenActive){
			tweenActive = true;

			Tween.to(coinTween, 0, 0.25f).ease(TweenEquations.easeInOutCubic)
			.target(1).repeatYoyo(3, 0)
			.setCallback(new TweenCallback(){
	
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					tweenActive = false;
				}
				
			}).start(m.tweenManager);
		}
	}
	
	
	public void dispose() {
		// Saving after clearing assets is fine because saveData reads only level fields and checks
		// that spine objects exist.
		manager.clear();
		saveData();
	}
	
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	public void draw() {
		b.begin();
		
		// The background is drawn with blending off; it is turned back on for the decorations,
		// bear and UI.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		for(Decoration d : decorations) d.draw();
		g.bear.setSize(0.5f);
		g.bear.draw(385, 176, delta);
		
		// The purchase button, price and icons appear only while decorations are left to fill.
		if(nextDecorationToUpgrade < decorations.size){
			m.drawTexture(a.shopPurchaseBkR, 240, 50);
			a.font.getData().setScale(0.5f);
			a.font.draw(b, Integer.toString(COST[upgradeLevel]), 140, 63, 200, 1, false);
			// As coinTween goes from 0 to 1, the coin icon grows from scale 1 to 1.3 and turns
			// from 0 to 10.
			m.drawTexture(a.shopCoinR, 335, 70, 1 + coinTween.getValue()*0.3f, coinTween.getValue() * 10);
			m.drawTexture(upgradeIconR, 140, 71);
		}
		
		g.drawCoins(0, 160);
		
		b.draw(a.button_exitR, exitCirc.x-a.w(a.button_exitR)/2, exitCirc.y-a.h(a.button_exitR)/2);
		
		b.end();
		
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
	 * One scene item: a Spine skeleton, its unlocked piece count (level) and the pieces that can
	 * still drop in.
	 */
	class Decoration{
		
		Rectangle rectBounds = new Rectangle();
		
		SpineObject spine;
		int level;
		Circle bounds = new Circle();
		Array<Piece> pieces = new Array<Piece>();
		/**
		 * animT counts down in seconds to the next poke animation; scale and flip apply only when
		 * the spine is created.
		 */
		float groundY, posX, posY, animT, scale=1;
		boolean flip;
		int type;
		
		Decoration(int type, float posX, float posY) {
			this.type = type;
			this.posX = posX;
			groundY = this.posY = posY;
			// MathUtils.random(int, int) picks an integer, so the first poke comes 5 to 12 seconds
			// after the decoration has a piece.
			animT = MathUtils.random(5, 12);
		}
		
		Decoration(int type, float posX, float posY, boolean flip, float scale) {
			this(type, posX, posY);
			this.flip = flip;
			this.scale = scale;
		}

		/**
		 * Marks the first level pieces as already in place. Level must not be larger than the
		 * piece count, because pieces.get is used.
		 */
		void setSavedData(int level) {
			this.level = level;
			for(int i = 0; i < level; i++)
				pieces.get(i).setAlreadyUnlocked();
		}

		/**
		 * Rebuilds the skeleton and pieces from scratch. Each Piece constructor moves its bone 800
		 * units away, so a decoration starts empty until pieces are unlocked.
		 */
		void loadSpine() {
			spine = null;
			pieces.clear();
			
			switch(type){
			case CANE:
				spine = new SpineObject(g, caneD, "idle");
				
				for(int i = 0; i < CANE_BONES.length; i++){
					pieces.add(new Piece(spine, CANE_BONES[i], null));
				}
				
				break;
			case ELF:
				spine = new SpineObject(g, elfD, "idle");
				
				for(int i = 0; i < ELF_BONES.length; i++){
					pieces.add(new Piece(spine, ELF_BONES[i], ELF_INVERTED));
				}
				
				break;
			case HOUSE:
				spine = new SpineObject(g, houseD, "idle");
				
				for(int i = 0; i < HOUSE_BONES.length; i++){
					pieces.add(new Piece(spine, HOUSE_BONES[i], HOUSE_INVERTED));
				}
				
				break;
			case PRESENT_BLUE:
				spine = new SpineObject(g, presentBlueD, "idle");
				
				for(int i = 0; i < PRESENT_BLUE_BONES.length; i++){
					pieces.add(new Piece(spine, PRESENT_BLUE_BONES[i], PRESENT_INVERTED));
				}
				
				break;
			case PRESENT_RED:
				spine = new SpineObject(g, presentRedD, "idle");
				
				for(int i = 0; i < PRESENT_RED_BONES.length; i++){
					pieces.add(new Piece(spine, PRESENT_RED_BONES[i], PRESENT_INVERTED));
				}
				
				break;
			case SNOWMAN:
				spine = new SpineObject(g, snowmanD, "idle");
				
				for(int i = 0; i < SNOWMAN_BONES.length; i++){
					pieces.add(new Piece(spine, SNOWMAN_BONES[i], SNOWMAN_INVERTED));
				}
				
				break;
			case TREE0:
				spine = new SpineObject(g, tree0D, "idle");
				
				for(int i = 0; i < TREE0_BONES.length; i++){
					pieces.add(new Piece(spine, TREE0_BONES[i], null));
				}
				
				break;
			case TREE1:
				spine = new SpineObject(g, tree1D, "idle");
				
				for(int i = 0; i < TREE1_BONES.length; i++){
					pieces.add(new Piece(spine, TREE1_BONES[i], null));
				}
				
				break;
			case XMAS_TREE:
				spine = new SpineObject(g, xmasTreeD, "idle");
				
				for(int i = 0; i < XMAS_TREE_BONES.length; i++){
					pieces.add(new Piece(spine, XMAS_TREE_BONES[i], XMAS_TREE_INVERTED));
				}
				
				break;
			}
			
			spine.setPosition(posX, posY);
			spine.setSize(scale);
			// Starts the idle loop at a random time so decorations of the same type do not move in
			// step.
			spine.update(MathUtils.random(spine.getAnimationDuration("idle")));
			if(flip) spine.setFlipX(flip);
		}
		
		void update() {
			spine.update(delta);
			
			// Pieces rewrite their bone offsets each frame from their tween value after the
			// skeleton has advanced.
			for(Piece p : pieces) p.update();
			
			// A decoration with no pieces stays idle; otherwise every 2 to 10 seconds it plays
			// "poked0" or "poked1" once and then loops idle again.
			if(level > 0) {
				animT -= delta;
				if(animT < 0) {
					animT = MathUtils.random(2,10);
					spine.setAnimation("poked"+MathUtils.random(1), false);
					spine.addAnimation("idle", true);
				}
			}
		}
		
		void draw() {
			spine.draw();
		}
		
		/**
		 * Drops the piece at index level, then counts it. When the last piece lands, purchases
		 * move on to the next decoration; for example, an elf with 2 bones advances
		 * nextDecorationToUpgrade on its second upgrade.
		 */
		public void upgrade() {
			pieces.get(level).startTween();
			
			level++;
			if(level >= pieces.size) nextDecorationToUpgrade++;
		}
		
	}
	
	/**
	 * A single bone that is held offscreen until unlocked. Its offset is driven each frame by a
	 * tween value from 0 (away) to 1 (in place).
	 */
	class Piece{
		Tweenable tween = new Tweenable();
		boolean pieceUnlocked = false;
		SpineObject spineRef;
		Bone bone;
		boolean inverted;
		float origPos;
		
		/**
		 * Each piece starts 800 units off its rest position so it can drop into place. Bones
		 * listed in invertedBones are offset along X instead of Y, and origPos then holds the X
		 * value.
		 */
		Piece(SpineObject spine, String name, String[] invertedBones) {
			spineRef = spine;
			bone = spineRef.getSkel().findBone(name);
			
			if(invertedBones != null && Tools.arrayContainsValue(invertedBones, name)){
				inverted = true;
				origPos = bone.getX();
				bone.setX(origPos+800);
			}
			else{
				origPos = bone.getY();
				bone.setY(origPos+800);
			}
		}

		/**
		 * Setting the value to 1 puts the bone at rest on the next update without any animation,
		 * as used when restoring saved progress.
		 */
		void setAlreadyUnlocked() {
			pieceUnlocked = true;
			tween.setValue(1);
		}

		/**
		 * A 2-second bounce to 1. On completion it clears pieceFalling and plays the sticker
		 * sound.
		 */
		void startTween() {
			Tween.to(tween, 0, 2).ease(TweenEquations.easeOutBounce)
			.target(1).setCallback(new TweenCallback(){
	
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					if(type == TweenCallback.COMPLETE) {
						pieceFalling = null;
						g.playSound(a.stickers_normalS);
					}
				}
				
			}).start(m.tweenManager);
			
			pieceFalling = this;
			
			pieceUnlocked = true;
		}
		
		/**
		 * The offset shrinks as the tween rises. With origPos 10, a value of 0 gives 810, 0.5
		 * gives 410 and 1 gives 10.
		 */
		void update() {
			if(inverted)
				bone.setX(origPos + 800 - (800 * tween.getValue()));
			else
				bone.setY(origPos + 800 - (800 * tween.getValue()));
		}
	}
}
