/*
 * A crafting room where coins buy materials from a machine and stocks of materials, sometimes plus
 * one existing toy, are turned into toys that move around the scene. update copies input from m,
 * drives asset loading until it finishes, then steps materials and toys, re-sorts them by height
 * twice a second and handles taps on the exit, the blueprint menu, the craft buttons and the
 * material selector. draw layers the background, materials, toys split around the machine, the
 * sliding blueprint menu and the HUD. Progress persists in prefs under the "toys_" prefix, and
 * toys restored by loadData get their spine objects only once updateAssets has finished.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

import java.util.Comparator;

public class Toys extends AppHandler{

	/**
	 * A toy in the scene; type selects both its movement pattern and its look, with type 0 drawn
	 * from spinnerR and every other type from the skeleton toyD[type - 1].
	 */
	class Toy{
		Vector2 pos;
		boolean consumed; // For when the toy is combined with another to create somthing new.
		int type;
		float deg;
		float hMult, vMult; // random values for movement when moving around open space
		boolean moveUp;
		boolean moveRight;
		boolean flip;
		SpineObject spine;
		Toy(int type){
			pos = new Vector2();
			this.type = type;
			hMult = MathUtils.random(0.6f, 1.4f);
			vMult = MathUtils.random(0.6f, 1.4f);
			flip = MathUtils.randomBoolean();
			// The start spot is random, x in 262..588 and y in 20..MAX_GROUND_Y, for toys restored
			// from prefs as well, since positions are not saved.
			pos.set(MathUtils.random(262f,588f),MathUtils.random(20,MAX_GROUND_Y));
		}
		void createSpineObject() {
			// Type 0 never gets a spine, so spine stays null for it and update and draw test the
			// type before touching it.
			if(type > 0)
				spine = new SpineObject(g, toyD[type - 1], pos.x, pos.y, "action", 0, null);
			
			if(flip && type > 0)
				spine.setFlipX(true);
		}
		/**
		 * Types 1 and 4 to 6 cross the screen and wrap to the far side at a new random height,
		 * types 2 and 3 wander inside a box, types 9 and 10 fly higher, type 0 only advances its
		 * spin angle, and types 7 and 8 stay in place while still animating.
		 */
		void update() {
			if(type == 0) // Spinner
				deg += delta * 90;
			else if(type == 1)
				if(!flip) {
					pos.x += delta * 25;
					if(pos.x > 850) {
						pos.x = -50;
						pos.y = MathUtils.random(12f,MAX_GROUND_Y);
					}
				}else {
					pos.x -= delta * 25;
					if(pos.x < -50) {
						pos.x = 850;
						pos.y = MathUtils.random(12f, MAX_GROUND_Y);
					}
				}
			else if(type >= 2 && type <= 3) {
				// Higher toys shrink to look farther away: y 0 gives scale 1.0, y 141 gives 0.75
				// and y 282 gives 0.5.
				spine.setSize(0.5f + (1-pos.y / MAX_GROUND_Y) * 0.5f);
				if(moveRight) {
					pos.x += delta * 20 * hMult;
					if(pos.x > 580) {
						moveRight = false;
						hMult = MathUtils.random(0.6f,1.4f);
					}
				}else {
					pos.x -= delta * 20 * hMult;
					if(pos.x < 40) {
						moveRight = true;
						hMult = MathUtils.random(0.6f,1.4f);
					}
				}
				if(moveUp) {
					pos.y += delta * 20 * vMult;
					if(pos.y > MAX_GROUND_Y) {
						moveUp = false;
						vMult = MathUtils.random(0.8f,1.2f);
					}
				}else {
					pos.y -= delta * 20 * vMult;
					if(pos.y < 40) {
						moveUp = true;
						vMult = MathUtils.random(0.8f,1.2f);
					}
				}
			}else if(type >= 4 && type <= 6) {
				if(!flip) {
					// Speed grows with type: type 4 moves at 65 px/s, type 5 at 81.25 and type 6
					// at 97.5.
					pos.x += delta * 65 * (type / 4f);
					if(pos.x > 870) {
						pos.x = -70;
						pos.y = MathUtils.random(12,MAX_GROUND_Y);
					}
				}else {
					pos.x -= delta * 65 * (type / 4f);
					if(pos.x < -70) {
						pos.x = 870;
						pos.y = MathUtils.random(12, MAX_GROUND_Y);
					}
				}
			}else if(type >= 9 && type <= 10) {
				if(!flip) {
					// Type 9 moves at 125 px/s and type 10 at about 138.9, wrapping 70 px past
					// each edge.
					pos.x += delta * 125 * (type / 9f);
					if(pos.x > 870) {
						pos.x = -70;
						pos.y = MathUtils.random(76f,380f);
					}
				}else {
					pos.x -= delta * 125 * (type / 9f);
					if(pos.x < -70) {
						pos.x = 870;
						pos.y = MathUtils.random(76f, 380f);
					}
				}
			}
			if(type > 0) {
				spine.setPosition(pos.x, pos.y);
				spine.update(delta);
			}
		}
		void draw() {
			// The spinner pivots at its bottom centre, its height pulses between 0.8 and 1.0 and
			// it rocks up to 40 degrees each way a quarter cycle out of step with the pulse.
			if(type == 0)
				b.draw(spinnerR, pos.x - a.w(spinnerR) / 2f, pos.y, a.w(spinnerR) / 2f, 0, a.w(spinnerR), a.h(spinnerR), 1, 0.9f + MathUtils.sinDeg(deg) * 0.1f, MathUtils.sinDeg(deg - 90) * 40);
			else if(type == 7) // drawn with the polygon batch
				spine.draw(b, polyBatch, delta);
			else
				spine.draw();
		}
	}
	/**
	 * A purchased material that flies out of the machine, bounces and comes to rest on its own
	 * ground line; when consumed it fades out and is then removed by update.
	 */
	class Material{
		Vector2 pos, vel;
		boolean consumed;
		float alpha = 1, ground;
		int type;
		Material(boolean newMaterial, int type){
			pos = new Vector2();
			vel = new Vector2();
			this.type = type;
			if(newMaterial) {
				// New materials launch from the machine outlet leftwards at 104..260 px/s and
				// upwards at 300..500 px/s, and come to rest at a random ground height of 7..170.
				pos.set(642,125);
				vel.x = MathUtils.random(0.4f,1) * -260;
				vel.y = MathUtils.random(0.6f,1) * 500;
				ground = MathUtils.random(7,170);
			}
		}
		void setValues(float posX, float posY, float velX, float velY, float ground) {
			pos.set(posX, posY);
			vel.set(velX, velY);
			this.ground = ground;
		}
		void update() {
			// Gravity is 60 * 9.8 = 588 px/s², and it keeps acting after the material stops, so
			// the ground check below re-clamps it every frame.
			vel.y -= delta * 60 * 9.8f;
			pos.x += delta * vel.x;
			pos.y += delta * vel.y;
			// A consumed material keeps moving but loses 2 alpha per second, so it disappears in
			// about half a second.
			if(consumed)
				alpha -= delta*2;
			// The bounce only triggers while falling, keeping 30% of both speeds; a hit at -300
			// px/s rebounds at 90 and plays a sound, and the next hit at about -90 rebounds near
			// 27.
			if(pos.y < ground && vel.y < 0) {
				vel.x *= 0.3f;
				vel.y *= -0.3f;
				pos.y = ground;

				// Once the rebound speed would be under 20 the material stops for good, and from
				// then on each frame's small gravity step is zeroed here again.
				if(vel.y < 20)
					vel.y = vel.x = 0;
				else
					g.playSound(a.boingS[MathUtils.random(a.boingS.length - 1)], 0.5f);
			}
		}
		void draw() {
			// Alpha can go below zero on the frame before removal, so it is clamped for drawing.
			b.setColor(1, 1, 1, Math.max(alpha, 0));
			m.drawTexture(machineMatR[type], pos.x, pos.y);
			b.setColor(Color.WHITE);
		}
	}
	/**
	 * Recipe rows: entry i is how many materials of type i the toy with that row's index needs, so
	 * toy 0 needs two of type 0 and one of type 3.
	 */
	static final int toy0Mats[] = new int[]{2,0,0,1,0,0};
	static final int toy1Mats[] = new int[]{1,1,0,0,2,0};
	static final int toy2Mats[] = new int[]{1,1,0,0,1,2};
	static final int toy3Mats[] = new int[]{2,3,2,0,0,0};
	static final int toy4Mats[] = new int[]{3,0,1,0,2,3};
	static final int toy5Mats[] = new int[]{0,4,2,0,2,0};
	static final int toy6Mats[] = new int[]{4,5,2,0,0,0};
	static final int toy7Mats[] = new int[]{5,3,2,0,3,0};
	static final int toy8Mats[] = new int[]{0,0,2,3,4,0};
	static final int toy9Mats[] = new int[]{0,3,1,2,0,3};
	static final int toy10Mats[] = new int[]{4,3,0,0,3,0};
	/**
	 * For each toy index this gives the type of an existing toy that crafting consumes, or -1 for
	 * none; toy 3, for example, uses up one toy 2.
	 */
	static final int SPEC_MATERIAL[] = {-1,0,-1,2,-1,4,5,-1,0,-1,9};
	static final int TOY_MATERIALS[][] = {toy0Mats, toy1Mats, toy2Mats, toy3Mats, toy4Mats, toy5Mats, toy6Mats, toy7Mats, toy8Mats, toy9Mats, toy10Mats};
	static final int HEIGHT = 480, WIDTH = 800;
	static final boolean PORTRAIT = false;
	static final String save_prep = "toys_";
	static final float MENU_DST = 210;
	/**
	 * Top of the walkable band: ground toys spawn and wrap at or below it, and types 2 and 3 turn
	 * back at it.
	 */
	static float MAX_GROUND_Y = 282;
	TextureRegion blueprintR, inventoryR, constructR, spinnerR, retractButtonR, backgroundR,
	machineBaseR, machineTopR, machinePumpR, machineCogR, machineR, retractR;
	/**
	 * The 11 slots of toyR, one per toy type, also size toyLocked and blueprintCraftCirc and set
	 * how far the blueprint list scrolls.
	 */
	TextureRegion toyR[] = new TextureRegion[11], matR[] = new TextureRegion[6], machineMatR[] = new TextureRegion[matR.length];
	TextureAtlas machineA, atlas;
	SkeletonData machineD;
	TextureAtlas toyA[] = new TextureAtlas[10];
	SkeletonData toyD[] = new SkeletonData[toyA.length];
	boolean justTouched, isTouched, craftingMaterial;
	float x, y, drawOrderT, delta, upperCogDeg, lowerCogDeg, pumpDeg;

	/**
	 * cost is indexed by material type, just like matToCraft, the material currently shown in the
	 * machine.
	 */
	int cost[] = {250,500,500,750,250,500}, matToCraft;
	/**
	 * menuPos is the blueprint list's scroll offset, clamped by updateSwipe to -1280..50, and
	 * flingVel is the scroll added per frame after a fling.
	 */
	float menuPos = 50, flingVel;
	boolean toyLocked[] = new boolean[toyR.length];
	Circle exitCirc = new Circle(770,450,40), blueprintCirc = new Circle(53,32,40), 
			nextMatCirc = new Circle(725,138,35), prevMatCirc = new Circle(622,137,35);
	Rectangle purchaseBounds = new Rectangle(622,49,135,50);
	Array<Toy> toys = new Array<Toy>();
	Array<Material> materials = new Array<Material>();
	Circle blueprintCraftCirc[] = new Circle[toyR.length];
	Tweenable menuTween;
	AssetManager manager;
	PolygonSpriteBatch polyBatch;
	ShapeRenderer debug;
	Sort sorter;
	/**
	 * Gestures only scroll the blueprint list while it is fully open and the last polled touch x
	 * is in the menu strip; every handler returns false so the event is not marked as handled.
	 */
	GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter() {
		@Override
		public boolean pan(float touchX, float touchY, float deltaX, float deltaY) {
			if(blueprintActive())
				menuPos += deltaY / Tools.Sy;
			return false;
		}
		@Override
		public boolean fling(float velocityX, float velocityY, int button) {
			if(blueprintActive())
				flingVel = velocityY / 35 / Tools.Sy;
			return false;
		}
		@Override
		public boolean touchDown(float touchX, float touchY, int pointer, int button) {
			// A new touch stops any fling momentum so the list can be grabbed.
			if(blueprintActive())
				flingVel = 0;
			return false;
		}
	};
	GestureDetector detector;

	protected static final String folder = "room_toys";

	public Toys(Game game) {
		super(game);
		sorter = new Sort();
		polyBatch = new PolygonSpriteBatch();
		// The polygon batch shares the 800x480 landscape coordinates used everywhere else; type 7
		// toys draw with it.
		polyBatch.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		detector = new GestureDetector(adapter);
		menuTween = new Tweenable();
		manager = new AssetManager();
		debug = new ShapeRenderer();

		landscape = !PORTRAIT;

		// These are placeholders at (190, 0); drawBlueprintItem moves each one to its construct
		// button every frame.
		for(int i = 0; i < blueprintCraftCirc.length; i++)
			blueprintCraftCirc[i] = new Circle(190, 0, 35);

		loadData();
	}
	void loadData() {

		matToCraft = prefs.getInteger(save_prep + "matToCraft");
		craftingMaterial = prefs.getBoolean(save_prep + "craftingMaterial");

		// Keys missing from Preferences read as 0 or false, so a fresh install starts with no toys
		// or materials and material 0 selected.
		for(int i = 0; i < prefs.getInteger(save_prep + "toysMade"); i++)
			toys.add(new Toy(prefs.getInteger(save_prep + "toyType" + i)));

		for(int i = 0; i < toyLocked.length; i++)
			toyLocked[i] = prefs.getBoolean(save_prep + "toyLocked" + i);

		for(int i = 0; i < prefs.getInteger(save_prep + "materialSize"); i++) {
			// For loading materials' type, x, y, velocity x, velocity y and ground
			int type = prefs.getInteger(save_prep + "matType" + i);
			float posX = prefs.getFloat(save_prep + "matPosX" + i);
			float posY = prefs.getFloat(save_prep + "matPosY" + i);
			float velX = prefs.getFloat(save_prep + "matVelX" + i);
			float velY = prefs.getFloat(save_prep + "matVelY" + i);
			float ground = prefs.getFloat(save_prep + "matGround" + i);

			Material savedMat = new Material(false,type);
			savedMat.setValues(posX,posY,velX,velY,ground);

			materials.add(savedMat);
		}

		// "firstTime" is written only by saveData, so this default lock stays in place until the
		// first save stores the real flags; each locked toy needs an earlier toy as an ingredient.
		if(!prefs.contains(save_prep + "firstTime")){ // This is the first time playing Toys, so lock most of the toys!
			toyLocked[1] = true;
			toyLocked[3] = true;
			toyLocked[5] = true;
			toyLocked[6] = true;
			toyLocked[8] = true;
			toyLocked[10] = true;
		}
	}
	public void saveData() {
		prefs.putBoolean(save_prep + "firstTime", false);

		prefs.putInteger(save_prep + "matToCraft", matToCraft);
		prefs.putBoolean(save_prep + "craftingMaterial", craftingMaterial);

		for(int i = 0; i < toyLocked.length; i++)
			prefs.putBoolean(save_prep + "toyLocked" + i, toyLocked[i]);

		// Materials are saved with their full motion state, so those still flying resume
		// mid-flight after loading.
		prefs.putInteger(save_prep + "materialSize", materials.size);
		for(int i = 0; i < materials.size; i++) {// For saving materials' type, x, y, velocity x, velocity y and ground
			Material mat = materials.get(i);
			prefs.putInteger(save_prep + "matType" + i, mat.type);
			prefs.putFloat(save_prep + "matPosX" + i, mat.pos.x);
			prefs.putFloat(save_prep + "matPosY" + i, mat.pos.y);
			prefs.putFloat(save_prep + "matVelX" + i, mat.vel.x);
			prefs.putFloat(save_prep + "matVelY" + i, mat.vel.y);
			prefs.putFloat(save_prep + "matGround" + i, mat.ground);
		}

		prefs.putInteger(save_prep + "toysMade", toys.size);
		// The bound reads back the count just written, which equals toys.size; only types are
		// stored, so toys respawn at random spots.
		for(int i = 0; i < prefs.getInteger(save_prep + "toysMade"); i++)
			prefs.putInteger(save_prep + "toyType" + i,toys.get(i).type);
	}
	public void update(float delta) {
		this.delta = delta;
		isTouched = m.isTouched;
		justTouched = m.justTouched;
		x = m.xLand;
		y = m.yLand;
		// Until all assets are loaded nothing else runs, which keeps toys without skeletons from
		// being updated.
		if(loadingAssets)
			updateAssets();
		else {
			// The draw order is re-sorted every 0.5 s rather than every frame.
			drawOrderT -= delta;
			if(drawOrderT < 0) {
				drawOrderT = 0.5f;
				arrangeDrawOrder();
			}
			// Both lists are walked backwards so removing an entry does not shift the ones not yet
			// visited.
			for(int i = materials.size - 1; i >= 0; i--){
				Material material = materials.get(i);
				material.update();
				if(material.alpha <= 0)
					materials.removeIndex(i);
			}
			updateSwipe();
			// The blueprint toggle button slides with the menu, from x 56 when closed to 266 when
			// open.
			blueprintCirc.x = 56 + menuTween.getValue() * MENU_DST;
			for(int i = toys.size - 1; i >= 0; i--) {
				Toy t = toys.get(i);
				t.update();
				if(t.consumed)
					toys.removeIndex(i);
			}

			if(Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0){
				g.backInputT = 0.5f;
				leave();
			}

			if(justTouched){
				if(exitCirc.contains(x, y)){
					leave();
				}else if(blueprintCirc.contains(x,y)) {
					g.playSound(a.menuButtonS);
					toggleBlueprints();
				}
				// Craft buttons react only when the menu tween has settled at exactly 1, and only
				// for toys whose requirements are met right now.
				if(menuTween.getValue() == 1){
					for(int i = 0; i < blueprintCraftCirc.length; i++){
						if(gotMatsForItem(i) && blueprintCraftCirc[i].contains(x,y)) {
							g.playSound(a.menuButton1S);
							craftToy(i);
						}
					}
				}
				// The selector wraps around in both directions, so stepping back from 0 lands on
				// material 5.
				if(!craftingMaterial){
					if(purchaseBounds.contains(x, y)){
						purchaseMaterial();
					}else if(prevMatCirc.contains(x, y)){
						g.playSound(a.menuButton1S);
						matToCraft --;
						if(matToCraft < 0)
							matToCraft = matR.length - 1;
					}else if(nextMatCirc.contains(x, y)){
						g.playSound(a.menuButton1S);
						matToCraft ++;
						if(matToCraft >= matR.length)
							matToCraft = 0;
					}
				}
			}
		}
	}
	private void purchaseMaterial() {
		// A purchase needs at least the selected material's cost in coins; otherwise the tap does
		// nothing.
		if(g.coins >= cost[matToCraft]){
			g.playSound(a.purchaseS);
			g.coins -= cost[matToCraft];
			addMaterial();
		}
	}
	private void addMaterial(){
		materials.add(new Material(true, matToCraft));
	}
	private void craftToy(int toy) {
		// Materials are only marked consumed here; they fade out in Material.update and leave the
		// list once invisible, so the counts exclude them at once.
		int matsToRemove[] = TOY_MATERIALS[toy];
		for(int i = 0; i < 6; i++){
			consumeMaterials(i, matsToRemove[i]);
		}
		// Only the first toy of the required type is flagged, and update removes it on its next
		// pass.
		if(SPEC_MATERIAL[toy] > -1){
			int toyToConsume = SPEC_MATERIAL[toy];
			for(Toy t: toys){
				if(t.type == toyToConsume){
					t.consumed = true;
					break;
				}
			}
		}

		// The new toy gets its skeleton right away, since assets are already loaded by the time
		// crafting is possible.
		Toy t = new Toy(toy);
		t.createSpineObject();
		toys.add(t);

		// Crafting some toys unlocks their follow-up toys
		if(toy == 0){
			toyLocked[1] = false;
			toyLocked[8] = false;
		}else if(toy == 2){
			toyLocked[3] = false;
		}else if(toy == 4){
			toyLocked[5] = false;
		}else if(toy == 5){
			toyLocked[6] = false;
		}else if(toy == 9){
			toyLocked[10] = false;
		}
	}
	/**
	 * Marks up to quantity unconsumed materials of the type, taking them in list order; if fewer
	 * exist it marks all of them, so callers check stock first with gotMatsForItem.
	 */
	void consumeMaterials(int type, int quantity) {
		if(quantity == 0)
			return;

		int matsConsumed = 0;

		for(Material material: materials){
			if(material.type == type && !material.consumed) {
				material.consumed = true;
				matsConsumed ++;
				if(matsConsumed >= quantity)
					break;
			}
		}
	}
	void arrangeDrawOrder() {
		// Sorting by descending y draws farther, higher objects first; the difference is cast to
		// int, so items less than a pixel apart compare as equal.
		sorter.sort(toys, new Comparator<Toy>() {
			@Override
			public int compare(Toy toy0, Toy toy1) {
				return (int) (toy1.pos.y - toy0.pos.y);
			}
		});
		sorter.sort(materials, new Comparator<Material>() {
			@Override
			public int compare(Material mat0, Material mat1) { return (int) (mat1.pos.y - mat0.pos.y); }
		});
	}
	public void load() {
		communicator.showBanners(false);
		g.m.setOrientation(PORTRAIT);
		g.app = this;
		// The gesture detector becomes the only input processor; other input is read by polling m
		// in update.
		Gdx.input.setInputProcessor(detector);
		loadAssets();
	}
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		// Toy skeletons come from folders toy0 to toy9, so folder toyN serves toy type N + 1.
		for(int i = 0; i < toyA.length; i++)
			manager.load(folder + "/toy" + i + "/skeleton.atlas", TextureAtlas.class);
		manager.load(folder + "/items.atlas", TextureAtlas.class);
		manager.load(folder + "/machine/skeleton.atlas", TextureAtlas.class);
	}
	private void toggleBlueprints() {
		// A tap while the menu is partly open closes it, because the target is 0 for any value
		// above 0; easeOutBack overshoots before settling on the target.
		Tween.to(menuTween, 0, 1).ease(TweenEquations.easeOutBack).target((menuTween.getValue() > 0) ? 0 : 1).start(m.tweenManager);
	}
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true only when every queued asset is loaded, so this block runs
		// once per load.
		if(manager.update()){
			TextureAtlas atlas = manager.get( folder + "/items.atlas", TextureAtlas.class);
			machineA = manager.get(folder + "/machine/skeleton.atlas", TextureAtlas.class);
			machineD = a.createSkeletonData(machineA,folder + "/machine",1);
			for(int i = 0; i < toyA.length; i++){
				toyA[i] = manager.get( folder + "/toy" + i + "/skeleton.atlas", TextureAtlas.class);
				toyD[i] = (a.createSkeletonData(toyA[i],folder + "/toy" + i,1));
			}

			spinnerR = atlas.findRegion("spinner");
			backgroundR = atlas.findRegion("background");
			inventoryR = atlas.findRegion("inventory");
			constructR = atlas.findRegion("construct");
			retractButtonR = atlas.findRegion("retractButton");
			machineR = atlas.findRegion("machine");
			retractR = atlas.findRegion("retract");
			blueprintR = atlas.findRegion("blueprint");
			machineBaseR = atlas.findRegion("machineBase");
			machineCogR = atlas.findRegion("machineCog");
			machinePumpR = atlas.findRegion("machinePump");
			machineTopR = atlas.findRegion("machineTop");

			Tools.loadArray(atlas, matR, "mat");
			Tools.loadArray(atlas, machineMatR, "machineMat");
			Tools.loadArray(atlas, toyR, "toy");

			// Toys restored by loadData receive their skeletons here.
			for(Toy t: toys)
				t.createSpineObject();

			loadingAssets = false;
		}
	}
	void updateSwipe() {
		// Slow flings below 3.5 px per frame no longer move the list, but the velocity keeps
		// decaying by 7% each frame.
		if(flingVel > 3.5f || flingVel < -3.5f)
			menuPos += flingVel;
		flingVel *= 0.93f;
		if(menuPos > 50) {
			menuPos = 50;
			flingVel = 0;
		}
		// The lower bound is (11 - 3) * 480 / 3 = 1280 px of scroll, and hitting either bound also
		// stops the fling.
		if(menuPos < -(toyR.length - 3) * HEIGHT / 3f) {
			menuPos = -(toyR.length - 3) * HEIGHT / 3f;
			flingVel = 0;
		}
	}
	public void dispose() {
		Gdx.input.setInputProcessor(null);
		manager.clear();
	}
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
		Gdx.input.setInputProcessor(null);
	}
	public void draw() {
		b.begin();
		// Blending is turned off only while the full background is drawn, then turned back on for
		// everything layered above it.
		b.disableBlending();
		b.draw(backgroundR,0,0);
		b.enableBlending();
		for(Material material: materials)
			material.draw();
		// Toys at or above y 21 are drawn behind the machine and lower ones in front of it; types
		// 9 and 10 are always drawn last.
		float machineGroundY = 21;
		for(Toy t: toys) // Draw toys above the background but behind the machine
			if(t.pos.y >= machineGroundY && t.type < 9)
				t.draw();
		drawMachine();
		m.drawTexture(machineMatR[matToCraft], 688, 141); // draw selected material
		a.font.getData().setScale(0.33f);
		a.font.setColor(Color.WHITE);
		a.font.draw(b, Integer.toString(cost[matToCraft]),633,83,114,1,false);
		for(Toy t: toys) // Draw toys in front of the machine but behind the inventory / blueprint
			if(t.pos.y < machineGroundY && t.type < 9)
				t.draw();
		for(Toy t: toys) // Draw toys in the front (for when they want to explore the top of the screen)
			if(t.type >= 9 && t.type <= 10)
				t.draw();

		float tween = menuTween.getValue() * MENU_DST;
		// With 11 toys this draws 5 pages of 480 px, i = 0 to 4; page 0 carries no items and each
		// later page holds three, the twelfth index being skipped by drawBlueprintItem.
		for(int i = 0; i < MathUtils.ceil(toyR.length / 3f) + 1; i++){
			b.draw(blueprintR, -230 + tween, i * -HEIGHT + HEIGHT - menuPos);
			if(i > 0)
				for(int j = 0; j < 3; j++)
					drawBlueprintItem(tween, ((i - 1) * 3) + j);
		}

		b.draw(retractR, 20 + tween, 0);
		// The retract arrow turns from 180 degrees when closed to 360 when open as the tween runs.
		m.drawTexture(retractButtonR, 53 + tween,  29,  false, false, 1, 180 + menuTween.getValue() * 180);
		g.drawCoins(0,-58);
		b.draw(a.button_exitR, exitCirc.x - a.w(a.button_exitR) / 2f, exitCirc.y - a.h(a.button_exitR) / 2f);
		b.end();
	}
	private void drawMachine() {
		// The two cogs turn in opposite directions at different speeds, since their angles only
		// accumulate with delta.
		upperCogDeg += delta * 40;
		lowerCogDeg -= delta * 60;
		m.drawTexture(machineCogR, 619, 152, 1, upperCogDeg);
		m.drawTexture(machineCogR, 612, 104, 0.8f, lowerCogDeg);
		m.drawTexture(machineBaseR, 688, 120);
		pumpDeg += delta * 160;
		// The pump stretches between 0.6 and 1.0 of its height, and the top piece is placed to
		// ride on its upper end.
		float pump = 0.8f + MathUtils.sinDeg(pumpDeg) * 0.2f;
		float pumpHeight = a.h(machinePumpR);
		b.draw(machinePumpR, 690 - a.w(machinePumpR) / 2f, 211, a.w(machinePumpR), pumpHeight * pump);
		b.draw(machineTopR, 686 - a.w(machinePumpR) / 2f, 211 - pumpHeight * 0.20f + pump * pumpHeight);
	}
	/**
	 * Toys marked consumed but not yet removed are still counted until the next update.
	 */
	int getToyQuantity(int toyType) {
		int count = 0;
		for(Toy t: toys)
			if(t.type == toyType)
				count ++;
		return count;

	}
	boolean gotMatsForItem(int item) {
		boolean result = false;
		int matRequired[] = TOY_MATERIALS[item];
		int specMat = SPEC_MATERIAL[item];
		// A toy with a required ingredient toy is unavailable while none exists; otherwise every
		// material count must reach its recipe entry.
		if(specMat <= -1 || getToyQuantity(specMat) != 0) { // A required toy has to be present
			for(int i = 0; i < 6; i++){
				if(getMaterialQuantity(i) < matRequired[i])
					return result;
			}
			result = true;
		}
		return result;
	}
	int getMaterialQuantity(int type) {
		int count = 0;
		for(Material material: materials)
			if(material.type == type && !material.consumed)
				count ++;
		return count;
	}
	private void drawBlueprintItem(float tween, int toy) {

		// The bounds check skips the filler slots of the last page.
		if(toy < toyR.length) {
			// Locked toys are drawn dimmed to black at half alpha.
			if(toyLocked[toy])
				b.setColor(0, 0, 0, 0.5f);

			m.drawTexture(toyR[toy], -102 + tween, 425 + toy * -160 - menuPos);
			b.setColor(Color.WHITE);

			if(!gotMatsForItem(toy)) {
				b.setColor(1, 1, 1, 0.5f);
			}

			m.drawTexture(constructR, -19 + tween, 448 + toy * -160 - menuPos);
			b.setColor(Color.WHITE);
			// Moving the craft circle onto the construct button here is what lets update test taps
			// against the button's current scrolled position.
			blueprintCraftCirc[toy].y = 448 + toy * -160 - menuPos;
			blueprintCraftCirc[toy].x = -19 + tween;

			a.font.getData().setScale(0.30f);
			float xReached = 50;
			// Each material the recipe needs gets an icon and a "have/need" label, green when met,
			// with each shown entry 60 px to the right of the previous one.
			for(int i = 0; i < 6; i ++){
				if(TOY_MATERIALS[toy][i] > 0) {
					int matQuantity = getMaterialQuantity(i);
					if(matQuantity >= TOY_MATERIALS[toy][i])
						a.font.setColor(Color.GREEN);
					else
						a.font.setColor(Color.WHITE);
					m.drawTexture(matR[i], -239 + tween + xReached, 340 + toy * -160 - menuPos);
					a.font.draw(b, matQuantity + "/" + TOY_MATERIALS[toy][i], -263 + tween + xReached, 375 + toy * -160 - menuPos,50,1,false);
					xReached += 60;
				}
			}
			// A required ingredient toy is shown at 0.45 scale with "have/1", dimmed when that toy
			// is still locked.
			if(SPEC_MATERIAL[toy] > -1) { // if toy requires a certain toy to be consumed than display it.
				int toyReq = SPEC_MATERIAL[toy];
				int toyQ = getToyQuantity(toyReq);

				if(toyQ >= 1)
					a.font.setColor(Color.GREEN);
				else
					a.font.setColor(Color.WHITE);

				if(toyLocked[toyReq])
					b.setColor(0, 0, 0, 0.5f);

				m.drawTexture(toyR[toyReq], -239 + tween + xReached, 340 + toy * -160 - menuPos, false, false,0.45f,0);
				b.setColor(Color.WHITE);
				a.font.draw(b, toyQ + "/1", -263 + tween + xReached, 375 + toy * -160 - menuPos,50,1,false);
				xReached += 60;
			}
		}
	}
	/**
	 * Draws translucent red discs over the craft buttons and the blueprint toggle to show their
	 * tap areas.
	 */
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		for(int i = 0; i < blueprintCraftCirc.length; i ++)
			debug.circle(blueprintCraftCirc[i].x, blueprintCraftCirc[i].y, blueprintCraftCirc[i].radius);
		debug.circle(blueprintCirc.x, blueprintCirc.y, blueprintCirc.radius);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	boolean blueprintActive() {
		// Both the gesture handlers and the craft taps rely on this: the menu must be fully open
		// and x must lie in the left strip the menu covers.
		return menuTween.getValue() == 1 && x < 225;
	}
}
