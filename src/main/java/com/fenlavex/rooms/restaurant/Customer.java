/*
 * Runs one restaurant customer through a visit: start resets it and fades it in at the door, move
 * walks it to its desk spot, it waits there and then eats, chargeCustomer pays out, and leave
 * walks it back out until it fades away. Seat 0 walks straight to its desk, while seats 1 and 2
 * pass through a shared checkpoint both ways. While the customer waits to order, a Box2D hourglass
 * of falling balls keeps turning over. The update method stores its frame time in the delta field,
 * which move, setAlpha and the crumbs all read. The restaurant's customersActive count goes up in
 * start and down when a fade-out ends.
 */
package com.fenlavex.rooms.restaurant;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Bear;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.shop.Prices;

import java.util.Random;

public class Customer {
	/**
	 * The array may use BALLS_TO_CREATE before its declaration because that field is a
	 * compile-time constant.
	 */
	Body[] balls = new Body[BALLS_TO_CREATE];
	Random gen = new Random();
	Restaurant rest;
	Bear bear;
	int dishToOrder, frame, customerTexture, smile, dishPrepared, applianceUsed;
	/**
	 * Coordinates are in customer space; draw shifts the bear by (65, 5) when rendering.
	 */
	float[] checkpoint = {0, 85}, door = {12, 175};
	Vector2 pos = new Vector2(),
			target = new Vector2(),
			dir = new Vector2();
	/**
	 * The fields hgCD, eatDishT and crumbleCD are countdown or elapsed timers in seconds, driven
	 * by the stored delta.
	 */
	float delta, alpha, targetAlpha, hgRot, hgCD, timeWaited, plateOffset, coinFloatY, coinY, coinX, coinAlpha, eatDishT = 0, crumbleCD, overheadAlpha;
	boolean atOrderDesk, waitingForFood, waitingToOrder, readyToPay, leaving, drawSmiley, checkpointComplete, eatingDish, usingAppliance, cuttingUsed;
	Array<Crumble> crumble = new Array<Crumble>();
	Body hourGlass;
	
	final static int BALLS_TO_CREATE = 25;
	final static float BALL_DIAMETER = 4.5f;

	/**
	 * A food crumb that pops out of the plate while the customer eats, then falls under constant
	 * gravity and fades away.
	 */
	private class Crumble {
		private Vector2 pos = new Vector2(), vel = new Vector2();
		private int type = gen.nextInt(3);
		boolean active = true;
		private float originY;
		Crumble(float x, float originY) {
			this.pos.set(x, originY);
			this.originY = originY;
			// Horizontal speed is 35 to 115 units per second, in a random direction; vertical
			// speed starts at 120 to 200 upward.
			vel.x = gen.nextFloat() * 80f + 35;
			if (gen.nextInt(2) == 0) vel.x *= -1;
			vel.y = gen.nextFloat() * 80f + 120;
		}
		public void update() {
			// Gravity is 540 units per second squared, capped at a fall speed of 600.
			vel.y -= delta * 9 * 60;
			if (vel.y < -600) vel.y = -600;
			// The crumb is dropped once it is 50 units below its spawn height, which is also where
			// draw's fade reaches zero.
			if (pos.y < originY - 50) active = false;
			pos.x += vel.x * delta;
			pos.y += vel.y * delta;
		}
		public void draw() {
			if (pos.y < originY - 10) {
				// Alpha fades linearly from 10 to 50 units below the origin; at 30 below, l = 1 -
				// 20/40 = 0.5.
				float l = 1.0f - ((originY - 10) - pos.y)/40.0f;
				if (l < 0) l = 0;
				if (l > 1) l = 1;
				rest.b.setColor(1, 1, 1, l);
			}
			rest.b.draw(rest.foodCrumbR[type], pos.x - rest.a.w(rest.foodCrumbR[type])/2f, pos.y - rest.a.h(rest.foodCrumbR[type])/2f,
					rest.a.w(rest.foodCrumbR[type])/2f, rest.a.h(rest.foodCrumbR[type])/2f, rest.a.w(rest.foodCrumbR[type]), rest.a.h(rest.foodCrumbR[type]),
					1, 1, 0);
			rest.b.setColor(1, 1, 1, 1);
		}
	}

