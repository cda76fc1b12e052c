/*
 * Runs the garden room, where the player plants seeds in a 3×3 grid of slots, cures each plant's
 * recurring problem by dragging the matching tool onto it, and harvests grown plants for coins.
 * The constructor builds the slot, treatment and tool rectangles and restores flowers from
 * preferences without their Spine skeletons. load() queues the atlases, and update() polls the
 * asset manager until they are ready, then builds skeleton data and attaches skeletons to the
 * restored flowers. After that, each frame moves the tools, treats the flowers under them,
 * advances the flowers and handles taps, while updateAlways and elapseTime move the flowers'
 * problem timers even when the room is not shown.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.Particle;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;

import java.util.Comparator;

public class Garden extends AppHandler {
	
	protected static final String folder = "garden";
	
	/**
	 * Indices into tool, toolDot, toolBounds and shadowScale; the values 1 to 3 are also the
	 * problem codes, so a tool treats a flower only when its index equals that flower's problem.
	 */
	static final int NONE = -1;
	static final int SEED = 0;
	static final int FERTILIZER = 1;
	static final int SPRAY = 2;
	static final int CAN = 3;
	
	/**
	 * Measured in seconds (7200), because incrementTimer receives seconds.
	 */
	static final float TWO_HOURS = 60 * 60 * 2f;
	
	/**
	 * Tilt speeds in degrees per second, used both to tip a tool over a flower and to return it
	 * upright.
	 */
	static final float FERT_ROT_SPEED = 300;
	static final float CAN_ROT_SPEED = 130;
	
	/**
	 * Per-tool shadow scale from 0 to 1; drawTools grows it at 4 per second or shrinks it at 3 per
	 * second.
	 */
	float[] shadowScale = {1,1,1,1};
	float seedScale = 1;
	
	/**
	 * Tip point of each tool, tested against flowerTreatmentBounds; updateTools refreshes entries
	 * 1 to 3 each frame.
	 */
	Vector2[] toolDot;
	{
		toolDot = new Vector2[4];
		for(int i = 0; i < 4; i++){
			toolDot[i] = new Vector2();
		}
	}
	
	TextureRegion backgroundR;
	TextureRegion bugSprayR;
	TextureRegion bugSprayActiveR;
	TextureRegion canR;
	TextureRegion fertilizerR;
	TextureRegion fertilizerOpenR;
	TextureRegion fertilizerSeedR;
	TextureRegion flowerSeedlingR;
	TextureRegion mossR;
	TextureRegion seedR;
	TextureRegion[] notifR = new TextureRegion[5];
	TextureRegion[] shadowR = new TextureRegion[4];
	TextureRegion[] snailR = new TextureRegion[2];
	DragableObject[] tool = new DragableObject[4];
	
	/**
	 * Indexed as [flower type 0..7][size 0..2 for small, middle, big].
	 */
	SkeletonData[][] flowerData  = new SkeletonData[8][3];
	SkeletonData[] sunflowerData = new SkeletonData[3];
	SkeletonData[] fleshplantData = new SkeletonData[3];
	SkeletonData[] mushroomData = new SkeletonData[3];
	SkeletonData[] rainbowData = new SkeletonData[3];
	SkeletonData[] roseData = new SkeletonData[3];
	SkeletonData[] shroomData = new SkeletonData[3];
	SkeletonData[] treeData = new SkeletonData[3];
	SkeletonData[] tubeData = new SkeletonData[3];
	SkeletonData dingData;
	
	float yOffset = 0;
	Circle exitCirc = new Circle(455, 660, 40);
	
	/**
	 * Looping sound ids; -1 means the loop is not running, so treatFlower starts it only once.
	 */
	long fertSound = -1;
	long waterSound = -1;
	long spraySound = -1;
	
	boolean canActive;
	boolean fertActive;
	boolean fertShake;
	boolean sprayActive;
	boolean gardenEmpty;
	
	float delta;
	float emptyAlpha;
	float canCD;
	float canRotation;
	float fertRotation;
	/**
	 * Seconds of unbroken treatment; updateTools resets it to zero on any frame with no active
	 * tool.
	 */
	float treatmentT;
	/**
	 * Seconds since entering the room; a flower only levels up once this passes 1.
	 */
	float insideGardenT;
	
	TextureAtlas atlas;
	TextureAtlas[] sunflowerAtlas = new TextureAtlas[3];
	TextureAtlas[] fleshplantAtlas = new TextureAtlas[3];
	TextureAtlas[] mushroomAtlas = new TextureAtlas[3];
	TextureAtlas[] rainbowAtlas = new TextureAtlas[3];
	TextureAtlas[] roseAtlas = new TextureAtlas[3];
	TextureAtlas[] shroomAtlas = new TextureAtlas[3];
	TextureAtlas[] treeAtlas = new TextureAtlas[3];
	TextureAtlas[] tubeAtlas = new TextureAtlas[3];
	TextureAtlas dingAtlas;
	
	/**
	 * Size names that form the atlas and JSON paths; the position matches the second index of
	 * flowerData.
	 */
	static final String[] skelName = {"small", "middle", "big"};
	
	Array<Flower> flowers = new Array<Flower>();
	Array<FallingObject> fallingObjects = new Array<FallingObject>();
	/**
	 * Slot i sits in column i % 3 and row i / 3, with row 0 at the top, where y is 495.
	 */
	Rectangle[] flowerSlot = new Rectangle[9];
	Rectangle[] flowerTreatmentBounds = new Rectangle[9];
	Rectangle[] toolBounds = new Rectangle[4];
	
	/**
	 * On release, plants a flower of random type in the first slot under the drop point that has
	 * no flower, and shrinks the seed icon to 0 so it regrows.
	 */
	DragableListener seedListener = new DragableListener(){
		public void releasedObject(float x, float y) {
			for(int i = 0; i < 9; i++){
				if(flowerSlot[i].contains(x, y) && getFlowerAt(i) == null){
					g.playSound(a.garden_plantS);
					g.unlockAchievement("CgkI_bigk9MHEAIQDQ");
					flowers.add(new Flower(-1, i, true));
					seedScale = 0;
					gardenEmpty = false;
					sortFlowerDrawOrder();
					break;
				}
			}
		}
	};
	
	AssetManager manager = new AssetManager();
	Sort sorter = new Sort();
	CoinManager flyingCoins;
	ShapeRenderer debug;
	Particle sprayParticle;
	
	public Garden(Game game){
		super(game);
		
		flyingCoins = new CoinManager(game);
		debug = new ShapeRenderer();
		sprayParticle = new Particle(game, "sprayBlue", 0, 0);
		
		for(int i = 0; i < 4; i++){
			tool[i] = new DragableObject(game, i * 120 + 60, 60);
		}
		tool[SEED].setListener(seedListener);
		
		float[] posX = {80, 240, 400};
		float[] posY = {495, 355, 211};
		
		for(int i = 0; i < 9; i++){
			// For slot 4, the centre is (240, 355), giving a slot rectangle of (182.5, 335, 115,
			// 110) and treatment bounds of (200, 390, 80, 80).
			flowerSlot[i] = new Rectangle(posX[i % 3] - 57.5f, posY[(int) (i/3f)] - 20, 115, 110);
			flowerTreatmentBounds[i] = new Rectangle(posX[i % 3] - 40, posY[(int) (i/3f)] + 35, 80, 80);
		}
		
		for(int i = 0; i < 4; i++){
			toolBounds[i] = new Rectangle(i * 120 + 60 - 50, 35, 100, 100);
		}
		
		loadData();
	}
	
	/**
	 * Sorting ascending by slot draws the top rows first, so plants in lower rows overlap the ones
	 * above them.
	 */
	private void sortFlowerDrawOrder(){
		sorter.sort(flowers, new Comparator<Flower>(){
			public int compare(Flower flower1, Flower flower2) {
				return flower1.slot - flower2.slot;
			}
		});
	}

	/**
	 * Moves each tool with the finger, treats matching flowers under the tool tips, advances
	 * falling particles, and eases idle tools back upright.
	 */
	private void updateTools() {
		canActive = false;
		fertActive = false;
		sprayActive = false;
		
		for(int i = 0; i < 4; i++){
			// The seed is held 10 px above the finger and the other tools 80 px above, so the tool
			// stays visible above the finger.
			tool[i].update(delta, x, y + ((i == SEED) ? 10 : 80), isTouched);
			
			// Index 0 is the seed, which plants through its release listener rather than treating.
			if(i > 0 && tool[i].draging()){
				for(int j = 0; j < 9; j++){
					if(flowerTreatmentBounds[j].contains(toolDot[i])){
						Flower f = getFlowerAt(j);
						
						// A tool over the wrong flower, or over an empty slot, does nothing.
						if(f == null || f.problem != i) continue;
						
						treatFlower(f, i, flowerTreatmentBounds[j].y);
					}
				}
			}
		}
		
		// Iterating backwards lets removeIndex drop faded items without skipping the next one.
		for(int i = fallingObjects.size - 1; i >= 0; i--){
			fallingObjects.get(i).update();
			
			if(fallingObjects.get(i).alpha <= 0) fallingObjects.removeIndex(i);
		}
		
		// Runs only when no fertilizer treatment set fertActive this frame, and returns the tilt
		// toward 0, clamped so it never passes upright.
		if(!fertActive && fertRotation < 0){
			fertRotation += FERT_ROT_SPEED * delta;
			if(fertRotation > 0) fertRotation = 0;
		}
		
		if(!canActive && canRotation < 0){
			canRotation += CAN_ROT_SPEED * delta;
			if(canRotation > 0) canRotation = 0;
		}
		
		// Any frame without an active treatment cancels progress, so a tool must stay over the
		// flower for the whole duration.
		if(!canActive && !fertActive && !sprayActive){
			treatmentT = 0;
			stopSounds();
		}
		
		// Grows at 3 per second, so a freshly planted seed reappears in about 0.33 s once back at
		// its origin.
		if(tool[SEED].atOrigin() && seedScale < 1) seedScale += delta * 3;
		
		// The tips are set after the treatment loop, so that loop tests the positions from the
		// previous frame.
		toolDot[FERTILIZER].set(tool[FERTILIZER].getX() + 10, tool[FERTILIZER].getY());
		toolDot[SPRAY].set(tool[SPRAY].getX() + 40, tool[SPRAY].getY() + 70);
		toolDot[CAN].set(tool[CAN].getX() + 30, tool[CAN].getY() - 30);
	}
	
	private void stopSounds(){
		a.garden_fertilizerS.stop();
		a.garden_sprayS.stop();
		a.gardenWaterS.stop();
		
		fertSound = -1;
		spraySound = -1;
		waterSound = -1;
	}
	
	/**
	 * Called every frame a tool tip is over a flower whose problem equals that tool; it
	 * accumulates treatmentT and marks the flower treated after 3 s for fertilizer, 2.6 s for
	 * spray and 4 s for the can.
	 */
	private void treatFlower(Flower flower, int tool, float targetY){
		float toolX = toolDot[tool].x;
		float toolY = toolDot[tool].y;
		
		switch(tool){
		case FERTILIZER:
			fertActive = true;
			
			treatmentT += delta;
			
			if(g.soundOn && fertSound == -1) fertSound = a.garden_fertilizerS.loop();
			if(treatmentT > 3) flower.treatedProblem();
			
			// The bag tilts to -150 degrees at 300 degrees per second, about half a second, and
			// then shakes between -150 and -160.
			if(fertRotation > -150) fertRotation -= FERT_ROT_SPEED * delta;
			if(fertRotation <= -150){
				// Going down 10 degrees at 80 per second takes 0.125 s, and coming back at 40 per
				// second takes 0.25 s, so three seeds drop roughly every 0.375 s.
				if(fertShake){
					fertRotation -= 80 * delta;
					
					if(fertRotation < -160){
						fertRotation = -160;
						fertShake = false;
						
						for(int i = 0; i < 3; i++){
							fallingObjects.add(new FallingObject(toolX - 18 + MathUtils.random(38), toolY + 0 + MathUtils.random(5), targetY, fertilizerSeedR, 1));
						}
					}
				} else {
					fertRotation += 40 * delta;
					
					if(fertRotation > -150){
						fertRotation = -150;
						fertShake = true;
					}
				}
			}
			break;
		case SPRAY:
			sprayActive = true;
			
			treatmentT += delta;
			if(g.soundOn && spraySound == -1) spraySound = a.garden_sprayS.loop();
			if(treatmentT > 2.6f) flower.treatedProblem();
			
			sprayParticle.setPosition(toolX - 35, toolY);
			sprayParticle.update(delta);
			break;
		case CAN:
			canActive = true;
			
			treatmentT += delta;
			if(g.soundOn && waterSound == -1) waterSound = a.gardenWaterS.loop();
			if(treatmentT > 4) flower.treatedProblem();
			
			// The can tilts to -70 degrees in about 0.54 s, then drops a water drop every 0.03 to
			// 0.07 s.
			if(canRotation > -70) canRotation -= CAN_ROT_SPEED * delta;
			if(canRotation <= -70){
				canRotation = -70;
				
				canCD -= delta;
				if(canCD < 0){
					canCD = MathUtils.random(0.03f, 0.07f);
					fallingObjects.add(new FallingObject(toolX - 2  + MathUtils.random(-5, 5), toolY + 24 + MathUtils.random(-5, 5), targetY, a.waterDropR, 0.5f));
				}
			}
		}
	}
	
	/**
	 * Harvests the flower in the tapped slot if it is fully grown, problem-free and marked ready,
	 * paying 100 coins; a tap on any other flower returns without effect.
	 */
	void tapFlowers(){
		for(int i = 0; i < 9; i++){
			if(flowerSlot[i].contains(x, y)){
				for(int j = flowers.size - 1; j >= 0; j--){
					Flower f = flowers.get(j);
					
					if(f.slot == i){
						if(f.problem == NONE && f.age >= 3 && f.readyForHarvest){
							flowers.removeValue(f, true);
							flyingCoins.addCoins(100, f.posX, f.posY);
							g.addCoins(100);
						}
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Per-frame timer advance, taking delta in seconds.
	 */
	public void updateAlways(float delta){
		for(Flower f : flowers){
			f.incrementTimer(delta);
		}
	}
	
	/**
	 * Converts minutes to seconds before advancing the timers, for time spent away.
	 */
	public void elapseTime(int minutesElapsed){
		for(Flower f : flowers){
			f.incrementTimer(minutesElapsed * 60);
		}
	}
	
	/**
	 * Snapshot of the touch state taken at the start of update, which updateTools, tapFlowers and
	 * the listener read.
	 */
	boolean isTouched, justTouched;
	float x, y;
	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// While assets load, nothing else updates, so tools and flowers that need skeletons are
		// never touched early.
		if(loadingAssets){
			updateAssets();
		} else {
			insideGardenT += delta;
			
			updateTools();
			for(Flower f : flowers) f.update();
			
			// backInputT debounces the back key for half a second.
			if(Gdx.input.isKeyPressed(Input.Keys.BACK) && g.backInputT < 0){
				g.backInputT = 0.5f;
				leave();
			}
			
			// leave() only starts a transition, so the tap still reaches flowers and tools in the
			// same frame.
			if(justTouched){
				if(exitCirc.contains(x, y)){
					leave();
				}
				
				tapFlowers();
				
				for(int i = 0; i < 4; i++){
					if(toolBounds[i].contains(x, y) && tool[i].atOrigin()) tool[i].startDraging();
				}
			}
		}
	}

	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(true);
		loadAssets();
	}

	/**
	 * Queues the items atlas, the ding atlas and 24 flower atlases, one for each of 8 plants at 3
	 * sizes; updateAssets polls until they finish.
	 */
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load(folder + "/items.atlas", TextureAtlas.class);
		manager.load(folder + "/ding/skeleton.atlas", TextureAtlas.class);
		
		for(int i = 0; i < 3; i++){
			manager.load(folder + "/flowers/sunflower/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/fleshplant/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/mushroom/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/rainbow/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/rose/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/shroom/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/tree/" + skelName[i] + ".atlas", TextureAtlas.class);
			manager.load(folder + "/flowers/tube/" + skelName[i] + ".atlas", TextureAtlas.class);
		}
	}
	
	private void updateAssets(){
		loadingProgress = manager.getProgress();
		
		// manager.update() returns true only once every queued asset is loaded, and only then are
		// the regions and skeleton data built.
		if(manager.update()){
			TextureAtlas atlas = manager.get(folder + "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			bugSprayR = atlas.findRegion("bugspray");
			bugSprayActiveR = atlas.findRegion("bugsprayActive");
			canR = atlas.findRegion("can");
			fertilizerR = atlas.findRegion("fertilizer");
			fertilizerOpenR = atlas.findRegion("fertilizerOpen");
			fertilizerSeedR = atlas.findRegion("fertilizerSeed");
			flowerSeedlingR = atlas.findRegion("flowerSeedling");
			mossR = atlas.findRegion("moss");
			seedR = atlas.findRegion("seed");
			
			Tools.loadArray(atlas, notifR, "notif");
			Tools.loadArray(atlas, shadowR, "shadow");
			Tools.loadArray(atlas, snailR, "snail");
			
			dingAtlas = manager.get(folder + "/ding/skeleton.atlas", TextureAtlas.class);
			
			for(int i = 0; i < 3; i++){
				sunflowerAtlas[i] = manager.get(folder + "/flowers/sunflower/" + skelName[i] + ".atlas", TextureAtlas.class);
				fleshplantAtlas[i] = manager.get(folder + "/flowers/fleshplant/" + skelName[i] + ".atlas", TextureAtlas.class);
				mushroomAtlas[i] = manager.get(folder + "/flowers/mushroom/" + skelName[i] + ".atlas", TextureAtlas.class);
				rainbowAtlas[i] = manager.get(folder + "/flowers/rainbow/" + skelName[i] + ".atlas", TextureAtlas.class);
				roseAtlas[i] = manager.get(folder + "/flowers/rose/" + skelName[i] + ".atlas", TextureAtlas.class);
				shroomAtlas[i] = manager.get(folder + "/flowers/shroom/" + skelName[i] + ".atlas", TextureAtlas.class);
				treeAtlas[i] = manager.get(folder + "/flowers/tree/" + skelName[i] + ".atlas", TextureAtlas.class);
				tubeAtlas[i] = manager.get(folder + "/flowers/tube/" + skelName[i] + ".atlas", TextureAtlas.class);
			}
			
			dingData = a.createSkeletonData(dingAtlas, folder + "/ding", 1);
			
			// This order fixes the meaning of a flower's type number, which saveData stores, so
			// reordering it changes the plant shown for saved flowers.
			flowerData[0] = sunflowerData = createData(sunflowerAtlas, "sunflower", 1);
			flowerData[1] = rainbowData = createData(rainbowAtlas, "rainbow", 1);
			flowerData[2] = tubeData = createData(tubeAtlas, "tube", 1);
			flowerData[3] = mushroomData = createData(mushroomAtlas, "mushroom", 1);
			flowerData[4] = roseData = createData(roseAtlas, "rose", 1);
			flowerData[5] = treeData = createData(treeAtlas, "tree", 1);
			flowerData[6] = shroomData = createData(shroomAtlas, "shroom", 1);
			flowerData[7] = fleshplantData = createData(fleshplantAtlas, "fleshplant", 1);
			
			// Flowers restored in loadData were built without skeletons, so they receive them
			// here.
			for(Flower f : flowers){
				f.loadSpine(true);
			}
			
			loadingAssets = false;
			
			onAssetsLoaded();
		}
	}

	/**
	 * Shows the empty-garden hint only when no flower occupies any of the 9 slots.
	 */
	private void onAssetsLoaded() {
		boolean noFlowers = true;
		for(int i = 0; i < 9; i++){
			if(getFlowerAt(i) != null) noFlowers = false;
		}
		gardenEmpty = noFlowers;
	}
	
	/**
	 * Builds one SkeletonData per size, reading folder/flowers/name/size.json with the atlas of
	 * the same size.
	 */
	public SkeletonData[] createData(TextureAtlas[] atlas, String name, float scale) {
		SkeletonData[] d = new SkeletonData[3];
	
		for(int i = 0; i < 3; i++){
			SkeletonJson json = new SkeletonJson(atlas[i]);
			json.setScale(scale);
			d[i] = json.readSkeletonData(Gdx.files.internal(folder + "/flowers/" + name + "/" + skelName[i] + ".json"));
		}

		return d;
	}

	/**
	 * Unloads every asset and drops the flowers' skeletons, but keeps the flowers, and resets
	 * insideGardenT so the one-second level-up delay applies again on the next visit.
	 */
	@Override
	public void dispose() {
		manager.clear();
		for(Flower flower : flowers){
			flower.loadSpine(false);
		}
		
		insideGardenT = 0;
	}

	/**
	 * Starts the transition back to the main app rather than leaving immediately.
	 */
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * Draw order from back to front is the background, the flowers, the flying coins, the tools
	 * with their shadows and particles, the coin counter and the exit button.
	 */
	@Override
	public void draw() {
		b.begin();
		
		//Background
		b.disableBlending();
		// The background is drawn with blending off, since it covers the screen.
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		//Flowers
		for(Flower f : flowers) f.draw();
		
		flyingCoins.render(delta);
		
		drawTools();

		g.drawCoins(0, 160);
		
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, 0.8f, 0);
		b.end();
	}
	
	/**
	 * Picks each tool's texture from its state, with the fertilizer open while dragged and the
	 * spray active while treating, then draws its fading shadow at its origin followed by the tool
	 * itself.
	 */
	private void drawTools() {
		TextureRegion[] texture = new TextureRegion[4];
		texture[SEED] = seedR;
		texture[FERTILIZER] = tool[FERTILIZER].draging() ? fertilizerOpenR : fertilizerR;
		texture[SPRAY] = sprayActive ? bugSprayActiveR : bugSprayR;
		texture[CAN] = canR;
		
		float[] shadowYOffset = {20, 6, -3, 5};
		float[] rotation = {0, fertRotation, 0, canRotation};
		
		// A shadow grows while the tool says it should and shrinks otherwise, clamped to between 0
		// and 1.
		for(int i = 0; i < tool.length; i++){
			//Shadow
			shadowScale[i] += (tool[i].shouldGrowShadow() ? delta * 4 : -delta * 3);
			shadowScale[i] = MathUtils.clamp(shadowScale[i], 0, 1);
			m.drawTexture(shadowR[i], tool[i].getOrigX(), tool[i].getOrigY() + a.h(texture[i])/2f - 35 + shadowYOffset[i], shadowScale[i], 0);
			//Tool
			tool[i].draw(texture[i], 0, a.h(texture[i])/2f, (i == SEED ? seedScale : 1), rotation[i]);
		}
		
		//Top notif.
		if(gardenEmpty){
			// The hint fades in at 2 per second while the seed rests at its origin and fades out
			// while it is dragged.
			emptyAlpha += (tool[SEED].atOrigin() ? delta * 2 : -delta * 2);
			emptyAlpha = MathUtils.clamp(emptyAlpha, 0, 1);
			
			b.setColor(1,1,1, emptyAlpha);
			m.drawTexture(notifR[4], tool[SEED].getX() + 45, tool[SEED].getY() + 60, 0.5f, 0);
			b.setColor(Color.WHITE);
		}

		//Particle stuff
		if(sprayActive) sprayParticle.draw();
		for(FallingObject f : fallingObjects) f.draw();
	}
	
	/**
	 * A seed or water drop falling toward a flower; it is removed once alpha reaches 0.
	 */
	class FallingObject{
		TextureRegion texture;
		float targetY;
		float posX, posY, size;
		float alpha;
		
		FallingObject(float x, float y, float target, TextureRegion region, float size){
			texture = region;
			targetY = target;
			posX = x;
			posY = y;
			// Randomly scaled to between 60% and 100% of the requested size.
			this.size = MathUtils.random(0.6f, 1) * size;
			this.alpha = 1;
		}
		
		/**
		 * Falls at 120 px per second, and once within 10 px of targetY it fades at 10 per second,
		 * vanishing in 0.1 s.
		 */
		void update(){
			posY -= 120 * delta;
			
			if(posY < targetY + 10){
				alpha -= 10 * delta;
				if(alpha < 0) alpha = 0;
			}
		}
		
		void draw(){
			b.setColor(1, 1, 1, alpha);
			m.drawTexture(texture, posX, posY, size, 0);
			b.setColor(Color.WHITE);
		}
	}
	
	/**
	 * One planted flower, with its slot, plant type, growth age from 0 to 3, current problem and
	 * the timer that creates the next problem or makes it harvestable.
	 */
	class Flower{
		SpineObject spine;
		SpineObject ding;
		boolean flowerEvolving;
		
		int type, slot, skin;
		
		//Age*
		int age;
		
		//Bug info*
		float bugX;
		float bugVel, bugDeg, spd = 10;
		int bugFrame;
		float bugFrameT;
		
		//Problems
		int problem = NONE;
		int problemsTreated;
		float problemT;
		int problemType;
		float problemAlpha;
		boolean problemTreated;
		boolean readyForHarvest;
		
		final int SNAIL = 0;
		final int FLIES = 1;
		final int MOSS = 2;
		
		/**
		 * Treatments needed to advance from each age, indexed by age 0 to 2: one cure leaves age
		 * 0, then 3, then 5.
		 */
		int[] PROBLEMS_TO_TREAT = {1, 3, 5};
		
		float posX, posY;
		
		/**
		 * When the level-up animation fires its "ding" event, the plant swaps to the skeleton for
		 * its new age, so ages 1, 2 and 3 use small, middle and big.
		 */
		SpineListener dingListener = new SpineListener(){
			public void onEvent(String event) {
				if(event.equals("ding")){
					flowerEvolving = false;
					spine = new SpineObject(g, flowerData[type][age - 1], posX, posY, "idle", 0.5f, Integer.toString(skin));
				}
			}
		};
		
		/**
		 * A type of -1 picks a random plant from 0 to 7; inGarden true also rolls a skin, attaches
		 * skeletons and gives the new flower its first problem.
		 */
		Flower(int type, int slot, boolean inGarden){
			// Sets bugVel to spd; bugDeg is overwritten with a random angle on the next line.
			bugVel = bugDeg = spd;
			bugDeg = MathUtils.random(360);
			
			this.slot = slot;
			
			if(type == -1){
				this.type = MathUtils.random(7);
			} else {
				this.type = type;
			}
			
			setPosition();
			
			if(inGarden){
				skin = MathUtils.random(1);
				loadSpine(true);
				createProblem();
			}
		}
		
		/**
		 * Restores saved state after construction with inGarden false, so the saved problem is not
		 * replaced by a random one.
		 */
		void setData(int age, int skin, float problemT, int problem, int problemType, float problemAlpha, boolean harvest, int problemsTreated){
			this.age = age;
			this.skin = skin;
			this.problem = problem;
			this.problemType = problemType;
			this.problemT = problemT;
			this.problemAlpha = problemAlpha;
			this.problemsTreated = problemsTreated;
			
			readyForHarvest = harvest;
		}
		
		/**
		 * Picks a problem from 1 to 3, matching a tool index, and a visual variant 0 to 2 (snail,
		 * flies, moss), and restarts the timer.
		 */
		void createProblem(){
			problemAlpha = 1;
			problemT = 0;
			problem = MathUtils.random(1, 3);
			problemType = MathUtils.random(2);
		}
		
		/**
		 * The timer runs only while there is no problem; after two hours a younger flower gets a
		 * new problem, and a flower at age 3 becomes harvestable instead.
		 */
		void incrementTimer(float increment){
			if(problem == NONE) problemT += increment;
			if(problemT >= TWO_HOURS){
				if(age < 3){
					createProblem();
				} else {
					readyForHarvest = true;
				}
			}
		}
		
		/**
		 * After a cure, fades the problem over 0.5 s, then clears it and counts the treatment,
		 * possibly levelling up.
		 */
		void update(){
			if(problemTreated){
				problemAlpha -= delta * 2;
				
				if(problemAlpha <= 0){
					problem = NONE;
					problemTreated = false;
					problemsTreated++;
					
					// If the room has been open under a second or a transition is running, the
					// count is kept, and the level-up is retried when the next cure finishes.
					if(problemsTreated >= PROBLEMS_TO_TREAT[age] && insideGardenT > 1 && !g.appTransition.started()){
						if(age < 3){
							age++;
							flowerEvolving = true;
							problemsTreated = 0;
							g.stats.addExperience(50);
							ding.setAnimation("lvl_up", false);
							g.playSound(a.garden_lvlS, 1);
						}
					}
				}
			}
		}
		
		/**
		 * Centres the flower horizontally in its slot, 58 px above the slot's bottom edge.
		 */
		private void setPosition(){
			this.posX = flowerSlot[slot].x + flowerSlot[slot].width/2f;
			this.posY = flowerSlot[slot].y + 58;
		}
		
		/**
		 * Attaches or drops the plant and ding skeletons; attaching needs the assets from
		 * updateAssets.
		 */
		void loadSpine(boolean load){
			if(load){
				// Age 0 draws a seedling texture, but its skeleton still uses the small data,
				// index 0.
				int ageToLoad = Math.max(0, age-1);
				spine = new SpineObject(g, flowerData[type][ageToLoad], posX, posY, "idle", 0.5f, Integer.toString(skin));
				ding = new SpineObject(g, dingData, posX, posY + 10, null, 0, null);
				ding.setListener(dingListener);
				flowerEvolving = false;
			} else {
				spine = null;
				ding = null;
			}
		}
		
		/**
		 * Only flags the cure; update does the fade and the counting.
		 */
		public void treatedProblem() {
			problemTreated = true;
		}

		/**
		 * Draws the plant, any running ding animation, then the problem visuals and the problem or
		 * harvest badge.
		 */
		void draw(){
			// The seedling stays visible through the first level-up until the ding event swaps in
			// the small skeleton.
			if(age == 0 || (flowerEvolving && age == 1)){
				m.drawTexture(flowerSeedlingR, posX, posY + 6, false, false, 1, 0);
			} else {
				spine.render(delta);
			}
			
			if(ding.active()) ding.render(delta);
			
			// Problem visuals use problemAlpha, so they fade out together after a cure.
			b.setColor(1,1,1, MathUtils.clamp(problemAlpha, 0, 1));
			
			//Infestation
			if(problem == SPRAY) renderInfestation();
			// Problems 1 to 3 use badges notifR[0] to notifR[2]; notifR[3] is the harvest badge
			// and notifR[4] is the empty-garden hint.
			if(problem > 0) m.drawTexture(notifR[problem - 1], posX + 44, posY + 45, 0.5f, 0);
			b.setColor(Color.WHITE);
			if(readyForHarvest) m.drawTexture(notifR[3], posX + 44, posY + 45, 0.5f, 0);
		}
		
		/**
		 * Animates and draws the bugs for the spray problem, choosing snail, flies or moss from
		 * problemType.
		 */
		private void renderInfestation(){
			bugFrameT += delta;
			
			// Two-frame animation, switching every 0.25 s for the snail and every 0.2 s otherwise.
			if(bugFrameT > ((problemType == SNAIL) ? 0.25f : 0.2f)){
				bugFrameT = 0;
				bugFrame += 1;
				
				if(bugFrame > 1) bugFrame = 0;
			}
			
			// In the flies case the angle advances 120 degrees per second, and the second fly uses
			// angle multipliers of -0.4 and -0.6 so it traces a different loop.
			switch(problemType){
			case FLIES:
				bugDeg += ((problemType == SNAIL) ? 20 : 120) * delta;
				b.draw(a.flyR[bugFrame], posX - 10 + MathUtils.cosDeg(bugDeg) * 15, posY + 5 + MathUtils.sinDeg(bugDeg) * 10);
				b.draw(a.flyR[bugFrame], posX - 5 + MathUtils.cosDeg(bugDeg * -0.4f) * 15, posY + 10 + MathUtils.sinDeg(bugDeg * -0.6f) * 10);
				break;
			case SNAIL:
				// The snail patrols from -20 to +20 px at spd px per second and is flipped while
				// moving right.
				bugX += bugVel * delta;
				if(bugX > 20){
					bugVel = -spd;
				} else if(bugX < -20){
					bugVel = spd;
				}
				
				m.drawTexture(snailR[bugFrame], posX + bugX, posY + 3, (bugVel > 0), false, 1,0);
				break;
			case MOSS:
				b.draw(mossR, posX - 27, posY - 6);
				break;
			}
		}
	}
	
	/**
	 * Linear search that returns the first flower in the slot, or null when the slot is empty.
	 */
	Flower getFlowerAt(int slot){
		for(Flower f : flowers){
			if(f.slot == slot) return f;
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		debug.getProjectionMatrix().setToOrtho2D(0f, 0f, 480, 800);
		debug.updateMatrices();
		
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		
		debug.setColor(Color.GREEN.r, Color.GREEN.g, Color.GREEN.b, 0.2f);
		for(int i = 0; i < 9; i++){
			debug.rect(flowerSlot[i].x, flowerSlot[i].y, flowerSlot[i].width, flowerSlot[i].height);
		}
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.5f);
		for(int i = 0; i < 9; i++){
			debug.rect(flowerTreatmentBounds[i].x, flowerTreatmentBounds[i].y, flowerTreatmentBounds[i].width, flowerTreatmentBounds[i].height);
		}
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.3f);
		for(int i = 0; i < toolBounds.length; i++){
			debug.rect(toolBounds[i].x, toolBounds[i].y, toolBounds[i].width, toolBounds[i].height);
		}
		
		debug.setColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, 0.9f);
		for(int i = 1; i < 4; i++) debug.circle(toolDot[i].x, toolDot[i].y, 5);
		
		debug.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Reads flowerSize entries under indexed keys and then sorts them into draw order; skeletons
	 * are attached later in updateAssets.
	 */
	public void loadData() {
		for(int i = 0; i < prefs.getInteger("flowerSize"); i++){
			int type = prefs.getInteger("flowerType" + i);
			int slot = prefs.getInteger("flowerSlot" + i);
			
			int age = prefs.getInteger("flowerAge" + i);
			boolean harvest = prefs.getBoolean("flowerHarvest" + i);
			int problem = prefs.getInteger("flowerProblem" + i);
			int problemType = prefs.getInteger("flowerProblemType" + i);
			int problemsTreated = prefs.getInteger("flowerTreatments" + i);
			float problemAlpha = prefs.getFloat("flowerAlpha" + i);
			float problemT = prefs.getFloat("flowerProblemT" + i);
			int skin = prefs.getInteger("flowerSkin" + i);
			
			Flower f = new Flower(type, slot, false);
			f.setData(age, skin, problemT, problem, problemType, problemAlpha, harvest, problemsTreated);
			flowers.add(f);
		}
		
		sortFlowerDrawOrder();
	}

	/**
	 * Writes the same indexed keys that loadData reads; entries past flowers.size from an earlier,
	 * larger save are left in place but ignored, because loading stops at flowerSize.
	 */
	public void saveData() {
		prefs.putInteger("flowerSize", flowers.size);
		
		for(int i = 0; i < flowers.size; i++){
			Flower f = flowers.get(i);
			
			prefs.putInteger("flowerAge" + i, f.age);
			prefs.putInteger("flowerType" + i, f.type);
			prefs.putInteger("flowerSlot" + i, f.slot);
			prefs.putInteger("flowerProblem" + i, f.problem);
			prefs.putInteger("flowerProblemType" + i, f.problemType);
			prefs.putFloat("flowerAlpha" + i, f.problemAlpha);
			prefs.putFloat("flowerProblemT" + i, f.problemT);
			prefs.putInteger("flowerSkin" + i, f.skin);
			prefs.putInteger("flowerTreatments" + i, f.problemsTreated);
			prefs.putBoolean("flowerHarvest" + i, f.readyForHarvest);
		}
	}
}
