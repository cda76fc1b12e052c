/*
 * Runs the bathroom scene: update copies touch state from m, then advances poop removal, the
 * washing-machine sequence and sponge/shower cleaning, while draw and drawInFront render the room
 * back to front. A washer tap sets washerInitiated, updateWasher fades the clothes out, and
 * startWasher runs a yoyo tween whose callback clears washerActive so the clothes fade back in.
 * Dragging the sponge over the bear spawns rising bubbles and foam, and shower drops hitting foam
 * fade it until it pops and adds hygiene. The render methods both move and draw their particles,
 * so drawInFront must run once per frame.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.Poop;
import com.fenlavex.utils.Tweenable;

public class Bathroom extends BaseClass {
	float poopT;
	/**
	 * Same units as poopT: 2 * 3600 = 7200, so updateAlways makes one poop per 7200 accumulated,
	 * at most three at a time.
	 */
	static final float POOP_CD = 2 * 3600;

	/**
	 * Clothes opacity from 0 to 1; it is pushed to the bear each frame it changes.
	 */
	float clothesAlpha = 1;
	Array<Bubble> bubbles = new Array<Bubble>();
	Array<StaticBubble> staticBubbles = new Array<StaticBubble>();
	float bubbleT;
	float bucketBubbleT;
	/**
	 * Sound loop ids, where -1 means no loop is playing, so loop() starts only once per drag.
	 */
	long spongeSound = -1;
	long showerSound = -1;
	protected static final int MAX_BUBBLES = 40;
	Circle spongeBounds = new Circle(96, 171, 45);
	Circle showerBounds = new Circle(346, 632, 50);

	Tweenable washerTween = new Tweenable();
	Tweenable toiletTween = new Tweenable();
	ParticleEffect washerSmoke = new ParticleEffect();
	boolean washerInitiated;
	boolean washerActive;
	ShapeRenderer debug = new ShapeRenderer();
	Rectangle washerBounds = new Rectangle(329, 254, 147, 202);
	Rectangle toiletRect = new Rectangle(108, 342, 134, 244);
	Array<Poop> poop = new Array<Poop>();

	DragableObject sponge;
	DragableObject shower;

	Array<ShowerDrop> showerDrops = new Array<Bathroom.ShowerDrop>();
	boolean cleanTweenActive;
	float spawnShowerDropT;

	/**
	 * Key prefix that keeps this room's saved values apart from other rooms.
	 */
	static final String savePrep = "bathroom_";

	public Bathroom(Game g) {
		super(g);
		sponge = new DragableObject(g, spongeBounds.x, spongeBounds.y);
		shower = new DragableObject(g, 346, 632);
		washerSmoke.load(Gdx.files.internal("particles/washer"), Gdx.files.internal("particles"));
	}

	/**
	 * Stores the count, then each poop's index under numbered keys that loadData reads back in the
	 * same order.
	 */
	public void saveData() {
		prefs.putFloat(savePrep + "poopT", poopT);

		prefs.putInteger(savePrep + "poopSize", poop.size);
		for (int i = 0; i < poop.size; i++) {
			prefs.putInteger(savePrep + "poopIndex" + i, poop.get(i).index);
		}
	}

	public void loadData() {
		poopT = prefs.getFloat(savePrep + "poopT");

		// The bound re-reads poopSize on every pass, and new poop is appended to whatever the list
		// already holds.
		for (int i = 0; i < prefs.getInteger(savePrep + "poopSize"); i++) {
			poop.add(new Poop(g, prefs.getInteger(savePrep + "poopIndex" + i)));
		}
	}

	public void update(float delta) {
		this.delta = delta;
		justTouched = m.justTouched;
		isTouched = m.isTouched;
		x = m.x;
		y = m.y;
		updatePoop();
		updateWasher();
		updateCleaning();
	}

	/**
	 * The first matching branch wins; the toilet ignores taps that also land on the bear and taps
	 * while its tween is still running.
	 */
	void tap() {
		if (washerBounds.contains(x, y) && g.mainRoomShop.tween.getValue() == 0 && clothesAlpha == 1
				&& !g.menu.open()) {
			washerInitiated = true;
		} else if (g.mainRoom.gift.bounds.contains(x, y)) {
			g.mainRoom.gift.onTap(MainRoom.BATHROOM);
		} else if (toiletRect.contains(x, y) && !Bear.BOUNDS.contains(x, y) && toiletTween.getValue() == 0) {
			g.startItemTween(toiletTween, TweenEquations.easeOutBack, 1.5f);
			g.playSound(a.toiletS);
		}
	}

	public void updateWasher() {
		float putOnClothesSpeed = 1;
		if (washerInitiated && clothesAlpha > 0 && !washerActive) {
			clothesAlpha -= delta * putOnClothesSpeed;
			// Also ends early when neither shirt nor hat is visible. At delta 0.016 a full fade
			// takes 63 frames (1 / 0.016 = 62.5).
			if (clothesAlpha <= 0 || (!g.bear.shirtVisible && !g.bear.hatVisible)) {
				washerInitiated = false;
				clothesAlpha = 0;
				startWasher();
			}
			g.bear.setClothesAlpha(clothesAlpha);
		} else if (!washerActive && clothesAlpha < 1) {
			clothesAlpha += delta * putOnClothesSpeed;
			if (clothesAlpha >= 1)
				clothesAlpha = 1;
			g.bear.setClothesAlpha(clothesAlpha);
		}

		// Hygiene grows by 0.07 per second only while washing and while some clothing is visible.
		if (washerActive && (g.bear.shirtVisible || g.bear.hatVisible)) {
			g.stats.modifyStat(Stats.HYGIENE, delta * 0.07f);
		}
	}

	public void startWasher() {
		if (!washerActive) {
			g.playSound(a.washingMachineS);
			washerActive = true;
			final byte repeatCount = 13;
			// One run plus 13 yoyo repeats gives 14 legs of 0.45 s, about 6.3 s, before the
			// completion callback fires.
			Tween.to(washerTween, 0, 0.45f).target(1).repeatYoyo(repeatCount, 0).ease(TweenEquations.easeInOutBounce)
					.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int eventType, BaseTween<?> source) {
							a.washingMachineS.stop();
							g.playSound(a.washerCompleteS);
							washerActive = false;

							washerSmoke.reset();
							washerSmoke.start();
						}
					}).start(m.tweenManager);
		}

	}

	private void updatePoop() {
		// Walks backwards so removeIndex does not skip the element after a removed one.
		for (int i = poop.size - 1; i >= 0; i--) {
			Poop p = poop.get(i);
			p.update();
			if (p.scale <= 0) {
				poop.removeIndex(i);
			}
		}
	}

	public void draw(float tween, TextureRegion wall, TextureRegion floor, int interior, TextureRegion right,
			TextureRegion rightOn) {
		// The wall is drawn with blending off, as an opaque backdrop under everything else.
		b.disableBlending();
		b.draw(wall, tween, 400);
		b.enableBlending();
		b.draw(floor, tween, 0);

		for (Poop p : poop) {
			if (!p.inFront) {
				p.draw(tween);
			}
		}

		TextureRegion t = a.bathroomLeftR[interior];

		// Scales the toilet vertically around its bottom centre; at tween value 1 its height is
		// 80%.
		b.draw(t, tween + 180 - a.w(t) / 2, 330, a.w(t) / 2, 0, a.w(t), a.h(t), 1,
				1 - toiletTween.getValue() * 0.2f, 0);

		// The washer hops up to 80 px and squashes by 10%; its tilt, 20 * sin(value * 360), is 0
		// at both ends of each leg.
		b.draw((washerActive) ? rightOn : right, tween + 390 - a.w(right) / 2,
				245 + washerTween.getValue() * 80, a.w(right) / 2, 0, a.w(right), a.h(right),
				1 + washerTween.getValue() * 0.1f, 1 - washerTween.getValue() * 0.1f,
				20 * MathUtils.sinDeg(washerTween.getValue() * 360));

		if (!washerSmoke.isComplete()) {
			// The smoke origin comes from tables indexed by the chosen right-hand interior, nine
			// entries each.
			washerSmoke.setPosition(SMOKE_X[g.mainRoom.interior[MainRoom.BATHROOM][MainRoom.RIGHT]] + tween, SMOKE_Y[g.mainRoom.interior[MainRoom.BATHROOM][MainRoom.RIGHT]]);
			washerSmoke.draw(b, delta);
		}
	}

	static final float SMOKE_X[] = { 393, 388, 386, 386, 390, 387, 390, 387, 388 };
	static final float SMOKE_Y[] = { 328, 312, 420, 309, 327, 327, 319, 310, 312 };

	void renderBubbles(float tween) {
		for (int i = bubbles.size - 1; i >= 0; i--) {
			Bubble bubble = bubbles.get(i);
			bubble.update();
			bubble.draw(tween);
			if (bubble.alpha <= 0) {
				bubbles.removeIndex(i);
			}
		}
	}

	class Bubble {
		float alpha = 1;
		/**
		 * Size, from 0.5 to 1, scales both rise speed and sideways sway.
		 */
		float size = MathUtils.random(0.5f, 1);
		float deg = MathUtils.random(360);
		float posX, posY;

		Bubble(float x, float y, float spreadX, float spreadY) {
			posX = MathUtils.random(-spreadX, spreadX) + x;
			posY = MathUtils.random(-spreadY, spreadY) + y;
		}

		void update() {
			// At size 1 a bubble rises 70 px per second and fades out in about 1.43 s (1 / 0.7).
			deg += delta * 80 * size;
			posY += delta * 70 * size;
			alpha -= delta * 0.7f;
		}

		void draw(float tween) {
			b.setColor(1, 1, 1, Math.max(alpha, 0));
			m.drawTexture(a.bubbleR, posX + MathUtils.sinDeg(deg) * 10 * size + tween, posY, false, false,
					size, 0);
			b.setColor(Color.WHITE);
		}
	}

	void renderStaticBubbles(float tween) {
		for (int i = staticBubbles.size - 1; i >= 0; i--) {
			StaticBubble staticBubble = staticBubbles.get(i);
			staticBubble.update();
			staticBubble.draw(tween);
			if (staticBubble.alpha <= 0) {
				staticBubbles.removeIndex(i);
				// Each foam bubble that fades out adds a fixed amount of hygiene.
				g.stats.modifyStat(Stats.HYGIENE, 0.0033333336f);
				if (g.stats.stat[Stats.HYGIENE] >= 1) {
					g.unlockAchievement("ACHIEVEMENT_ID");
				}
			}
		}
	}

	class StaticBubble {
		Circle bounds = new Circle();
		float alpha = 1;
		/**
		 * Target alpha, lowered by shower drops; alpha falls toward it at 5 per second.
		 */
		float tarAlpha = alpha;
		float size = MathUtils.random(0.5f, 1);
		float rotation;

		StaticBubble(float x, float y) {
			// Radius is size * 14.5 - 5: for example 9.5 at size 1 and 2.25 at size 0.5.
			bounds.set(x, y, size / 2 * 29 - 5);
			rotation = MathUtils.random(-20, 20);
		}

		void update() {
			if (alpha > tarAlpha)
				alpha -= delta * 5;
		}

		void draw(float tween) {
			b.setColor(1, 1, 1, Math.max(0, alpha));
			m.drawTexture(a.bubbleR, bounds.x + tween, bounds.y, size, rotation);
			b.setColor(Color.WHITE);
		}
	}

	void renderShowerDrops(float tween) {
		for (int i = showerDrops.size - 1; i >= 0; i--) {
			ShowerDrop sd = showerDrops.get(i);
			sd.update();
			sd.draw(tween);
			for (StaticBubble sb : staticBubbles) {
				// Each overlapping frame takes 0.3 from both, so a drop starting at alpha 0.8 is
				// gone after three overlaps.
				if (Intersector.overlaps(sb.bounds, sd.bounds)) {
					sb.tarAlpha -= 0.3f;
					sd.alpha -= 0.3f;
				}
			}
			// Drops are removed once they fall below -30 or are used up on foam.
			if (sd.bounds.y < -30 || sd.alpha <= 0)
				showerDrops.removeIndex(i);
		}
	}

	class ShowerDrop {
		Circle bounds = new Circle();
		float alpha;
		float speedMult;

		ShowerDrop(float x, float y) {
			bounds.set(x, y, 5);
			alpha = MathUtils.random(0.3f, 0.8f);
			speedMult = MathUtils.random(0.7f, 1.3f);
		}

		void update() {
			bounds.y -= delta * 400 * speedMult;
		}

		void draw(float tween) {
			b.setColor(1, 1, 1, Math.max(0, alpha));
			m.drawTexture(a.waterDropR, bounds.x + tween, bounds.y);
			b.setColor(Color.WHITE);
		}
	}

	void updateCleaning() {
		// A drag starts only from rest, on a fresh touch inside the sponge circle.
		if (sponge.atOrigin() && justTouched && spongeBounds.contains(x, y)) {
			sponge.startDraging();
			g.bear.setIdle();
		}

		sponge.update(delta, x, y, isTouched);
		if (sponge.draging()) {
			if (Bear.BOUNDS.contains(x, y)) {
				bubbleT -= delta;
				if (bubbleT < 0) {
					// The 40 cap applies only to rising bubbles; foam is limited by the free-spot
					// check.
					if (bubbles.size < MAX_BUBBLES) {
						bubbleT = MathUtils.random(0.05f, 0.1f);
						bubbles.add(new Bubble(x, y, 30, 0));
					}
					for (int i = 0; i < 4; i++) {
						// Offsets run from -28 to 18, so foam lands mostly below and left of the
						// touch.
						float xx = x + MathUtils.random(-28, 18);
						float yy = y + MathUtils.random(-28, 18);
						if (bubbleFreeSpot(xx, yy) && Bear.BOUNDS.contains(xx, yy))
							staticBubbles.add(new StaticBubble(xx, yy));
					}
				}
				// Hygiene rises by 0.15 per second while the sponge is over the bear.
				g.stats.modifyStat(Stats.HYGIENE, delta * 0.15f);
				if (g.stats.stat[Stats.HYGIENE] >= 1) {
					g.unlockAchievement("ACHIEVEMENT_ID");
				}
			}
			if (g.soundOn && spongeSound == -1) {
				spongeSound = a.soap_bubblesS.loop();
			}
		} else {
			if (spongeSound != -1) {
				a.soap_bubblesS.stop();
				spongeSound = -1;
			}
		}

		// The bucket keeps emitting a bubble every 0.15 to 0.35 s whether or not anything is
		// dragged.
		bucketBubbleT -= delta;
		if (bucketBubbleT < 0) {
			bucketBubbleT = MathUtils.random(0.15f, 0.35f);
			bubbles.add(new Bubble(56, 257, 30, 5));
		}

		if (shower.atOrigin() && justTouched && showerBounds.contains(x, y)) {
			shower.startDraging();
		}
		// Clamping y to at least 478 keeps the shower head in the upper part of the screen.
		shower.update(delta, x, Math.max(478, y), isTouched);
		if (shower.draging()) {
			spawnShowerDropT -= delta;

			if (g.soundOn && showerSound == -1)
				showerSound = a.showerS.loop();

			if (spawnShowerDropT < 0) {
				spawnShowerDropT = MathUtils.random(0.05f, 0.1f);
				// Each burst, every 0.05 to 0.1 s, sends 3 to 6 drops within 40 px sideways, 10 to
				// 30 px below the head.
				int drops = MathUtils.random(3, 6);
				for (int i = 0; i < drops; i++) {
					showerDrops
							.add(new ShowerDrop(shower.getX() + MathUtils.random(-40, 40), shower.getY()
									+ MathUtils.random(-10, 10) - 20));
				}
			}
		} else {
			// Runs on every frame the shower is idle and resets the id so the next drag restarts
			// the loop.
			a.showerS.stop();
			showerSound = -1;
		}

	}

	/**
	 * Returns false when the point lies inside any existing foam circle.
	 */
	private boolean bubbleFreeSpot(float x, float y) {
		for (StaticBubble staticBubble : staticBubbles) {
			if (staticBubble.bounds.contains(x, y))
				return false;
		}
		return true;
	}

	/**
	 * Layers drawn after draw(): bucket, foam, bubbles, tools, gift, front poop, then drops on
	 * top.
	 */
	public void drawInFront(float tween) {
		b.draw(a.bucketR, 10 + tween, 170);

		renderStaticBubbles(tween);
		renderBubbles(tween);

		sponge.draw(a.spongeR, tween, 0, 1, 0);
		shower.draw(a.showerR, tween, 240, 1, 0);

		g.mainRoom.gift.draw(MainRoom.BATHROOM, tween);

		for (Poop p : poop) {
			if (p.inFront) {
				p.draw(tween);
			}
		}

		renderShowerDrops(tween);

	}

	private void drawDebug() {
		b.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// A 480 by 800 projection places the outline in the same coordinates as the scene.
		debug.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
		debug.updateMatrices();

		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeType.Line);
		debug.polygon(Bear.BOUNDS.getTransformedVertices());
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		b.begin();
	}

	public void updateAlways(float delta) {
		if (poopT >= POOP_CD) {
			// For example poopT 15000 gives floor(15000 / 7200) = 2 new piles; the result is
			// capped at 3.
			int poopToCreate = MathUtils.floor(poopT / POOP_CD);
			poopToCreate = Math.min(poopToCreate, 3);

			// Indices 0 to 2 are drawn at random and a taken one is redrawn; the loop ends because
			// there are at most three piles and three indices.
			pooploop: while (poopToCreate > 0 && poop.size < 3) {
				int index = MathUtils.random(2);
				for (Poop p : poop) {
					if (p.index == index) {
						continue pooploop;
					}
				}
				poop.add(new Poop(g, index));
				poopToCreate--;
			}
			// Any remainder is dropped, so counting restarts from zero.
			poopT = 0;
		}

	}

	public boolean washerActive() {
		// Stays true through the whole sequence, including both clothes fades.
		return washerInitiated || clothesAlpha < 1 || washerActive;
	}

	public void onLeaveRoom() {
		// Foam does not survive leaving the room.
		staticBubbles.clear();
	}

}
