/*
 * Runs the kitchen scene: a plate of owned food the player drags to the bear's mouth, a microphone
 * that records and plays back speech, a tappable window, and a fridge shop that opens over the
 * room. Each frame update() copies touch state from m, then scrolls the shop, handles feeding and
 * fades purchase ghosts. Opening the fridge chains two tweens: the fridge overlay first, then its
 * callback slides the shelves in, and only then is the gesture detector installed for scrolling
 * and buying. Closing runs that order in reverse, and owned food is stored in prefs as
 * "index,category,quantity" strings.
 */
package com.fenlavex.bear;

import static aurelienribon.tweenengine.TweenEquations.easeInCubic;
import static aurelienribon.tweenengine.TweenEquations.easeNone;
import static aurelienribon.tweenengine.TweenEquations.easeOutBack;
import static aurelienribon.tweenengine.TweenEquations.easeOutCirc;
import static aurelienribon.tweenengine.TweenEquations.easeOutCubic;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.VoiceListener;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.Ghost;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.VoiceRecorder;
import com.fenlavex.utils.shop.Prices;

public class Kitchen extends BaseClass {

	GestureDetector detector;
	VoiceListener voiceListener;
	VoiceRecorder voiceRecorder;

	Tweenable foodArrow = new Tweenable();
	Tweenable fridgeShopTween = new Tweenable();
	Tweenable shelfTween = new Tweenable();
	Tweenable fridgeTween = new Tweenable();
	Tweenable windowTween = new Tweenable();

	Array<Food> food = new Array<Food>();

	public DragableObject dragableFood;
	float chewDuration;
	private boolean fridgeTweening;

	public boolean fridgeOpen;
	private boolean shelvesInPlace;

	int currentFoodIndex;
	Food currentFood;

	Array<Ghost> ghosts = new Array<Ghost>();

	public static final int FRIDGE = 0, PASTRY = 1;

	Circle mouthCircle = new Circle((float) 240, (float) 287, (float) 40);
	Rectangle openFridgeBounds = new Rectangle(0, 274, 194, 302);
	Circle closeFridgeBounds = new Circle((float) 240, (float) 574, (float) 40);
	Rectangle fridgeWindowBounds = new Rectangle(93, 216, 295, 324);
	Rectangle windowBounds = new Rectangle(267, 449, 179, 179);
	Rectangle micBounds = new Rectangle(369, 247, 82, 153);
	Circle foodCircle = new Circle((float) 240, (float) 159, (float) 45);
	float arrowGap = 85;
	Circle nextFoodCircle = new Circle((float) 240 + arrowGap, (float) 167,
			(float) 35);
	Circle prevFoodCircle = new Circle((float) 240 - arrowGap, (float) 167,
			(float) 35);

	public Kitchen(Game game) {
		super(game);
		// Each callback sets the mic animation. failedToRecord asks for microphone permission, and
		// onMicPermissionGranted restarts recording once it is given. Both the failure and
		// finished paths restore the default music volume.
		voiceListener = new VoiceListener() {

			@Override
			public void startRecording() {
				mic.setAnimation("rec", true);
			}

			@Override
			public void failedToRecord() {
				communicator.requestPermissionMicrophone();
				game.bear.setIdle();
				mic.setAnimation("idle", true);
				m.MUSIC_VOLUME = Main.DEFAULT_MUSIC_VOLUME;
			}

			@Override
			public void startPlayback() {
				mic.setAnimation("play", true);
				game.bear.setAnimation("talking", false);
			}

			@Override
			public void finished() {
				m.MUSIC_VOLUME = Main.DEFAULT_MUSIC_VOLUME;
				mic.setAnimation("idle", true);
				game.bear.setIdle();
			}

		};
		voiceRecorder = new VoiceRecorder(game);
		voiceRecorder.setListener(voiceListener);
		detector = new GestureDetector(adapter);
		dragableFood = new DragableObject(game);
		dragableFood.setListener(dragFoodListener);
		fixFoodOrigin();
		mic = new SpineObject(game, a.micD, "idle");
	}

	SpineObject mic;

