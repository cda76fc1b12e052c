/*
 * Runs the first-launch tutorial, in which the player taps an egg until it hatches, names the pet,
 * washes it with a sponge and a shower, feeds it, and switches off the lamp so it sleeps. After
 * that, a transition swaps in an evolution scene that grows the pet and leaves for the main app.
 * Each frame, update copies the shared touch state into fields and then runs either the evolution
 * scene or the stage switch, and draw follows the same split. Stages advance through the stage
 * counter, in cleaning and feeding from tween callbacks once the tool panel has slid back out.
 * Nothing here calls the public onSetName and onEvolutionEvent, but stage 0 waits on the flag set
 * by onSetName and the pet only grows after onEvolutionEvent.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Main;
import com.fenlavex.bear.Stats;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;

public class Introduction extends AppHandler {
	/** Constants **/
	static final boolean PORTRAIT = true;
	/**
	 * Caps only the rising bubbles added while scrubbing; the bucket bubbles are added without
	 * checking it.
	 */
	protected static final int MAX_BUBBLES = 40;
	static final int TEST_STAGE = 0;
	/**
	 * Fraction of the remaining gap the guide hand covers per frame, so a 100 px gap drops under
	 * the 5 px stop distance after about 59 frames (0.95^59 ≈ 0.049).
	 */
	static final float LERP_SPEED = 0.05f;
	
	/**
	 * Pet scale during the intro; load applies it and the evolution scene grows it to 1.
	 */
	float moySize = .5f;
	
	/** Evolution Stage **/
	TextureAtlas atlas;
	TextureRegion backgroundR, frontR;
	float evolutionDuration;
	/**
	 * evolutionDuration counts down the evolution animation and stays 0 until it starts, which
	 * keeps leave from firing early.
	 */
	boolean evolutionStage, moyEvolved, startedEvolution;
	
	/** Reusable data **/
	float x, y, delta;
	/**
	 * Copied from m at the top of update so every stage in a frame sees the same touch.
	 */
	boolean isTouched, justTouched;
	
	/** Common Variables **/
	Array<Bubble> bubbles = new Array<Bubble>();
	Array<StaticBubble> staticBubbles = new Array<StaticBubble>();
	Array<ShowerDrop> showerDrops = new Array<ShowerDrop>();
	
	/**
	 * needSponge turns false once enough foam covers the body, which switches the guide hand to
	 * the shower.
	 */
	boolean hatched, shownNamePrompt, setName, needSponge = true;
	
	/** Intro Stage **/
	int stage;
	boolean lampOn = true, drawHand;
	/**
	 * hygiene is refreshed from the stat each cleaning frame and read by the bubble code.
	 */
	float dreamT, sleepAlpha, hygiene;
	
	/** Cleaning Stage **/
	long showerSound = -1, spongeSound = -1;
	/**
	 * 0 means the cleaning tools are off screen, 1 fully in, values between mean sliding.
	 */
	Tweenable cleanTween = new Tweenable();
	DragableObject sponge, shower;
	Circle spongeBounds = new Circle(96, 131, 45), showerBounds = new Circle(240, 600, 50);
	float bubbleT, bucketBubbleT, spawnShowerDropT;
	
	/** Feeding Stage **/
	Tweenable foodTween = new Tweenable();
	Circle foodCircle = new Circle(240, 86, 45), mouthCircle = new Circle(240, 266, 45), lampBounds = new Circle(68, 384, 80), eggBounds = new Circle(240, 304, 120);
	Rectangle pokeBounds = new Rectangle(175, 202, 117, 147);
	/**
	 * Index into food row 0, with -1 meaning an empty plate. It starts at 0, becomes 6 after the
	 * first bite and -1 after the second.
	 */
	int foodType;
	/**
	 * While positive, updateFood counts it down and raises hunger.
	 */
	float chewDuration;
	
	/**
	 * Outline of the pet's body; scrubbing only counts inside it.
	 */
	Polygon BOUNDS = new Polygon(new float[]{205, 241, 215, 219, 262, 217, 276, 247, 276, 313, 204, 318});
	
	Transition transition;
	SpineObject hand, dream, egg, toy;
	Vector2 handPos = new Vector2(), target = new Vector2();
	DragableObject dragableFood;
	
	DragableListener foodListener = new DragableListener() {
		@Override
		public void releasedObject(float rx, float ry) {
			// The mouth is tested against this frame's touch x, y rather than the release
			// arguments.
			if (mouthCircle.contains(x, y)) {
				if (g.stats.stat[Stats.HUNGER] < 1f) {
					if (!g.bear.isAnimationActive("food_chew")) {
						// The chew length comes from the mood-prefixed animation, so feeding lasts
						// exactly as long as the chew plays.
						chewDuration = g.bear.spine.getAnimationDuration(Bear.moodPrepend[g.bear.mood] + "_food_chew");
						g.bear.setAnimation("food_chew", false);
						g.bear.queueIdle();
						g.playSound(a.eatS, 1);
						dragableFood.reset();
						if (foodType == 6) foodType = -1;
						else foodType = 6;
					}
				} else {
					// A full pet refuses, and the food is not reset here.
					g.bear.setAnimation("food_refuse", false);
					g.bear.queueIdle();
				}
			} else if (!g.bear.isAnimationActive("food_chew")) {
				g.bear.setIdle();
			}
		}
	};
	
	public Introduction(final Game game) {
		super(game);
		
		game.stats.bottomStats();
		sponge = new DragableObject(game, spongeBounds.x, spongeBounds.y);
		shower = new DragableObject(game, showerBounds.x, showerBounds.y);
		
		transition = new Transition(game);
		// When the sleep transition completes, the pet goes idle, loadIntroduction is called with
		// false and the evolution scene is loaded; that scene waits until the transition is no
		// longer active.
		transition.setListener(new TransitionListener() {
			@Override
			public void transitionDone(int reference) {
				setMoyIdle();
				a.loadIntroduction(false);
				loadEvolutionStage();
			}
		});
		
		hand = new SpineObject(game, a.tutorialD);
		dream = new SpineObject(game, a.dreamD);
		
		landscape = false;
		
		egg = new SpineObject(game, a.eggD);
		egg.setAnimation("enter", false);
		egg.addAnimation("idle", true);
		egg.setPosition(240, 220);
		egg.setListener(new SpineListener() {
			@Override
			public void onEvent(String event) {
				// The spawn event is the only place hatched is set, which unlocks naming, drawing
				// the pet and poking.
				if (event.equals("spawn")) {
					hatched = true;
					playSound(a.introSpawnS, 1f);
					playSound(a.introPickNameS, 1f);
				} else if (event.equals("question")) {
					playSound(a.introQuestionS, 1f);
				} else if (event.equals("crate_thud")) {
					playSound(a.introThudS, 1f);
				}
				// Events named scratch0, scratch1 and so on play the scratch sound at the matching
				// index.
				for (int i = 0; i < a.introScratchS.length; i++)
					if (event.equals("scratch" + i)) playSound(a.introScratchS[i], 1f);
			}
		});
		
		dragableFood = new DragableObject(game, 240, 75);
		dragableFood.setListener(foodListener);
		
		toy = new SpineObject(game, a.toyD, "idle");
		toy.setPosition(340, 320);
	}
	
	void playSound(Sound s, float vol) {
		g.playSound(s, vol);
	}
	
	private void loadEvolutionStage() {
		// Music stays muted until dispose restores the default volume.
		m.MUSIC_VOLUME = 0f;
		
		atlas = new TextureAtlas("levelUp/items.atlas");
		backgroundR = atlas.findRegion("background");
		frontR = atlas.findRegion("front");
		
		evolutionStage = true;
	}
	
	private void setMoyIdle() {
		g.bear.setIdle();
	}
	
	private void setName() {
		g.setName(true);
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		x = m.x;
		y = m.y;
		justTouched = m.justTouched;
		isTouched = m.isTouched;
		
		// Updated first so that active() reflects this frame for the stage logic.
		transition.update(delta);
		
		if (evolutionStage) updateEvolutionStage();
		else updateNormalStages();
	}
	
	private void updateEvolutionStage() {
		/** Start evolution **/
		if (!transition.active() && !startedEvolution) {
			startedEvolution = true;
			g.playSound(a.evolutionStartS);
			g.bear.spine.setAnimation("tutorial_evolution", false);
			evolutionDuration = g.bear.spine.getAnimationDuration("tutorial_evolution");
		}
		
		/** Size animation **/
		if (moyEvolved && moySize < 1) {
			// Grows at 0.5 per second, so from 0.5 the pet reaches full size in one second.
			moySize += delta * 0.5f;
			if (moySize > 1) moySize = 1;
			g.bear.setSize(moySize);
		}
		
		/** Leave **/
		if (evolutionDuration > 0) {
			evolutionDuration -= delta;
			// Once the countdown passes zero the outer guard fails, so leave runs a single time.
			if (evolutionDuration <= 0) {
				leave();
			}
		}
	}
	
	public void onEvolutionEvent() {
		g.bear.hatVisible = g.bear.shirtVisible = false;
		g.bear.resetClothes();
		moyEvolved = true;
	}
	
	private void updateNormalStages() {
		if (isTouched) g.bear.lookAt(x, y);
		else g.bear.moveEyesRandomly(delta);
		
		toy.update(delta);
		
		// Poking works only between hatching and lights out.
		if (lampOn && justTouched && hatched && pokeBounds.contains(x, y))
			g.bear.poke();
		
		updateStages();
	}
	
	private void updateStages() {
		switch (stage) {
		
		case 0:
			if (!hatched && justTouched && eggBounds.contains(x, y)) {
				// The break starts only from idle, though the tap sound plays on every tap.
				if (egg.isAnimationActive("idle")) egg.setAnimation("break", false);
				g.playSound(a.introTapEggS);
			}
			
			// The name prompt opens once, after the egg's animations have finished.
			if (hatched && !egg.active() && !shownNamePrompt) {
				setName();
				shownNamePrompt = true;
			}
			
			if (setName) stage++;
			break;
		
		case 1:
			if (cleanTween.getValue() == 0 && setName) {// Enter
				g.playSound(a.swoshS);
				Tween.to(cleanTween, 0, 1f).ease(TweenEquations.easeOutBack).target(1f).start(m.tweenManager);
				
			} else if (cleanTween.getValue() == 1) {// Progress
				updateCleaning();
				
				hygiene = g.stats.stat[Stats.HYGIENE];
				if (needSponge) {
					if (sponge.draging())
						hideHand();
					else moveHand(94, 131, 239, 265);
					
				} else {
					if (shower.draging()) {
						hideHand();
						
					} else if (hygiene < 1f || staticBubbles.size > 0) {
						moveHand(240, 595, 240, 478);
						
					} else {// Exit
						Tween.to(cleanTween, 0, 1f).ease(TweenEquations.easeInBack).target(0f).setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								stage++;
								g.bear.setIdle();
							}
						}).start(m.tweenManager);
					}
				}
			}
			break;
		
		
		case 2:
			if (foodTween.getValue() == 0) {// Enter
				g.playSound(a.swoshS);
				Tween.to(foodTween, 0, 1f).target(1f).ease(TweenEquations.easeOutBack).start(m.tweenManager);
			}
			
			if (foodTween.getValue() == 1) {// Stage progress
				updateFood();
				// The hand is hidden while dragging, chewing, with an empty plate, or while the
				// food is away from the plate.
				if (dragableFood.draging() || foodType == -1 || chewDuration > 0 || !dragableFood.atOrigin()) hideHand();
				else moveHand(240, 96, 240, 250);
				
				// Ends after both servings are eaten, chewing has finished and hunger is exactly
				// 1.
				if (foodType == -1 && chewDuration <= 0 && g.stats.stat[Stats.HUNGER] == 1) {
					Tween.to(foodTween, 0, 1f).target(0f).ease(TweenEquations.easeInBack).setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							stage++;
						}
					}).start(m.tweenManager);
				}
			}
			break;
		
		case 3:
			if (lampOn) {
				drawHandPush(65, 382);
				if (justTouched && lampBounds.contains(x, y)) {
					lampOn = false;
					g.playSound(a.lightSwitchS);
					g.bear.spine.setAnimation("sleep_idle", true);
					dreamT = .5f;
				}
			}
			
			if (!lampOn) {
				hideHand();
				// Raises sleep at 1/7 per second, so an empty stat fills in 7 seconds.
				g.stats.modifyStat(Stats.SLEEP, 0.142857142857143f * delta);
				
				// The first dream starts 0.5 s after lights out; later gaps come from
				// onStartDreaming and only count down between dreams.
				if (!dream.active()) dreamT -= delta;
				if (dreamT <= 0) onStartDreaming();
				
				// Darkens over 0.6 s to a 0.6 alpha cap.
				sleepAlpha += delta;
				sleepAlpha = Math.min(0.6f, sleepAlpha);
				
				// The active() check starts the transition only once; its listener ignores the
				// reference 0.
				if (g.stats.stat[Stats.SLEEP] == 1 && !transition.active())
					transition.start(0);
			}
			break;
		
		}
	}
	
	private void drawHandPush(int posX, int posY) {
		drawHand = true;
		handPos.set(posX, posY);
		hand.setAnimation("push", true);
	}
	
	void onStartDreaming() {
		// MathUtils.random(3) is inclusive, so this picks one of dream0 to dream3.
		dream.setAnimation("dream" + MathUtils.random(3), false);
		dreamT = MathUtils.random(1f, 3f);
	}
	
	private void hideHand() {
		// Resetting the phase makes the next moveHand restart its cycle from the start point.
		handPhase = 0;
		drawHand = false;
	}
	
	@Override
	public void load() {
		communicator.showBanners(true);
		g.app = this;
		g.m.setOrientation(PORTRAIT);
		g.bear.setSize(moySize);
		g.bear.hatVisible = g.bear.shirtVisible = true;
		g.bear.equipShirt(17);
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	@Override
	public void draw() {
		b.begin();
		if (evolutionStage) drawEvolutionStage();
		else drawNormalStages();
		b.end();
		
		// Drawn after the batch ends, so it lies over the whole scene.
		transition.draw();
	}
	
	private void drawEvolutionStage() {
		// Blending is off only for the opaque full-screen background.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		g.bear.draw(240, 220, delta);
		
		b.draw(frontR, 0, 640);
	}
	
	private void drawNormalStages() {
		b.disableBlending();
		b.draw(a.introductionR, 0, 0);
		
		b.enableBlending();
		b.draw(lampOn ? a.introLampOnR : a.introLampR, 68 - a.w(a.introLampR) / 2f, 312);
		toy.draw();
		
		if (hatched) g.bear.draw(240, 220, delta);
		if (egg.active()) egg.render(delta);
		
		if (hatched && g.name.length() > 0) {
			a.font.getData().setScale(0.4f);
			a.font.setColor(Color.WHITE);
			a.font.draw(b, g.name, 0, 375, 480, Align.center, false);
		}
		
		if ((cleanTween.getValue() > 0)) {
			// Slides from -140 at value 0 to 0 at value 1; the shower instead enters from +300 on
			// the right.
			float tw = -140 + cleanTween.getValue() * 140;
			
			b.draw(a.bucketR, 10 + tw, 130);
			renderBubbles(tw);
			renderStaticBubbles();
			renderShowerDrops();
			
			sponge.draw(a.spongeR, tw, 0, 1, 0);
			shower.draw(a.showerR, 300 - cleanTween.getValue() * 300, 240, 1, 0);
		}
		
		if (foodTween.getValue() > 0) {
			drawFood(-320 + foodTween.getValue() * 320);
		}
		
		// The sprite sits 30 px right of handPos.
		hand.setPosition(handPos.x + 30, handPos.y);
		if (drawHand) hand.render(delta);
		
		// A full-screen black overlay that is invisible until sleepAlpha rises after lights out.
		b.setColor(1, 1, 1, sleepAlpha);
		b.draw(a.blackR, 0, 0, 480, 800);
		b.setColor(Color.WHITE);
		
		if (dream.active()) {
			dream.setPosition(200, 328);
			dream.render(delta);
		}
	}
	
	public void onSetName() {
		g.unlockAchievement("YOUR_ACHIEVEMENT_ID");
		setName = true;
	}
	
	@Override
	public void dispose() {
		// Restores the music, and marks the intro completed in prefs so the flag persists.
		m.musicIntermissionT = Main.MUSIC_INTERMISSION;
		m.MUSIC_VOLUME = Main.DEFAULT_MUSIC_VOLUME;
		m.introduction = false;
		g.bear.reset();
		
		atlas.dispose();
		
		prefs.putBoolean("introductionCompleted", true);
		prefs.flush();
	}
	
	void drawFood(float tw) {
		m.drawTexture(a.plateR, 240 + tw, 77);
		if (foodType > -1) {
			TextureRegion txt = a.foodR[0][foodType];
			// Drawn at the drag position with its origin at the bottom centre of the region.
			b.draw(txt, dragableFood.getX() - a.w(txt) / 2f + tw, dragableFood.getY(),
					a.w(txt) / 2f, 0, a.w(txt), a.h(txt), 1, 1, 0);
		}
	}
	
	private void updateFood() {
		if (chewDuration > 0) {
			chewDuration -= delta;
			// Hunger rises 0.3 per second while chewing, so a 2 s chew adds 0.6.
			g.stats.modifyStat(Stats.HUNGER, 0.29999998f * delta);
		}
		
		dragableFood.update(delta, x, y, isTouched);
		if (justTouched) {
			// Food can only be picked up from the plate while a serving remains.
			if (foodCircle.contains(x, y) && foodType > -1) {
				dragableFood.startDraging();
				if (!g.bear.isAnimationActive("food_chew")) {
					g.bear.setAnimation("food_open", false);
					g.bear.queueAnimation("food_idle", true);
				}
			}
		}
		
		
	}
	
	void renderBubbles(float tw) {
		// Iterates backwards so removeIndex does not skip the next element.
		for (int i = bubbles.size - 1; i >= 0; i--) {
			Bubble b = bubbles.get(i);
			b.update();
			b.draw(tw);
			if (b.alpha <= 0) bubbles.removeIndex(i);
		}
	}
	
	void renderStaticBubbles() {
		for (int i = staticBubbles.size - 1; i >= 0; i--) {
			StaticBubble b = staticBubbles.get(i);
			b.update();
			b.draw();
			if (b.alpha <= 0) {
				staticBubbles.removeIndex(i);
				// At half hygiene or more, each fully faded foam bubble adds 0.025, so clearing 20
				// bubbles lifts 0.5 to 1.
				if (hygiene >= 0.5f) g.stats.modifyStat(Stats.HYGIENE, 0.025f);
			}
		}
	}
	
	void renderShowerDrops() {
		for (int i = showerDrops.size - 1; i >= 0; i--) {
			ShowerDrop sd = showerDrops.get(i);
			sd.update();
			sd.draw();
			
			for (StaticBubble sb : staticBubbles)
				if (Intersector.overlaps(sb.bounds, sd.bounds)) {
					sb.tarAlpha -= 0.3f;
					sd.alpha -= 0.3f;
				}
				
			// A drop is removed once it falls below -30 or fades out.
			if (sd.bounds.y < -30 || sd.alpha <= 0) showerDrops.removeIndex(i);
		}
	}
	
	void updateCleaning() {
		// The sponge can only be grabbed while it rests at its origin.
		if (sponge.atOrigin() && justTouched) {
			if (spongeBounds.contains(x, y)) {
				sponge.startDraging();
				g.bear.setIdle();
			}
		}
		
		sponge.update(delta, x, y, isTouched);
		if (sponge.draging()) {
			if (BOUNDS.contains(x, y)) {
				bubbleT -= delta;
				if (bubbleT < 0) {
					// At the cap, bubbleT is not reset, so foam spots are attempted every frame.
					if (bubbles.size < MAX_BUBBLES) {
						bubbleT = MathUtils.random(0.05f, 0.10f);
						bubbles.add(new Bubble(x, y, 30, 0));
					}
					
					// Up to four foam spots per tick, offset from -28 to 18, are each kept only
					// inside the body and outside existing foam.
					for (int i = 0; i < 4; i++) {
						float xx = x + MathUtils.random(-28, 18);
						float yy = y + MathUtils.random(-28, 18);
						
						if (bubbleFreeSpot(xx, yy) && BOUNDS.contains(xx, yy))
							staticBubbles.add(new StaticBubble(xx, yy));
					}
				}
				
				// Below half, scrubbing raises hygiene 0.2 per second (2.5 s from 0 to 0.5); above
				// it, 20 foam bubbles hand over to the shower.
				if (hygiene < 0.5f) g.stats.modifyStat(Stats.HYGIENE, 0.2f * delta);
				else if (staticBubbles.size >= 20) needSponge = false;
			}
			
			// The loop id guard starts the sponge sound once per drag.
			if (g.soundOn && spongeSound == -1)
				spongeSound = a.soap_bubblesS.loop();
		} else {
			if (spongeSound != -1) {
				a.soap_bubblesS.stop(spongeSound);
				spongeSound = -1;
			}
		}
		
		bucketBubbleT -= delta;
		if (bucketBubbleT < 0) {
			bucketBubbleT = MathUtils.random(0.15f, 0.35f);
			bubbles.add(new Bubble(56, 227, 30, 5));
		}
		
		if (shower.atOrigin() && justTouched) {
			if (showerBounds.contains(x, y)) {
				shower.startDraging();
			}
		}
		
		// Clamping y keeps the shower at or above 478 while dragged.
		shower.update(delta, x, Math.max(478, y), isTouched);
		if (shower.draging()) {
			
			spawnShowerDropT -= delta;
			if (spawnShowerDropT < 0) {
				spawnShowerDropT = MathUtils.random(0.05f, 0.10f);
				if (g.soundOn && showerSound == -1) showerSound = a.showerS.loop();
				
				// Three to six drops per tick, spread up to 40 px sideways.
				int drops = MathUtils.random(3, 6);
				for (int i = 0; i < drops; i++)
					showerDrops.add(new ShowerDrop(shower.getX() + MathUtils.random(-40, 40),
							shower.getY() + MathUtils.random(-10, 10) - 20));
			}
		} else {
			// Stops every instance of the shower sound each frame that it is not dragged.
			a.showerS.stop();
			showerSound = -1;
		}
	}
	
	private boolean bubbleFreeSpot(float x, float y) {
		// Only tests whether the point falls inside a bubble, so new circles may still overlap old
		// ones.
		for (StaticBubble b : staticBubbles)
			if (b.bounds.contains(x, y)) return false;
		return true;
	}
	
	class Bubble {
		/**
		 * Rises at 70 × size px/s, wobbles up to 10 × size sideways and fades out in about 1.43 s.
		 */
		float posX, posY, alpha = 1, size = MathUtils.random(0.5f, 1f), deg = MathUtils.random(360);
		
		Bubble(float posX, float posY, float spreadX, float spreadY) {
			this.posX = MathUtils.random(-spreadX, spreadX) + posX;
			this.posY = MathUtils.random(-spreadY, spreadY) + posY;
		}
		
		void update() {
			deg += delta * 80 * size;
			posY += delta * 70 * size;
			alpha -= delta * 0.7f;
		}
		
		void draw(float tw) {
			b.setColor(1, 1, 1, Math.max(alpha, 0));
			m.drawTexture(a.bubbleR, posX + MathUtils.sinDeg(deg) * 10 * size + tw, posY, false, false, size, 0f);
			b.setColor(Color.WHITE);
		}
	}
	
	class StaticBubble {
		Circle bounds = new Circle();
		float alpha = 1, size = MathUtils.random(0.3f, 0.6f), rotation, tarAlpha = alpha;
		
		StaticBubble(float posX, float posY) {
			// The radius works out to 9.5 × size, so 2.85 to 5.7 px.
			bounds.set(posX, posY, (size / 2f) * 29 - 5 * size);
			rotation = MathUtils.random(-20, 20);
		}
		
		void update() {
			// Alpha only eases down toward tarAlpha, at 5 per second.
			if (alpha > tarAlpha) alpha -= delta * 5f;
		}
		
		void draw() {
			b.setColor(1, 1, 1, Math.max(0, alpha));
			m.drawTexture(a.bubbleR, bounds.x, bounds.y, size, rotation);
			b.setColor(Color.WHITE);
		}
	}
	
	class ShowerDrop {
		Circle bounds = new Circle();
		float alpha, speedMult;
		
		ShowerDrop(float posX, float posY) {
			bounds.set(posX, posY, 5);
			alpha = MathUtils.random(0.3f, 0.8f);
			speedMult = MathUtils.random(0.7f, 1.3f);
		}
		
		void update() {
			// Falls at 400 × speedMult, which is 280 to 520 px/s.
			bounds.y -= delta * 400 * speedMult;
		}
		
		void draw() {
			b.setColor(1, 1, 1, Math.max(0, alpha));
			m.drawTexture(a.waterDropR, bounds.x, bounds.y);
			b.setColor(Color.WHITE);
		}
	}
	
	/**
	 * Phase 0 shows the hand pressing at the start point, 1 glides it to the end and lifts it, and
	 * 2 returns it unseen before the cycle repeats.
	 */
	int handPhase;
	void moveHand(float startX, float startY, float endX, float endY) {
		if (handPhase == 0) {
			if (!drawHand) {
				handPos.set(startX, startY);
				// Target equals the start point, so nothing moves until drag_idle begins.
				target.set(handPos.cpy());
				drawHand = true;
				hand.setAnimation("drag_down", false);
				hand.addAnimation("drag_idle", true);
			}
			if (hand.isAnimationActive("drag_idle")) {
				handPhase++;
				target.set(endX, endY);
			}
		} else if (handPhase == 1) {
			// lerp only approaches the target, so a 5 px threshold ends the glide.
			if (handPos.dst(target) > 5) {
				handPos.lerp(target, LERP_SPEED);
			} else {
				hand.setAnimation("drag_up", false);
				if (hand.isComplete()) {
					handPhase++;
					target.set(startX, startY);
					// Hidden for the return, which lets phase 0 snap back to the start point next
					// time.
					drawHand = false;
					hand.clearAnimations();
				}
			}
		} else if (handPhase == 2) {
			if (handPos.dst(target) > 5) {
				handPos.lerp(target, LERP_SPEED);
			} else {
				handPhase = 0;
			}
		}
	}
}
