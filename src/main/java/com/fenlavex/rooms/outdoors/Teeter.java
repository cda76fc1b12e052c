/*
 * Models a seesaw whose tilt is a tweened angle that swings between +15 and −15 degrees, with a
 * bot bear on the left seat until multiplayer takes over. update moves the bot's automatic jumps
 * forward, works out which entry box the player stands in, fades the seat button scale, and
 * recomputes both seat points from the current angle. draw and updateOnTeeter then read those
 * points, so update must run first each frame. A jump tweens the angle to targetAngle, and the
 * completion callback flips targetAngle's sign, so each jump reverses the tilt. onEnter, onLeave
 * and jumps notify the other player with reliable messages 37, 38 and 39.
 */
package com.fenlavex.rooms.outdoors;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Tweenable;

public class Teeter extends BaseClass {
	
	static final float ANGLE_LIM = 15f;
	static final float CENTER_Y = 280;
	
	float centerX;
	float buttonScale;
	float targetAngle;
	
	boolean leftOccupied;
	boolean rightOccupied;
	boolean leftAvailable;
	boolean rightAvailable;
	
	boolean moyOnRightSide;
	
	boolean botActive;
	float botCD;
	Bear bot;
	
	Outdoor outdoor;
	Rectangle playerBounds;
	
	Rectangle enterLeftBounds = new Rectangle();
	Rectangle enterRightBounds = new Rectangle();
	Vector2 leftSitPoint = new Vector2();
	Vector2 rightSitPoint = new Vector2();
	
	Tweenable tween = new Tweenable();
	boolean jumping;
	
	public Teeter(Game g, Outdoor o, float centerX) {
		super(g);
		this.centerX = centerX;
		outdoor = o;
		playerBounds = o.bounds;
		
		bot = new Bear(g, false);
		bot.setSize(0.35999998f);
		bot.setShadowActive(false);
		bot.shirtVisible = bot.hatVisible = true;
		bot.equipShirt(17);
		bot.equipSkin(4);
		bot.equipHat(17);
		bot.mood = 2;
		bot.setAnimation("idle0", true);
		enableBot();
		
		// The board starts at +15, so the first jump heads to −15.
		tween.setValue(ANGLE_LIM);
		targetAngle = tween.getValue() * -1;
		
		enterRightBounds.set(centerX+85, 200, 100, 140);
		enterLeftBounds.set(centerX-185, 200, 100, 140);
	}
	
	void enableBot() {
		leftOccupied = true;
		botActive = true;
	}
	
	void jump() {
		if (!jumping) {
			g.playSound(outdoor.teeterS);
			// The random delay of 0.2 to 0.6 seconds is re-rolled on every jump and sets how long
			// the bot waits before its next answering jump.
			botCD = MathUtils.random(0.2f, 0.6f);
			jumping = true;
			// The tween lasts one second and only advances while m.tweenManager is updated;
			// jumping blocks a second jump until the callback clears it.
			Tween.to(tween, 0, 1f)
        	.ease(TweenEquations.easeOutBounce)
        	.setCallback(callback)
        	.target(targetAngle)
        	.start(m.tweenManager);
		}
	}
	
