/*
 * Models a placed bomb and the blast it leaves. Construction blocks the bomb's tile in the shared
 * room grid. Update burns the two-second fuse and detonates once, then steps each Explosion,
 * clears them together once all have passed their last frame, and marks the bomb inactive.
 * Detonation lays Explosion objects along four rays, and each new Explosion at once detonates any
 * bomb on its tile, so blasts chain. In their first four frames, explosions kill the local player,
 * and when offline the other players too.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

class Bomb extends Entity {

	int tileX;
	int tileY;
	/**
	 * Counts down by delta each update, and detonation happens on the first update where it
	 * reaches zero; at 1/60 s per update that is about 120 updates.
	 */
	float fuseT = 2f;
	Vector2 pos = new Vector2();
	boolean exploded;
	Array<Explosion> explosions = new Array<Explosion>();
	int playerIndex;
	int power;
	boolean active;

	Bomb (Bomber room, int tileX, int tileY, int playerIndex, int power) {
		super (room);
		this.tileX = tileX;
		this.tileY = tileY;
		this.playerIndex = playerIndex;
		this.power = power;
		active = true;
		room.tileBlocked[tileX][tileY] = true;
		pos.set (room.getX(tileX), room.getY(tileY));
		comparableY = pos.y;
	}

	public void drawExplosionDebug () {
		for (Explosion e : explosions) {
			e.drawDebug();
		}
	}

	@Override
	void update (float delta) {
		this.delta = delta;
		fuseT -= delta;
		if (fuseT <= 0f && !exploded) {
			detonate();
		}
		// Stays true only if every explosion has reached frame 7; before detonation the size check
		// below stops an early clear of the empty list.
		boolean clearExplosions = true;
		for (Explosion e : explosions) {
			e.update();
			if (e.frame < 7) {
				clearExplosions = false;
			}
		}
		if (clearExplosions && explosions.size > 0) {
			if (!b.online) {
				b.reduceBombsActive (playerIndex);
			}
			explosions.clear();
			active = false;
		}
	}

	private void detonate () {
		// Setting exploded before laying explosions stops recursion: the Explosion created on this
		// bomb's own tile calls detonate on every bomb there, this one included, and that call now
		// does nothing.
		if (!exploded) {
			exploded = true;
			m.g.playSound (b.explosion1S, 0.7f);
			if (playerIndex == b.player.index) {
				b.bombsActive--;
			}
			b.tileBlocked[tileX][tileY] = false;
			int tX;
			int tY;
			// Only the leftward ray starts at the bomb's own tile, so the centre gets one
			// explosion; each ray stops at the first non-empty tile after passing it to
			// checkForExplosion, so power 2 reaches at most two tiles past the centre per side.
			for (tX = tileX; tX >= tileX - power; tX--) {
				if (b.tileEmpty (tX, tileY)) {
					explosions.add (new Explosion(tX, tileY));
				} else {
					checkForExplosion (tX, tileY);
					break;
				}
			}
			for (tX = tileX + 1; tX <= tileX + power; tX++) {
				if (b.tileEmpty (tX, tileY)) {
					explosions.add (new Explosion(tX, tileY));
				} else {
					checkForExplosion (tX, tileY);
					break;
				}
			}
			for (tY = tileY - 1; tY >= tileY - power; tY--) {
				if (b.tileEmpty (tileX, tY)) {
					explosions.add (new Explosion(tileX, tY));
				} else {
					checkForExplosion (tileX, tY);
					break;
				}
			}
			for (tY = tileY + 1; tY <= tileY + power; tY++) {
				if (b.tileEmpty (tileX, tY)) {
					explosions.add (new Explosion(tileX, tY));
				} else {
					checkForExplosion (tileX, tY);
					break;
				}
			}
		}
	}

	/**
	 * A crate on the tile is destroyed with an explosion over it, and 5 coins go to the local
	 * player if they own this bomb; a bomb on the tile gets an explosion, whose constructor sets
	 * it off.
	 */
	private void checkForExplosion (int tX, int tY) {
		Block crate = b.getCrate (tX, tY);
		if (crate != null) {
			if (playerIndex == b.player.index) {
				b.addCoins (5, b.getX (tX), b.getY (tY));
			}
			destroyCrate (crate);
		}
		if (b.tileIsBomb (tX, tY)) {
			explosions.add (new Explosion(tX, tY));
		}
	}

	private void destroyCrate (Block block) {
		block.destroyed = true;
		explosions.add (new Explosion(block.tileX, block.tileY));
	}

	@Override
	void draw () {
		if (!exploded) {
			// The factor 1 + cos(fuseT·270°)·0.08 swings between 0.92 and 1.08; at the full fuse
			// of 2 it is cos 540° = -1, giving 0.92.
			m.drawTexture (b.bombR, pos.x + 5f, pos.y + 3f, 1f + (MathUtils.cosDeg (fuseT * 270f) * 0.08f), 0f);
		} else {
			for (Explosion e : explosions) {
				e.draw();
			}
		}
	}

	/**
	 * Called only for the local player; the death delay is 4 in multiplayer, where victory is
	 * rechecked, and 2 otherwise.
	 */
	private void onPlayerDeath () {
		b.player.died();
		b.sendReliableMessage (48, b.player.index, playerIndex);
		if (b.multiplayer) {
			b.playerDeathT = 4f;
			b.checkForVictory();
		} else {
			b.playerDeathT = 2f;
		}
	}

	class Explosion {
		int frame;
		/**
		 * Hit circle of radius 23, centred in the constructor on the tile's position.
		 */
		Circle bounds = new Circle (0f, 0f, 23f);
		float frameT;
		int tileX;
		int tileY;
		float posX;
		float posY;

		Explosion (int tX, int tY) {
			tileX = tX;
			tileY = tY;
			posX = b.getX (tX);
			posY = b.getY (tY);
			bounds.setPosition (posX, posY);
			for (int i = 0; i < b.bombs.size; i++) {
				Bomb bomb = b.bombs.get (i);
				if (bomb.tileX == tX && bomb.tileY == tY) {
					bomb.detonate();
				}
			}
		}

		public void drawDebug () {
			b.debug.circle (bounds.x, bounds.y, bounds.radius);
		}

		void update () {
			frameT += delta;
			// A frame advances once more than 0.08 s has built up, so reaching frame 7 takes seven
			// such steps, just over 0.56 s.
			if (frameT > 0.08f) {
				frame++;
				frameT = 0f;
			}
			if (Intersector.overlaps (bounds, b.player.bounds) && b.player.immortalT <= 0f && !b.player.dead) {
				// Only frames 0 to 3 are lethal; later frames are drawn but harmless.
				if (frame < 4) {
					onPlayerDeath();
				}
			}
			if (!b.online) {
				updateBots();
			}
		}

		private void updateBots () {
			// Checks the four player slots, skipping the local player handled in update; a kill by
			// the local player's bomb pays 25 coins at the local player's position.
			for (int i = 0; i < 4; i++) {
				Player p = b.players.get (i);
				if (p != b.player) {
					if (Intersector.overlaps (bounds, p.bounds) && p.immortalT <= 0f && !p.dead) {
						if (frame < 4) {
							p.died();
							if (playerIndex == b.player.index) {
								b.addCoins (25, b.player.pos.x, b.player.pos.y);
							}
							b.playerDeathT = 4f;
							b.checkForVictory();
						}
					}
				}
			}
		}

		void draw () {
			if (frame < 7) {
				m.drawTexture (b.explosionR[frame], posX, posY);
			}
		}
	}
}
