/*
 * Models one platform of the jump game. The constructor rolls its variant (moving, weak, broken,
 * spikes, elevator) from the type code and the game's difficulty, may add an Item or Coin to the
 * game's shared lists, and places collBounds. update(delta) runs before each draw; it stores delta
 * for the movement helpers, which shift collBounds back and forth, and fades the platform once
 * startFalling has been called. draw renders through the game's batch using the chosen skin and
 * the current alpha.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

import java.util.Random;

public class Platform {

	protected static final int MAIN = 0;
	protected static final int ELEVATOR = 1;
	protected static final int ROCKET = 2;
	protected static final int MONSTER = 3;
	/**
	 * Type code for a platform whose variant is rolled in the constructor; -1 keeps it apart from
	 * the other type codes, which are all zero or above.
	 */
	protected static final int RANDOM = -1;
	protected final float PLATFORM_HEIGHT = 20;
	
	Random gen = new Random();
	
	public Rectangle collBounds = new Rectangle();
	boolean up, broken, spikes, weak, right, moving, falling;
	/**
	 * startingPos and targetPos bound the horizontal travel of a moving platform, and startingPosY
	 * and targetPosY bound an elevator's vertical travel; delta is the last frame time, stored by
	 * update for the helpers.
	 */
	float startingPos, targetPos, startingPosY, targetPosY, width, speed, delta;
	Batch batch;
	Jump jumpGame;

	float alpha, yOffset;
	int weakSkin, bkPhase, platformSkin;
	int type;
	
	Platform(Jump game, float x, float y, int type) {
		
		this.jumpGame = game;
		this.type = type;
		this.batch = jumpGame.b;
		alpha = 1;
		width = 92;
		// Clamped to 0..2 because draw uses it as an index into the platform texture arrays.
		platformSkin = MathUtils.clamp(jumpGame.bkLow, 0, 2);
		
		// Each type adds its own variant rolls, gated by difficulty. For example, a MAIN platform
		// at difficulty 5 gets a 30% chance of moving and a separate 30% chance of being weak, so
		// it can be both.
		switch (type) {
			case MAIN:
				if (jumpGame.difficulty > 2) {
				if (gen.nextFloat() < 0.3f) {
                    moving = true;
                }
				}
				if (jumpGame.difficulty > 4) {
				if (gen.nextFloat() < 0.3f) {
                    weak = true;
                }
				}
				break;
			case ELEVATOR:
				targetPosY = 80 + y;
				startingPosY = y;
				up = true;
				if (jumpGame.difficulty > 5) {
				if (gen.nextFloat() < 0.3f) {
                    moving = true;
                }
				}
				break;
			case ROCKET:
				// A ROCKET platform places a rocket Item at its own position.
				jumpGame.itemArray.add(new Item(jumpGame, x, y, Item.ROCKET));
				break;
			case MONSTER:
				if (gen.nextFloat() < 0.3f) {
                    weak = true;
                }
				break;
			case RANDOM:
			    // The else-if chain gives at most one variant. Broken is rolled first at 20%, and
			    // the later rolls happen only if it fails. At difficulty 0 only broken is
			    // possible, and spikes need difficulty 4 or more.
			    int dif = jumpGame.difficulty;
			    if (MathUtils.randomBoolean(0.2f)) {
			        broken = true;
			    } else if (dif > 0 && MathUtils.randomBoolean(0.2f)) {
                    moving = true;
                } else if (dif > 2 && MathUtils.randomBoolean(0.3f)) {
                    weak = true;
                } else if (dif > 3 && MathUtils.randomBoolean(0.25f)) {
                    spikes = true;
                }
			    
				break;
		}
		
		// Speed in units per second: from 80 up to 140 above difficulty 6, otherwise from 40 up to
		// 80.
		if (jumpGame.difficulty > 6) {
            speed = 80 + (gen.nextFloat() * 60);
        } else {
            speed = 40 + (gen.nextFloat() * 40);
        }
		// A moving platform travels 180 units toward the side with more room. For example, one
		// spawned at x = 250 gets targetPos 70 and right = false, so it moves left first.
		if (moving == true) {
			if (x > 200)
				targetPos = x - 180;
			else
				targetPos = x + 180;
			startingPos = x;
			if (targetPos > startingPos)
				right = true;
			else
				right = false;
		}
		collBounds.set(x, y, width, PLATFORM_HEIGHT);
		
		//spawn item or coin randomly on plain platforms
		if (moving == false && type != ELEVATOR && !broken && !weak && type != ROCKET && type != MONSTER && !spikes) {
		    
		    // Only plain platforms get an extra. A normal Item appears with a 10% chance below
		    // difficulty 4, or 20% from 4 up. If no item was made, a coin is added: always above
		    // difficulty 2, otherwise 40% of the time. The coin sits at x + 40.5, y + 40, and its
		    // last argument is true 20% of the time.
		    boolean createdItem = false;
		    if (jumpGame.difficulty < 4) {
                if (gen.nextFloat() < 0.1f) {
                    createdItem = true;
                    jumpGame.itemArray.add(new Item(game, x, y, Item.NORMAL));
                }
            } else {
                if (gen.nextFloat() < 0.2f) {
                    createdItem = true;
                    jumpGame.itemArray.add(new Item(game, x, y, Item.NORMAL));
                }
            }
		    
		    if (!createdItem) {
		        if (jumpGame.difficulty > 2)
	            {
	                jumpGame.coinArray.add(new Coin(game, x + 40.5f, y + 40, MathUtils.randomBoolean(0.2f)));
	            }
	            else
	            {
	                if (MathUtils.randomBoolean(0.4f))
	                    jumpGame.coinArray.add(new Coin(game, x + 40.5f, y + 40, MathUtils.randomBoolean(0.2f)));
	            }
		    }
		}
	}
	
	void startFalling() {
		falling = true;
	}

	public void update(float delta) {
		
        // Stored in the field because updateMovingPlatform and updateElevator read delta from
        // there rather than taking it as a parameter.
        this.delta = delta;
        
		if (moving) {
            updateMovingPlatform();
        }
		if (type == ELEVATOR) {
            updateElevator();
        }

		// Alpha drops by 1.5 per second, so a fully opaque platform fades in about 0.67 s while
		// yOffset sinks it by 100 units per second.
		if (falling) {
			alpha -= 1.5f * delta;
			yOffset -= 100 * delta;
		}

	}

	/**
	 * Moves at speed * 80 / 180, so the 80-unit elevator trip takes as long as a 180-unit
	 * horizontal trip. Direction flips only after y passes targetPosY or drops below startingPosY,
	 * so it can overshoot by one frame's step.
	 */
	void updateElevator() {
		if (up)
			collBounds.y += speed * delta * 80 / 180;
		else
			collBounds.y -= speed * delta * 80 / 180;
		if (collBounds.y > targetPosY)
			up = false;
		if (collBounds.y < startingPosY)
			up = true;
	}

	/**
	 * Reverses after collBounds.x passes either end of the range. The two branches mirror each
	 * other for a range that runs right and one that runs left.
	 */
	void updateMovingPlatform() {
		if (right)
			collBounds.x += speed * delta;
		else
			collBounds.x -= speed * delta;
		if (targetPos > startingPos) {
			if (collBounds.x > targetPos)
				right = false;
			if (collBounds.x < startingPos)
				right = true;
		} else if (targetPos < startingPos) {
			if (collBounds.x < targetPos)
				right = true;
			if (collBounds.x > startingPos)
				right = false;
		}
	}

	/**
	 * The alpha tint applies to whichever skin is drawn. The broken, weak and spiked skins are
	 * shifted by yOffset, but the plain skin is not. The color is reset to opaque white afterward
	 * so later draws on the shared batch are unaffected.
	 */
	public void draw() {

		batch.setColor(1, 1, 1, alpha);
		if (broken) {
            batch.draw(jumpGame.platformBrokenR[platformSkin], collBounds.x, collBounds.y + yOffset);
        }
		else if (weak) {
            batch.draw(jumpGame.platformWeakR[platformSkin], collBounds.x, collBounds.y + yOffset);
        }
		else if (spikes) {
            batch.draw(jumpGame.platformSpikesR, collBounds.x, collBounds.y + yOffset);
        }
		else {
            batch.draw(jumpGame.platformR[platformSkin], collBounds.x, collBounds.y);
        }
		batch.setColor(1, 1, 1, 1);
	}
}
