/*
 * Shows a timed level-up screen in portrait. load mutes music, starts the bear's "lvlup" animation
 * once and sets duration to that animation's length. update adds each frame's delta to timer and
 * returns to the main room once timer reaches duration. dispose frees the atlas, sets music volume
 * to 0.4 and resets the bear.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;

public class LevelUp extends AppHandler {

	static final boolean PORTRAIT = true;

	float timer, duration, delta;

	TextureAtlas atlas;
	TextureRegion backgroundR, frontR;

	public LevelUp(Game game){
		super(game);
		// PORTRAIT is true, so landscape is false here.
		landscape = !PORTRAIT;

	}
	@Override
	public void update(float delta){
		this.delta = delta;
		timer += delta;
		if (timer >= duration){
			leave();
		}
	}

	@Override
	public void load() {
		m.MUSIC_VOLUME = 0.0f;
		g.m.setOrientation(PORTRAIT);
		g.app = this;
		atlas = new TextureAtlas("levelUp/items.atlas");
		backgroundR = atlas.findRegion("background");
		frontR = atlas.findRegion("front");

		g.bear.setSize(1f);
		g.bear.spine.setAnimation("lvlup", false);
		duration = g.bear.spine.getAnimationDuration("lvlup");
		g.playSound(a.levelUpS, 0.8f);
		timer = 0;
	}
	@Override 
	public void leave(){
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	@Override
	public void draw(){
		b.begin();
		// Blending is off only for the opaque background, then back on for the bear and the front
		// overlay.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		g.bear.draw(240, 220, delta);
		b.draw(frontR, 0, 0+ 640f);
		b.end();
	}
	@Override
	public void dispose(){
		atlas.dispose();
		m.MUSIC_VOLUME = 0.4f;
		g.bear.reset();
	}	
}
