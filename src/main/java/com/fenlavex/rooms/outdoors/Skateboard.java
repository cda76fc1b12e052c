/*
 * Models a skateboard that slides along x with a decaying velocity. It belongs either to the local
 * player (when friend is null) or to a friend. update samples the rider's spine x every 0.3 s,
 * applies friction and movement, runs the player or friend logic, and then bounces the board off
 * -1860 and 405. The player boards by landing on it, which sends message 35. A friend's board is
 * positioned by moveFriend and fades out once it has been idle for 2.5 s.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.SpineObject;

public class Skateboard extends BaseClass {

    Outdoor outdoor;

    Friend friend; //if not null, then this skateboard is for a friend!
    float vel;

    float prevSecX; //x position at the last sample
    /**
     * This is the rider's spine x change over the last sample interval of about 0.3 s, clamped to
     * ±265. A jump of 400 px, for example, is recorded as 265.
     */
    float secDeltaX;
    float secAcc;

    /**
     * This only counts up while the board is idle; moveFriend is the only thing that resets it.
     */
    float inactiveT;//time a skateboard has been inactive for
    float alphaMult;

    boolean playerSkateboard;

    Rectangle bounds;

    public Skateboard(Game game, Outdoor outdoor, Friend friend) {
        super(game);
        bounds = new Rectangle(0, 212, 150, 22);
        this.friend = friend;
        this.outdoor = outdoor;
        if (friend == null) {
            playerSkateboard = true;
        }
    }

    public void update(float delta) {
        this.delta = delta;

        SpineObject s;
        if (playerSkateboard) {
            s = outdoor.bear.spine;
        } else {
            s = friend.bear.spine;
        }

        secAcc += delta;
        if (secAcc > 0.3f) {
            secAcc = 0;

            secDeltaX = MathUtils.clamp(s.getX() - prevSecX, -265, 265);
            prevSecX = s.getX();
        }

        // Friction is applied per update rather than scaled by time. Speeds below 5 are snapped to
        // 0 after the move.
        vel *= 0.994f;
        bounds.x += vel * delta;

        if (Math.abs(vel) < 5) {
            vel = 0;
        }

        if (playerSkateboard) {
            updatePlayer();
        } else {
            updateFriend();
        }

        limitMovement();
    }

    private void updateFriend() {
        if (friend.onSkateboard) {
            friend.bounds.x += vel * delta;

            if (!Intersector.overlaps(friend.bounds, bounds)) {
                friend.onSkateboard = false;
                friend.onGround = false;
                friend.velY = 0;
            }
        }

        if (vel == 0 && !friend.onSkateboard) {
            inactiveT += delta;
        }

        // Alpha rises or falls at 2 per second, so a fade in or out takes 0.5 s.
        alphaMult += inactiveT >= 2.5f ? -delta * 2 : delta * 2;
        alphaMult = MathUtils.clamp(alphaMult, 0, 1);
    }

    private void updatePlayer() {
        // Boarding requires all of these: not already riding, overlapping the board, feet within
        // 12 px above its y, falling, and skateboardAllowed set.
        if (!outdoor.onSkateboard && Intersector.overlaps(outdoor.bounds, bounds)
                && outdoor.bounds.y <= (bounds.y + 12)
                && outdoor.bounds.y > bounds.y
                && outdoor.velY < 0
                && outdoor.skateboardAllowed) {

            outdoor.onSkateboard = true;
            // Walking speed sets the launch velocity when |playerDeltaX| > 1, so 3 gives 180.
            // Otherwise the sampled secDeltaX is used.
            vel = outdoor.playerDeltaX > 1 || outdoor.playerDeltaX < -1 ? outdoor.playerDeltaX * 60 : secDeltaX;
            outdoor.sendUnreliableMessage(35, outdoor.playerIndex, (int) outdoor.bounds.x,
                    (int) outdoor.bounds.y, (int) bounds.x, (int) vel);
            outdoor.timesJumped = 0;
            if (outdoor.bounds.y < bounds.y + 12) {
                // This lifts the player onto the board's top, which is 224 for a board at y 212.
                outdoor.bounds.y = bounds.y + 12;
            }
        }

        if (outdoor.onSkateboard) {
            outdoor.bounds.x += vel * delta;

            if (!Intersector.overlaps(outdoor.bounds, bounds)) {
                outdoor.onSkateboard = false;
                // Falling off clears skateboardAllowed, so the player cannot board again until
                // something sets it back.
                outdoor.skateboardAllowed = false;
                outdoor.velY = 0;
            }
        }
    }

    private void limitMovement() {

        if (bounds.x < -1860) {
            bounds.x = -1860;
            // Reversing the velocity keeps the speed, bouncing the board off the limit.
            vel *= -1;
        }

        if (bounds.x > 405) {
            bounds.x = 405;
            vel *= -1;
        }
    }

    public void draw() {
        if (!playerSkateboard) {
            // A friend's board is drawn at half opacity times the fade, and the colour is reset to
            // white afterwards.
            b.setColor(1, 1, 1, 0.5f * alphaMult);
        }
        b.draw(outdoor.skateboardR[outdoor.theme], bounds.x, bounds.y);
        // The wheels' rotation follows vel, so they turn faster as the board moves faster.
        m.drawTexture(outdoor.skateboardWheelR, bounds.x + 33, bounds.y - 5, false, false, 1, vel * 10);
        m.drawTexture(outdoor.skateboardWheelR, bounds.x + 118, bounds.y - 5, false, false, 1, vel * 10);
        b.setColor(Color.WHITE);
    }

    public void moveFriend(int posX, int vel) {
        this.vel = vel;
        bounds.x = posX;
        // Resetting the idle timer makes a faded friend board fade back in.
        inactiveT = 0;
    }

}
