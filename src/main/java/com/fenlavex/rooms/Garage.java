/*
 * Runs the garage screen, where the player previews and buys cars, terrains and three upgrade
 * tracks with coins, and saves the choices under keys prefixed by save_prep. Each frame, update
 * first copies touch state from m. While the atlas is loading, update only polls the AssetManager;
 * after that it hit-tests taps against fixed circles and rectangles. A purchase prompt is driven
 * by promptTween: 0 means hidden and PROMPT_DST means fully open. Opening the prompt sets
 * promptCategory, coinCost and sometimes terrainToUnlock, which unlockItem and drawPromptPurchase
 * then read. draw renders the scene and lays the prompt overlay over it.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

public class Garage extends AppHandler {

	static final String save_prep = "garage_";
	/**
	 * HEIGHT works out to 800 * 0.6 = 480, giving a landscape 800x480 space used by the overlay
	 * and debug projection.
	 */
	static final int WIDTH = 800, HEIGHT = (int)(WIDTH * .6f);
	static final boolean PORTRAIT = false;
	public static final int CARS_MADE = 6;
	/**
	 * The arrows sit this far either side of x 400, so they are centred at 245 and 555.
	 */
	static float ARROW_GAP = 155 + 0;
	
	/**
	 * The category codes 0 to 4 are all distinct, so promptCategory alone tells unlockItem and
	 * drawPromptPurchase what is being bought.
	 */
	final static int TERRAIN = 1;
	final static int CAR = 0;
	
	final static int UPGRADE_ENGINE = 2;
	final static int UPGRADE_SUSPENSION = 4;
	final static int UPGRADE_WHEELS = 3;
	
	/**
	 * The prompt is open when the tween reaches this value; drawPromptPurchase subtracts it, so
	 * the panel is offset by 0 when open and by -530 when closed.
	 */
	final static float PROMPT_DST = 530;
	final static float PROMPT_OFFSET_Y = -150;
	final static float PROMPT_OFFSET_X = 160;
	
	TextureAtlas atlas;
	TextureRegion promptTireR, promptEngineR, promptSuspensionR;
	TextureRegion equippedR, padlockR, playR;
	TextureRegion lampR, backgroundR, upgEngineR, upgTireR, upgSuspensionR;
	TextureRegion[] wheelR = new TextureRegion[CARS_MADE];
	TextureRegion[] carR = new TextureRegion[CARS_MADE];
	TextureRegion[] landscapeR = new TextureRegion[4];
	TextureRegion promptR;
	float delta, lampDeg, x, y;
	int terrainToUnlock, coinCost, promptCategory;
	
	/**
	 * Each upgrade level indexes upgradeCost and ranges from 0 to 8, where 8 means maxed out.
	 */
	public int terrain, car, levelEngine, levelSuspension, levelWheels;
	int previewCar;
	
	// Unlock state, the first terrain and car are always unlocked
	boolean[] terrainUnlocked = new boolean[] {
			true,
			false,
			false,
			false };

	/**
	 * Indexed by car number in step with carR and carCost.
	 */
	boolean[] carUnlocked = new boolean[] {
			true,
			false,
			false,
			false,
			false,
			false };

	// Costs in coins
	int[] carCost = new int[] { 0, 5000, 7500, 12500, 15000, 20000 };
	/**
	 * Index 0 costs nothing because the first terrain starts unlocked.
	 */
	int[] terrainCost = new int[] { 0,  3000, 5000, 7000, 10000 };
	
	/**
	 * Eight tiers; when a level equals the array length, no further prompt is offered.
	 */
	int[] upgradeCost = new int[] { 200, 500, 1000, 1500, 2500,  4000, 6000, 9000 };
	
	// Touch bounds
	Circle exitCirc = new Circle(752, 383, 40);
	Circle upEngineCirc = new Circle(610, 256, 45);
	Circle upWheelsCirc = new Circle(555, 134, 45);
	Circle upSuspensionCirc = new Circle(240, 169, 45);
	Circle playCirc = new Circle(747, 50, 50);
	Rectangle[] terrainRect = new Rectangle[4];
	Rectangle purchaseBounds = new Rectangle(293, 24, 214, 53);
	/**
	 * Both arrows are vertically centred on the purchase bar: 24 + 53 / 2 = 50.5.
	 */
	Circle leftArrow = new Circle(400 - ARROW_GAP, purchaseBounds.y + purchaseBounds.height / 2, 50);
	Circle rightArrow = new Circle(400 + ARROW_GAP, purchaseBounds.y + purchaseBounds.height / 2, 50);
	Circle promptDeclineCirc = new Circle(541, 348, 45);
	Circle promptCoinsCirc = new Circle(396, 86, 50);
	
	boolean isTouched, justTouched;
	
	ParticleEffect smoke;
	ShapeRenderer renderer;
	Tweenable promptTween;
	ShapeRenderer debug;
	
	AssetManager manager;
	
	public Garage(Game game) {
		super(game);
		
		// Smoke
		smoke = new ParticleEffect();
		smoke.load(Gdx.files.internal("particles/garageSmoke"), Gdx.files.internal("particles"));
		
		// Terrain selection bounds
		terrainRect[0] = new Rectangle(0, 262, 78, 75);
		terrainRect[1] = new Rectangle(0, 173, 78, 75);
		terrainRect[2] = new Rectangle(0, 91, 78, 75);
		terrainRect[3] = new Rectangle(0, 5, 78, 75);
		
		renderer = new ShapeRenderer();
		promptTween = new Tweenable();
		
		debug = new ShapeRenderer();
		
		manager = new AssetManager();
		
		landscape = true;
		loadData();
	}

	void loadData() {
		// libGDX Preferences return 0 for a missing key, so a fresh save starts with car 0 and
		// terrain 0 and all upgrade levels at 0.
		previewCar = car = prefs.getInteger(save_prep + "car");
		terrain = prefs.getInteger(save_prep + "terrain");
		levelEngine = prefs.getInteger(save_prep + "levelEngine");
		levelWheels = prefs.getInteger(save_prep + "levelWheels");
		levelSuspension = prefs.getInteger(save_prep + "levelSuspension");
		
		// Starts at 1 so index 0 keeps its initial true, whatever is stored.
		for (int i = 1; i < CARS_MADE; i++)
			carUnlocked[i] = prefs.getBoolean(save_prep + "carUnlocked" + i);
		
		for (int i = 1; i < 4; i++)
			terrainUnlocked[i] = prefs.getBoolean(save_prep + "terrainUnlocked" + i);
	}
	
	public void saveData() {
		prefs.putInteger(save_prep + "car", car);
		prefs.putInteger(save_prep + "terrain", terrain);
		prefs.putInteger(save_prep + "levelEngine", levelEngine);
		prefs.putInteger(save_prep + "levelWheels", levelWheels);
		prefs.putInteger(save_prep + "levelSuspension", levelSuspension);
		
		for (int i = 0; i < CARS_MADE; i++)
			prefs.putBoolean(save_prep + "carUnlocked" + i, carUnlocked[i]);
		
		for (int i = 0; i < 4; i++)
			prefs.putBoolean(save_prep + "terrainUnlocked" + i, terrainUnlocked[i]);
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = m.isTouched; 
		justTouched = m.justTouched;
		x = m.xLand;
		y = m.yLand;
		
		if (loadingAssets) {
			updateAssets();
		} else {
			// Prompt buttons respond only when the tween has fully arrived, not during the slide.
			if (justTouched && promptTween.getValue() == PROMPT_DST) {
				// With too few coins, the tap on the coins button does nothing and the prompt
				// stays open.
				if (promptCoinsCirc.contains(x, y) && g.coins >= coinCost) {
					g.coins -= coinCost;
					unlockItem();
					
					
					g.playSound(a.purchaseS);
					
					// Car and terrain prompts close after a purchase; upgrade prompts stay open so
					// the next tier can be bought, and unlockItem closes them at the maximum.
					if (promptCategory == CAR || promptCategory == TERRAIN)
						togglePromptPurchase();
					
				} else if (promptDeclineCirc.contains(x, y)) {
					togglePromptPurchase();
				}
			}
			
			// backInputT acts as a 0.5 second debounce, so a held BACK key does not fire every
			// frame; BACK first closes an open prompt before it leaves the screen.
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
				g.backInputT = 0.5f; 
				if (promptTween.getValue() == PROMPT_DST) {
					togglePromptPurchase();
				} else {
					leave();
				}
			}
			
			// Any visible prompt, even one mid-animation, blocks taps on the garage itself.
			if (!justTouched || promptPurchase()) return; 
			
			if (exitCirc.contains(x, y)) {
				leave();
			} else if (leftArrow.contains(x, y)) {
				// Wraps around, so stepping left from car 0 shows car 5.
				previewCar--;
				if (previewCar < 0)
					previewCar = carR.length - 1;
			} else if (rightArrow.contains(x, y)) {
				previewCar++;
				if (previewCar >= carR.length)
					previewCar = 0;
			} else if (purchaseBounds.contains(x, y)) {
				// Tapping the bar equips an owned car; for a locked car it opens the prompt with
				// that car's price.
				if (carUnlocked[previewCar]) {
					car = previewCar;
				} else {
					promptCategory = CAR;
					coinCost = carCost[previewCar];
					togglePromptPurchase();
				}
			} else if (playCirc.contains(x, y)) {
				g.appTransition.start(Game.APP_TO_APP);
				g.appToLoad = g.appLoader.hillClimb;
				g.appLoader.hillClimb.setGarageExit();
			} else if (upEngineCirc.contains(x, y)) {
				// The guard keeps a maxed level from indexing past the end of upgradeCost.
				if (levelEngine < upgradeCost.length) {
					coinCost = upgradeCost[levelEngine];
					promptCategory = UPGRADE_ENGINE;
					togglePromptPurchase();
				}
			} else if (upWheelsCirc.contains(x, y)) {
				if (levelWheels < upgradeCost.length) {
					coinCost = upgradeCost[levelWheels];
					promptCategory = UPGRADE_WHEELS;
					togglePromptPurchase();
				}
			} else if (upSuspensionCirc.contains(x, y)) {
				if (levelSuspension < upgradeCost.length) {
					coinCost = upgradeCost[levelSuspension];
					promptCategory = UPGRADE_SUSPENSION;
					togglePromptPurchase();
				}
			}
			
			// Runs after the button chain, and break stops the scan at the first rectangle hit.
			for (int i = 0; i < 4; i++) {
				if (terrainRect[i].contains(x, y)) {
					if (terrainUnlocked[i]) {
						terrain = i;
					} else {
						terrainToUnlock = i;
						coinCost = terrainCost[i];
						promptCategory = TERRAIN;
						togglePromptPurchase();
					}
					break;
				}
			}
		}
	}

	/**
	 * The caller has already deducted coinCost; this only applies the purchase for the current
	 * promptCategory.
	 */
	private void unlockItem(){
		switch (promptCategory){
		case CAR:
			car = previewCar;
			carUnlocked[car] = true;
			break;
		case TERRAIN:
			terrain = terrainToUnlock;
			terrainUnlocked[terrain] = true;
			break;
		case UPGRADE_ENGINE:
			levelEngine++;
			// At the maximum the prompt closes. Otherwise coinCost moves to the next tier's price,
			// so the still-open prompt shows it. For example, buying level 0 at 200 moves the
			// price to 500.
			if (levelEngine == upgradeCost.length) {
				togglePromptPurchase();
			} else {
				g.unlockAchievement("CgkI_bigk9MHEAIQDA");
				coinCost = upgradeCost[levelEngine];
			}
			break;
		case UPGRADE_WHEELS:
			levelWheels++;
			if (levelWheels == upgradeCost.length) {
				togglePromptPurchase();
			} else {
				g.unlockAchievement("CgkI_bigk9MHEAIQDA");
				coinCost = upgradeCost[levelWheels];
			}
			break;
		case UPGRADE_SUSPENSION:
			levelSuspension++;
			if (levelSuspension == upgradeCost.length) {
				togglePromptPurchase();
			} else {
				g.unlockAchievement("CgkI_bigk9MHEAIQDA");
				coinCost = upgradeCost[levelSuspension];
			}
			break;
		}
	}
	
	@Override
	public void load() {
		g.m.setOrientation(PORTRAIT);
		g.app = this;
		
		loadAssets();
	}

	/**
	 * Setting loadingAssets makes update poll the manager instead of handling input.
	 */
	private void loadAssets(){
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("garage/items.atlas", TextureAtlas.class);
	}
	
	private void updateAssets(){
		loadingProgress = manager.getProgress();
		// manager.update returns true once every queued asset is loaded, so regions are looked up
		// exactly once, and only then does normal input begin.
		if (manager.update()){
			TextureAtlas atlas = manager.get("garage/items.atlas", TextureAtlas.class);
			upgEngineR = atlas.findRegion("engine");
			upgTireR = atlas.findRegion("tire");
			upgSuspensionR = atlas.findRegion("suspension");
			equippedR = atlas.findRegion("equipped");
			backgroundR = atlas.findRegion("background");
			lampR = atlas.findRegion("lamp");
			padlockR = atlas.findRegion("padlock");
			playR = atlas.findRegion("play");
			promptR = atlas.findRegion("prompt");
			promptEngineR = atlas.findRegion("promptEngine");
			promptTireR = atlas.findRegion("promptTire");
			promptSuspensionR = atlas.findRegion("promptSuspension");
			
			Tools.loadArray(atlas, carR, "car");
			Tools.loadArray(atlas, landscapeR, "landscape");
			Tools.loadArray(atlas, wheelR, "wheel");
			loadingAssets = false;
		}
	}
	
	@Override
	public void dispose() {
		// clear unloads the atlas; a later load queues it again.
		manager.clear();
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	@Override
	public void draw() {
		b.begin();
		// The background is drawn with blending off because it covers the whole screen.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		
		smoke.setPosition(600, 395);
		smoke.draw(b, delta);
		
		// The phase advances 40 degrees per second, and the rotation of cos * 10 swings the lamp
		// between -10 and +10 degrees about its top centre.
		lampDeg += delta * 40;
		b.draw(lampR, 100, 280, a.w(lampR) / 2, a.h(lampR), a.w(lampR), a.h(lampR), 1, 1, MathUtils.cosDeg(lampDeg) * 10);
		
		g.bear.lookAt(x, y);
		g.bear.setSize(.8f);
		// Per-car positions for the drawn figure, indexed by previewCar, so each array needs
		// CARS_MADE entries.
		g.bear.draw(new float[]{ 365, 365, 355, 345, 380, 395 }[previewCar],
				new float[]{ 210, 210, 245, 245, 230, 215 }[previewCar], delta);
		// Per-car wheel adjustments, added to the base wheel positions at x 306 and 484.
		float[] wheelOffsetX = { 0, 0, -17, -18, -3, 7 };
		float[] wheelOffsetY = { 0, 0, 0, 0, 0, -6 };
		b.draw(carR[previewCar], 400 - a.w(carR[previewCar]) / 2, 150);
		float wheelY = 106;
		b.draw(wheelR[previewCar], 306 + wheelOffsetX[previewCar] - a.w(wheelR[previewCar]) / 2, wheelY + wheelOffsetY[previewCar]);
		b.draw(wheelR[previewCar], 484 + wheelOffsetX[previewCar] - a.w(wheelR[previewCar]) / 2, wheelY + wheelOffsetY[previewCar]);
		
		m.drawTexture(a.shopPurchaseBkR, 400, 50);
		
		// A locked car shows its price; an unlocked one shows whether it is the equipped car.
		if (!carUnlocked[previewCar]) {
			a.font.getData().setScale(.5f);
			a.font.setColor(Color.WHITE);
			a.font.draw(b, Integer.toString(carCost[previewCar]), 0, 63, WIDTH, Align.center, false);
			
			m.drawTexture(a.shopCoinR, 495, 70);
		} else {
			m.drawTexture(car == previewCar ? a.shopEquippedR : a.shopUnequippedR, 400, 50);
		}
		
		m.drawTexture(a.arrowLeftR, leftArrow.x, leftArrow.y);
		m.drawTexture(a.arrowRightR, rightArrow.x, rightArrow.y);
		
		// Rows are 85 apart; a locked terrain gets a padlock, and the equipped one gets the
		// equipped mark.
		for (int i = 0; i < landscapeR.length; i++) {
			m.drawTexture(landscapeR[i], 40.5f, 296.5f - i * 85);
			
			TextureRegion modeR = null;
			if (terrainUnlocked[i]) {
				if (i == terrain)
					modeR = equippedR;
			} else {
				modeR = padlockR;
			}
			
			if (modeR != null)
				m.drawTexture(modeR, 65, 325 - i * 85, .75f, 0);
		}
		
		m.drawTexture(playR, 748, 50);
		
		drawUpgradeLevel(611, 252, levelEngine);
		m.drawTexture(upgEngineR, 611, 254);
		
		drawUpgradeLevel(557, 132, levelWheels);
		m.drawTexture(upgTireR, 557, 134);
		
		drawUpgradeLevel(242, 166, levelSuspension);
		m.drawTexture(upgSuspensionR, 242, 168);
		
		b.draw(a.button_exitR, exitCirc.x - a.w(a.button_exitR) / 2, exitCirc.y - a.h(a.button_exitR) / 2);
		
		drawPromptPurchase();
		
		g.drawCoins(0, -105);
		
		b.end();
	}
	
	/**
	 * The batch is ended before the ShapeRenderer runs and restarted afterwards, so callers must
	 * call this between b.begin and b.end.
	 */
	void drawUpgradeLevel(float x, float y, int level) {
		b.end();
		
		renderer.setProjectionMatrix(b.getProjectionMatrix());
		renderer.begin(ShapeType.Filled);
		renderer.setColor(.6f, 0.20392157f, 1, 1);
		// The ring starts at 90 degrees and sweeps clockwise by level / 8 of a turn; level 2 gives
		// -90 degrees, a quarter ring.
		renderer.arc(x, y, 37, 90, -360 * ((float) level / upgradeCost.length), 20);
		renderer.end();
		
		b.begin();
	}
	
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, .6f);
		
		debug.begin(ShapeType.Filled);
		
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * The current state chooses the direction: a visible prompt slides to 0 with easeInBack, and a
	 * hidden one slides to PROMPT_DST with easeOutBack, both over 0.6 seconds.
	 */
	private void togglePromptPurchase() {
		g.playSound(a.swoshS, 1);
		
		boolean active = promptPurchase();
		Tween.to(promptTween, 0, 0.6f).target(active ? 0 : PROMPT_DST)
			.ease(active ? TweenEquations.easeInBack : TweenEquations.easeOutBack).start(m.tweenManager);
	}
	
	/**
	 * Any value above zero counts, so this stays true while the prompt is closing.
	 */
	private boolean promptPurchase() {
		return promptTween.getValue() > 0;
	}
	
	private void drawPromptPurchase() {
		if (promptPurchase()) {
			// The offset goes from -530 when closed to 0 when open, sliding every prompt element
			// together vertically.
			float tween = promptTween.getValue() - PROMPT_DST;
			
			// The dimming overlay fades from alpha 0 up to 0.5 as the prompt opens.
			b.setColor(1, 1, 1, .5f * (promptTween.getValue() / PROMPT_DST));
			b.draw(a.blackR, 0, 0, WIDTH, HEIGHT);
			b.setColor(Color.WHITE);
			
			m.drawTexture(promptR, 400, 200 + tween, false, false, 1, 0);
			
			a.font.getData().setScale(0.4f);
			a.font.setColor(Color.WHITE);
			// The price line sits at y 306 - 150 = 156 when the prompt is fully open.
			a.font.draw(b, Integer.toString(coinCost), 0, 306 + tween + PROMPT_OFFSET_Y, WIDTH, Align.center, false);
			
			float[] wheelOffsetX = { 0, 0, -17, -18, -3, 7 };
			// These differ from the garage view's offsets and are halved below to match the
			// half-scale car.
			float[] wheelOffsetY = { 0, 0, -28, -28, -35, -27 };
			switch (promptCategory) {
			case CAR:
				m.drawTexture(carR[previewCar], 400, 260 + tween, false, false, .5f, 0);
				
				m.drawTexture(wheelR[previewCar], 405 + wheelOffsetX[previewCar] * .5f - a.w(wheelR[previewCar]) / 2, 230 + wheelOffsetY[previewCar] * .5f + tween, false, false, .5f, 0);
				m.drawTexture(wheelR[previewCar], 494 + wheelOffsetX[previewCar] * .5f - a.w(wheelR[previewCar]) / 2, 230 + wheelOffsetY[previewCar] * .5f + tween, false, false, .5f, 0);
				
				break;
			case TERRAIN:
				m.drawTexture(landscapeR[terrainToUnlock], 400, 252 + tween, false, false, 1.3f, 0);
				break;
				
			case UPGRADE_ENGINE:
				m.drawTexture(promptEngineR, 400, 260 + tween);
				a.font.getData().setScale(0.35f);
				// Shows the level that would be bought, one above the current level.
				a.font.draw(b, "Engine " + (levelEngine + 1), 0, 212 + tween, WIDTH, Align.center, false);
				break;
			case UPGRADE_WHEELS:
				m.drawTexture(promptTireR, 400, 260 + tween);
				a.font.getData().setScale(0.35f);
				a.font.draw(b, "Wheels " + (levelWheels + 1), 0, 212 + tween, WIDTH, Align.center, false);
				break;
			case UPGRADE_SUSPENSION:
				m.drawTexture(promptSuspensionR, 400, 260 + tween);
				a.font.getData().setScale(0.35f);
				a.font.draw(b, "Suspension " + (levelSuspension + 1), 0, 212 + tween, WIDTH, Align.center, false);
				break;
			}
		}
	}
}
