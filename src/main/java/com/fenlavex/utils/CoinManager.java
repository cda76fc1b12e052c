/*
 * Owns a list of coins spawned at a point, advances and draws them, and drops each coin once its
 * alpha reaches zero. isComplete reports an empty list, meaning every coin has faded.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;

public class CoinManager {

	Array<Coin> coins = new Array<Coin>();
	Game game;
	
	public CoinManager(Game g) {
		game = g;
	}
	
	public void addCoins(int num, float x, float y) {
		for (int i = 0; i < num; i++) {
			coins.add(new Coin(game, x, y));
		}
	}
	
	public void addCoins(int num, float x, float y, float scl) {
		for (int i = 0; i < num; i++) {
    		coins.add(new Coin(game, x, y, scl));
		}
	}
	
	public void render(float delta) {
		update(delta);
		
		draw();
	}
	
	/**Moves every coin by the given offset*/
	public void move(float xDst, float yDst) {
		for (Coin c: coins) {
			c.pos.x += xDst;
			c.pos.y += yDst;
		}
	}
	
	public void draw() {
		draw(0,0);
	}
	
	/**
	 * The offset only shifts where coins are drawn; unlike move, it leaves their stored positions
	 * unchanged.
	 */
	public void draw(float xOffset, float yOffset) {
		for (Coin c: coins) {
			c.draw(xOffset, yOffset);
		}
	}
	
	public void update(float delta) {
		// Walks backward so that removeIndex does not shift coins that have not been visited yet.
		for (int i = coins.size-1; i >= 0; i--) {
			Coin c = coins.get(i);
			c.update(delta);
			if (c.alpha <= 0) coins.removeIndex(i);
		}
	}
	
	public void clear() {
		coins.clear();
	}
	
	public boolean isComplete() {
		return coins.size == 0;
	}
	
}
