/*
 * A fixed 125x30 ledge in the outdoor room that catches the falling player and active friends. For
 * the player, it records itself as Outdoor.currentPlatform on landing and sends message 70. It
 * releases the player and sends message 71 once horizontal movement carries both bottom corners
 * off the ledge. On landing, a rider's y is snapped to 12 below the ledge's top edge.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;

public class Platform extends BaseClass {

	Rectangle bounds = new Rectangle();
	Outdoor outdoor;
	Rectangle playerBounds;

	public Platform(Game game, Outdoor outdoor, float posX, float posY) {
		super(game);
		this.outdoor = outdoor;
		this.playerBounds = outdoor.bounds;
		bounds.set(posX, posY, 125, 30);
	}

	public void update(float delta) {
		this.delta = delta;

		// land the falling player on this platform
		if (!outdoor.onPlatform && outdoor.velY < 0 && onPlatform(playerBounds)) {
			outdoor.onPlatform = true;
			outdoor.currentPlatform = this;
			outdoor.velY = 0;
			outdoor.timesJumped = 0;
			outdoor.bounds.y = bounds.y + bounds.height - 12;
			outdoor.sendUnreliableMessage(70, outdoor.playerIndex, (int) playerBounds.x, (int) playerBounds.y);
		}

		// Only the platform the player is standing on can release the player, and only while the
		// player is moving sideways.
		if (outdoor.currentPlatform == this) {
			if (outdoor.onPlatform && outdoor.absDeltaX > 0 && !onPlatform(playerBounds)) {
				outdoor.onPlatform = false;
				outdoor.currentPlatform = null;
				outdoor.sendUnreliableMessage(71, outdoor.playerIndex, (int) playerBounds.x, (int) playerBounds.y);
			}
		}

		updateFriends();
	}

	private void updateFriends() {
		for (Friend f : outdoor.friends) {
			// Friends land here as well, but this ledge never sets or clears a friend's onPlatform
			// flag.
			if (f.active && !f.onPlatform && f.velY < 0 && onPlatform(f.bounds)) {
				f.velY = 0;
				f.bounds.y = bounds.y + bounds.height - 12;
			}
		}
	}

	boolean onPlatform(Rectangle playerBounds) {
		// Only the two bottom corners are tested, so the body can overlap the ledge sideways
		// without landing.
		return (bounds.contains(playerBounds.x, playerBounds.y) || bounds.contains(playerBounds.x + playerBounds.width, playerBounds.y));
	}

	void draw() {
		b.draw(outdoor.platformR[outdoor.theme], bounds.x, bounds.y);
	}

	void debug(ShapeRenderer debug) {
		debug.rect(bounds.x, bounds.y, bounds.width, bounds.height);
	}

}