	int index;
	/**
	 * The index picks the seat (0, 1 or 2), which sets the plate offset (-10, 0 or 10), the
	 * hourglass position and the walking route.
	 */
	Customer(Restaurant r, int index) {
		rest = r;
		this.index = index;
		float x1 = 165, y1 = 184;
		if (index == 0) {
			plateOffset = -10;
		} else if (index == 2) {
			plateOffset = 10;
		}
		bear = new Bear(rest.g, false);
		bear.setAnimation("idle0", true);
		bear.setSize(0.6f);
		randomizeAppearence();
		pos.set(door[0], door[1]);
		
		if (index == 1) {
			x1 = 130;
			y1 = 96;
		} else if (index == 2) {
			x1 = 96;
			y1 = 10;
		}
		
		// The hourglass sits at the seat position plus (65, 110); for seat 1 that is (130, 96)
		// becoming (195, 206).
		x1 += 65;
		y1 += 110;
		
		BodyDef def = new BodyDef();
		def.type = BodyType.KinematicBody;
		def.position.set(x1, y1);
		hourGlass = r.world.createBody(def);
		
		// Hourglass walls: two caps, four corner wedges and the two narrowing sides
		PolygonShape s = new PolygonShape();
		// The caps are 37 units wide and 10 thick, centred 27.5 above and below the body origin.
		s.setAsBox(18.5f, 5, new Vector2(0, -27.5f), 0);
		FixtureDef fix = new FixtureDef();
		fix.shape = s;
		fix.friction = 1;
		fix.restitution = 0.8f;
		hourGlass.createFixture(fix);

		s.setAsBox(18.5f, 5, new Vector2(0, 27.5f), 0);
		hourGlass.createFixture(fix);
		
		s.set(new float[]{18.5f, -22.5f, 18.5f, -8.8f, 14.2f, -8.8f});
		hourGlass.createFixture(fix);
		s.set(new float[]{-18.5f, -22.5f, -18.5f, -8.8f, -14.2f, -8.8f});
		hourGlass.createFixture(fix);
		s.set(new float[]{18.5f, 22.5f, 18.5f, 8.8f, 14.2f, 8.8f});
		hourGlass.createFixture(fix);
		s.set(new float[]{-18.5f, 22.5f, -18.5f, 8.8f, -14.2f, 8.8f});
		hourGlass.createFixture(fix);
		
		// The side pieces pinch in to x = ±5.2 at the centre, leaving a 10.4-unit neck that balls
		// 4.5 across can fall through one or two at a time.
		s.set(new float[]{18.5f, -8.8f, 18.5f, 8.8f, 14.2f, 8.8f, 5.2f, 0, 14.2f, -8.8f});
		hourGlass.createFixture(fix);
		s.set(new float[]{-18.5f, -8.8f, -14.2f, -8.8f, -5.2f, 0, -14.2f, 8.8f, -18.5f, 8.8f});
		hourGlass.createFixture(fix);
		s.dispose();

		createBalls(x1, y1);
	}
	/**
	 * The hourglass stays still for this many seconds before its first turn.
	 */
	float hourGlassHoldTimer = 4;
	
	void createBalls(float x, float y) {
		BodyDef def = new BodyDef();
		def.type = BodyType.DynamicBody;
		def.position.set(x, y);
		// A gravity scale of 3.5 makes the balls fall faster than the world gravity alone would.
		def.gravityScale = 3.5f;
		CircleShape c = new CircleShape();
		c.setRadius(BALL_DIAMETER/2);
		FixtureDef fdef = new FixtureDef();
		fdef.restitution = 0.1f;
		fdef.friction = 0.2f;
		fdef.density = 1;
		fdef.shape = c;
		
		for (int i = 0; i < balls.length; i++) {
			// Balls are stacked in a column with a spacing of half a diameter. With 25 balls, y
			// runs from y - 28.125 to y + 25.875 in steps of 2.25, jittered by ±0.5 in x.
			def.position.set(MathUtils.random(-0.5f, 0.5f) + x, y - ((BALLS_TO_CREATE * BALL_DIAMETER)/2)/2 + i * (BALL_DIAMETER/2));
			balls[i] = rest.world.createBody(def);
			balls[i].createFixture(fdef);
		}
		c.dispose();
	}

