/*
 * Places a gift in one of three rooms and saves it through preferences. Tapping it in its own room
 * plays a reward animation for cards, stickers or coins. The animation's spawn_coins event bursts
 * ten coins from the Reward bone and adds 100 coins. The gift turns inactive when the animation's
 * duration runs out, but update and draw keep running until the coins and the animation finish.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.spine.Bone;
import com.fenlavex.bear.Game;
import com.fenlavex.interfaces.SpineListener;

public class Gift extends BaseClass {
	
	float posX, posY;
	public Circle bounds = new Circle();
	public int room;
	float duration, timer;
	CoinManager coinManager;
	/**
	 * Room index 0 to 2 selects the gift position from these parallel arrays.
	 */
	float[] roomLocX = {74, 314, 371}, roomLocY = {183, 169, 300};
	public boolean active;
	SpineObject gift;
	Bone rewardBone;
	
	SpineListener listener = new SpineListener() {
		
		@Override
		public void onEvent(String name) {
			if (name.equals("spawn_coins")) {
				coinManager.addCoins(10, gift.getX() + rewardBone.getWorldX(), gift.getY() + rewardBone.getWorldY(), 1);
	    		g.addCoins(100);
			}
		}
		
	};
	
	public Gift(Game g) {
		super(g);
		gift = new SpineObject(g, a.giftD, "idle");
		gift.setSize(0.7f);
		gift.setListener(listener);
		
		rewardBone = gift.getSkel().findBone("Reward");
		coinManager = new CoinManager(g);
		// Restores the saved state; a position is set only if the gift was still active.
		active = prefs.getBoolean("giftActive");
		room = prefs.getInteger("giftRoom");
		if (active) setLocation();
	}
	
	public void saveData() {
		prefs.putBoolean("giftActive", active);
		prefs.putInteger("giftRoom", room);
	}
	
	public void activate() {
		if (!active) {
			active = true;
			// MathUtils.random(2) is inclusive, so the room is 0, 1 or 2.
			room = MathUtils.random(2);
			setLocation();
		}
	}
	
	void setLocation() {
		posX = roomLocX[room];
		posY = roomLocY[room];
		bounds.set(posX, posY, 45);
	}
	
	public void onTap(int r) {
		// While duration is positive the animation is still playing, so further taps are ignored.
		if (active && (room == r) && duration <= 0) {
			g.playSound(a.openGiftS);
			
			// Reroll while the chosen reward can no longer be obtained
			int type = MathUtils.random(2);
			// Rolls again while cards or stickers can no longer be obtained. Type 2 is always
			// accepted, so the loop ends once a 2 is drawn.
			while ((!g.cards.canObtainMoreCards() && type == 0) || (!g.stickers.canObtainMoreStickers() && type == 1)) {
				type = MathUtils.random(2);
			}
			
			switch(type) {
			case 0:
				gift.setAnimation("win_cards", false);
				duration = gift.getAnimationDuration("win_cards");
				g.cards.cardsAvailable++;
				break;
			case 1:
				gift.setAnimation("win_stickers", false);
				duration = gift.getAnimationDuration("win_stickers");
				g.stickers.stickersAvailable++;
				break;
			case 2:
				gift.setAnimation("win_coin", false);
				duration = gift.getAnimationDuration("win_coin");
				break;
			}
		}
	}
	
	public void update(float delta) {
		this.delta = delta;
		// The gift keeps updating after deactivation so the coins and the animation can finish.
		if (active || !coinManager.isComplete() || !gift.isComplete()) {
			if (duration > 0) {
	    		duration -= delta;
	    		if (duration <= 0) onGiftRemoved();
	    	}
	    	coinManager.update(delta);
	    	gift.update(delta);
		}
	}
	
	private void onGiftRemoved() {
		active = false;
	}
	
	public void draw(int r, float tween) {
		if (active || !coinManager.isComplete()) {
			if (room == r) {
				// The tween value shifts the coins and the gift horizontally together.
				coinManager.draw(tween, 0);
				
				if (gift.active()) {
					gift.setPosition(posX + tween, posY);
					gift.draw();
				}
			}
		}
	}
	
}
