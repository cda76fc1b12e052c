/*
 * Runs one preparation countdown for a single appliance, chosen by the constructor's appliance
 * number (0 pot, 1 frying, 2 blender, 3 cutting board). startTimer binds a customer, queues the
 * appliance's animation and starts a looping sound. update advances the timer and shakes the
 * blender on each frame. When the timer finishes, update stops the loop, plays the ready sound and
 * pulses the dial. getCustomer frees the appliance and hands the customer back. draw renders a
 * radial progress dial at a fixed spot for each appliance.
 */
package com.fenlavex.rooms.restaurant;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.fenlavex.utils.Assets;

import java.util.Random;

public class Timer {
	
	/**
	 * update clamps timer to exactly this value, so the equality checks elsewhere mark the
	 * finished state.
	 */
	protected static final float TOTAL_TIME = 4.1f;
	private float timer, delta, scale, shakeCD, targetShake, expY, expAlpha;
	private boolean scaleUp;
	/**
	 * Scale change per second; at 0.2 a pulse between 0.9 and 1.1 takes one second in each
	 * direction.
	 */
	private float SCALE_SPEED = 0.2f;
	public boolean active, completed;
	public int appliance, dish, progress;
	Customer customer;
	Restaurant rest;
	Assets a;
	SpriteBatch batch;
	ShapeRenderer shapeRenderer;
    public Timer(Restaurant rest, int appliance) {
    	this.appliance = appliance;
    	this.rest = rest;
    	a = rest.a;
    	batch = rest.b;
    	shapeRenderer = rest.shapeRenderer;
    }
	Random gen = new Random();
    
	/**
	 * Sound instance id returned by loop, used to stop that same instance when the timer finishes.
	 */
	long soundLoop;

    /**
     * Animations are queued Action then Idle on track 0. The blender has no animation and moves
     * through blenderShake instead. The cutting board also sets the customer's dishPrepared to its
     * current step.
     */
    public void startTimer(Customer cust) {
    	customer = cust;
    	active = true;
    	timer = 0;
    	scale = 1;
    	expAlpha = 0;
    	
    	switch (appliance) {
    	case 0:
    		rest.potState.addAnimation(0, "Action", false, 0);
	    	rest.potState.addAnimation(0, "Idle", false, 0);
	    	if (rest.g.soundOn)
	    		soundLoop = rest.boilS.loop(0.6f);
	    	break;
    	case 1:
	    	rest.fryingState.addAnimation(0, "Action", false, 0);
	    	rest.fryingState.addAnimation(0, "Idle", false, 0);
	    	if (rest.g.soundOn)
	    		soundLoop = rest.fryS.loop();
	    	break;
    	case 2:
	    	if (rest.g.soundOn)
	    		soundLoop = rest.blenderS.loop();
	    	break;
    	case 3:
           	rest.cuttingState.addAnimation(0, "Action", false, 0);
        	rest.cuttingState.addAnimation(0, "Idle", false, 0);
           	cust.dishPrepared = cust.step;
           	if (rest.g.soundOn)
	    		soundLoop = rest.cut_foodS.loop();
           	break;
    	}
    }

    /**
     * Clears active and completed and frees the appliance slot: slot customer.applianceUsed for
     * cooking appliances, or always slot 3 for the cutting board.
     */
    public Customer getCustomer() {
        active = false;
        completed = false;
        if (appliance != 3) {
	        rest.player.applianceUsed[customer.applianceUsed] = false;
	        customer.usingAppliance = false;
        } else {
        	rest.player.applianceUsed[3] = false;
        	customer.cuttingUsed = false;
        }
        return customer;
    }

