/*
 * Simulates one basketball each frame. update moves the ball under gravity and bounces it off the
 * side limits, the ground and two rim shapes. It pays two coins when the player's ball falls
 * through the hoop, and launches the ball when it touches the player's rectangle, broadcasting the
 * new state. A ball with playerBall false is placed by friendKicked from received values and fades
 * through updateFriend, which relies on update having stored delta first. playerBounds is the same
 * Rectangle object as outdoor.bounds, so it tracks the player without being refreshed.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Coin;

public class Ball extends BaseClass {

    Outdoor outdoor;
    Circle ballBounds = new Circle();
    float rot, rotSpd;
    float velX, velY;
    Rectangle playerBounds;
    boolean ableToScore;
    boolean scored;
    /**
     * Set when the player launches the ball and cleared in update once the ball leaves the
     * player's rectangle, so one touch gives one launch rather than one per frame.
     */
    boolean ballShot;
    float ballShotT;
    float playSoundCD;
    float bouncedLeftT, bouncedRightT;
    boolean playerBall;
    int index;
    float inactiveT;
    float alphaMult;

    Ball(Game game, Outdoor outdoor, float x, float y, int ID, boolean playerball) {
        super(game);
        this.playerBall = playerball;

        this.outdoor = outdoor;
        index = ID;

        ballBounds.set(x, y, 21);
        playerBounds = outdoor.bounds;
    }

    void update(float delta) {
        this.delta = delta;
        rot += rotSpd * delta * 10;
        ballBounds.x += velX * delta;
        ballBounds.y += velY * delta;
        velY -= 60 * delta * Outdoor.GRAVITY;

        // Side walls reflect velX with a 20% loss and halve and reverse the spin. The centre is
        // then clamped one radius inside the limit, so the ball cannot stay outside and flip again
        // on the next frame.
        if (ballBounds.x > Outdoor.MAX_X - ballBounds.radius) {
            velX *= -0.8f;
            rotSpd *= -0.5f;
            ballBounds.x = Outdoor.MAX_X - ballBounds.radius;
        }
        if (ballBounds.x < Outdoor.MIN_X + ballBounds.radius) {
            velX *= -0.8f;
            rotSpd *= -0.5f;
            ballBounds.x = Outdoor.MIN_X + ballBounds.radius;
        }

        //Ball is on floor
        if (ballBounds.y < Outdoor.GROUND + ballBounds.radius) {
            ableToScore = true;
            // Harder landings keep more bounce: velY -500 becomes 350, while -100 becomes 50 and
            // is then zeroed by the check below, which ends small hops.
            velY *= velY < -400 ? -0.7f : -0.5f;
            velX *= 0.7f;
            ballBounds.y = Outdoor.GROUND + ballBounds.radius;
            rotSpd = -velX * 0.2f;
            if (velY < 80) velY = 0;
            if (Math.abs(velX) < 5) velX = 0;
        }

        float innerHoopForce = 0.3f;

        //Basket Front
        bouncedLeftT -= delta;
        // The 0.15 s cooldown stops one continued overlap from scaling and reversing the velocity
        // on every frame.
        if (Intersector.overlaps(ballBounds, outdoor.basketGoalLeft) && bouncedLeftT < 0) {
            bouncedLeftT = 0.15f;
            if (playerBall) {
                outdoor.hoopShaker.shake(1, 1);
                g.playSound(a.rimS, 1);
            }
            // A slow falling ball first gets a 120 push away from zero, e.g. velX 50 becomes 170.
            // It is then scaled by 0.3 if the centre is past basketGoalLeft.x (giving 51), or by
            // -0.6 otherwise (giving -102).
            if (Math.abs(velX) < 120 && velY < 0) velX += velX > 0 ? 120 : -120;
            if (velX > 0) velX *= ballBounds.x > outdoor.basketGoalLeft.x ? innerHoopForce : -0.6f;
            else velX *= ballBounds.x > outdoor.basketGoalLeft.x ? -innerHoopForce : 0.6f;
            velY *= -0.3f;
        }
        
        //Control friendly ball
        if (!playerBall) updateFriend();

        //Basket Back
        bouncedRightT -= delta;
        if (Intersector.overlaps(ballBounds, outdoor.basketGoalRight) && bouncedRightT < 0) {
            bouncedRightT = 0.15f;
            if (playerBall) {
                outdoor.hoopShaker.shake(1, 1);
                g.playSound(a.rimS, 1);
            }
            if (Math.abs(velX) < 120 && velY < 0) velX += velX > 0 ? 120 : -120;
            if (velX < 0)
                velX *= ballBounds.x > outdoor.basketGoalRight.x ? -0.6f : innerHoopForce;
            else velX *= ballBounds.x > outdoor.basketGoalRight.x ? 0.6f : -innerHoopForce;
            velY *= -0.3f;
        }

        //Ball goes through the hoop
        if (Intersector.overlaps(ballBounds, outdoor.basketGoalBottom) && playerBall && !scored && ballBounds.y < 389) {
            scored = true;
            ableToScore = false;
            outdoor.hoopShaker.shake(1.5f, 1);
            g.playSound(a.coinS);
            g.playSound(a.basketball_netS, 1);
            g.addCoins(2);
            for (int i = 0; i < 2; i++) {
                g.coinArray.add(new Coin(g, ballBounds.x, ballBounds.y));
            }
        }
        // scored is re-armed only after the ball rises above 410 and has touched the ground or
        // been launched since the last score, since either of those sets ableToScore again.
        if (ballBounds.y > (390 + 20) && ableToScore) scored = false;

        //Collides with player bounds
        boolean playerCollision = Intersector.overlaps(ballBounds, playerBounds);
        if (playerBall && playerCollision && !ballShot) {
            boolean above;
            if (ballBounds.y > playerBounds.y + playerBounds.height / 2)
                above = true;
            else above = false;

            boolean leftSide;
            if (ballBounds.x < playerBounds.x + playerBounds.width / 2)
                leftSide = true;
            else leftSide = false;

            float horDst = Math.abs(ballBounds.x - (playerBounds.x + playerBounds.width / 2));

            // Horizontal force scales with distance from the player's centre and with
            // outdoor.absDeltaX, which counts as at least 0.3: at the rectangle's edge with
            // absDeltaX 4.4 it is 150 to 175. Vertical force scales with absDeltaY, floored at 0.8
            // while absDeltaX is nonzero and at 0.4 otherwise.
            float xForce = (300 + MathUtils.random(50)) * (horDst / playerBounds.width) * Math.max(0.3f, outdoor.absDeltaX / 4.4f);
            float yForce = (550 + MathUtils.random(100)) * (outdoor.absDeltaX > 0 ? Math.max(0.8f, outdoor.absDeltaY / 5.4f) : Math.max(0.4f, outdoor.absDeltaY / 5.4f));

            // Past these x limits on the ball's side, fixed forces replace the computed ones.
            if (leftSide && playerBounds.x < -1900
                    || !leftSide && playerBounds.x + playerBounds.width > 1692) {
                xForce = 200 + MathUtils.random(50);
                yForce = 500 + MathUtils.random(100);
            }

            ableToScore = true;
            if (above) {
                if (leftSide) xForce = -xForce;
                velX = xForce;
                velY = yForce;
            } else {
                if (leftSide) xForce = -xForce;

                velX = xForce;
                velY = yForce * 0.7f;
            }

            outdoor.sendUnreliableMessage(21, outdoor.playerIndex, index,
                    (int) playerBounds.x, (int) playerBounds.y, (int) ballBounds.x, (int) ballBounds.y,
                    (int) velX, (int) velY);

            if (playSoundCD < 0) {
                g.playSound(a.basketS[MathUtils.random(2)], 1);
                playSoundCD = 0.3f;
            }
            rotSpd = -velX * 0.2f;
            ballShotT = 0;

            ballShot = true;
        }

        if (ballShot) {
            ballShotT += delta;
            // The launch lock ends when the overlap ends, or after 0.5 s while
            // outdoor.playerDeltaX is positive.
            if (!playerCollision || ballShotT > 0.5f && outdoor.playerDeltaX > 0) ballShot = false;
        }

        playSoundCD -= delta;
    }

    private void updateFriend(){
        if (velX == 0 && velY == 0) inactiveT += delta;
        // alphaMult rises at 2 per second up to 1. Once the ball has been still for 2.5 s in
        // total, counted since the last friendKicked, it falls toward 0 at the same rate.
        alphaMult += inactiveT >= 2.5f ? -delta * 2 : delta * 2;
        alphaMult = MathUtils.clamp(alphaMult, 0f, 1f);
    }

    public void sendInitialValues() {
        outdoor.sendMessage(20,
                outdoor.playerIndex, index,
                (int)ballBounds.x, (int)ballBounds.y, (int)velX, (int)velY);
    }

    void friendKicked(float posX, float posY, float velX, float velY, boolean playSound) {
        this.velX = velX;
        this.velY = velY;
        inactiveT = 0;
        ballBounds.x = posX;
        ballBounds.y = posY;
        rotSpd = -velX * 0.2f;
        if (playSound) g.playSound(a.basketS[MathUtils.random(2)], 0.5f);
    }

    void draw() {
        // Other players' balls draw at most half opaque, scaled by the fade; the batch colour is
        // reset afterwards so later draws are not tinted.
        if (!playerBall) b.setColor(1, 1, 1, 0.5f * alphaMult);
        m.drawTexture(outdoor.ballR[outdoor.theme], ballBounds.x, ballBounds.y, 1, rot);
        b.setColor(Color.WHITE);
    }

    void debug(ShapeRenderer debug) {
        debug.circle(ballBounds.x, ballBounds.y, ballBounds.radius);
    }
}
