/*
 * A plain record; powerup starts EMPTY, and Block sets it for a rolled crate drop.
 */
package com.fenlavex.rooms.bomber;

/**
 * A grid position recorded by the host (created blocks, removed crates, crate drops) so it can be
 * replayed to a latecomer.
 */
class Tile {

	int tileX;
	int tileY;
	int powerup = PowerUp.EMPTY;

	Tile (int tileX, int tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
	}
}