	public void update(float delta) {
		// Touch fields are copied once per frame so that the feeding logic, the drag listener and
		// the gesture adapter all read the same position.
		this.delta = delta;
		justTouched = m.justTouched;
		isTouched = m.isTouched;
		x = m.x;
		y = m.y;
		voiceRecorder.update(delta);

		updateSwipe();
		updateFood();
		updateGhost();
		if (Gdx.input.isKeyPressed(Keys.BACK)) {
			// backInputT is used as a shared cooldown: a held back key closes the fridge at most
			// once every 0.5 seconds.
			if (g.backInputT < 0) {
				g.backInputT = 0.5f;
				if (fridgeOpen && shelvesInPlace) {
					toggleFridge();
				}
			}
		}
		if (justTouched) {
			if (fridgeOpen && closeFridgeBounds.contains(x, y)
					&& shelvesInPlace) {
				toggleFridge();
			}
		}
	}

	void tap() {
		// Taps on the fridge door are ignored inside the bear's bounds. The other targets only
		// react while the fridge and the menu are closed.
		if (!fridgeOpen) {
			if (openFridgeBounds.contains(x, y)
					&& !Bear.BOUNDS.contains(x, y)) {
				toggleFridge();
			} else if (!g.menu.open()) {
				if (micBounds.contains(x, y)) {
					voiceRecorder.start();
				} else if (g.mainRoom.gift.bounds.contains(x, y)) {
					g.mainRoom.gift.onTap(MainRoom.KITCHEN);
				} else if (windowBounds.contains(x, y)
						&& windowTween.getValue() == 0) {
					g.startItemTween(windowTween, easeNone, 0.7f);
					g.playSound(a.knockOnGlassS);
				}
			}
		}
	}

	public void onMicPermissionGranted() {
		voiceRecorder.start();
	}

	private void updateGhost() {
		// Walking backwards lets faded ghosts be removed without skipping the next element.
		for (int i = ghosts.size - 1; i >= 0; i--) {
			Ghost ghost = ghosts.get(i);
			ghost.update(delta);
			if (ghost.alpha <= 0) {
				ghosts.removeIndex(i);
			}
		}
	}

	public boolean fridgeActive() {
		return fridgeShopTween.getValue() > 0;
	}

	private void setupFridge() {
		toggleShelves();
	}

	private void toggleShelves() {
		// The direction comes from shelvesInPlace: sliding in takes 0.6s with an overshoot, and
		// sliding out takes 0.5s with an accelerating ease. The flag flips only in the callback,
		// so it stays false until the shelves have landed. The detector is installed only after an
		// inward slide.
		Tween.to(shelfTween, 0, shelvesInPlace ? 0.5f : 0.6f).ease(shelvesInPlace ? easeInCubic : easeOutBack).target(shelvesInPlace ? 0 : 1f).setCallback(new TweenCallback() { @Override public void onEvent(int arg0, BaseTween<?> arg1) {
			shelvesInPlace = !shelvesInPlace;
			if(shelvesInPlace){
				setInputAdapter();
			}
		}}).start(m.tweenManager);
	}

	private void setInputAdapter() {
		Gdx.input.setInputProcessor(detector);
	}
	