	private void randomizeAppearence() {
		// Every look choice is random. Skin and pupils change only 20% of the time, so otherwise
		// they keep their previous values.
		bear.mood = MathUtils.random(2);

		bear.shirt = MathUtils.random(Prices.SHIRT.length - 1);
		bear.shirtColor = Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)];
		bear.shirtVisible = MathUtils.randomBoolean(0.8f);
		bear.hat = MathUtils.random(Prices.HAT.length - 1);
		bear.hatColor = Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)];
		bear.hatVisible = MathUtils.randomBoolean(0.8f);
		if (MathUtils.random() < 0.2f) bear.skin = MathUtils.random(Prices.SKIN.length - 1);
		if (MathUtils.random() < 0.2f) bear.pupils = MathUtils.random(Prices.PUPILS.length - 1);
		bear.glasses = MathUtils.random(Prices.GLASSES.length - 1);
		bear.glassesVisible = MathUtils.randomBoolean(0.4f);
		bear.glassesColor = Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)];
		bear.beard = MathUtils.random(Prices.BEARD.length - 1);
		bear.beardVisible = MathUtils.randomBoolean(0.2f);
		bear.beardColor = Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)];
		
		bear.resetClothes();
	}
	void update(float delta) {
		this.delta = delta;
		setAlpha();
		
		// After half a turn (-π radians), the angle snaps back to 0. The wall layout is symmetric
		// under a 180° turn, so the snap cannot be seen, and the angle stays bounded.
		if (hourGlass.getAngle() <= -Math.PI) {
			hourGlass.setAngularVelocity(0);
			hourGlass.setTransform(hourGlass.getPosition().x, hourGlass.getPosition().y, 0);
			hourGlassHoldTimer = 2;
		}
		if (hourGlassHoldTimer > 0) {
			hourGlassHoldTimer -= delta;
			if (hourGlassHoldTimer <= 0) {
				// A negative angular velocity turns the hourglass clockwise at 0.9 radians per
				// second, so a half turn takes about 3.5 seconds.
				hourGlass.setAngularVelocity(-0.9f);
			}
		}
		
		if (atOrderDesk) {
			timeWaited += delta;
		}
		
		if (eatingDish && atOrderDesk) {
			updateCrumbles();
		}
		
		// The overhead bubble is fully opaque when the player is serving nobody or this customer;
		// otherwise it dims to 0.5 at one unit per second.
		if (rest.player.customer == null || rest.player.customer == this) {
			if (overheadAlpha < 1) {
				overheadAlpha += delta;
				if (overheadAlpha > 1) overheadAlpha = 1;
			}
		} else {
			if (overheadAlpha > 0.5f) {
				overheadAlpha -= delta;
			}
			if (overheadAlpha < 0.5f) {
				overheadAlpha = 0.5f;
			}
		}
		
		if (waitingToOrder) {
			updateHourglass();
		}
		if (eatingDish) {
			updateEatingDish();
		}
		// Walking begins only once the fade-in has finished exactly at 1, and it stops at the
		// desk; otherwise the bear idles, unless it is chewing.
		if (this.alpha == 1 && !atOrderDesk) {
			move();
		} else if (!eatingDish) {
			bear.setAnimation("idle0", true);
		}
	}
	/**
	 * Alpha moves toward targetAlpha at one unit per second. Reaching a lower target counts as a
	 * finished fade-out and releases a customer slot.
	 */
	void setAlpha() {
		if (alpha > targetAlpha) {
			alpha -= delta;
			if (alpha <= targetAlpha) {
				alpha = targetAlpha;
				rest.customersActive--;
			}
		}
		if (alpha < targetAlpha) {
			alpha += delta;
			if (alpha >= targetAlpha) {
				alpha = targetAlpha;
			}
		}
	}
	void updateEatingDish() {
		if (!eatingDish) return;
		
		eatDishT += delta;
		// Chewing lasts a fixed 2.86 seconds before the customer becomes ready to pay.
		if (eatDishT >= 2.86f) {
			eatingDish = false;
			readyToPay = true;
		}
	}
	void updateHourglass() {
		if (!waitingToOrder) return;
		
		if (hgCD > 0) {
			hgCD -= delta;
		} else {
			// The rotation advances 120 degrees per second. Each time it passes -180, it wraps by
			// 180 and pauses for 1.8 seconds.
			hgRot -= delta * 60 * 2;
		}
		if (hgRot <= -180) {
			hgCD = 1.8f;
			hgRot += 180;
		}
	}
	void move() {
		bear.setAnimation("walk", true);
		// Within 20 units of the target, speed scales with distance: at 10 units away, l = 0.5,
		// giving 75 units per second instead of 150.
		float l = 1;
		if (pos.dst(target) < 20) {
			l = pos.dst(target)/20;
		}
		// The 3-unit arrival threshold also keeps the normalising length away from zero.
		if (pos.dst(target) > 3) {
			dir.x = target.x - pos.x;
			dir.y = target.y - pos.y;
			float length = (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y);
			dir.x /= length;
			dir.y /= length;
			
			pos.x += dir.x * delta * 150 * l;
			pos.y += dir.y * delta * 150 * l;
		} else {
			// Arrival is handled in three ways: a leaving customer at the door, or at seat 0's
			// target, fades out; an arriving customer at its seat starts waiting and restarts at
			// dish step 0; any other arrival is the checkpoint, which redirects to the door or the
			// seat.
			if (leaving && (index == 0 || target.x == door[0] && target.y == door[1])) {
				targetAlpha = 0;
			} else if (!leaving && (index == 0 || checkpointComplete)) {
				atOrderDesk = true;
				waitingForFood = true;
				waitingToOrder = true;
				step = 0;
			} else {
				if (leaving) {
					target.set(door[0], door[1]);
				} else {
					if (index == 1) target.set(130, 96); else target.set(96, 10);
				}
				checkpointComplete = true;
			}
			frame = 0;
		}
	}
	void draw() {
		bear.spine.getSkel().setColor(new Color(1, 1, 1, alpha));
		// The animation and eye time step is zero while the shop is open, freezing the bear.
		bear.draw(pos.x + 65, pos.y + 5, delta * (rest.shopOpen() ? 0 : 1));
		
		bear.moveEyesRandomly(delta * (rest.shopOpen() ? 0 : 1));
	}
	void eatDish() {
		eatingDish = true;
		bear.setAnimation("food_chew", false);
	}
	/**
	 * Shows, in order of priority: the hourglass while waiting to order, the order bubble, the
	 * plate with crumbs while eating, or the emptied dish. The smiley is drawn on top of whichever
	 * applies.
	 */
	void drawOverhead() {
		if (waitingToOrder) {
			rest.b.end();
			// The hourglass is drawn on a 1040×624 projection, which is 800×480 scaled by 1.3.
			// That is why its world positions are multiplied by 1.3 before the normal projection
			// is restored.
			rest.b.getProjectionMatrix().setToOrtho2D(0, 0, 1040, 624);
			rest.b.begin();
			for (Body ball : balls) {
				rest.m.drawTexture(rest.ballR, ball.getPosition().x * 1.3f, (ball.getPosition().y + 15) * 1.3f, 0.675f,
						ball.getAngle() * MathUtils.radiansToDegrees);
			}
			rest.m.drawTexture(rest.hourglassExperimentR, hourGlass.getPosition().x * 1.3f, (hourGlass.getPosition().y + 15) * 1.3f, 1,
					hourGlass.getAngle() * MathUtils.radiansToDegrees);
			rest.b.end();
			rest.b.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
			rest.b.begin();
		} else if (!eatingDish && atOrderDesk && !readyToPay) {
			rest.b.setColor(1, 1, 1, overheadAlpha);
			rest.b.draw(rest.customerBubbleR, pos.x + 45 + -100, pos.y + 100 + -10);
			int[] dish = Player.DISHES[dishToOrder];
			// In a dish step, ids 7 to 17 are ingredients, mapped to ingredientR[id - 7], and ids
			// 3 to 6 are appliances. Past the last step, or for other ids, the finished dish is
			// shown.
			if (this.step < dish.length && dish[this.step] >= 7 && dish[this.step] <= 17) {
				int id = dish[this.step];
				rest.b.draw(rest.ingredientR[id - 7], pos.x + 98 + -100 - rest.a.w(rest.ingredientR[id - 7])/2,
						pos.y + -10 + 151 - rest.a.h(rest.ingredientR[id - 7])/2,
						rest.a.w(rest.ingredientR[id - 7]), rest.a.h(rest.ingredientR[id - 7]));
			} else if (this.step < dish.length && dish[this.step] >= 3 && dish[this.step] <= 6) {
				drawAppliance(dish[this.step], -100, -10);
			} else if (!eatingDish){
				rest.b.draw(rest.dishR[dishToOrder], pos.x + 98 + -100 - rest.a.w(rest.dishR[dishToOrder])/2,
						pos.y + -10 + 151 - rest.a.h(rest.dishR[dishToOrder])/2, rest.a.w(rest.dishR[dishToOrder]), rest.a.h(rest.dishR[dishToOrder]));
			}
			rest.b.setColor(1, 1, 1, 1);
		} else if (eatingDish && atOrderDesk) {
			rest.b.draw(rest.dishR[dishToOrder], pos.x + 159 + plateOffset - rest.a.w(rest.dishR[dishToOrder])/2, pos.y + 66);
			for (Crumble crumble : crumble) {
				crumble.draw();
			}
		} else if (readyToPay && atOrderDesk) {
			// Dish ids 10 to 15 are drawn as an emptied soup bowl rather than an eaten plate.
			if (dishToOrder >= 10 && dishToOrder <= 15) {
				rest.b.draw(rest.soupEmptyR, pos.x + 127 + plateOffset, pos.y + 55, rest.a.w(rest.soupEmptyR), rest.a.h(rest.soupEmptyR));
			} else {
				rest.b.draw(rest.customerPlateEatenR, pos.x + 127 + plateOffset, pos.y + 66);
			}
		}
		
		if (drawSmiley) {
		rest.b.setColor(1, 1, 1, alpha);
		rest.b.draw(rest.smileyR[smile], 54 + pos.x, 110 + pos.y, rest.a.w(rest.smileyR[smile]), rest.a.h(rest.smileyR[smile]));
		rest.b.setColor(1, 1, 1, 1);
		}
	}
	void drawAppliance(int applianceUsed, float x, float y) {
		switch (applianceUsed) {
		case Player.POT:
			rest.b.draw(rest.potR, pos.x + 69 + x, pos.y + 132 + y, rest.a.w(rest.potR), rest.a.h(rest.potR));
			break;
		case Player.FRYING:
			rest.b.draw(rest.fryingPanR, pos.x + 64 + x, pos.y + 143 + y, rest.a.w(rest.fryingPanR) * 0.8f, rest.a.h(rest.fryingPanR) * 0.8f);
			break;
		case Player.BLENDING:
			// The blender image follows the level the restaurant interior has for the blender
			// category.
			rest.b.draw(rest.blenderR[rest.interior[Restaurant.Category.BLENDER.ordinal()]], pos.x + 84 + x, pos.y + 128 + y,
					rest.a.w(rest.blenderR[rest.interior[Restaurant.Category.BLENDER.ordinal()]]) * 0.4f,
					rest.a.h(rest.blenderR[rest.interior[Restaurant.Category.BLENDER.ordinal()]]) * 0.4f);
			break;
		case Player.CUTTING:
			rest.b.draw(rest.cuttingR, pos.x + 84 + x, pos.y + 128 + y, rest.a.w(rest.cuttingR) * 0.4f, rest.a.h(rest.cuttingR) * 0.4f);
			break;
		}
	}
	void start() {
		// Seat 0 heads straight to its desk spot; seats 1 and 2 go to the checkpoint first.
		switch (index) {
		case 0:
			target.set(165, 184);
			break;
		case 1:
			target.set(checkpoint[0], checkpoint[1]);
			break;
		case 2:
			target.set(checkpoint[0], checkpoint[1]);
			break;
		}
		randomizeAppearence();
		rest.customersActive++;
		checkpointComplete = false;
		readyToPay = false;
		
		leaving = false;
		eatDishT = 0;
		drawSmiley = false;
		// This flag is set so that leave releases the appliance slot this order reserved.
		usingAppliance = true;
		alpha = 0;
		dishPrepared = -1;
		timeWaited = 0;
		targetAlpha = 1;
		customerTexture = gen.nextInt(5);
		// The array holds the dish id, the appliance slot index, and 1 if cutting is also used.
		int[] dishAndAppliance = rest.player.getDishToOrder();
		dishToOrder = dishAndAppliance[0];
		applianceUsed = dishAndAppliance[1];
		cuttingUsed = dishAndAppliance[2] == 1;
	}
	void chargeCustomer() {
		rest.g.playSound(rest.cashS);
		
		// Payment depends on the wait: under 60 seconds earns 17 coins and 6 coin sprites, under
		// 120 earns 16 and 4, and anything longer earns 15 and 2.
		if (timeWaited < 60) {
			smile = 2;
		} else if (timeWaited < 120) {
			smile = 1;
		} else {
			smile = 0;
		}
		int coinsToAdd = 15 + smile;
		rest.g.addCoins(coinsToAdd);
		rest.coinManager.addCoins(2 * (smile + 1), pos.x + 65, pos.y + 100);
		drawSmiley = true;
	}
	/**
	 * Frees the player's appliance slots at most once, then sends the customer out the way it
	 * came: seats 1 and 2 go via the checkpoint only if they passed it coming in.
	 */
	void leave() {
		if (usingAppliance) {
			rest.player.applianceUsed[applianceUsed] = false;
			usingAppliance = false;
		}
		if (cuttingUsed) {
			// Cutting is tracked in slot 3 of the player's appliance flags.
			rest.player.applianceUsed[3] = false;
			cuttingUsed = false;
		}
		leaving = true;
		atOrderDesk = false;
		waitingToOrder = false;
		switch (index) {
		case 0:
			target.x = door[0];
			target.y = door[1];
			break;
		case 1:
			if (checkpointComplete) {
				target.x = checkpoint[0];
				target.y = checkpoint[1];
			} else {
				target.x = door[0];
				target.y = door[1];
			}
			break;
		case 2:
			if (checkpointComplete) {
				target.x = checkpoint[0];
				target.y = checkpoint[1];
			} else {
				target.x = door[0];
				target.y = door[1];
			}
			break;
		}
	}
	private void updateCrumbles() {
		// Iterating backward keeps removeIndex from skipping the element after each removed crumb.
		for (int i = crumble.size - 1; i >= 0; i--) {
			Crumble curCrumb = crumble.get(i);
			curCrumb.update();
			if (!curCrumb.active) crumble.removeIndex(i);
		}
		crumbleCD -= delta;
		// Every 0.3 seconds, two crumbs spawn within ±10 units of the plate point at (pos.x +
		// plateOffset + 160, pos.y + 87).
		if (crumbleCD < 0) {
			crumble.add(new Crumble(pos.x + plateOffset + 160 + (gen.nextFloat() * 20 - 10), pos.y + 87 + (gen.nextFloat() * 20 - 10)));
			crumble.add(new Crumble(pos.x + plateOffset + 160 + (gen.nextFloat() * 20 - 10), pos.y + 87 + (gen.nextFloat() * 20 - 10)));
			crumbleCD = 0.3f;
		}
	}
	/**
	 * This is the index into the ordered dish's steps that the bubble displays; it is reset to 0
	 * when the customer sits down.
	 */
	int step;
}
