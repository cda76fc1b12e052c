/*
 * Runs the closet screen, where the player browses clothing categories for the bear, previews
 * items, buys them with coins, shows or hides them, and recolors some of them. load switches to
 * portrait and registers the screen. update then polls the AssetManager until the atlas and color
 * spectrum are ready, and onDoneLoadingAssets builds the category's item list sorted by level and
 * price and selects the item the bear is wearing. After that, update routes touches to the
 * category icons, arrows, purchase button and color picker, while draw renders the bear, the
 * sliding price panel and the picker overlay. Browsing writes straight into the shared bear, so
 * the worn item and its visibility for the open category are kept in original and
 * originalVisibility and written back by restoreOriginal on category change, pause and dispose.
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
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Storage;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.shop.Helper;
import com.fenlavex.utils.shop.Level;
import com.fenlavex.utils.shop.Prices;

import java.util.Comparator;

public class Closet extends AppHandler {
	// clothing categories
	public static final int SHIRT = 0, HAT = 1, GLASSES = 2, PUPILS = 3, SKIN = 4, BEARD = 5;

	static final int HEIGHT = 800, WIDTH = 480;
	static final boolean PORTRAIT = true;
	// horizontal distance of the arrows from the center
	static float ARROW_GAP = 240 - 85;
	public static final int[] SLEEVES = { 0, 1, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 19, 20, 21, 23 };
	protected static final String folder = "closet";

	AssetManager manager;
	TextureAtlas atlas;
	TextureRegion iconR[] = new TextureRegion[6];
	TextureRegion backgroundR, colorPickerR, colorAimR, colorButtonR;
	ShapeRenderer debug;

	/**
	 * CPU-side copy of the color spectrum image, read one pixel at a time while the picker is
	 * dragged.
	 */
	Pixmap pixmap;
	/**
	 * colorTween slides the picker in, from 0 (hidden) to 1 (shown). priceTween shrinks and
	 * restores the panel and icons. lockTween and coinTween pulse the lock or coin when a purchase
	 * is refused.
	 */
	Tweenable colorTween = new Tweenable(), priceTween = new Tweenable(), lockTween = new Tweenable(), coinTween = new Tweenable();
	Vector2 colorPos = new Vector2();
	Helper helper;
	Storage storage;
	public Closet(Game game) {
		// Field initializers, including the categoryBounds array, run before this body, so
		// setBounds can fill the array here.
		super(game);
		helper = new Helper(game);
		manager = new AssetManager();
		debug = new ShapeRenderer();
		landscape = !PORTRAIT;
		storage = new Storage(game,folder);
		setBounds();
	}
	
	public void saveData() {
		storage.save();
	}
	
	private void setBounds() {
		// category icon buttons
		categoryBounds[GLASSES] = new Circle(65, 490, 40);
		categoryBounds[HAT] = new Circle(415, 490, 40);
		categoryBounds[SHIRT] = new Circle(65, 370, 40);
		categoryBounds[PUPILS] = new Circle(415, 370, 40);
		categoryBounds[SKIN] = new Circle(65, 250, 40);
		categoryBounds[BEARD] = new Circle(415, 250, 40);
	}

	float delta;
	boolean isTouched, justTouched, tweenActive, colorPickerActive;
	int prevColX, prevColY;
	float x, y;

	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = m.isTouched;
		justTouched = m.justTouched;
		x = m.x;
		y = m.y;

		// Until loading finishes, no input is handled, because the regions, pixmap and sorted list
		// do not exist yet.
		if (loadingAssets)
			updateAssets();
		else {
			// android back button
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
				g.backInputT = 0.5f;
				if (colorPickerActive)  {
					toggleColorPicker();
				} else {
					leave();
				}
			}
			// exit closet
			if (justTouched && exitCirc.contains(x, y))
				leave();
			// user input
			if (justTouched && !tweenActive) {
				if (!colorPickerActive) {
					// The circles do not overlap, so at most one matches, and tapping the category
					// already open does nothing.
					for (int i = 0; i < categoryBounds.length; i++) {
						if (categoryBounds[i].contains(x, y) && currentCategory != i) {
							g.playSound(a.menuButtonS);
							changeCategory(i);
						}
					}
					if (rightArrow.contains(x, y)) {
						g.playSound(a.menuButton1S);
						changeItem(1);
					} else if (leftArrow.contains(x, y)) {
						g.playSound(a.menuButton1S);
						changeItem(-1);
					} else if (purchaseBounds.contains(x, y)) {
						equipItem();
					} else if (colorable && changeColorBounds.contains(x, y)) {
						g.playSound(a.menuButton1S);
						toggleColorPicker();
					}
				} else {
					if (exitColorPickerBounds.contains(x, y)) {
						g.playSound(a.menuButton1S);
						toggleColorPicker();
					}

				}
			}
			// Samples a color while the touch is inside the picker strip (x 1..479, y 1..189) and
			// only when it lands on a new integer pixel, so holding still does not reapply the
			// color. y is flipped with 190 - y because pixmap rows run top-down. cpy is needed
			// because getColor returns the shared tmp. changeItem(0) reapplies the item so the new
			// color shows.
			if (colorPickerActive && isTouched && !tweenActive && y >= 1 && y <= 189 && x >= 1 && x <= 479 && ((int)x != prevColX || (int)y != prevColY)) {
				helper.setItemColor(currentCategory, getColor((int)x, (int)(190 - y)).cpy());
				changeItem(0);
				colorPos.set(x,y);
				prevColX = (int)x;
				prevColY = (int)y;
			}


		}
	}

	/**
	 * Row y + 41 is read, so a touch at y = 1 reads row 230, the bottom row of the 231-row region
	 * drawn at the screen bottom, and a touch at y = 189 reads row 42. The top 41 rows are never
	 * sampled. The result is the shared tmp and is overwritten by the next call.
	 */
	private Color getColor(int x, int y) {
		tmp.set(pixmap.getPixel(x, y + 41));
		System.out.println(tmp.toString());
		return tmp;
	}

	private void toggleColorPicker() {
		// Opening sends priceTween to 0 at once and colorTween to 1 after 0.5 s. Closing does the
		// reverse. Each callback tests the already flipped colorPickerActive, so only the tween
		// that ends last (at 1 s) clears tweenActive.
		if (!tweenActive) {
			tweenActive = true;
			Tween.to(colorTween, 0, 0.5f).target(colorPickerActive ? 0f : 1).delay(colorPickerActive ? 0f : 0.5f).ease(TweenEquations.easeInOutCubic).setCallback(new TweenCallback() {
				public void onEvent(int type, BaseTween<?> source) {
					if (colorPickerActive)
						tweenActive = false;
				}
			}).start(m.tweenManager);
			Tween.to(priceTween, 0, 0.5f).target(!colorPickerActive ? 0f : 1).delay(!colorPickerActive ? 0f : 0.5f).ease(TweenEquations.easeInOutCubic).setCallback(new TweenCallback() {
				public void onEvent(int type, BaseTween<?> source) {
					if (!colorPickerActive)
						tweenActive = false;
				}
			}).start(m.tweenManager);
			colorPickerActive = !colorPickerActive;
		}
	}

	private boolean unlockedItem() {
		// The level is checked first, so a too-low level pulses the lock even when coins are also
		// short. Only a successful purchase deducts coins, records the unlock in storage and
		// returns true.
		boolean unlocked = false;
		if (lowLevel)
			scaleReq(lockTween);
		else if (g.coins < price)
			scaleReq(coinTween);
		else {
			g.unlockAchievement("CgkI_bigk9MHEAIQCw");
			g.coins -= price;
			g.playSound(a.purchaseS);
			storage.unlock(currentCategory, currentSpineIndex);
			unlocked = true;
		}
		return unlocked;
	}

	private void scaleReq(Tweenable tween) {
		if (!scaleTweenActive) {
			scaleTweenActive = true;
			// Goes to 1 in 0.25 s, then yoyos three more times (back, forward, back), ending at 0
			// after 1 s. scaleTweenActive blocks overlapping pulses.
			Tween.to(tween, 0, 0.25f).ease(TweenEquations.easeInOutCubic).target(1).repeatYoyo(3, 0).setCallback(new TweenCallback() {
				public void onEvent(int type, BaseTween<?> source) {
					scaleTweenActive = false;
				}
			}).start(m.tweenManager);
		}
	}

	private void equipItem() {
		// Equivalent to unlocked || unlockedItem(). Just after a purchase, unlocked is still
		// false, so visibility is not toggled on that tap. setOriginalAndCurrentIndex then commits
		// the previewed item as the new original, so restoreOriginal keeps it.
		if ((!unlocked && unlockedItem()) || unlocked) {
			if (unlocked && setVisibility(!helper.isItemEquipped(currentCategory, original)))
				g.playSound(a.lightSwitchS);
			setOriginalAndCurrentIndex();
			updateCurrentItem();
		}
	}

	/**
	 * Sets the visibility of the item for only the current category. If the item cannot be visibility toggled (as
	 * in, it's not allowed to be taken off), this method returns false.
	 */
	private boolean setVisibility(boolean visible) {
		boolean result = true;
		switch (currentCategory) {
		case SHIRT:
			g.bear.shirtVisible = visible;
			g.bear.equipDefaultShirt();
			break;
		case HAT:
			g.bear.hatVisible = visible;
			g.bear.equipDefaultHat();
			break;
		case GLASSES:
			g.bear.glassesVisible = visible;
			g.bear.equipDefaultGlasses();
			break;
		case BEARD:
			g.bear.beardVisible = visible;
			g.bear.equipDefaultBeard();
			break;
		// Pupils and skin have no visibility flag. They return false and leave the bear unchanged,
		// so no switch sound plays.
		default:
			result = false;
			break;
		}
		return result;
	}

	int getItemOrderFromSpineIndex(int spineIndex) {
		// Linear search that returns -1 when the spine index is not in this category's list.
		for (int i = 0; i < sortedItemArray.size; i++) {
			Item item = sortedItemArray.get(i);
			if (item.spineIndex == spineIndex)
				return i;
		}
		return -1;
	}

	int getSpineIndexFromItemOrder(int itemOrder) {
		// Returns the spine index at sorted position itemOrder, or -1 if the position is out of
		// range.
		for (int i = 0; i < sortedItemArray.size; i++) {
			Item item = sortedItemArray.get(i);
			if (i == itemOrder)
				return item.spineIndex;
		}
		return -1;
	}

	void changeItem(int change) {
		// Steps currentIndex by change with wraparound, maps that sorted position to a spine index
		// and writes it into the bear. A change of 0 just reapplies the item, as after a color
		// change, a category switch or a resume.
		switch (currentCategory) {
		case SHIRT:
			currentIndex = getModifiedValue(currentIndex + change, Prices.SHIRT.length);
			g.bear.shirt = getSpineIndexFromItemOrder(currentIndex);
			g.bear.equipDefaultShirt();
			break;
		case HAT:
			currentIndex = getModifiedValue(currentIndex + change, Prices.HAT.length);
			g.bear.hat = getSpineIndexFromItemOrder(currentIndex);
			g.bear.equipDefaultHat();
			break;
		case GLASSES:
			currentIndex = getModifiedValue(currentIndex + change, Prices.GLASSES.length);
			g.bear.glasses = getSpineIndexFromItemOrder(currentIndex);
			g.bear.equipDefaultGlasses();
			break;
		case PUPILS:
			currentIndex = getModifiedValue(currentIndex + change, Prices.PUPILS.length);
			g.bear.pupils = getSpineIndexFromItemOrder(currentIndex);
			g.bear.equipDefaultPupils();
			break;
		case SKIN:
			currentIndex = getModifiedValue(currentIndex + change, Prices.SKIN.length);
			g.bear.skin = getSpineIndexFromItemOrder(currentIndex);
			g.bear.equipDefaultSkin();
			break;
		case BEARD:
			currentIndex = getModifiedValue(currentIndex + change, Prices.BEARD.length);
			g.bear.beard = getSpineIndexFromItemOrder(currentIndex);
			g.bear.equipDefaultBeard();
			break;
		default:
			break;
		}
		// Makes the previewed item visible even if the worn one was hidden. For pupils and skin
		// this has no effect.
		setVisibility(true);
		updateCurrentItem();
	}

	private int getModifiedValue(int value, int length) {
		// Wraps by only one step, which is enough for changes of -1, 0 or 1. With length 5, -1
		// becomes 4 and 5 becomes 0.
		if (value < 0)
			value = length - 1;
		else if (value >= length)
			value = 0;
		return value;
	}

	// ///////////////////////////////////////////

	Array<Item> sortedItemArray = new Array<Item>();
	int currentCategory = 0;

	class Item {
		// item number in the original list
		int spineIndex;
		// price plus 100,000 times the level.
		int value;

		Item(int spineIndex, int number) {
			this.spineIndex = spineIndex;
			value = number;
		}
	}

	private void createSortedItemArray() {
		// Example: price 500 at level 2 gives 200500, so it sorts after every level-1 item priced
		// under 100000. Items therefore group by level, then by price.
		sortedItemArray.clear();
		// create a sorted costs and an array to define the sorted values
		switch (currentCategory) {
		case SHIRT:
			for (int i = 0; i < Prices.SHIRT.length; i++) {
				sortedItemArray.add(new Item(i, Prices.SHIRT[i] + Level.SHIRT[i] * 100000));
			}
			break;
		case HAT:
			for (int i = 0; i < Prices.HAT.length; i++) {
				sortedItemArray.add(new Item(i, Prices.HAT[i] + Level.HAT[i] * 100000));
			}
			break;
		case GLASSES:
			for (int i = 0; i < Prices.GLASSES.length; i++) {
				sortedItemArray.add(new Item(i, Prices.GLASSES[i] + Level.GLASSES[i] * 100000));
			}
			break;
		case PUPILS:
			for (int i = 0; i < Prices.PUPILS.length; i++) {
				sortedItemArray.add(new Item(i, Prices.PUPILS[i] + Level.PUPILS[i] * 100000));
			}
			break;
		case SKIN:
			for (int i = 0; i < Prices.SKIN.length; i++) {
				sortedItemArray.add(new Item(i, Prices.SKIN[i] + Level.SKIN[i] * 100000));
			}
			break;
		case BEARD:
			for (int i = 0; i < Prices.BEARD.length; i++) {
				sortedItemArray.add(new Item(i, Prices.BEARD[i] + Level.BEARD[i] * 100000));
			}
			break;
		}
		sortItemArray();
	}

	Sort sorter = new Sort();

	void sortItemArray() {
		// Ascending by value, using a reusable libGDX Sort instance.
		sorter.sort(sortedItemArray, new Comparator<Item>() {
			@Override
			public int compare(Item arg0, Item arg1) {
				return arg0.value - arg1.value;
			}
		});
	}

	private void changeCategory(int cat) {
		// Order matters. restoreOriginal must run while currentCategory still names the old
		// category, and the new original must be recorded before changeItem starts previewing.
		restoreOriginal();
		currentCategory = cat;
		createSortedItemArray();
		setOriginalAndCurrentIndex();
		changeItem(0);
		updateCurrentItem();
	}

	private void setOriginalAndCurrentIndex() {
		// what is the current item
		switch (currentCategory) {
		case SHIRT:
			original = g.bear.shirt;
			originalVisibility = g.bear.shirtVisible;
			break;
		case HAT:
			original = g.bear.hat;
			originalVisibility = g.bear.hatVisible;
			break;
		case GLASSES:
			original = g.bear.glasses;
			originalVisibility = g.bear.glassesVisible;
			break;
		case PUPILS:
			original = g.bear.pupils;
			originalVisibility = true;
			break;
		case SKIN:
			original = g.bear.skin;
			originalVisibility = true;
			break;
		case BEARD:
			original = g.bear.beard;
			originalVisibility = g.bear.beardVisible;
			break;
		}
		// current index is the position of the original item in the sorted list
		currentIndex = getItemOrderFromSpineIndex(original);
	}

	/*
	 * Restore the original clothes, as if no changes were made while in the
	 * closet. This should be called when the closet is left or paused.
	 */
	private void restoreOriginal() {
		// Only acts while this screen is the active app, so pause or dispose after switching away
		// leaves the bear as it is.
		if (g.app == this) {
			switch (currentCategory) {
			case SHIRT:
				g.bear.shirt = original;
				g.bear.shirtVisible = originalVisibility;
				break;
			case HAT:
				g.bear.hat = original;
				g.bear.hatVisible = originalVisibility;
				break;
			case GLASSES:
				g.bear.glasses = original;
				g.bear.glassesVisible = originalVisibility;
				break;
			case PUPILS:
				g.bear.pupils = original;
				break;
			case SKIN : 
				g.bear.skin = original;
				break;
			case BEARD:
				g.bear.beard = original; 
				g.bear.beardVisible = originalVisibility;
				break;
			}
			g.bear.resetClothes();
		}
	}

	// variables for the current item
	boolean scaleTweenActive, unlocked, equipped, lowLevel, colorable;

	/**
	 * currentIndex is a position in sortedItemArray. currentSpineIndex is the matching raw index
	 * into the Prices and Level tables.
	 */
	int currentIndex, original, price, level, currentSpineIndex;
	boolean originalVisibility;

	void updateCurrentItem() {
		// An item priced 0 at level 0 counts as unlocked without a storage lookup. equipped
		// describes the worn original, not the previewed item, and is false if that item is
		// hidden. colorable is never set for skin or pupils.
		currentSpineIndex = getSpineIndexFromItemOrder(currentIndex);
		price = Prices.CLOTHES[currentCategory][currentSpineIndex];
		// this is the given level unlock of the current item
		level = Level.CLOTHES[currentCategory][currentSpineIndex];
		// is this item unlocked?
		unlocked = (price == 0 && level == 0) ? true : storage.isUnlocked(currentCategory, currentSpineIndex);
		// is the item equipped?
		equipped = helper.isItemEquipped(currentCategory, original);
		if (equipped && !originalVisibility)
			equipped = false;
		// is the current item locked due to level?
		lowLevel = g.stats.level >= level ? false : true;
		colorable = false;
		if (currentCategory != SKIN && currentCategory != PUPILS)
			colorable = Tools.arrayContainsValue(helper.getColoredItemsArray(currentCategory), currentSpineIndex);
	}

	// ///////////////////////////////////////////

	Rectangle purchaseBounds = new Rectangle(133, 24, 214, 53);
	/**
	 * With ARROW_GAP 155 the arrows sit at x 85 and 395, at y 50.5, level with the middle of the
	 * purchase button.
	 */
	Circle leftArrow = new Circle(240 - ARROW_GAP, purchaseBounds.y + purchaseBounds.height / 2, 50);
	Circle rightArrow = new Circle(240 + ARROW_GAP, purchaseBounds.y + purchaseBounds.height / 2, 50);
	Circle changeColorBounds = new Circle(240, 155, 40);

	Circle[] categoryBounds = new Circle[6];
	Circle exitColorPickerBounds = new Circle(457, 212, 20);

	// ///////////////////////////////////////////
	// dispose, leave

	public void onPause() {
		// Undoes any preview so the bear's real outfit is what remains.
		restoreOriginal();
	}

	public void onResume() {
		if (g.app == this) {
			// Reapplies the preview after restoreOriginal reverted it at pause.
			changeItem(0);
		}
	}

	@Override
	public void load() {
		// g.app must be this screen before loading, because restoreOriginal and onResume test it.
		g.m.setOrientation(PORTRAIT);
		g.app = this;
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load(folder + "/items.atlas", TextureAtlas.class);
		manager.load(folder + "/colorSpectrum.png", Texture.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true once every queued asset is loaded, and regions are looked up
		// only then. The picker region is the top-left 480x231 of the spectrum. The pixmap is read
		// separately from the file so its pixels can be sampled.
		if (manager.update()) {
			TextureAtlas atlas = manager.get(folder + "/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			colorAimR = atlas.findRegion("colorAim");
			colorButtonR = atlas.findRegion("colorButton");
			Tools.loadArray(atlas,iconR,"icon");
			
			colorPickerR = new TextureRegion(manager.get(folder + "/colorSpectrum.png", Texture.class), 480, 231);
			pixmap = new Pixmap(Gdx.files.internal(folder + "/colorSpectrum.png"));

			loadingAssets = false;
			onDoneLoadingAssets();
		}
	}

	private void onDoneLoadingAssets() {
		// Starts in the category held by currentCategory, which is 0 (shirt) on first load.
		// Setting priceTween to 1 shows the panel at full size immediately.
		createSortedItemArray();
		setOriginalAndCurrentIndex();
		g.bear.setShadowActive(true);
		g.bear.setSize(1);
		priceTween.setValue(1);
		changeItem(0);
		updateCurrentItem();
	}

	@Override
	public void dispose() {
		// Reverts the preview, then unloads the atlas and spectrum from the manager.
		restoreOriginal();
		manager.clear();
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	Color tmp = new Color();

	// ///////////////////////////////////////////
	@Override
	public void draw() {
		b.begin();
		// The background is drawn first without blending.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();

		// ///////////////////////////////////////////
		// bear and category icons
		// ///////////////////////////////////////////

		g.bear.draw(240, 230, delta);
		g.bear.moveEyesRandomly(delta);

		for (int i = 0; i < categoryBounds.length; i++) {
			// Scale is (1 + pulse for the selected icon) × priceTween and rotation is priceTween ×
			// 360, so icons spin and shrink away while the picker is open.
			m.drawTexture(iconR[i], categoryBounds[i].x, categoryBounds[i].y, (1 + (currentCategory == i ? g.iconPulse : 0)) * priceTween.getValue(), priceTween.getValue() * 360);
			// draw particles
			if (i == currentCategory)
				g.shopParticles.render(delta, categoryBounds[i].x, categoryBounds[i].y, 32 * priceTween.getValue(), priceTween.getValue());
		}

		// priceTween 1 gives 0 and priceTween 0 gives -120, sliding the panel and arrows 120 units
		// down.
		float tw = -120 + priceTween.getValue() * 120;
		m.drawTexture(a.shopPurchaseBkR, 240, 50 + tw);

		// ///////////////////////////////////////////
		// text, equipped / unlocked / locked

		a.font.setColor(Color.WHITE);
		if (unlocked) {
			m.drawTexture(equipped ? a.shopEquippedR : a.shopUnequippedR, 240, 50 + tw);
		} else {
			if (lowLevel) {
				m.drawTexture(a.shopLockedR, 184, 95 + tw);
				m.drawTexture(a.shopLockR, 147, 99 + tw, 1 + 0.3f * lockTween.getValue(), -28 * lockTween.getValue());
				a.font.getData().setScale(0.35f);
				a.font.draw(b, Integer.toString(level), 138, 105 + tw, 100, Align.center, false);
			}
			a.font.getData().setScale(0.5f);
			a.font.draw(b, Integer.toString(price), 140, 63 + tw, 200, Align.center, false);
			m.drawTexture(a.shopCoinR, 335, 70 + tw, 1 + 0.3f * coinTween.getValue(), 10 * coinTween.getValue());
		}
		m.drawTexture(a.arrowLeftR, leftArrow.x, leftArrow.y + tw);
		m.drawTexture(a.arrowRightR, rightArrow.x, rightArrow.y + tw);

		if (colorable)
			m.drawTexture(colorButtonR, changeColorBounds.x, changeColorBounds.y, priceTween.getValue(), priceTween.getValue() * 360);

		b.draw(a.button_exitR, exitCirc.x - a.w(a.button_exitR) / 2, exitCirc.y - a.h(a.button_exitR) / 2);

		g.drawCoins(0, 160);
		// ///////////////////////////////////////////
		// overlay
		// ///////////////////////////////////////////
		drawColorPicker();
		b.end();
	}

	Circle exitCirc = new Circle(432, 660, 40);

	private void drawColorPicker() {
		// colorTween 0 gives -240, placing the 231-tall picker fully below the screen. colorTween
		// 1 gives 0, its resting spot.
		float tw = -240 + 240 * colorTween.getValue();
		b.draw(colorPickerR, 0, tw);
		m.drawTexture(colorAimR, colorPos.x, colorPos.y + tw);
	}

	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Projects onto the 480x800 virtual size, with blending enabled for the red at alpha 0.6.
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
}
