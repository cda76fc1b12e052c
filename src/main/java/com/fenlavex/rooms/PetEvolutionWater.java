/*
 * A water mini-game where fish swim sideways across the screen, can be tapped to release bubbles,
 * and merge into the next level when one is dragged onto another of the same level. Each frame,
 * update copies touch state from g.m into x, y, isTouched and justTouched. It then runs exactly
 * one mode: the tutorial overlay, the evolution overlay, or normal play (fish and bubble updates,
 * spawning, draw sorting, buttons). The gesture adapter, Fish.update and the drag listener share
 * x, y and fishBeingDragged. The constructor restores only levels and positions; load must run
 * before update or draw, because it creates the atlases, spine data and fish spines that those
 * methods use.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

import java.util.Comparator;

public class PetEvolutionWater extends AppHandler {

	/**
	 * Number of pet levels; it sizes petR, and a fish at index petR.length - 1 can no longer
	 * merge.
	 */
	public static final int	EVOLUTIONS_MADE	= 10;

	TextureAtlas	atlas, smokeA, evolutionA, tutorialA;
	SkeletonData	smokeD, evolutionD, tutorialD;
	SpineObject		evolution, tutorial;
	TextureRegion	backgroundR, menuR, petopediaR, separatorR, poopR, button_tutorialR, questionMarkR;
	TextureRegion[]	petR			= new TextureRegion[EVOLUTIONS_MADE];
	Sound			bubbleS;
	/**
	 * sortT counts down to the next draw-order sort, and spawnCD counts down to the next level-0
	 * spawn.
	 */
	float			yOffset			= 0, sortT, spawnCD;
	boolean			shownInstructions, isTouched, justTouched;
	int				evolutionsUnlocked, petToPurchase;
	/**
	 * Copied from g.m each update; the gesture callbacks hit-test these fields, not their own x
	 * and y parameters.
	 */
	float			x, y, delta;

	Circle	tutorialCirc		= new Circle(352, 634, 40);
	Circle	exitCirc			= new Circle(432, 634, 40);
	Circle	petopediaCirc		= new Circle(48, 634, 40);
	Circle	closePetopedia		= new Circle(443, 185, 35);
	Circle	closeTutorial		= new Circle(392, 562, 45);
	Circle	promptDeclineCirc	= new Circle(367, 484, 45);
	Circle	promptCoinsCirc		= new Circle(313, 244, 50);
	Circle	promptDiamondsCirc	= new Circle(167, 244, 50);

	Fish						fishBeingDragged;
	public Array<Fish>			pets		= new Array<Fish>();
	Array<Bubble>				bubbles		= new Array<Bubble>();

	String						savePrep	= "waterEvolution";
	GestureDetector.GestureAdapter	adapter		= new GestureDetector.GestureAdapter() {

												@Override
												public boolean tap(float x, float y, int count, int button) {
													// Taps are ignored while the petopedia covers the
													// bottom strip or the tutorial is open; only the
													// first fish in list order whose circle holds the
													// point is tapped.
													if (outsidePetopedia() && !promptTutorial()) {
														for (Fish p : pets) {
															if (p.bounds.contains(PetEvolutionWater.this.x, PetEvolutionWater.this.y)) {
																p.tap();
																break;
															}
														}
													}
													return false;
												}

												@Override
												public boolean pan(float x, float y, float deltaX, float deltaY) {
													if (outsidePetopedia() && !promptTutorial()) {
														for (Fish p : pets) {
															// A drag starts only when none is in progress;
															// fishBeingDragged is cleared by the fish's listener
															// on release.
															if (p.bounds.contains(PetEvolutionWater.this.x, PetEvolutionWater.this.y) && fishBeingDragged == null) {
																p.dragable.startDraging();
																fishBeingDragged = p;
																break;
															}
														}
													}
													if (petopediaActive()) {
														// Horizontal pans scroll the menu in screen units
														// divided by Tools.Sx; updateSwipe clamps the
														// result.
														menuPos = menuPos + deltaX / Tools.Sx;
													}
													return false;
												}

												@Override
												public boolean fling(float velocityX, float velocityY, int button) {
													if (petopediaActive()) {
														// The scaled fling speed is added to menuPos each
														// frame by updateSwipe, decaying by 0.93 per frame.
														flingVel = (velocityX / 35f) / Tools.Sx;
													}
													return false;
												}

												@Override
												public boolean touchDown(float x, float y, int pointer, int button) {
													if (petopediaActive()) {
														// A new touch stops a running fling.
														flingVel = 0;
													}
													return false;
												}

											};
	GestureDetector				detector	= new GestureDetector(adapter);

	Tweenable					fishopediaTween	= new Tweenable();
	Tweenable					promptTween		= new Tweenable();
	Tweenable					promptTutorial	= new Tweenable();
	Sort						sorter			= new Sort();

	public PetEvolutionWater(Game g) {
		super(g);
		// Only saved values are restored here; sprites and spines are missing until load, so fish
		// are sized there.
		loadData();
	}

	// Data
	public void saveData() {
		// Keys are savePrep plus a field name, and each fish key also gets its index i; loadData
		// must read the same keys, or saved games stop restoring.
		prefs.putBoolean(savePrep + "shownInstructions", shownInstructions);
		prefs.putInteger(savePrep + "evolutionsUnlocked", evolutionsUnlocked);
		prefs.putInteger(savePrep + "petSize", pets.size);
		for (int i = 0; i < pets.size; i++) {
			Fish p = pets.get(i);
			prefs.putInteger(savePrep + "petLevel" + i, p.level);
			prefs.putFloat(savePrep + "petX" + i, p.bounds.x);
			prefs.putFloat(savePrep + "petY" + i, p.bounds.y);
		}
	}

	public void loadData() {
		shownInstructions = prefs.getBoolean(savePrep + "shownInstructions");
		evolutionsUnlocked = prefs.getInteger(savePrep + "evolutionsUnlocked");
		// With nothing saved, getInteger returns 0, so no fish are created.
		for (int i = 0; i < prefs.getInteger(savePrep + "petSize"); i++) {
			// Fish(false) skips setSize and setSpine because petR and smokeD are not loaded yet;
			// setSavedValues then overwrites the random position.
			Fish p = new Fish(false);
			int level = prefs.getInteger(savePrep + "petLevel" + i);
			float posX = prefs.getFloat(savePrep + "petX" + i);
			float posY = prefs.getFloat(savePrep + "petY" + i);
			p.setSavedValues(level, posX, posY);
			pets.add(p);
		}
	}

	// Update
	@Override
	public void update(float delta) {
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		// While the tutorial or the evolution overlay is up, fish, bubbles, spawning and buttons
		// all freeze.
		if (promptTutorial.getValue() > 0) {
			if (justTouched) {
				// Closing works only once the slide-in has ended exactly at TUTORIAL_DST, so taps
				// during the animation are ignored.
				if (closeTutorial.contains(x, y) && promptTutorial.getValue() == TUTORIAL_DST) {
					toggleTutorial();
				}
			}
		} else if (evolution.active()) {
			// After "evolve" ends, the queued looping "idle" plays until a touch clears the
			// animations started in the spine "change" event.
			if (evolution.isAnimationActive("idle") && justTouched) {
				evolution.clearAnimations();
			}
		} else {
			// On the first visit the tutorial opens once after the screen transition ends;
			// saveData stores the flag.
			if (shownInstructions == false && !g.appTransition.active()) {
				toggleTutorial();
				shownInstructions = true;
			}

			updateSwipe();
			for (int i = pets.size - 1; i >= 0; i--) {// Reversed so removing an element doesn't skip the next one
				Fish p = pets.get(i);
				p.update();
				if (p.inActive) {
					pets.removeIndex(i);
				}
			}
			for (int i = bubbles.size - 1; i >= 0; i--) {
				Bubble p = bubbles.get(i);
				p.update();
				if (p.alpha <= 0) {
					bubbles.removeIndex(i);
				}
			}
			// Re-sorts draw order about once per second.
			sortT = sortT - delta;
			if (sortT < 0) {
				sortT = 1;
				arrangeDrawOrder();
			}

			// Spawning pauses while 10 level-0 fish exist. spawnCD starts at 0, so the first
			// update spawns a fish at once and then waits 2.8 to 3.6 s.
			if (noobPetCount() < 10) {
				spawnCD = spawnCD - delta;
			}
			if (spawnCD < 0) {
				spawnCD = MathUtils.random(2.8f, 3.6f);
				pets.add(new Fish(true));
			}

			// backInputT debounces the back key for half a second.
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
				g.backInputT = 0.5f;
				leave();
			}
			if (justTouched) {
				if (exitCirc.contains(x, y)) {
					leave();
				} else if (tutorialCirc.contains(x, y)) {
					toggleTutorial();
				} else if (petopediaCirc.contains(x, y) && fishopediaTween.getValue() <= 0) {
					Tween.to(fishopediaTween, 0, 1f).target(1).ease(TweenEquations.easeInOutQuint).start(m.tweenManager);
				} else if ((closePetopedia.contains(x, y) || petopediaCirc.contains(x, y)) && fishopediaTween.getValue() == 1) {
					Tween.to(fishopediaTween, 0, 1f).target(0).ease(TweenEquations.easeInOutQuint).start(m.tweenManager);
				}
			}
		}
	}

	/**
	 * Sorts by descending y, so fish higher on screen draw first and lower ones overlap them. The
	 * difference is cast to int, so y 300.4 against 300.0 gives 0 and counts as equal.
	 */
	void arrangeDrawOrder() {
		sorter.sort(pets, new Comparator<Fish>() {
			@Override
			public int compare(Fish pet0, Fish pet1) {
				return (int) (pet1.bounds.y - pet0.bounds.y);
			}
		});
	}

	// Load
	@Override
	public void load() {
		g.m.setOrientation(true);
		g.app = this;
		loadTextures();

		// The gesture detector receives input until leave or dispose sets the processor to null.
		Gdx.input.setInputProcessor(detector);
		// Fish restored in loadData get their size and spine now that petR and smokeD exist.
		for (Fish p : pets) {
			p.setSize();
			p.setSpine(true);
		}
	}

	private void loadTextures() {
		atlas = new TextureAtlas(Gdx.files.internal("pet_evolve_water/items.atlas"));
		smokeA = new TextureAtlas(Gdx.files.internal("pet_evolve_water/animations/skeleton.atlas"));
		smokeD = a.createSkeletonData(smokeA, "pet_evolve_water/animations", 1f);
		evolutionA = new TextureAtlas(Gdx.files.internal("pet_evolve_water/evolution/skeleton.atlas"));
		evolutionD = a.createSkeletonData(evolutionA, "pet_evolve_water/evolution", 1f);
		tutorialA = new TextureAtlas(Gdx.files.internal("pet_evolve_water/tutorial/skeleton.atlas"));
		tutorialD = a.createSkeletonData(tutorialA, "pet_evolve_water/tutorial", 1f);
		evolution = new SpineObject(g, evolutionD);
		evolution.setPosition(240, 400);
		tutorial = new SpineObject(g, tutorialD);
		tutorial.setPosition(240, 400);
		tutorial.setAnimation("animation", true);

		backgroundR = atlas.findRegion("background");
		menuR = atlas.findRegion("menu");
		petopediaR = atlas.findRegion("petopedia");
		separatorR = atlas.findRegion("separator");
		poopR = atlas.findRegion("poop");
		bubbleS = Gdx.audio.newSound(Gdx.files.internal("pet_evolve_water/bubble.mp3"));
		questionMarkR = atlas.findRegion("questionMark");
		button_tutorialR = atlas.findRegion("button_tutorial");
		Tools.loadArray(atlas, petR, "pet");
	}

	@Override
	public void dispose() {
		// Fish spines are dropped along with the atlases; load rebuilds them.
		Gdx.input.setInputProcessor(null);
		atlas.dispose();
		smokeA.dispose();
		evolutionA.dispose();
		tutorialA.dispose();
		evolution = null;
		tutorial = null;
		for (Fish p : pets) {
			p.setSpine(false);
		}
	}

	// Leave
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
		Gdx.input.setInputProcessor(null);
	}

	@Override
	public void draw() {
		// Layers, back to front: opaque background, bubbles, fish, the dragged fish on top,
		// buttons, menu, tutorial overlay, evolution overlay.
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0, 0, 480, 800);
		b.enableBlending();
		for (Bubble p : bubbles) {
			p.draw();
		}
		for (Fish p : pets) {
			if (p != fishBeingDragged) {
				p.draw();
			}
		}
		if (fishBeingDragged != null) {
			fishBeingDragged.draw();
		}
		float tween = fishopediaTween.getValue();
		b.draw(a.button_exitR, exitCirc.x - a.w(a.button_exitR) / 2, exitCirc.y - a.h(a.button_exitR) / 2);
		b.draw(button_tutorialR, tutorialCirc.x - a.w(button_tutorialR) / 2, tutorialCirc.y - a.h(button_tutorialR) / 2);
		// The petopedia button turns once (0 to 360 degrees) as the menu tween runs from 0 to 1.
		m.drawTexture(petopediaR, petopediaCirc.x, petopediaCirc.y, false, false, 1, tween * 360);
		drawMenu();
		drawPromptTutorial();
		if (evolution.active()) {
			b.setColor(1, 1, 1, 0.7f);
			b.draw(a.blackR, 0, 0, 480, 800);
			b.setColor(Color.WHITE);

			evolution.render(delta);
			// Draws the highest unlocked level's sprite, scaled by the Text_Evolution bone's Y
			// scale so it follows the animation.
			m.drawTexture(petR[evolutionsUnlocked], 240f, 400f, false, false, evolution.getSkel().findBone("Text_Evolution").getScaleY(), 0);
		}
		b.end();
	}

	private void drawPromptTutorial() {
		if (promptTutorial.getValue() > 0) {
			// The value runs from 0 to 800: at 800 the offset is 0 and the tutorial sits at y 400;
			// at 0 it is at y -400, off-screen. The dimming alpha follows as 0.7 × value / 800.
			float tween = promptTutorial.getValue() - TUTORIAL_DST;
			b.setColor(1, 1, 1, 0.7f * (promptTutorial.getValue() / TUTORIAL_DST));
			b.draw(a.blackR, 0, 0, 480, 800);
			b.setColor(Color.WHITE);

			tutorial.setPosition(250, 400 + tween);
			// The tutorial animation only advances while fully open.
			if (promptTutorial.getValue() == TUTORIAL_DST) {
				tutorial.update(delta);
			}
			tutorial.draw();
		}
	}

	/**
	 * Counts level-0 fish, which sets the spawn cap.
	 */
	int noobPetCount() {
		int c = 0;
		for (Fish p : pets) {
			if (p.level == 0) {
				c++;
			}
		}
		return c;
	}

	// Fishopedia
	final static float	TUTORIAL_DST	= 800f;
	float				menuPos;
	float				flingVel;

	private void drawMenu() {

		if (fishopediaTween.getValue() != 0) {
			// The menu slides from y -212, hidden, to 0.
			float tween = -212 + 212 * fishopediaTween.getValue();
			b.draw(menuR, 0, tween);

			for (int i = 0; i < petR.length; i++) {
				// Locked levels get a question mark. The black tint also covers the pet sprite
				// drawn next, making a silhouette, and white is restored after each pet. Pet i is
				// centred at 60 + i × 120 + menuPos.
				if (evolutionsUnlocked < i) {
					b.setColor(Color.BLACK);
					b.draw(questionMarkR, 90 + i * 120 + menuPos, 115 + tween);
				}
				b.draw(petR[i], 60 + i * 120 - a.w(petR[i]) / 2 + menuPos, 45 + tween);
				b.setColor(Color.WHITE);
			}
		}
	}

	boolean petopediaActive() {
		// Menu swipes count only when it is fully open, the pointer is in the bottom 144 units,
		// and the tutorial is closed.
		return fishopediaTween.getValue() == 1 && y <= 144 && !promptTutorial();
	}

	private boolean outsidePetopedia() {
		// Fish input is blocked below y 170 whenever the menu is visible at all.
		return !(fishopediaTween.getValue() > 0 && y < 170);
	}

	void updateSwipe() {
		// Below 3.5 units per frame the fling stops moving but keeps decaying.
		if (flingVel > 3.5f || flingVel < -3.5f) {
			menuPos = menuPos + flingVel;
		}
		flingVel = flingVel * 0.93f;

		if (menuPos > 0) {
			menuPos = 0;
			flingVel = 0;
		}
		// With 10 pets the lowest menuPos is -(10 - 4) × 120 = -720, which leaves the last four
		// 120-wide slots across the 480-wide screen.
		if (menuPos < -(petR.length - 4) * 120) {
			menuPos = -(petR.length - 4) * 120;
			flingVel = 0;
		}
	}

	private void toggleTutorial() {
		g.playSound(a.swoshS, 1);
		// Any value above 0, including mid-animation, counts as open, so the toggle then closes.
		boolean active = promptTutorial.getValue() > 0 ? true : false;
		Tween.to(promptTutorial, 0, 0.6f).target(active ? 0 : TUTORIAL_DST).ease(active ? TweenEquations.easeInBack : TweenEquations.easeOutBack).start(m.tweenManager);
	}

	private boolean promptTutorial() {
		return promptTutorial.getValue() > 0;
	}

	// Pet class
	class Fish {
		boolean		inActive, fromLeft;
		int			level;
		float		width, height, minY, maxY, minX, maxX, spdMult, touchedT, yDiff, yOff, degSpd;
		float		deg;
		Circle		bounds	= new Circle();
		Tweenable	tween	= new Tweenable();
		SpineObject	spine;

		/**
		 * On release, the global drag is cleared and a merge is tested at the release point.
		 */
		DragableListener listener = new DragableListener() {
			@Override
			public void releasedObject(float x, float y) {
				fishBeingDragged = null;
				checkForEvolution(x, y);
			}
		};
		DragableObject	dragable;

		Fish(boolean inGame) {
			if (inGame) {
				setSize();
				setSpine(true);
			}
			resetPosition();
			startAnimation();
			dragable = new DragableObject(g, bounds.x, bounds.y);
			dragable.setListener(listener);
		}

		void setSpine(boolean load) {
			if (load) {
				this.spine = new SpineObject(g, smokeD);
				spine.setListener(new SpineListener() {
					@Override
					public void onEvent(String event) {
						// The levelUp animation fires "change": the dragged fish gains a level,
						// resizes and restarts its pulse. Only reaching a new highest level gives
						// 50 experience and plays the evolution overlay.
						if (event.equals("change")) {
							level++;
							setSize();
							startAnimation();
							if (level > evolutionsUnlocked) {
								g.stats.addExperience(50);
								evolutionsUnlocked = level;

								if (evolutionsUnlocked > 0) {
									g.unlockAchievement("ACHIEVEMENT_ID_PLACEHOLDER");
									g.playSound(a.evolve_stageS, 1);
									evolution.setAnimation("evolve", false);
									evolution.addAnimation("idle", true);
								}
							}
						}
					}
				});
			} else {
				this.spine = null;
			}
		}

		void setSavedValues(int level, float posX, float posY) {
			this.level = level;
			startAnimation();
			bounds.x = posX;
			bounds.y = posY;
		}

		void startAnimation() {
			// Kills the old tween so repeated calls don't stack looping tweens.
			m.tweenManager.killTarget(tween);
			tween.setValue(0);
			// Loops forever between 0 and a random 0.8 to 1.2; the value drives swim speed and
			// squash.
			Tween.to(tween, 0, MathUtils.random(0.4f, 0.8f)).target(MathUtils.random(0.8f, 1.2f)).repeatYoyo(-1, 0).ease(TweenEquations.easeOutBack).start(m.tweenManager);
		}

		void setSize() {
			width = a.w(petR[level]);
			height = a.h(petR[level]);
			minX = width / 2;
			maxX = 480 - width / 2;
			minY = height / 2;
			maxY = 570;
			// The touch circle reaches 25 units past the sprite; a 100×60 sprite gets radius 75.
			bounds.radius = Math.max(width, height) / 2 + 25;
		}

		void update() {
			// The drag target is clamped: no lower than y 170 while the menu shows, otherwise no
			// higher than maxY (570, below the button row).
			float dragY = y;
			float petopediaY = 170;
			if (fishopediaTween.getValue() > 0 && dragY < petopediaY) {
				dragY = petopediaY;
			} else if (dragY > maxY) {
				dragY = maxY;
			}

			// Every fish's dragable gets the pointer each frame; only the one whose drag began
			// moves its bounds.
			dragable.update(delta, x, dragY, isTouched);

			if (dragable.draging()) {
				bounds.x = dragable.getX();
				bounds.y = dragable.getY();
			}

			if (!dragable.draging()) {
				move();
			}
		}

		private void move() {
			// With pulse t, spd = 1.8 + (0.8 − t) × 3: t = 0 gives 4.2, t = 0.8 gives 1.8, t = 1.2
			// gives 0.6. Movement is 60 × spd × spdMult units per second.
			float spd = 1.8f + (0.8f - tween.getValue()) * 3;
			if (spd < 0) {
				spd = 0;
			}
			bounds.x = bounds.x + (fromLeft ? 1 : -1) * 60 * delta * spd * spdMult;
			// A fish respawns once it is a full width past the far edge.
			if (fromLeft && bounds.x > 480 + width) {
				resetPosition();
			}
			if (!fromLeft && bounds.x < -width) {
				resetPosition();
			}
		}

		private void resetPosition() {
			fromLeft = MathUtils.randomBoolean();
			// Starts one width off-screen on the chosen side, at a y between minY + 50 and maxY.
			bounds.x = fromLeft ? -width : 480 + width;
			bounds.y = MathUtils.random(minY + 50, maxY);
			spdMult = MathUtils.random(0.6f, 1.2f);
			yDiff = MathUtils.random(10, 30);
			degSpd = MathUtils.random(80, 120);
		}

		private void tap() {
			// The bubble starts at the fish's current bob offset.
			bubbles.add(new Bubble(bounds.x, bounds.y + yOff));
			g.playSound(bubbleS);
		}

		void checkForEvolution(float x, float y) {
			for (Fish p : pets) {
				// Merges only with another fish under the release point that has the same level,
				// below the top level. The level rises later, in the spine "change" event; the
				// partner is flagged here and removed on the next update.
				if (p != this && p.bounds.contains(x, y) && p.level == level && level < petR.length - 1) {
					spine.clearAnimations();
					spine.setPosition(bounds.x, bounds.y);
					spine.setAnimation("levelUp", false);
					g.playSound(a.evolveS, 1);
					p.inActive = true;
					break;
				}
			}
		}

		void draw() {
			// The bob phase advances in draw, so it moves once per drawn frame; tap reuses yOff.
			deg = deg + delta * degSpd;
			yOff = MathUtils.sinDeg(deg) * yDiff;
			// Mirrors the sprite by direction. X scale runs 0.8 to 1.0 against the pulse, y scale
			// is 0.4 + 0.4t, and rotation follows the bob.
			b.draw(petR[level], bounds.x - width / 2, bounds.y - height / 2 + yOff, width / 2, 0, width, height, (fromLeft ? 1 : -1) * (0.8f + (1 - tween.getValue()) * 0.2f), 0.4f + tween.getValue() * 0.4f, -yOff * 0.2f);
			if (spine.active()) {
				spine.render(delta);
			}
		}
	}

	// Extra classes
	class Bubble {
		float	deg, alpha, size, degMult, posY, posX;

		Bubble(float x, float y) {
			posX = x;
			posY = y;
			// Alpha starts at 3, falls 0.7 per second and is drawn clamped to 1. The bubble stays
			// opaque about 2.86 s, fades over about 1.43 s, and is removed after about 4.29 s.
			alpha = 3;
			size = MathUtils.random(0.8f, 1);
			degMult = MathUtils.random(0.7f, 1.3f);
		}

		void update() {
			deg = deg + 140 * delta * size * degMult;
			posY = posY + 70 * delta * size * degMult;
			alpha = alpha - 0.7f * delta;
		}

		void draw() {
			b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
			// Sways sideways with an amplitude of 60 × size while rising.
			m.drawTexture(a.bubbleR, posX + MathUtils.sinDeg(deg) * 60 * size, posY, false, false, size, 0);
			b.setColor(Color.WHITE);
		}
	}
}