	TweenCallback callback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			onJumpComplete();
		}
    };
    
    protected void onJumpComplete() {
    	targetAngle *= -1;
    	jumping = false;
    }
    
    /**
     * Removes the bot, frees the left seat and resets the board to −15 with the next jump aimed at
     * +15.
     */
    public void enableMultiplayer() {
    	botActive = false;
    	leftOccupied = false;
    	jumping = false;
    	tween.setValue(-ANGLE_LIM);
    	targetAngle = ANGLE_LIM;
    }
	
	public void update(float delta) {
		this.delta = delta;
		if (botActive) {
			// These exact comparisons rely on the tween ending exactly on its target. With the
			// player seated, the bot waits botCD seconds at +15 and then jumps. With no player, a
			// board at −15 is sent back at once, so it comes to rest at +15.
			if (tween.getValue() == ANGLE_LIM) {
				if (outdoor.onTeeter) {
					botCD -= delta;
					if (botCD < 0) jump();
				}
			}
			if (!outdoor.onTeeter && tween.getValue() == -ANGLE_LIM) jump();
		}
		
		leftAvailable = rightAvailable = false;
		if (!outdoor.onTeeter && !outdoor.chatOpen()) {
			// The right box is tested first, so if both boxes overlap, only the right seat is
			// offered. Nothing is offered while chat is open or while the player is already
			// seated.
			if (!rightOccupied && Intersector.overlaps(enterRightBounds, outdoor.bounds)) rightAvailable = true;
			else if (!leftOccupied && Intersector.overlaps(enterLeftBounds, outdoor.bounds)) leftAvailable = true;
		}
		
		updateTeeterBtnScl();
		
		float hitAngle = 6;
		float dstToCenter = 150;
		// Each seat lies 150 units from the pivot, with the angle offset by 6 degrees. At angle 0
		// the left point is about (centerX−149.2, 264.3) and the right point about (centerX+149.2,
		// 264.3).
		leftSitPoint.x = centerX - MathUtils.cosDeg(tween.getValue()+hitAngle)*dstToCenter;
		leftSitPoint.y = CENTER_Y - MathUtils.sinDeg(tween.getValue()+hitAngle)*dstToCenter;
		rightSitPoint.x = centerX + MathUtils.cosDeg(tween.getValue()-hitAngle)*dstToCenter;
		rightSitPoint.y = CENTER_Y + MathUtils.sinDeg(tween.getValue()-hitAngle)*dstToCenter;
	}
	
	boolean available() {
		return rightAvailable || leftAvailable;
	}
	
	void updateTeeterBtnScl() {
		// The scale grows at 4 per second while a seat is offered or the player is seated, and
		// shrinks otherwise, so a full fade takes 0.25 s.
		buttonScale += (!(available()||outdoor.onTeeter)?-1:1)*delta*4;
		buttonScale = MathUtils.clamp(buttonScale, 0, 1);
	}
	
	void draw() {
		m.drawTexture(outdoor.teeterR[outdoor.theme], centerX, CENTER_Y, 1, tween.getValue());
		
		m.drawTexture(outdoor.teeterSupportR[outdoor.theme], centerX, 252);
		
		if (botActive) {
			bot.spine.setRotation(tween.getValue(), "root");
			bot.draw(leftSitPoint.x, leftSitPoint.y, delta);
		}
	}
	
	void debug(ShapeRenderer debug) {
		debug.rect(enterLeftBounds.x, enterLeftBounds.y, enterLeftBounds.width, enterLeftBounds.height);
		debug.rect(enterRightBounds.x, enterRightBounds.y, enterRightBounds.width, enterRightBounds.height);
		
		debug.setColor(Color.YELLOW);
		debug.circle(leftSitPoint.x, leftSitPoint.y, 5);
		debug.circle(rightSitPoint.x, rightSitPoint.y, 5);
	}

	public void updateOnTeeter() {
		// Snaps the player's bounds, centred horizontally, to the seat point computed in the last
		// update.
		if (moyOnRightSide) outdoor.bounds.setPosition(rightSitPoint.x - outdoor.bounds.width/2, rightSitPoint.y);
		else outdoor.bounds.setPosition(leftSitPoint.x - outdoor.bounds.width/2, leftSitPoint.y);
		outdoor.bear.setRotation(0);
		outdoor.bear.spine.setRotation(tween.getValue(), "root");
		
		if (outdoor.input.upPointer > -1 && !jumping) {
			// At −15 the right seat is low and at +15 the left seat is low, so the player can jump
			// only from the low end.
			if ((tween.getValue() == -ANGLE_LIM && moyOnRightSide) || (tween.getValue() == ANGLE_LIM && !moyOnRightSide)) {
				outdoor.sendReliableMessage(39);
				
				outdoor.input.onPressedButton(Button.UP);
				jump();
			}
		}
	}

	public void onEnter() {
		outdoor.onTeeter = true;
		outdoor.onGround = false;
		outdoor.velY = 0;
		// Because update prefers the right seat, this picks right whenever it was offered.
		moyOnRightSide = rightAvailable;
		// The payload is the player index, then the side: 0 for left, 1 for right.
		outdoor.sendReliableMessage(37, outdoor.playerIndex, !moyOnRightSide?0:1);
	}
	
	public void onLeave() {
		outdoor.onTeeter = false;
		outdoor.bear.spine.setRotation(0, "root");
		outdoor.sendReliableMessage(38, outdoor.playerIndex, moyOnRightSide?1:0);
		if (moyOnRightSide) rightAvailable = true;
		else leftAvailable = true;
	}
	
	public void onDisconnected() {
		// The bot retakes the left seat, so a player seated on the left is unseated. rightOccupied
		// is cleared unless the local player holds the right seat.
		if (outdoor.onTeeter && !moyOnRightSide) {
			outdoor.onTeeter = false;
			outdoor.bear.spine.setRotation(0, "root");
		}
		if (outdoor.onTeeter && moyOnRightSide);
		else rightOccupied = false;
		enableBot();
	}
	
}