    public void update(float delta) {
        this.delta = delta;
        // expAlpha fades at 2 per second while expY rises 60 units per second.
        if (expAlpha > 0) {
        	expAlpha -= delta * 2;
        	expY += delta * 60;
        }
        if (timer < TOTAL_TIME) {
        	updateApplianceSpecials();
            timer += delta; 
            // This branch runs once: the clamp sends later frames to the pulse branch.
            if (timer >= TOTAL_TIME) {
                timer = TOTAL_TIME;
                completed = true;
                switch (appliance) {
                case 0:
                	rest.boilS.stop(soundLoop);
                	break;
                case 1:
                	rest.fryS.stop(soundLoop);
                	break;
                case 2:
                	rest.blenderS.stop(soundLoop);
                	break;
                case 3:
                	rest.cut_foodS.stop(soundLoop);
                	break;
                }
                rest.g.playSound(rest.food_readyS, 0.8f);
            }
        } else if (timer == TOTAL_TIME) {   //Done: pulse the timer
        	// Zeroed each frame once finished, so the blender comes to rest.
        	rest.blenderShake = 0;
        	if (scaleUp) {
        		scale += delta * SCALE_SPEED;
        		if (scale > 1.1f) {
        			scale = 1.1f;
        			scaleUp = false;
        		}
        	} else {
        		scale -= delta * SCALE_SPEED;
        		if (scale < 0.9f) {
        			scale = 0.9f;
        			scaleUp = true;
        		}
        	}
        }
    }
    
    /**
     * Every 0.01 to 0.06 s the blender picks a new target in [-4, 4). blenderShake then moves
     * toward it at 160 units per second and is clamped so it never overshoots.
     */
    void updateApplianceSpecials() {
    	switch (appliance) {
    	case 2:		//Shake blender
    		shakeCD -= delta;
    		if (shakeCD < 0) {
    			shakeCD = gen.nextFloat() * 0.05f + 0.01f;
    			targetShake = (gen.nextFloat() - 0.5f) * 2 * 4;		//-4 to 4
    		}
    		if (rest.blenderShake < targetShake) {		//Go towards it
    			rest.blenderShake += delta * 160;
    			if (rest.blenderShake > targetShake) rest.blenderShake = targetShake;
    		} else {
    			rest.blenderShake -= delta * 160;
    			if (rest.blenderShake < targetShake) rest.blenderShake = targetShake;
    		}
    	}
    }

    public void draw() {
    	if (!active) return;
    	switch (appliance) {
    	case 0:
    		drawTimer(636, 382);
    		break;
    	case 1:
    		drawTimer(524, 373);
    		break;
    	case 2:
    		drawTimer(546, 55);
    		break;
    	case 3: //Cutting board
    		drawTimer(751, 196);
    		break;
    	}
    }

    /**
     * Ends the caller's batch so the shape renderer can draw with the same projection, then begins
     * the batch again; callers must call this inside batch.begin/end.
     */
    public void drawTimer(float x, float y) {
        batch.setColor(1, 1, 1, 0.6f);
        batch.draw(rest.timerOutlineR, x - a.w(rest.timerOutlineR) / 2, y - a.h(rest.timerOutlineR) / 2
        		, a.w(rest.timerOutlineR)/ 2, a.h(rest.timerOutlineR) / 2, a.w(rest.timerOutlineR), a.h(rest.timerOutlineR), scale, scale, 0);
        batch.setColor(1, 1, 1, 1);
        batch.end();

        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        Gdx.graphics.getGL20().glEnable( GL20.GL_BLEND );
        shapeRenderer.begin(ShapeType.Filled);
        shapeRenderer.setColor(5/255f, 1, 83/255f, 1);
        // The arc starts at 90 degrees and sweeps clockwise by negative degrees, for example -180
        // at timer 2.05; a finished timer draws a full circle instead.
        if (timer == TOTAL_TIME)
            shapeRenderer.circle(x, y , 20 * scale, 40);
        else
            shapeRenderer.arc(x, y , 20 * scale, 90, (timer / TOTAL_TIME) * -360, 40);
        shapeRenderer.end();
        Gdx.graphics.getGL20().glDisable( GL20.GL_BLEND );

        batch.begin();
    }

}
