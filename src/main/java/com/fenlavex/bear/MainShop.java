/*
 * Runs a shop overlay for the current room where the player browses, previews, buys and equips
 * items in four categories. toggle reads the room, rebuilds the item order and opens or closes the
 * overlay by tweening one shared value that scales, spins and slides the drawn elements. update
 * handles touch and back-key input only while the shop is active and no open or close tween is
 * running. Arrow presses step through items sorted by required level, then price, and preview each
 * one on MainRoom. Purchases take coins and record the unlock in one Storage per room.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Storage;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.shop.Level;
import com.fenlavex.utils.shop.Prices;

import java.util.Comparator;

public class MainShop extends BaseClass {
	public boolean active;
	/**
	 * True while the open or close tween runs; input and further toggle calls are ignored until
	 * its completion callback clears it.
	 */
	public boolean tweenActive;
	boolean justTouched;
	float delta, x, y;
	Tweenable tween = new Tweenable(), lockTween = new Tweenable(), coinTween = new Tweenable();
	public Storage[] storage = new Storage[3];
	int currentCategory = FLOOR;
	TextureRegion[] categoryTextures;
	/**
	 * currentIndex is a position in sortedItemArray, while currentItem is the index into the
	 * Prices and Level tables that getItemFromOrder maps it to.
	 */
	int currentItem, currentIndex, level, price, room;
	boolean unlocked, equipped, lowLevel, scaleTweenActive;
	Rectangle purchaseBounds = new Rectangle(133, 24, 214, 53);
	static float ARROW_GAP = 155;
	/**
	 * Both arrows sit level with the middle of the purchase button, at y 24 + 53 / 2 = 50.5, and
	 * at x 240 - 155 = 85 and 240 + 155 = 395.
	 */
	Circle leftArrow = new Circle(240 - ARROW_GAP, purchaseBounds.y
			+ purchaseBounds.height / 2, 50);
	Circle rightArrow = new Circle(240 + ARROW_GAP, purchaseBounds.y
			+ purchaseBounds.height / 2, 50);
	/**
	 * Each room lists four button centres, in the order WALL, FLOOR, LEFT, RIGHT, because
	 * categoryBounds[i] is compared against currentCategory by index.
	 */
	Vector2[] KITCHEN_BOUNDS = { new Vector2(210, 603), new Vector2(90, 202),
			new Vector2(87, 481), new Vector2(407, 498) };
	Vector2[] BATHROOM_BOUNDS = { new Vector2(333, 525), new Vector2(352, 170),
			new Vector2(169, 499), new Vector2(433, 375) };
	Vector2[] BEDROOM_BOUNDS = { new Vector2(220, 604), new Vector2(96, 177),
			new Vector2(72, 436), new Vector2(276, 348) };
	/**
	 * Indexed by room, the same index used for storage and the price tables.
	 */
	Vector2[][] SHOP_BOUNDS = { KITCHEN_BOUNDS, BATHROOM_BOUNDS, BEDROOM_BOUNDS };
	Circle[] categoryBounds = { (new Circle()), (new Circle()), (new Circle()), (new Circle()) };
	Circle exitBounds = new Circle(440, 667, 50);
	Sort sorter = new Sort();
	static final int WALL = 0, FLOOR = 1, LEFT = 2, RIGHT = 3;
	MainRoom mainRoom;
	/**
	 * Pairs an item's table index with its sort key.
	 */
	class Item {
		int value, index;

		Item(int index, int value) {
			this.index = index;
			this.value = value;
		}
	}

	Array<Item> sortedItemArray = new Array<Item>();

	public MainShop(Game game) {
		super(game);
		storage[MainRoom.KITCHEN] = new Storage(game, "kitchen");
		storage[MainRoom.BATHROOM] = new Storage(game, "bathroom");
		storage[MainRoom.BEDROOM] = new Storage(game, "bedroom");
		mainRoom = game.mainRoom;
	}

	private void leave() {
		toggle();
		mainRoom.restoreOriginal(currentCategory);
	}

	public void update(float delta) {
		this.delta = delta;
		justTouched = m.justTouched;
		x = m.x;
		y = m.y;
		if (Gdx.input.isKeyPressed(Keys.BACK)) {
			// The back key acts only when backInputT is below zero, then sets it to 0.5, so a held
			// key does not repeat leave until the timer drops below zero again.
			if (g.backInputT < 0) {
				g.backInputT = 0.5F;
				if (active && !tweenActive) {
					leave();
				}
			}
		}
		if (justTouched) {
			if (active && !tweenActive) {
				// Check if return button pressed
				if (exitBounds.contains(x, y)) {
					leave();
				}
				// Check if category buttons pressed
				for (int i = 0; i < categoryBounds.length; i++) {
					// Skipping the already selected category avoids restoring and re-saving the
					// same original.
					if (categoryBounds[i].contains(x, y) && currentCategory != i) {
						g.playSound(a.menuButtonS);
						changeCategory(i);
					}
				}
				// Check if arrow or purchase buttons pressed
				if (rightArrow.contains(x, y)) {
					g.playSound(a.menuButton1S);
					changeItem(1);
				} else if (leftArrow.contains(x, y)) {
					g.playSound(a.menuButton1S);
					changeItem(-1);
				} else if (purchaseBounds.contains(x, y)) {
					equipItem();
				}
			}
		}
	}

	private void changeCategory(int cat) {
		// The old category's original is restored before switching, so a preview in that category
		// does not stay on the room.
		mainRoom.restoreOriginal(currentCategory);
		currentCategory = cat;
		createSortedItemArray();
		mainRoom.setOriginal(currentCategory);
		updateCurrentItem();
	}

	int getOrderFromItem(int itemIndex) {
		// Linear search that returns -1 when no item has that index.
		for (int i = 0; i < sortedItemArray.size; i++) {
			Item item = sortedItemArray.get(i);
			if (item.index == itemIndex) {
				return i;
			}
		}
		return -1;
	}

	int getItemFromOrder(int order) {
		// Returns the index at the given position, or -1 when the position is past the end.
		for (int i = 0; i < sortedItemArray.size; i++) {
			Item item = sortedItemArray.get(i);
			if (i == order) {
				return item.index;
			}
		}
		return -1;
	}

	private void createSortedItemArray() {
		sortedItemArray.clear();
		for (int i = 0; i < Prices.MAIN_ROOM[room][currentCategory].length; i++) {
			// The level is weighted by 100000, so for prices under 100000 it decides the order
			// first. For example, level 1 at price 90000 gives 190000 and sorts before level 2 at
			// price 500, which gives 200500.
			sortedItemArray.add(new Item(i, Prices.MAIN_ROOM[room][currentCategory][i]
					+ Level.MAIN_ROOM[room][currentCategory][i] * 100000));
		}
		sortItemArray();
	}

	void sortItemArray() {
		sorter.sort(sortedItemArray, new Comparator<Item>() {
			@Override
			public int compare(Item lhs, Item rhs) {
				// Ascending order by the combined key.
				return lhs.value - rhs.value;
			}
		});
	}

	public void saveData() {
		for (int i = 0; i < 3; i++) {
			storage[i].save();
		}
	}

	private void equipItem() {
		// This is the same as unlocked || unlockedItem(), so a purchase is tried only for a locked
		// item. After a successful buy, the item becomes the category's original and so stays when
		// the shop closes.
		if ((!unlocked && unlockedItem()) || unlocked) {
			mainRoom.setOriginal(currentCategory);
			updateCurrentItem();
		}
	}

	private boolean unlockedItem() {
		boolean bought = false;
		// The level check comes before the coin check, so a too-low level shakes the lock icon
		// even when the player could afford the item.
		if (lowLevel) {
			scaleReq(lockTween);
		} else if (g.coins < price) {
			scaleReq(coinTween);
		} else {
			g.coins -= price;
			g.playSound(a.purchaseS);
			storage[room].unlock(currentCategory, currentItem);
			bought = true;
		}
		return bought;
	}

	private void scaleReq(Tweenable tween) {
		// The flag stops overlapping presses from stacking tweens. The value rises to 1 over 0.25
		// s and yoyos with three repeats, and the callback clears the flag.
		if (!scaleTweenActive) {
			scaleTweenActive = true;
			Tween.to(tween, 0, 0.25F).ease(TweenEquations.easeInOutCubic).target(1)
					.repeatYoyo(3, 0).setCallback(new TweenCallback() {
						@Override
						public void onEvent(int arg0, BaseTween<?> arg1) {
							scaleTweenActive = false;
						}
					}).start(m.tweenManager);
		}
	}

	void updateCurrentItem() {
		currentItem = getItemFromOrder(currentIndex);
		price = Prices.MAIN_ROOM[room][currentCategory][currentItem];
		level = Level.MAIN_ROOM[room][currentCategory][currentItem];
		// Items with both price and level 0 are free and count as unlocked without a Storage
		// lookup.
		unlocked = (price == 0 && level == 0) ? true : storage[room].isUnlocked(currentCategory,
				currentItem);
		equipped = mainRoom.isItemEquipped(currentItem);
		lowLevel = g.stats.level < level;
	}

	void changeItem(int change) {
		// Steps one position through the sorted order, with ROOM_ASSETS[room] as the wrap length,
		// then previews the chosen item in its category slot.
		currentIndex = getModifiedValue(currentIndex + change,
				MainRoom.ROOM_ASSETS[room]);
		int item = getItemFromOrder(currentIndex);
		switch (currentCategory) {
		case WALL:
			mainRoom.setWall(item);
			break;
		case FLOOR:
			mainRoom.setFloor(item);
			break;
		case LEFT:
			mainRoom.setLeft(item);
			break;
		case RIGHT:
			mainRoom.setRight(item);
			break;
		default:
			break;
		}
		updateCurrentItem();
	}

	private int getModifiedValue(int value, int length) {
		// Wraps by only one step: with length 5, -1 becomes 4 and 5 becomes 0.
		if (value < 0) {
			value = length - 1;
		} else if (value >= length) {
			value = 0;
		}
		return value;
	}

	public void draw() {
		// Nothing is drawn once the closing tween reaches 0.
		if (tween.getValue() <= 0)
			return;
		for (int i = 0; i < categoryBounds.length; i++) {
			// Icons scale and spin with the open tween, and the selected one also adds g.iconPulse
			// to its scale.
			m.drawTexture(categoryTextures[i], categoryBounds[i].x, categoryBounds[i].y, tween
					.getValue() + (currentCategory == i ? g.iconPulse : 0),
					tween.getValue() * 360);
			if (i == currentCategory) {
				g.shopParticles.render(delta, categoryBounds[i].x, categoryBounds[i].y,
						32 * tween.getValue(), tween.getValue());
			}
		}
		// Slides the bottom bar from 120 units down up to its resting place as the tween goes from
		// 0 to 1.
		float tw = -120 + 120 * tween.getValue();
		m.drawTexture(a.shopPurchaseBkR, 240, 50 + tw);
		a.font.setColor(Color.WHITE);

		if (unlocked) {
			m.drawTexture(equipped ? a.shopEquippedR : a.shopUnequippedR,
					240, 50 + tw);
		} else {
			// The required level is shown only when the player's level is too low, but the price
			// and coin appear for every locked item.
			if (lowLevel) {
				m.drawTexture(a.shopLockedR, 184, 95 + tw);
				// At its peak the shake scales the lock to 1.3 and turns it by -28.
				m.drawTexture(a.shopLockR, 147, 99 + tw, 1 + lockTween.getValue() * 0.3F,
						lockTween.getValue() * -28);
				a.font.getData().setScale(0.35F);
				a.font.draw(b, Integer.toString(level), 138, 105 + tw, 100,
						Align.center, false);
			}
			a.font.getData().setScale(0.5F);
			a.font.draw(b, Integer.toString(price), 140, 63 + tw, 200, Align.center,
					false);
			m.drawTexture(a.shopCoinR, 335, 70 + tw,
					1 + coinTween.getValue() * 0.3F, coinTween.getValue() * 10);
		}
		m.drawTexture(a.arrowLeftR, leftArrow.x, leftArrow.y + tw);
		m.drawTexture(a.arrowRightR, rightArrow.x, rightArrow.y + tw);
		m.drawTexture(a.button_returnR, exitBounds.x, exitBounds.y,
				tween.getValue(), tween.getValue() * 360);
	}

	void setShopTextures() {
		categoryTextures = a.mainRoomShopR[room];
	}

	private void setShopBounds() {
		for (int i = 0; i < 4; i++) {
			categoryBounds[i].set(SHOP_BOUNDS[room][i].x, SHOP_BOUNDS[room][i].y, 50);
		}
	}

	private void setupShop() {
		// The room is read again on every opening, so textures, bounds and item order follow the
		// room currently shown.
		room = g.mainRoom.room;
		createSortedItemArray();
		setShopTextures();
		setShopBounds();
		mainRoom.setOriginal(currentCategory);
		updateCurrentItem();
	}

	public void toggle() {
		// Setup runs only when opening. Opening waits 0.5 s before tweening up, and closing starts
		// at once. active flips only on COMPLETE: closing toggles stats and hands input back to
		// the main room, and opening saves the current item.
		if (tweenActive)
			return;
		if (!active) {
			setupShop();
		}
		tweenActive = true;
		Tween.to(tween, 0, 0.5F).target(active ? 0 : 1).delay(active ? 0 : 0.5F)
				.ease(TweenEquations.easeInOutCubic).setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						if (type == TweenCallback.COMPLETE) {
							tweenActive = false;
							active = !active;
							if (!active) {
								g.stats.toggle();
								g.mainRoom.setInputProcessor();
							} else {
								mainRoom.saveCurrentItem(currentCategory);
							}
						}
					}
				}).start(m.tweenManager);
	}

	public void onPause() {
		// Restores the original if the game pauses with the shop open, so a previewed item does
		// not stay on the room.
		if (active) {
			mainRoom.restoreOriginal(currentCategory);
		}
	}
}
