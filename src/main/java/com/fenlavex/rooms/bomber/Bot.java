/*
 * Drives one Player from code on the 9×9 tile grid. Each update syncs the bot's tile and history,
 * runs a decision every 0.1 s, and walks the player in the chosen direction, or finishes centring
 * on its tile when stopped. A decision first checks for bombs that threaten the bot and flees,
 * preferring a tile outside every blast. Otherwise it drops a bomb when a live player is in sight
 * within two tiles or a crate is adjacent, heads toward a crate seen within three tiles, or
 * wanders two to five tiles at random. Direction lists are rebuilt from the room's bombs and
 * blocks at each decision.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class Bot {

	Bomber room;
	Player player;
	/**
	 * Direction codes; multiplied by 90 they give the heading in degrees passed to
	 * moveInDirection, so UP is 90 and DOWN 270, and they also index blacklistT.
	 */
	static final int RIGHT = 0;
	static final int UP = 1;
	static final int LEFT = 2;
	static final int DOWN = 3;
	static final int TILES_TO_SEARCH = 3;
	
	int direction;
	int solution;
	boolean moving;
	int action;
	static int AVOID_BOMB = 0;
	static int MOVE_TO_CRATE = 1;
	static int MOVE_RANDOMLY = 2;
	static int STAND_STILL = 3;
	static int WAITING_TO_DROP_BOMB = 4;
	float decisionT;
	int tileX;
	int tileY;
	int bombsActive;
	/**
	 * Per direction, the threatening bomb's fuse plus 0.32 s, or 0 when there is none; only its
	 * sign is read here.
	 */
	float[] blacklistT = new float[4];
	boolean shouldAvoidOtherBombs;
	Array<Integer> possibleDirections = new Array<Integer>();
	Array<Integer> nearbyCrates = new Array<Integer>();
	/**
	 * Length of the current random walk, drawn from 2 to 5, and the tiles covered so far, which
	 * setCurrentTile counts.
	 */
	int tilesToMoveRandomly;
	int tilesMovedRandomly;
	int prevTileX, prevTileY;
	/**
	 * The last three distinct tiles entered; once the list is full, index 0 is the newest and
	 * index 2 the oldest.
	 */
	Array<TileVisited> tilesVisited = new Array<TileVisited>();


	Bot (Bomber room, Player player) {
		this.room = room;
		this.player = player;
	}

	void update (float delta) {
		if (!player.dead) {
			setCurrentTile();
			decisionT -= delta;
			if (decisionT < 0f) {
				decisionT = 0.1f;
				takeDecision();
			}
			if (moving) {
				player.moveInDirection (direction * 90);
			} else {
				// A stopped bot still steps toward the tile centre until it is within two frames'
				// travel at 60 fps, 2 units when delta is 1/60, then idles.
				if (player.pos.dst (player.tCenterX, player.tCenterY) > 2 * delta * 60f) {
					player.moveInDirection (direction * 90);
				} else {
					player.charActive.setAnimation ("idle", true);
				}
			}
		}
	}

	private void takeDecision () {
		possibleDirections.clear();
		addPossibleDirections();
		if (bombInProximity() && player.immortalT <= 0f) {
			dbg ("-------------------");
			dbg ("!! inDanger !!");
			int preferredDir = getSafeDir();
			// An ongoing flight is kept while its direction stays open and matches the preferred
			// safe one, if there is one; otherwise a new direction is picked.
			if (!(action == AVOID_BOMB && possibleDirections.contains (direction, true) && (preferredDir == -1 || direction == preferredDir))) {
				if (possibleDirections.size == 0) {
					moving = false;
					action = STAND_STILL;
					return;
				}
				// getSafeDir above read the roll from the previous flight, since it runs before
				// this new 70% roll.
				shouldAvoidOtherBombs = MathUtils.randomBoolean (0.7f);
				direction = possibleDirections.random();
				if (preferredDir != -1) {
					direction = preferredDir;
				}
				action = AVOID_BOMB;
				moving = true;
				return;
			}
		} else {
			// Not in danger: first drop directions whose next tile lies in any blast cross, so
			// wandering and crate hunting avoid them.
			removeHarmfulDirections();
			boolean playerNearby = scanForNearbyPlayers();
			boolean nextToCrate = nextToCrate();
			boolean crateNearby = checkForCrates();
			dbg ("-------------------");
			if (playerNearby) {
				dbg ("-- Player Nearby");
			}
			if (nextToCrate) {
				dbg ("-- Next To Crate");
			}
			if (crateNearby) {
				dbg ("-- Crate Nearby");
			}
			dbg ("-- Action: " + action);
			// Priority order is to bomb a visible player, then bomb an adjacent crate, then
			// approach a crate, then wander.
			if (playerNearby && canDropBomb()) {
				dropBomb();
			} else if (nextToCrate && canDropBomb()) {
				dropBomb();
			} else if (crateNearby) {
				// Keeps heading to a crate while the current direction still leads to one, rather
				// than picking again every 0.1 s.
				if (!(action == MOVE_TO_CRATE && nearbyCrates.contains (direction, true))) {
					action = MOVE_TO_CRATE;
					moving = true;
					direction = nearbyCrates.random();
				}
			} else {
				if (possibleDirections.size == 0) {
					moving = false;
					action = STAND_STILL;
					return;
				}
				if (!(action == MOVE_RANDOMLY && possibleDirections.contains (direction, true) && tilesMovedRandomly < tilesToMoveRandomly)) {
					// Tiles A, B, A in the history mean the bot is pacing; it pauses for 1.3 s and
					// flags the newest entry so the same history does not trigger the pause again.
					if (tilesVisited.size > 2 && !tilesVisited.get (0).blacklisted && tilesVisited.get(0).sameTileAs (tilesVisited.get (2))) {
						dbg ("We were walking back and forth, waiting some time to decide new action");
						tilesVisited.get(0).blacklisted = true;
						decisionT = 1.30f;
						action = STAND_STILL;
						moving = false;
						return;
					} else {
						tilesMovedRandomly = 0;
						tilesToMoveRandomly = MathUtils.random (2, 5);
						action = MOVE_RANDOMLY;
						moving = true;
						direction = possibleDirections.random();
						return;
					}
				}
			}
		}
	}

	void reset () {
		bombsActive = 0;
	}

	private boolean canDropBomb () {
		// One bomb at a time: bombsActive must be zero or less, the player must not be
		// constipated, and the tile must not already be blocked.
		if (player.constipatedT <= 0f && bombsActive <= 0 && !room.tileBlocked[tileX][tileY]) {
			return true;
		}
		return false;
	}

	private void dropBomb () {
		room.addBomb (tileX, tileY, player.index, player.bombPower);
		bombsActive++;
	}

	/**
	 * Tries RIGHT, LEFT, UP, DOWN in that order for an open direction whose next tile is outside
	 * every blast cross; returns -1 when none qualifies or the flag is off.
	 */
	private int getSafeDir () {
		int d = -1;
		if (shouldAvoidOtherBombs) {
			if (possibleDirections.contains (RIGHT, true) && tileSafe (tileX + 1, tileY)) {
				d = RIGHT;
			} else if (possibleDirections.contains (LEFT, true) && tileSafe (tileX - 1, tileY)) {
				d = LEFT;
			} else if (possibleDirections.contains (UP, true) && tileSafe (tileX, tileY + 1)) {
				d = UP;
			} else if (possibleDirections.contains (DOWN, true) && tileSafe (tileX, tileY - 1)) {
				d = DOWN;
			}
		}
		return d;
	}

	private void removeHarmfulDirections () {
		if (!tileSafe (tileX + 1, tileY)) {
			possibleDirections.removeValue (RIGHT, true);
		}
		if (!tileSafe (tileX - 1, tileY)) {
			possibleDirections.removeValue (LEFT, true);
		}
		if (!tileSafe (tileX, tileY + 1)) {
			possibleDirections.removeValue (UP, true);
		}
		if (!tileSafe (tileX, tileY - 1)) {
			possibleDirections.removeValue (DOWN, true);
		}
	}

	/**
	 * A block of type 1 on any of the four neighbours counts; tiles off the grid yield no block.
	 */
	private boolean nextToCrate () {
		boolean result = true;
		int[] tileToCheckX = {tileX - 1, tileX + 1, tileX, tileX};
		int[] tileToCheckY = {tileY, tileY, tileY - 1, tileY + 1};
		for (int i = 0; i < 4; i++) {
			Block bl = getBlock (tileToCheckX[i], tileToCheckY[i]);
			if (bl != null) {
				if (bl.type == 1) {
					return result;
				}
			}
		}
		return false;
	}

	/**
	 * Counts as nearby any other live player on the bot's own tile, or in its row or column within
	 * two tiles with no block between.
	 */
	private boolean scanForNearbyPlayers () {
		for (int i = 0; i < 4; i++) {
			if (i != player.index) {
				Player p = room.players.get (i);
				if (!p.dead) {
					if (inLoS (p.tileX, p.tileY, 2)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fills nearbyCrates with each open direction whose first block within three tiles has type 1.
	 */
	boolean checkForCrates () {
		boolean result = true;
		nearbyCrates.clear();
		if (possibleDirections.contains (RIGHT, true)) {
			if (crateInDirection (true, 1, TILES_TO_SEARCH)) {
				nearbyCrates.add (RIGHT);
			}
		}
		if (possibleDirections.contains (LEFT, true)) {
			if (crateInDirection (true, -1, TILES_TO_SEARCH)) {
				nearbyCrates.add (LEFT);
			}
		}
		if (possibleDirections.contains (UP, true)) {
			if (crateInDirection (false, 1, TILES_TO_SEARCH)) {
				nearbyCrates.add (UP);
			}
		}
		if (possibleDirections.contains (DOWN, true)) {
			if (crateInDirection (false, -1, TILES_TO_SEARCH)) {
				nearbyCrates.add (DOWN);
			}
		}
		if (nearbyCrates.size > 0) {
			return result;
		}
		return false;
	}

	private Integer getDirection (int tX, int tY) {
		if (tileX == tX) {
			return tY > tileY ? UP : DOWN;
		}
		return tX > tileX ? RIGHT : LEFT;
	}

	private void addPossibleDirections () {
		if (canMoveRight()) {
			possibleDirections.add (RIGHT);
		}
		if (canMoveLeft()) {
			possibleDirections.add (LEFT);
		}
		if (canMoveUp()) {
			possibleDirections.add (UP);
		}
		if (canMoveDown()) {
			possibleDirections.add (DOWN);
		}
	}

	void dbg (String s) {
	}

	/**
	 * A bomb on the bot's own tile means danger at once, without pruning directions. Otherwise
	 * each direction is scanned, and any direction holding a threatening bomb is removed from
	 * possibleDirections, which takeDecision relies on before calling getSafeDir.
	 */
	private boolean bombInProximity () {
		boolean result = true;
		if (getBomb (tileX, tileY) != null) {
			return result;
		} else {
			blacklistT[RIGHT] = bombInDirection (true, 1);
			blacklistT[LEFT] = bombInDirection (true, -1);
			blacklistT[UP] = bombInDirection (false, 1);
			blacklistT[DOWN] = bombInDirection (false, -1);
			result = false;
			for (int i = 0; i < 4; i++) {
				if (blacklistT[i] > 0f) {
					if (possibleDirections.removeValue (i, true)) {
						dbg ("Removed value from possibleDirections: " + i);
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Walks lim tiles out from the bot; the first block met decides the answer, so a crate behind
	 * another block is not found.
	 */
	private boolean crateInDirection (boolean horizontal, int direction, int lim) {
		int tX, tY;
		boolean result = true;
		for (int i = 1; i < lim + 1; i++) {
			if (horizontal) {
				tX = tileX + (i * direction);
			} else {
				tX = tileX;
			}
			if (horizontal) {
				tY = tileY;
			} else {
				tY = tileY + (i * direction);
			}
			if (tileExists (tX, tY)) {
				Block block = getBlock (tX, tY);
				if (block != null) {
					if (block.type == 1) {
						return result;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Scans nine tiles from the bot's own, skipping those off the grid; the first bomb that is in
	 * sight and whose blast reaches the bot returns its fuse plus 0.32, while bombs out of reach
	 * are passed over.
	 */
	private float bombInDirection (boolean horizontal, int direction) {
		int tX, tY;
		for (int i = 0; i < 9; i++) {
			if (horizontal) {
				tX = tileX + (i * direction);
			} else {
				tX = tileX;
			}
			if (horizontal) {
				tY = tileY;
			} else {
				tY = tileY + (i * direction);
			}
			if (tileExists (tX, tY)) {
				Bomb bomb = getBomb (tX, tY);
				if (bomb != null) {
					if (inLoS (bomb.tileX, bomb.tileY, 9)) {
						if (inLethalRange (bomb)) {
							return bomb.fuseT + 0.32f;
						}
					}
				}
			}
		}
		return 0f;
	}

	/**
	 * Any block of any type between the bot and the target, the target tile included, breaks
	 * sight. For example, with the bot at (2,2), a target at (2,5) and lim 2, it checks (2,3) and
	 * (2,4), then fails the distance test because 3 > 2.
	 */
	private boolean inLoS (int tX, int tY, int lim) {
		boolean result = true;
		if (tileX == tX && tileY == tY) {
			return result;
		}
		if (tileX != tX && tileY != tY) {
			return false;
		}
		if (tX == tileX) {
			int dir;
			if (tY > tileY) {
				dir = 1;
			} else {
				dir = -1;
			}
			int len = Math.min (lim, Math.abs (tileY - tY));
			for (int i = 1; i < len + 1; i++) {
				Block bl = getBlock (tileX, tileY + (i * dir));
				if (bl != null) {
					return false;
				}
			}
		}
		if (tY == tileY) {
			int dir;
			if (tX > tileX) {
				dir = 1;
			} else {
				dir = -1;
			}
			int len = Math.min (lim, Math.abs (tileX - tX));
			for (int j = 1; j < len + 1; j++) {
				Block bl = getBlock (tileX + (j * dir), tileY);
				if (bl != null) {
					return false;
				}
			}
		}
		if ((tileX == tX && Math.abs (tileY - tY) <= lim) || (tileY == tY && Math.abs(tileX - tX) <= lim)) {
			return result;
		}
		return false;
	}

	private boolean inLethalRange (Bomb bomb) {
		// Callers pass only bombs found in the bot's row or column, so one pair of clauses
		// compares the offset with power: bot x=3 and bomb x=5 with power 2 gives 3 >= 3, true;
		// with power 1 it gives false.
		return (tileX > bomb.tileX && tileX <= bomb.tileX + bomb.power) || (tileX < bomb.tileX && tileX >= bomb.tileX - bomb.power)
				|| (tileY > bomb.tileY && tileY <= bomb.tileY + bomb.power) || (tileY < bomb.tileY && tileY >= bomb.tileY - bomb.power);
	}

	private Bomb getBomb (int tX, int tY) {
		for (Bomb bomb : room.bombs) {
			if (bomb.tileX == tX && bomb.tileY == tY) {
				return bomb;
			}
		}
		return null;
	}

	/**
	 * The history changes only on entering a new tile. Until three entries exist, new tiles are
	 * appended; after that each one is inserted at index 0 and the oldest is popped.
	 */
	private void setCurrentTile () {
		tileX = player.tileX;
		tileY = player.tileY;
		if (prevTileX != tileX || prevTileY != tileY) {
			if (tilesVisited.size < TILES_TO_SEARCH) {
				tilesVisited.add (new TileVisited (tileX, tileY));
			} else {
				tilesVisited.insert (0, new TileVisited (tileX, tileY));
				tilesVisited.pop();
			}
			if (action == MOVE_RANDOMLY) {
				tilesMovedRandomly++;
			}
			prevTileX = tileX;
			prevTileY = tileY;
		}
	}

	/**
	 * While the player is immortal every tile is safe. Otherwise a tile is unsafe if it shares a
	 * row or column with any bomb within that bomb's power, walls ignored and the bomb's own tile
	 * included.
	 */
	private boolean tileSafe (int tileX, int tileY) {
		boolean safe = true;
		if (player.immortalT > 0f) {
			return safe;
		}
		for (Bomb bo : room.bombs) {
			for (int x = bo.tileX - bo.power; x <= bo.tileX + bo.power; x++) {
				if (tileX == x && tileY == bo.tileY) {
					return false;
				}
			}
			for (int y = bo.tileY - bo.power; y <= bo.tileY + bo.power; y++) {
				if (tileX == bo.tileX && y == tileY) {
					return false;
				}
			}
		}
		return safe;
	}

	boolean canMoveRight () {
		return canWalkOnTile (tileX + 1, tileY);
	}

	boolean canMoveLeft () {
		return canWalkOnTile (tileX - 1, tileY);
	}

	boolean canMoveDown () {
		return canWalkOnTile (tileX, tileY - 1);
	}

	boolean canMoveUp () {
		return canWalkOnTile (tileX, tileY + 1);
	}

	boolean canWalkOnTile (int tX, int tY) {
		return tileEmpty (tX, tY);
	}

	boolean tileExists (int tileX, int tileY) {
		// The grid is 9 by 9, with indices 0 to 8 on both axes.
		if (tileX >= 0 && tileX <= 8 && tileY >= 0 && tileY <= 8) {
			return true;
		}
		return false;
	}

	boolean tileEmpty (int tileX, int tileY) {
		// Off-grid tiles never count as empty, so moves never leave the grid.
		if (tileExists (tileX, tileY)) {
			if (!room.tileBlocked[tileX][tileY] || (//while god walk is active a tile holding a bomb counts as walkable
				(player.godWalkT > 0) && room.tileIsBomb (tileX, tileY))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search of room.blocks; returns null off the grid or where no block sits.
	 */
	Block getBlock (int tileX, int tileY) {
		if (tileExists (tileX, tileY)) {
			Block block;
			for (int i = 0; i < room.blocks.size; i++) {
				block = room.blocks.get (i);
				if (block.tileX == tileX && block.tileY == tileY) {
					return block;
				}
			}
		}
		return null;
	}
	
	/**
	 * A tile the bot entered; blacklisted marks an entry already used to trigger a pacing pause.
	 */
	class TileVisited {
		int tileX;
		int tileY;
		
		boolean blacklisted;
		
		TileVisited (int tileX, int tileY) {
			this.tileX = tileX;
			this.tileY = tileY;
		}
		
		public boolean sameTileAs (TileVisited other) {
			return this.tileX == other.tileX && this.tileY == other.tileY;
		}
	}
}
