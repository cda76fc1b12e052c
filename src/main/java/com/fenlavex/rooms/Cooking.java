/*
 * Runs a cooking mini-game screen in which the player drags ingredients from a priced 4x2 shelf
 * into a basket, and each drop updates every recipe's progress until one recipe's ingredients
 * match the basket. update() copies the touch state into shared fields once per frame, and the
 * inner Ingredient and Recipe classes read those fields; it then handles dragging, recipe paging,
 * buying and starting the machine, while draw() renders the same state. Buying deducts coins and
 * tweens the shop sideways; when that tween ends, every ingredient is sent toward the machine and
 * fades out. Assets load asynchronously, and update() does nothing else until loading finishes.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.MainRoom;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;

public class Cooking extends AppHandler {
	// View
	static final int HEIGHT = 800, WIDTH = 480;
	static final boolean PORTRAIT = true;
	// Ingredient
	static final int MILK = 0, EGG = 1, BREAD = 2, CHOCOLATE = 3, BUTTER = 4, FLOUR = 5, SUGAR = 6, COLOR = 7;
	/**
	 * Indexed by the ingredient constants above, so CHOCOLATE (3) costs 20.
	 */
	static final int[] PRICES = { 10, 15, 20, 20, 15, 10, 10, 20 };
	// Pasteries
	public static final int PASTRIES = 10;
	/**
	 * draw() raises the pastry 50 units per second from here and fades it out between y=570 and
	 * y=600, which takes about 2.2 seconds in total.
	 */
	static final float VISUAL_PASTRY_ORIG_Y = 490;
	protected static final String folder = "cooking";

	// Assets
	TextureRegion wallR, basketR, buyR, basketBkR, resetR, priceR;
	TextureRegion registerR;
	TextureRegion[] ingredientR = new TextureRegion[8];
	TextureRegion backgroundR;
	Sound cooking_completeS, cooking_grindS, cooking_placeS;

	// Properties
	float delta, x, y;
	float buttonDeg;
	boolean isTouched, justTouched;
	/**
	 * Count of visible recipes, recomputed by getRecipeStatus(); paging arrows appear only when it
	 * is above 2.
	 */
	int possibleRecipes;
	/**
	 * Set by machineCallback when the buy tween ends; it switches both input and drawing from the
	 * shop to the machine.
	 */
	boolean machineReady;
	int cost;
	/**
	 * Indices into recipes for the two pages of the recipe book; changeRecipes() and
	 * updateRecipeBook() try to keep them distinct.
	 */
	int rightRecipe = 1, leftRecipe;
	/**
	 * -1 means no pastry is floating; the restart button needs it back at -1.
	 */
	int visualPastry = -1;
	float visualPastryY = VISUAL_PASTRY_ORIG_Y;
	/**
	 * The last complete recipe in list order, or null; the buy button works only when it is
	 * non-null and coins cover cost.
	 */
	Recipe recipeComplete;
	boolean startedMachine, completedRecipe;
	float restartAlpha;

	// Collisions
	Rectangle basketRect = new Rectangle(13, 201, 257, 152);
	Circle exitCirc = new Circle(450, 670, 30);
	Rectangle[] ingredientBound = new Rectangle[8];
	Array<Ingredient> ingredients = new Array<Ingredient>();
	Circle buyCirc = new Circle(418, 250, 35);
	Circle resetCirc = new Circle(339, 250, 35);
	Circle nextCirc = new Circle(460, 152, 30);
	Circle prevCirc = new Circle(20, 150, 30);
	Circle startMachineCirc = new Circle(116, 545, 45);
	Circle restartCirc = new Circle(298, 359, 50);

	// Recipes
	Array<Recipe> recipes = new Array<Recipe>();

	// Machine
	SpineListener spineListener = new SpineListener() {
		public void onEvent(String event) {
			// "spawn" makes draw() start floating the bought recipe's pastry; "finish_start" plays
			// the completion sound.
			if (event.equals("spawn")) {
				visualPastry = recipeComplete.pastry;
				g.unlockAchievement("CgkI_bigk9MHEAIQBA");
			} else if (event.equals("finish_start")) {
				g.playSound(cooking_completeS, 1f);
			}
		}
	};
	SkeletonData machineD;
	SpineObject machine;

	TweenCallback machineCallback = new TweenCallback() {
		// Runs when the 1.5-second buy tween reaches 480. It retargets every remaining ingredient
		// to (300,359), and machineReady then lets Ingredient.update() fade each one once it
		// arrives.
		public void onEvent(int type, BaseTween<?> source) {
			for (int i = 0; i < ingredients.size; i++) {
				ingredients.get(i).dragable.setReturnSpeed(300);
				ingredients.get(i).dragable.setOrig(300, 359);
			}
			machineReady = true;
		}
	};

	// Extra
	AssetManager manager = new AssetManager();
	Transition transition;
	SpineObject hand;
	Tweenable machineTween;
	ShapeRenderer debug;

	public Cooking(Game game) {
		super(game);
		landscape = !PORTRAIT;
		// Shelf cells are numbered row by row, k = i*4 + j, so ingredient 5 (FLOUR) is row 1,
		// column 1, with its rectangle at (125, 398).
		int k = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				ingredientBound[k] = new Rectangle(5 + j * 120, 523 - i * 125, 110, 120);
				k++;
			}
		}
		transition = new Transition(game);
		transition.setListener(new TransitionListener() {
			public void transitionDone(int reference) {
				// The restart button starts this transition, so the whole screen is reset when it
				// finishes.
				reset();
			}
		});
		hand = new SpineObject(game, a.tutorialD);
		hand.setAnimation("push", true);
		hand.setSize(.6f);
		hand.setPosition(138, 549);
		machineTween = new Tweenable();
		debug = new ShapeRenderer();

		// Arguments are the pastry index and then the ingredient constants; a repeated constant
		// such as SUGAR, SUGAR needs two separate items of that kind.
		recipes.add(new Recipe(6, MILK, BUTTER, EGG));
		recipes.add(new Recipe(0, CHOCOLATE, FLOUR, SUGAR));
		recipes.add(new Recipe(4, CHOCOLATE, MILK, SUGAR));

		recipes.add(new Recipe(8, CHOCOLATE, BUTTER, EGG, BREAD));
		recipes.add(new Recipe(2, FLOUR, BUTTER, SUGAR));
		recipes.add(new Recipe(3, COLOR, BUTTER, SUGAR));
		recipes.add(new Recipe(1, COLOR, MILK, BUTTER));
		recipes.add(new Recipe(5, COLOR, MILK, EGG));
		recipes.add(new Recipe(7, COLOR, SUGAR, SUGAR));
		recipes.add(new Recipe(9, COLOR, BREAD, BUTTER, MILK));

	}

	/**
	 * Dereferences machine, so it relies on updateAssets() having created it.
	 */
	protected void reset() {
		resetShopping();
		machineTween.setValue(0);
		visualPastryY = VISUAL_PASTRY_ORIG_Y;
		visualPastry = -1;
		machine.setAnimation("idle", true);
		restartAlpha = 0;
		startedMachine = false;
		completedRecipe = false;
		recipeComplete = null;
		machineReady = false;
	}

	/**
	 * Clears all ingredients, shows every recipe again, restores pages 0 and 1, and recomputes
	 * status, so recipeComplete becomes null.
	 */
	private void resetShopping() {
		ingredients.clear();
		cost = 0;
		leftRecipe = 0;
		rightRecipe = 1;
		for (Recipe r : recipes)
			r.reset();
		getRecipeStatus();
	}

	@Override
	public void load() {
		g.m.setOrientation(PORTRAIT);
		g.app = this;
		loadAssets();
		getRecipeStatus();
		// If the machine was started on an earlier visit, the shop is shown fresh.
		if (startedMachine)
			reset();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load(folder + "/items.atlas", TextureAtlas.class);
		manager.load(folder + "/animation/skeleton.atlas", TextureAtlas.class);
		// The path depends on the kitchen wall index; updateAssets() must build the same path to
		// fetch the texture.
		manager.load("main_room/kitchen_wall/wall" + g.mainRoom.interior[MainRoom.KITCHEN][MainRoom.WALL] + ".png", Texture.class);
		manager.load(folder + "/cooking_complete.mp3", Sound.class);
		manager.load(folder + "/cooking_grind.mp3", Sound.class);
		manager.load(folder + "/cooking_place.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update() returns true only once every queued asset has loaded; until then only
		// loadingProgress changes.
		if (manager.update()) {
			TextureAtlas atlas = manager.get(folder + "/items.atlas", TextureAtlas.class);
			wallR = new TextureRegion(manager.get("main_room/kitchen_wall/wall" + g.mainRoom.interior[MainRoom.KITCHEN][MainRoom.WALL] + ".png", Texture.class), 480, 420);
			basketR = atlas.findRegion("basket");
			basketBkR = atlas.findRegion("basketBk");
			buyR = atlas.findRegion("buy");
			priceR = atlas.findRegion("price");
			registerR = atlas.findRegion("register");
			resetR = atlas.findRegion("reset");
			backgroundR = atlas.findRegion("background");
			Tools.loadArray(atlas, ingredientR, "ingredient");

			TextureAtlas animationA = manager.get(folder + "/animation/skeleton.atlas", TextureAtlas.class);
			machineD = a.createSkeletonData(animationA, folder + "/animation", 1);
			machine = new SpineObject(g, machineD);
			machine.setAnimation("idle", true);
			// Starts off-screen to the right; draw() shifts it left by up to 480, to x=240.
			machine.setPosition(720, 150);
			machine.setListener(spineListener);

			cooking_completeS = manager.get(folder + "/cooking_complete.mp3", Sound.class);
			cooking_grindS = manager.get(folder + "/cooking_grind.mp3", Sound.class);
			cooking_placeS = manager.get(folder + "/cooking_place.mp3", Sound.class);
			loadingAssets = false;
		}
	}

	@Override
	public void dispose() {
		manager.clear();
		cooking_completeS.dispose();
		cooking_grindS.dispose();
		cooking_placeS.dispose();
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void update(float delta) {
		// Input is copied once per frame so that Ingredient.update() and the drag listeners all
		// see the same coordinates.
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		if (loadingAssets) {
			updateAssets();
		} else {

			transition.update(delta);

			// The loop walks backwards so that removeIndex() does not skip the element after a
			// removed one.
			for (int i = ingredients.size - 1; i >= 0; i--) {
				Ingredient in = ingredients.get(i);
				in.update();
				if (in.alpha <= 0) {
					ingredients.removeIndex(i);
				}
			}

			if (!completedRecipe) {
				// A tap inside a shelf cell spawns one ingredient under the finger, already being
				// dragged; the break stops a second spawn. After a purchase no new ingredients can
				// be spawned.
				for (int i = 0; i < 8; i++) {
					if (justTouched) {
						if (ingredientBound[i].contains(x, y)) {
							ingredients.add(new Ingredient(x, y, i));
							break;
						}
					}
				}
			}

			// Controls
			if (Gdx.input.isKeyPressed(Keys.BACK)) {
				// Leaves only while backInputT is negative, then sets it to 0.5 so a held key does
				// not call leave() on every frame.
				if (g.backInputT < 0) {
					g.backInputT = 0.5f;
					leave();
				}
			}
			if (justTouched) {
				if (exitCirc.contains(x, y)) {
					leave();
				}

				// Shop buttons respond only before a purchase; afterwards taps reach only the
				// machine-start branch.
				if (!machineReady && !completedRecipe) {
					if (resetCirc.contains(x, y)) {
						resetShopping();
					}

					else if (recipeComplete != null && buyCirc.contains(x, y) && g.coins >= cost) {
						// The machineTween value goes from 0 to 480 over 1.5 seconds and slides
						// the scene. completedRecipe blocks shop input at once, and
						// scatterIngredients() parks the items along the top.
						g.coins -= cost;
						g.playSound(a.purchaseS);
						Tween.to(machineTween, 0, 1.5f).target(480).setCallback(machineCallback).ease(TweenEquations.easeInOutQuart).start(m.tweenManager);
						completedRecipe = true;
						scatterIngredients();
					}

					else if (nextCirc.contains(x, y)) {
						changeRecipes(true);
					}

					else if (prevCirc.contains(x, y)) {
						changeRecipes(false);
					}

				}

				else {
					// The machine starts only after every ingredient has faded out and been
					// removed, and only once per round.
					if ((ingredients.size == 0) && startMachineCirc.contains(x, y) && !startedMachine) {
						startedMachine = true;
						g.playSound(cooking_grindS, 1f);
						g.mainRoom.kitchen.addFood(1, recipeComplete.pastry);
						g.mainRoom.kitchen.setFood(false, false);
						// "finish" is queued after "active"; its events trigger the spawn and the
						// completion sound.
						machine.setAnimation("active", false);
						machine.addAnimation("finish", false);
					}
				}

				// Uses the same condition that draw() uses to show the restart button, so a tap is
				// accepted only after the animation ends and the pastry has floated away.
				if (startedMachine && !machine.active() && visualPastry == -1) {
					if (restartCirc.contains(x, y)) {
						transition.start(0);
					}
				}
			}
		}
	}

	/**
	 * Spreads the items evenly across the 480-wide screen. With three items dst=160, giving
	 * targets x=80, 240 and 400 at y=570; with no items the loop body never runs.
	 */
	private void scatterIngredients() {
		int len = ingredients.size;
		float dst = 480f / len;
		for (int i = 0; i < len; i++) {
			ingredients.get(i).dragable.setReturnSpeed(350);
			ingredients.get(i).dragable.setOrig(dst / 2 + (dst * i), 570);
		}
	}

	@Override
	public void draw() {
		b.begin();

		// The wall is drawn opaque, so blending is switched off for it alone.
		b.disableBlending();
		b.draw(wallR, 0, 380);

		b.enableBlending();
		b.draw(backgroundR, 0, 0);

		float yOffset = -30;
		recipes.get(leftRecipe).draw(false);
		recipes.get(rightRecipe).draw(true);
		if (possibleRecipes > 2) {
			m.drawTexture(a.arrowLeftR, prevCirc.x, prevCirc.y, .8f, 0);
			m.drawTexture(a.arrowRightR, nextCirc.x, nextCirc.y, .8f, 0);
		}

		// A negative offset: every shop element moves left as the machine slides in from x=720.
		float tween = -machineTween.getValue();

		if (visualPastry > -1) {
			visualPastryY += 50 * delta;
			// At y=585 the alpha is (600-585)/30 = 0.5.
			b.setColor(1, 1, 1, MathUtils.clamp((600 - visualPastryY) / 30, 0, 1));
			m.drawTexture(a.pastryR[visualPastry], 293, visualPastryY);
			b.setColor(Color.WHITE);
			// Returning to -1 also satisfies the restart-button condition.
			if (visualPastryY >= 600)
				visualPastry = -1;
		}

		machine.setY(220);
		machine.setX(720 + tween);
		machine.render(delta);

		if (!machineReady) {
			drawIngredients(tween, yOffset);
			b.draw(registerR, 280 + tween, 217 + yOffset);

			a.font.setColor(Color.WHITE);
			a.font.getData().setScale(.55f);
			// The cost is centered within a 200-wide box.
			a.font.draw(b, Integer.toString(cost), 280 + tween, 341, 200, 1, false);

			buttonDeg += 280 * delta;
			// The scale swings between 0.90 and 1.04. getRecipeStatus() resets buttonDeg, so the
			// pulse restarts whenever the basket changes.
			float btnPulse = ((MathUtils.sinDeg(buttonDeg) * .07f) + .97f);
			if ((recipeComplete != null) && g.coins >= cost) {
				b.setColor(1, 1, 1, 1);
				m.drawTexture(buyR, 420 + tween, 277 + yOffset, false, false, btnPulse, 0);
			} else {
				b.setColor(1, 1, 1, .3f);
				m.drawTexture(buyR, 420 + tween, 277 + yOffset, false, false, 1, 0);
			}
			b.setColor(Color.WHITE);

			// Reset pulses when no recipe is still visible, because the basket can then complete
			// nothing.
			if (possibleRecipes == 0)
				m.drawTexture(resetR, 340 + tween, 277 + yOffset, false, false, btnPulse, 0);
			else
				m.drawTexture(resetR, 340 + tween, 277 + yOffset, false, false, 1, 0);

			// Order is basket back, items already in the basket, basket front, then loose items,
			// so basket items appear inside it.
			b.draw(basketBkR, 5 + tween, 355 + yOffset);
			for (Ingredient i : ingredients) {
				if (i.inBasket)
					i.draw();
			}
			b.draw(basketR, 0 + tween, 212 + yOffset);

			for (Ingredient i : ingredients) {
				if (!i.inBasket)
					i.draw();
			}
		} else {
			if (!startedMachine) {
				// Shows the tutorial hand once the machine is ready and all ingredients have gone.
				if (machineReady && (ingredients.size == 0)) {
					if (!startedMachine)
						hand.render(delta);
				}
			}
			for (Ingredient i : ingredients)
				i.draw();
		}

		g.drawCoins(-2, 168);

		b.draw(a.button_exitR, exitCirc.x - (a.w(a.button_exitR) / 2), exitCirc.y - (a.h(a.button_exitR) / 2));

		if (startedMachine && !machine.active() && visualPastry == -1) {
			// The restart button fades in over half a second.
			restartAlpha += delta * 2;
			b.setColor(1, 1, 1, MathUtils.clamp(restartAlpha, 0, 1));
			m.drawTexture(a.button_restartR, restartCirc.x, restartCirc.y, false, false, 1.1f, 0);
			b.setColor(Color.WHITE);
		}

		b.end();
		transition.draw();
	}

	/**
	 * Uses the same k layout as ingredientBound, shifted by tween.
	 */
	private void drawIngredients(float tween, float yOffset) {
		a.font.setColor(Color.WHITE);
		a.font.getData().setScale(.5f);

		// Ingredients
		int k = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				b.draw(ingredientR[k], 57 + j * 120 - (a.w(ingredientR[k])) / 2 + tween, 595 - i * 125 + yOffset);
				b.draw(priceR, 8 + j * 120 + tween, 545 - i * 125 + yOffset);
				a.font.draw(b, Integer.toString(PRICES[k]), 0 + j * 120 + tween, 580 - i * 125 + yOffset, 120, 1, false);
				k++;
			}
		}
	}

	@SuppressWarnings("unused")
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, .6f);
		debug.begin(ShapeType.Filled);
		for (int i = 0; i < 8; i++) {
			debug.rect(ingredientBound[i].x, ingredientBound[i].y, ingredientBound[i].width, ingredientBound[i].height);
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * If several recipes are complete, the last one in list order wins.
	 */
	void getRecipeStatus() {
		recipeComplete = null;
		possibleRecipes = 0;
		buttonDeg = 0;
		for (Recipe r : recipes) {
			if (r.visible)
				possibleRecipes++;
			if (r.complete)
				recipeComplete = r;
		}
	}

	/**
	 * Moves the left page one step, skipping hidden recipes and the right page, then moves the
	 * right page, also skipping the old left page. Each search is capped at recipes.size-1 extra
	 * steps. Example: 10 visible recipes, pages 0/1, forward: left goes to 1, which equals right,
	 * so it moves on to 2; right goes to 2, which equals left, so it moves on to 3.
	 */
	private void changeRecipes(boolean searchForward) {
		int leftOldRecipe = leftRecipe;
		incrementLeftRecipe(searchForward ? 1 : -1);
		for (int recipesToCheck = recipes.size - 1; recipesToCheck > 0 && ((leftRecipe == rightRecipe) || (recipes.get(leftRecipe).visible != true)); recipesToCheck--) {
			incrementLeftRecipe(searchForward ? 1 : -1);
		}

		incrementRightRecipe(searchForward ? 1 : -1);
		for (int recipesToCheck = recipes.size - 1; recipesToCheck > 0 && (((leftRecipe == rightRecipe) || (rightRecipe == leftOldRecipe)) || (recipes.get(rightRecipe).visible != true)); recipesToCheck--) {
			incrementRightRecipe(searchForward ? 1 : -1);
		}
	}

	/**
	 * Wraps around: past the end goes to 0, below 0 goes to the last index.
	 */
	private void incrementRightRecipe(int change) {
		rightRecipe += change;
		if (rightRecipe >= recipes.size)
			rightRecipe = 0;
		if (rightRecipe < 0)
			rightRecipe = recipes.size - 1;
	}

	private void incrementLeftRecipe(int change) {
		leftRecipe += change;
		if (leftRecipe >= recipes.size) {
			leftRecipe = 0;
		}
		if (leftRecipe < 0) {
			leftRecipe = recipes.size - 1;
		}
	}

	/**
	 * A hidden page is replaced by the last visible index that differs from the other page; if
	 * there is none, it stays unchanged.
	 */
	private void updateRecipeBook() {
		if (recipes.get(leftRecipe).visible != true) {
			for (int i = 0; i < recipes.size; i++) {
				Recipe r = recipes.get(i);
				if (r.visible && i != rightRecipe)
					leftRecipe = i;
			}
		}

		if (recipes.get(rightRecipe).visible != true) {
			for (int i = 0; i < recipes.size; i++) {
				Recipe r = recipes.get(i);
				if (r.visible && i != leftRecipe)
					rightRecipe = i;
			}
		}
	}

	void updateRecipes(int ingredient) {
		for (Recipe r : recipes)
			r.addedIngredient(ingredient);
	}

	class Ingredient {
		boolean inBasket;
		int ingredient;
		float alpha = 1f;
		DragableObject dragable;

		/**
		 * A release inside the basket adds the price and updates recipe progress; a release
		 * anywhere else lets the item return to its shelf slot.
		 */
		DragableListener listener = new DragableListener() {
			public void releasedObject(float x, float y) {
				if (basketRect.contains(x, y)) {
					dragable.setReturnSpeed(120);
					inBasket = true;
					g.playSound(cooking_placeS, 1f);
					cost += PRICES[ingredient];
					updateRecipes(ingredient);
					updateRecipeBook();
					getRecipeStatus();
				}
			}
		};

		Ingredient(float x, float y, int ingredient) {
			this.ingredient = ingredient;
			dragable = new DragableObject(g, x, y);
			// Column and row of the shelf slot; ingredient/4 is already integer division.
			int j = ingredient % 4;
			int i = MathUtils.floor(ingredient / 4);
			dragable.setOrig(57 + (j * 120), 565 - i * 125 + (a.h(ingredientR[ingredient]) / 2));
			// Dragging starts immediately because the item is created under the touching finger.
			dragable.startDraging();
			dragable.setListener(listener);
		}

		void update() {
			dragable.update(delta, x, y, isTouched);
			if (!completedRecipe) {
				if (inBasket) {
					// Items in the basket are held at y=336 and clamped so their full width stays
					// within x=30..253.
					if (dragable.getOrigY() != 336)
						dragable.setOrig(dragable.getX(), 336);
					float width = a.w(ingredientR[ingredient]);
					if (dragable.getOrigX() - (width / 2) < 30)
						dragable.setOrig(30 + width / 2, dragable.getOrigY());
					if (dragable.getOrigX() + (width / 2) > 253)
						dragable.setOrig(253 - width / 2, dragable.getOrigY());
				} else {
					// A loose item fades once it is back on its slot and released; update()
					// removes it when alpha reaches 0.
					if (dragable.atOrigin() && !dragable.draging())
						alpha -= 2 * delta;
				}
			} else if (machineReady) {
				if (dragable.atOrigin() && !dragable.draging())
					alpha -= 2 * delta;
			}
		}

		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
			dragable.draw(ingredientR[ingredient], 1, 0);
			b.setColor(Color.WHITE);
		}

	}

	class Recipe {
		int pastry;
		boolean visible;
		int[] recipeIngredients;
		boolean[] gotIngredient;
		boolean complete;

		Recipe(int pastry, int... ingredients) {
			this.pastry = pastry;
			recipeIngredients = ingredients;
			visible = true;
			gotIngredient = new boolean[ingredients.length];
		}

		public void reset() {
			visible = true;
			complete = false;
			for (int i = 0; i < recipeIngredients.length; i++)
				gotIngredient[i] = false;
		}

		/**
		 * Hidden recipes are not drawn, and after a purchase only the bought recipe is shown.
		 * Ingredients fill a 2x2 grid and stop at the recipe's length, with a tick on each slot
		 * already collected.
		 */
		void draw(boolean rightSide) {
			if (visible && (!completedRecipe || recipeComplete == this)) {
				float xOffset;
				if (rightSide)
					xOffset = 240;
				else
					xOffset = 0;

				// Pastry
				m.drawTexture(a.pastryR[pastry], 120 + xOffset, 144, .9f, 0);

				// Material
				int k = 0;
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						m.drawTexture(ingredientR[recipeIngredients[k]], 70 + j * 100 + xOffset, 82 - i * 55, false, false, .6f, 0);
						if (gotIngredient[k])
							m.drawTexture(a.settingsOnR, 85 + j * 100 + xOffset, 70 - i * 55, false, false, .7f, 0);
						k++;
						if (k >= recipeIngredients.length)
							return;
					}
				}
			}
		}

		/**
		 * Marks only the first unmarked matching slot. The recipe is complete only when every slot
		 * is marked and the basket count equals the slot count, so one extra item blocks
		 * completion. A drop that fills no slot hides the recipe until resetShopping(). Example:
		 * MILK, BUTTER, EGG dropped gives c=3 and a basket count of 3, so the recipe is complete;
		 * a fourth item hides it.
		 */
		void addedIngredient(int ingredient) {
			boolean recipeContainsIngredient = false;
			for (int i = 0; i < recipeIngredients.length; i++) {
				if (recipeIngredients[i] == ingredient && !gotIngredient[i]) {
					gotIngredient[i] = true;
					recipeContainsIngredient = true;
					break;
				}
			}
			int c = 0;
			for (int i = 0; i < gotIngredient.length; i++)
				if (gotIngredient[i])
					c++;
			int basketCount = 0;
			for (int i = 0; i < ingredients.size; i++)
				if (ingredients.get(i).inBasket)
					basketCount++;
			if (c == gotIngredient.length && basketCount == gotIngredient.length)
				complete = true;
			else
				complete = false;
			if (!recipeContainsIngredient) {
				visible = false;
			}
		}
	}

}