	private void toggleFridge() {
		// fridgeTweening blocks a second toggle until the fridge tween's callback runs, so the
		// open/close flags cannot go out of step.
		if (!fridgeTweening) {
			fridgeTweening = true;
			float delay = 0f;
			if (fridgeOpen) {
				// On close the shelves leave first, and the fridge tween is delayed 0.5s to match
				// that slide. Input is set to null so nothing can be bought or scrolled mid-close.
				toggleShelves();
				Gdx.input.setInputProcessor(null);
				g.playSound(a.fridgeCloseS);
			} else {
				g.playSound(a.fridgeOpenS);
				if (g.menu.openingMenu) {
					g.menu.toggleMenu();
				}
				g.startItemTween(fridgeTween, easeOutCirc, 0.2f);
			}
			Tween.to(fridgeShopTween, 0, 0.5f)
					.target(fridgeOpen ? 0f : 1f)
					.delay(fridgeOpen ? 0.5f : delay)
					.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							fridgeTweening = false;
							// fridgeOpen flips only after the animation ends. A close hands input
							// back to the main room.
							fridgeOpen = !fridgeOpen;
							if (fridgeOpen) {
								setupFridge();
							} else {
								g.mainRoom.setInputProcessor();
							}
						}
					}).ease(easeOutCubic).start(m.tweenManager);
		}
	}

	void updateSwipe() {
		// Flings below 3.5 units per frame are dropped. The velocity decays by 7% per frame.
		if (flingVel > 3.5f || flingVel < -3.5f) {
			menuPos -= flingVel;
		}
		flingVel *= 0.93f;
		// The scroll limit is one 95-unit row for each three items beyond the nine that fit in the
		// window. For example, 15 items give ceil(6/3)*95 = 190, and 9 or fewer give 0.
		if (menuPos > MathUtils.ceil((a.fridgeFoodR.length - 9) / 3f) * 95) {
			menuPos = MathUtils.ceil((a.fridgeFoodR.length - 9) / 3f) * 95;
			flingVel = 0;
		}
		if (menuPos < 0) {
			menuPos = 0;
			flingVel = 0;
		}
	}

	private void updateFood() {
		// This picks a food automatically once stock exists, for example after loading or a first
		// purchase.
		if (currentFood == null && food.size > 0) {
			setFood(false, true);
		}
		if (chewDuration > 0) {
			chewDuration -= delta;
			// While chewing, the hunger stat rises by 0.003 every frame until chewDuration runs
			// out.
			g.stats.modifyStat(Stats.HUNGER, 0.003f);
		}
		dragableFood.update(delta, x, y, isTouched);

		if (justTouched) {
			if (foodCircle.contains(x, y) && currentFood != null) {
				dragableFood.startDraging();
				// The open-mouth animation is skipped while chewing, so a drag started mid-chew
				// does not cut the chew short.
				if(!g.bear.isAnimationActive("food_chew")){
					g.bear.setAnimation("food_open", false);
					g.bear.queueAnimation("food_idle", true);
				}
			} else if (food.size > 1) {
				if (prevFoodCircle.contains(x, y)) {
					g.playSound(a.menuButton1S);
					setFood(true, false);
				} else if (nextFoodCircle.contains(x, y)) {
					g.playSound(a.menuButton1S);
					setFood(true, true);
				}
			}
		}
	}

	DragableListener dragFoodListener = new DragableListener() {

		@Override
		public void releasedObject(float x, float y) {
			// the current touch position decides whether the food reached the mouth
			if (mouthCircle.contains(Kitchen.this.x, Kitchen.this.y)) {
				// Feeding only works while the stat is below 1. At 1 the bear refuses.
				if (g.stats.stat[Stats.HUNGER] < 1) {
					if(!g.bear.isAnimationActive("food_chew")){
						currentFood.quantity -= 1;
						// The chew time is the length of the mood-prefixed chew animation, so the
						// stat gain lasts exactly as long as the animation.
						chewDuration = g.bear.spine
								.getAnimationDuration(Bear.moodPrepend[g.bear.mood]
										+ "_food_chew");
						g.bear.setAnimation("food_chew", false);
						g.bear.queueIdle();
						g.playSound(a.eatS, 1f);
						g.unlockAchievement("YOUR_ACHIEVEMENT_ID");
						dragableFood.reset();
						if (currentFood.quantity <= 0) {
							// After removal, setFood(false,false) keeps currentFoodIndex. The
							// following item shifts into that slot, or the index wraps to 0 if the
							// removed item was last.
							food.removeValue(currentFood, true);
							currentFood = null;
							setFood(false, false);
						}
					}
				} else {
					g.bear.setAnimation("food_refuse", false);
					g.bear.queueIdle();
				}
			} else if (!g.bear.isAnimationActive("food_chew")){
				g.bear.setIdle();
			}
		}

	};

	/**
	 * Only FRIDGE-category entries are counted; this is what the shop labels show as owned.
	 */
	public int getFoodQuantity(int index) {
		for (Food f : food) {
			if (f.index == index && f.category == Kitchen.FRIDGE) {
				return f.quantity;
			}
		}
		return 0;
	}

	public void addFood(int category, int index) {
		// Entries are merged by category and index, so a duplicate purchase increments an existing
		// quantity instead of adding a row.
		for (Food f : food) {
			if (f.index == index && f.category == category) {
				f.quantity += 1;
				return;
			}
		}
		food.add(new Food(index, category, 1));
	}

	public void fixFoodOrigin() {
		dragableFood.forcePosition((float) 240, foodCircle.y);
	}

	public void setFood(boolean change, boolean next) {
		// The index changes only when change is true, and it wraps both ways. For example, with 3
		// foods, next from index 2 gives 3, which wraps to 0; previous from 0 gives -1, which
		// wraps to 2.
		if (currentFood == null || change) {
			if (food.size > 0) {
				if (change) {
					currentFoodIndex += next ? 1 : -1;
				}
				if (currentFoodIndex < 0) {
					currentFoodIndex = food.size - 1;
				} else if (currentFoodIndex >= food.size) {
					currentFoodIndex = 0;
				}
				currentFood = food.get(currentFoodIndex);
			}
		}
	}

	public void draw(float tw, TextureRegion wall, TextureRegion floor,
			TextureRegion leftTexture, int windowAlt) {
		// Blending is off while the opaque floor and wall are drawn and is turned back on before
		// the sprites.
		b.disableBlending();
		b.draw(floor, tw, 0);
		b.draw(wall, tw, 380);
		b.enableBlending();
		mic.setPosition(410 + tw, 250);
		mic.render(delta);

		// fridgeTween shrinks the left texture by up to 20%, scaled from its bottom centre.
		b.draw(leftTexture, -40 + tw, 270, a.w(leftTexture) / 2f, 0,
				a.w(leftTexture), a.h(leftTexture), 1 - fridgeTween.getValue()
						* 0.2f, 1 - fridgeTween.getValue() * 0.2f, 0);
		// windowTween enlarges the window by up to 15%. sin(v*720°) swings it through two full
		// oscillations as v goes from 0 to 1.
		m.drawTexture(a.kitchenRightR[windowAlt], 360 + tw, 530,
				1 + windowTween.getValue() * 0.15f,
				MathUtils.sinDeg(windowTween.getValue() * 360 * 2));
	}

	void drawFood(float tw) {
		m.drawTexture(a.plateR, 240 + tw, 160);
		if (currentFood != null) {
			TextureRegion txt = a.foodR[currentFood.category][currentFood.index];
			b.draw(txt, dragableFood.getX() - a.w(txt) / 2f + tw,
					dragableFood.getY(), a.w(txt) / 2f, 0f, a.w(txt),
					a.h(txt), 1f, 1f, 0f);
			// The count is shown only for stacks above one, and only while the food rests on the
			// plate.
			if (currentFood.quantity > 1 && dragableFood.atOrigin()) {
				a.font.getData().setScale(0.4f);
				a.font.setColor(Color.WHITE);
				a.font.draw(b,
						Integer.toString(currentFood.quantity), dragableFood.getX()
								+ 10 + tw, dragableFood.getY() + 15);
			}
			if (food.size > 1) {
				m.drawTexture(a.arrowLeftR, prevFoodCircle.x + tw,
						prevFoodCircle.y, 0.8f, 0);
				m.drawTexture(a.arrowRightR, nextFoodCircle.x + tw,
						nextFoodCircle.y, 0.8f, 0);
			}
		}
	}

	public void saveData() {
		prefs.putInteger("foodSize", food.size);
		for (int i = 0; i < food.size; i++) {
			Food f = food.get(i);
			prefs.putString("food" + i, Integer.toString(f.index) + ","
					+ Integer.toString(f.category) + ","
					+ Integer.toString(f.quantity));
		}
	}

	public void loadData() {
		// Each entry is read back in saved order. Food's constructor clamps category and index, so
		// stored values outside the texture tables land on the last valid entry.
		for (int i = 0; i < prefs.getInteger("foodSize"); i++) {
			String[] sArr = prefs.getString("food" + i).split(",");
			int index = Integer.parseInt(sArr[0]);
			int category = Integer.parseInt(sArr[1]);
			int quantity = Integer.parseInt(sArr[2]);
			food.add(new Food(index, category, quantity));
		}
	}

	public void drawInFront(float tw) {
		g.mainRoom.gift.draw(MainRoom.KITCHEN, tw);
		drawFood(tw);
	}

	float menuPos;
	float flingVel;

	public void drawFridge() {
		// Nothing is drawn while the fridge is fully closed. The overlay's alpha and the fridge's
		// scale both follow the tween.
		if (fridgeShopTween.getValue() <= 0) {
			return;
		}
		m.drawOverlay(Colors.OVERLAY_BLUE, fridgeShopTween.getValue() * 0.8f);
		m.drawTexture(a.fridgeR,
				80 + 160 * fridgeShopTween.getValue(), 420 - 40
						* fridgeShopTween.getValue(), fridgeShopTween.getValue(), 0f);

		// The batch is flushed before scissoring starts, so earlier draws are not clipped. It is
		// flushed again before scissoring stops, so the shelf draws are clipped to the fridge
		// window in screen pixels.
		b.flush();
		Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glScissor((int) (fridgeWindowBounds.x * Tools.Sx),
				(int) (fridgeWindowBounds.y * Tools.Sy),
				(int) (fridgeWindowBounds.width * Tools.Sx),
				(int) (fridgeWindowBounds.height * Tools.Sy));

		// As shelfTween goes from 0 to 1, shelves and price tags slide in from 310 units left and
		// food from 310 units right, meeting at offset 0.
		float leftTw = -310 + 310 * shelfTween.getValue();
		float rightTw = 310 - 310 * shelfTween.getValue();

		a.font.getData().setScale(0.3f);
		a.font.setColor(Color.WHITE);
		for (int i = 0; i < a.fridgeFoodR.length; i++) {
			// Items are laid out three per row, 105 units apart horizontally and 95 units apart
			// vertically, shifted up by the scroll position.
			if (i % 3 == 0) {
				m.drawTexture(a.fridgeShelfR, 240 + leftTw, 465
						- MathUtils.floor(i / 3) * 95 + menuPos);
			}
			b.draw(a.fridgeFoodR[i], 135 + (i % 3) * 105
					- a.w(a.fridgeFoodR[i]) / 2f + rightTw, 465
					- MathUtils.floor(i / 3) * 95 + menuPos);
			m.drawTexture(a.fridgePriceR, 135 + 4 + (i % 3) * 105
					+ leftTw, 448 - MathUtils.floor(i / 3) * 95 + menuPos);
			a.font.draw(b,
					Integer.toString(Prices.FOOD[i]), 135 - 99 + (i % 3) * 105 + rightTw,
					454.5f - MathUtils.floor(i / 3) * 95 + menuPos, 200,
					Align.center, false);
			a.font.getData().setScale(0.35f);
		}
		for (Ghost ghost : ghosts) {
			ghost.draw(rightTw, 0f);
		}

		for (int i = 0; i < a.fridgeFoodR.length; i++) {
			int quantity = getFoodQuantity(i);
			if (quantity > 0) {
				a.font.draw(b,
						Integer.toString(quantity), 135 + 22 - 99 + (i % 3) * 105 + leftTw,
						455 + 29 - MathUtils.floor(i / 3) * 95 + menuPos, 200,
						Align.center, false);
			}
		}
		b.flush();
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
	}

	protected void buyFood(int index) {
		int price = Prices.FOOD[index];
		// A purchase that cannot be paid for is ignored silently. A paid one adds stock and spawns
		// a fading ghost at the item's on-screen slot.
		if (g.coins >= price) {
			g.playSound(a.purchaseS);
			g.coins -= price;
			addFood(Kitchen.FRIDGE, index);
			ghosts.add(new Ghost(g, (135 + (index % 3) * 105), (465
					- MathUtils.floor(index / 3) * 95 + menuPos),
					a.fridgeFoodR[index]));
		}
	}

	protected boolean canSwipeFridge() {
		// Scrolling and buying need the shelves fully in place and the touch inside the fridge
		// window.
		return shelvesInPlace && fridgeWindowBounds.contains(x, y);
	}

	GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter() {
		@Override
		public boolean pan(float x, float y, float deltaX, float deltaY) {
			if (canSwipeFridge()) {
				// Pan distances are divided by Tools.Sy to convert screen pixels to scene units.
				menuPos -= deltaY / Tools.Sy;
			}
			return false;
		}

		@Override
		public boolean fling(float velocityX, float velocityY, int button) {
			if (canSwipeFridge()) {
				flingVel = velocityY / 35f / Tools.Sy;
			}
			return false;
		}

		@Override
		public boolean touchDown(float x, float y, int pointer, int button) {
			if (canSwipeFridge()) {
				flingVel = 0;
			}
			return false;
		}

		@Override
		public boolean tap(float x, float y, int count, int button) {
			if (canSwipeFridge()) {
				// The touch is mapped to a shelf cell. For example, x=200, y=400 and menuPos=0
				// give column floor(107/98.3)=1 and row floor(128/95)=1, so index 4. The bounds
				// check rejects touches outside the item list.
				int column = MathUtils
						.floor((Kitchen.this.x - 93) / 98.3f);
				int row = MathUtils
						.floor((800 - Kitchen.this.y - 272 + menuPos) / 95f);
				int index = column + row * 3;
				if (index >= 0 && index < a.fridgeFoodR.length) {
					buyFood(index);
				}
			}
			return false;
		}
	};

	class Food {

		int category;
		int index;
		int quantity;

		Food(int id, int cat, int qty) {
			// The category is clamped first, because its texture row limits the valid index range.
			// For example, with two categories, cat 5 becomes 1.
			category = MathUtils.clamp(cat, 0, a.foodR.length - 1);
			index = MathUtils.clamp(id, 0, a.foodR[category].length - 1);
			quantity = qty;
		}

	}
}
