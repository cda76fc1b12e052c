/*
 * Places an obstacle on the bomber grid. The constructor marks its tile blocked and, on the host,
 * may roll a power-up for a crate and record it in cratePowerUp. draw picks the texture by type
 * and tile parity.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.math.MathUtils;

/**
 * A grid obstacle: type 0 is a solid block, type 1 a crate that bombs destroy. Either one blocks
 * its tile until removeCrate frees it.
 */
class Block extends Entity {

	int tileX;
	int tileY;
	int type;
	boolean destroyed;
	/**
	 * Stays EMPTY unless the host's 30% roll succeeded for a crate.
	 */
	int powerupToDrop = PowerUp.EMPTY;

	Block (Bomber room, int tileX, int tileY, int type) {
		super (room);
		this.tileX = tileX;
		this.tileY = tileY;
		this.type = type;
		room.tileBlocked[tileX][tileY] = true;
		comparableY = room.getY (tileY);
		// Only the host rolls drops; it replays them to latecomers (message 45), others wait for it.
		if (type == 1 && room.player.index == room.hostIndex && MathUtils.randomBoolean (0.3f)) {
			// random(n) is inclusive, so any id from 0 through CURSE_INVERT can drop.
			powerupToDrop = MathUtils.random (PowerUp.CURSE_INVERT);
			Tile t = new Tile (tileX, tileY);
			t.powerup = powerupToDrop;
			room.cratePowerUp.add (t);
		}
	}

	@Override
	void draw () {
		float x = b.getX (tileX);
		float y = b.getY (tileY);
		if (type == 1) {
			// Neighbouring crates alternate between two textures by tile parity.
			m.drawTexture (b.crateR[(tileX + tileY) % 2], x, y);
		} else {
			// The top row is the grass edge; blocks inside the field alternate the two others.
			m.drawTexture (b.blockR[tileY == 8 ? 0 : 1 + (tileX + tileY) % 2], x, y);
		}
	}
}
