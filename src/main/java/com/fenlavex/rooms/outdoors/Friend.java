/*
 * Keeps one bear in the outdoor scene in step with incoming integer messages and moves it between
 * those messages. onPvPMessage checks each array's length, then dispatches on message[0] to
 * handlers that set the position in bounds, the movement and on-state flags, appearance, name,
 * chat and teeter seat. update runs every frame: it advances the skateboard and balls, tracks the
 * eyes, then picks slide(), updateOnTeeter() or move() from the on-state flags. Teeter seats are
 * written into the shared outdoor.teeter. draw centres the bear on bounds and adds a fading chat
 * bubble or the name above it.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;

public class Friend extends BaseClass {

    /**
     * Static, so it is shared by every Friend and never reset here; index is taken from it modulo
     * 4.
     */
    static int instancesCreated = 0;
    boolean active;
    boolean movingRight, movingLeft, movingUp, movingDown;
    /**
     * x and y are the bottom-left corner of the character; width and height are copied from
     * outdoor.bounds, and the bear is drawn at x + width/2.
     */
    Rectangle bounds = new Rectangle();
    Bear bear;
    boolean onGround;
    boolean onLadder, onSlide, onSkateboard, onPlatform, onTeeter, onTeeterRightSide;
    Skateboard skateboard;
    Outdoor outdoor;
    int index;
    Array<Ball> balls = new Array<>();
    String name;
    float velY;
    /**
     * Seconds left on the chat bubble. update lowers it every frame with no floor, and draw only
     * checks whether it is above 0.
     */
    float chatBubbleT;
    int chatCategory, chatSubject;
    /**
     * Time the skeleton has not moved. After 2 seconds the eyes wander at random; startMoving and
     * startMovingVertically reset it.
     */
    float stoodStillT;
    /**
     * Skeleton position from the previous frame, which moveEyes uses to find this frame's
     * movement.
     */
    float prevSkelX, prevSkelY;
    float deltaX, deltaY;

    Friend(Game game, Outdoor outdoor) {
        super(game);

        this.outdoor = outdoor;
        // Each Outdoor builds four Friends; they take the player indices 0 to 3.
        this.index = instancesCreated++ % 4;
        skateboard = new Skateboard(game, outdoor, this);
        bear = new Bear(game, false);
        bear.setAnimation("idle0", true);
        bear.setSize(0.35999998f);
        bear.mood = 2;

        bounds.width = outdoor.bounds.width;
        bounds.height = outdoor.bounds.height;

        onGround = true;
        // The three balls get indexes 0, 1 and 2, which kick messages 20 and 21 match against
        // b.index.
        balls.add(new Ball(game, outdoor, 100, 500, 0, false));
        balls.add(new Ball(game, outdoor, -200, 300, 1, false));
        balls.add(new Ball(game, outdoor, -644, 300, 2, false));
    }

    void displayChat(int category, int subject) {
        // With 3 seconds the bubble stays fully opaque for 2 seconds and then fades out over the
        // last one, because draw uses clamp(t, 0, 1) as alpha.
        chatBubbleT = 3;
        this.chatCategory = category;
        this.chatSubject = subject;
    }

    void slide() {
        // Moves at twice RUN_SPEED in the direction outdoor.slideAngle gives in degrees. The slide
        // only ends when y drops below GROUND, so it ends only when the angle gives a negative
        // sine.
        bounds.x += delta * Outdoor.RUN_SPEED * 2f * MathUtils.cosDeg(outdoor.slideAngle);
        bounds.y += delta * Outdoor.RUN_SPEED * 2f * MathUtils.sinDeg(outdoor.slideAngle);

        if (bounds.y < Outdoor.GROUND) {
            bounds.y = Outdoor.GROUND;
            onGround = true;
            onSlide = false;

            // Undoes the 30 degree root tilt that startSliding applied.
            bear.spine.setRotation(0, "root");
        }
    }

    void setAppearence(int mood, int hygiene, int shirt, int glasses, int hat, int beard, int skin, int pupils) {
        bear.mood = mood;
        // Hygiene is read as a percentage: 50 gives 0.5 dirt, values over 100 give 1 and negatives
        // give 0.
        bear.setDirt(MathUtils.clamp(hygiene / 100f, 0, 1));
        bear.shirt = shirt;
        bear.hat = hat;
        bear.glasses = glasses;
        bear.beard = beard;
        bear.skin = skin;
        bear.pupils = pupils;
    }

    void setAppearenceExtra(int shirtVisible, int glassesVisible, int hatVisible, int beardVisible, int shirtColor,
                            int glassesColor, int hatColor, int beardColor) {
        // Only the value 1 means visible; any other value hides the item.
        bear.shirtVisible = shirtVisible == 1;
        bear.glassesVisible = glassesVisible == 1;
        bear.hatVisible = hatVisible == 1;
        bear.beardVisible = beardVisible == 1;
        bear.shirtColor.set(shirtColor);
        bear.glassesColor.set(glassesColor);
        bear.hatColor.set(hatColor);
        bear.beardColor.set(beardColor);
        // Called after every field has been assigned, so it runs with the new visibility and
        // colours.
        bear.resetClothes();
        bear.setAnimation("idle0", true);
    }

    void setPosition(float x, float y) {
        bounds.x = x;
        bounds.y = y;
    }

    /**
     * Skateboard and balls update before the bear's own state, whatever mode the bear is in.
     */
    void update(float delta) {
        this.delta = delta;
        skateboard.update(delta);

        for (Ball b : balls) b.update(delta);

        // The shadow shows only while the bear is at or below ground level.
        bear.setShadowActive(bounds.y <= Outdoor.GROUND);

        chatBubbleT -= delta;

        // deltaX and deltaY still hold last frame's skeleton movement, because moveEyes only
        // recomputes them on the next line.
        if (deltaX == 0 && deltaY == 0) stoodStillT += delta;
        moveEyes();

        // Slide takes priority over teeter, and teeter over normal movement. While sliding or on
        // the teeter, move() does not run, so the movement flags have no effect.
        if (onSlide) slide();
        else if (onTeeter) updateOnTeeter();
        else move();
    }

    private void updateOnTeeter() {
        if (onTeeterRightSide) {
            // Subtracting half the width puts the bear's centre, not its left edge, on the sit
            // point.
            bounds.setPosition(outdoor.teeter.rightSitPoint.x - bounds.width / 2, outdoor.teeter.rightSitPoint.y);
        }
        else bounds.setPosition(outdoor.teeter.leftSitPoint.x - bounds.width / 2, outdoor.teeter.leftSitPoint.y);

        bear.setRotation(0);
        // The root tilt follows the teeter tween each frame, so the bear rocks with the plank.
        bear.spine.setRotation(outdoor.teeter.tween.getValue(), "root");
    }

    void startMoving(boolean moveRight) {
        stoodStillT = 0;
        movingRight = moveRight;
        movingLeft = !moveRight;
    }

    void startMovingVertically(boolean up) {
        stoodStillT = 0;
        movingUp = up;
        movingDown = !up;
    }

    void stopMoving(int posX, int posY) {
        movingLeft = false;
        movingRight = false;
        // The sent position is applied only when not sliding, because slide() owns the position
        // until the bear lands.
        if (!onSlide) setPosition(posX, posY);
    }

    void stopMovingVertically(int posX, int posY) {
        movingUp = false;
        movingDown = false;
        if (!onSlide) setPosition(posX, posY);
    }

    void onSkateboard(int posX, int posY, int skateRectX, int vel) {
        setPosition(posX, posY);
        skateboard.inactiveT = 0;
        skateboard.vel = vel;
        skateboard.bounds.x = skateRectX;
        onSkateboard = true;
        onGround = false;

        // Keeps the bear at least 14 units above the board's bottom; for example, with the board
        // at y 100 and posY 105, y becomes 114.
        if (bounds.y < skateboard.bounds.y + 14) bounds.y = skateboard.bounds.y + 14;
    }

    void startSliding(int posX, int posY) {
        setPosition(posX, posY);
        // The slide always starts at x = 1360, so only posY from the message is kept.
        bounds.x = 1360;

        bear.spine.setRotation(30, "root");
        bear.setAnimation("idle0", true);

        onSlide = true;
        onLadder = false;
    }

    /**
     * Applies gravity first, then horizontal running clamped to MIN_X through MAX_X - width, then
     * climbing, then picks the animation for the result.
     */
    void move() {
        moveVertically();

        if (movingLeft) {
            bounds.x -= delta * Outdoor.RUN_SPEED;
            bounds.x = Math.max(bounds.x, Outdoor.MIN_X);
        } else if (movingRight) {
            bounds.x += delta * Outdoor.RUN_SPEED;
            bounds.x = Math.min(bounds.x, Outdoor.MAX_X - bounds.width);
        }

        boolean reachedLadderTop = false;
        if (movingUp) {
            bounds.y += delta * Outdoor.RUN_SPEED;

            // On a ladder that checkForLadders finds with LADDER_SLIDE, climbing stops at
            // SLIDE_TOP; otherwise, while onLadder, it stops at LADDER_TOP. reachedLadderTop lets
            // the animation switch to idle in the same frame.
            if (outdoor.checkForLadders(bounds, velY, Outdoor.LADDER_SLIDE)) {
                if (bounds.y > Outdoor.SLIDE_TOP) {
                    bounds.y = Outdoor.SLIDE_TOP;
                    movingUp = false;
                    reachedLadderTop = true;
                }
            } else if (onLadder && bounds.y > Outdoor.LADDER_TOP) {
                bounds.y = Outdoor.LADDER_TOP;
                movingUp = false;
                reachedLadderTop = true;
            }
        } else if (movingDown) {
            bounds.y -= delta * Outdoor.RUN_SPEED;

            // Climbing down ends at ground level and lands the bear.
            if (bounds.y < Outdoor.GROUND) {
                bounds.y = Outdoor.GROUND;
                velY = 0;
                movingDown = false;
                onGround = true;
            }
        }

        //Set animation depending on what we're doing
        if (movingRight || movingLeft) {
            // A running jump animation is never replaced, and walking only starts while the bear
            // stands on something.
            if (!bear.animationType(Bear.jumpingAnimations) && (onGround || onLadder || onPlatform || onSkateboard)) {
                //Walking
                bear.setAnimation("walk", 0, true);
            }
        } else if ((movingUp && !reachedLadderTop || movingDown && bounds.y > Outdoor.GROUND) && !bear.animationType(Bear.jumpingAnimations)) {
            //Going up / down ladder without moving left or right
            bear.setAnimation("walk", 0, true);
        } else if (!bear.animationType(Bear.jumpingAnimations) && (onGround || onLadder || onPlatform || onSkateboard)) {
            //Not moving left right or up/down ladder
            bear.setAnimation("idle0", true);
        }

        // Cancels downward speed while the bear overlaps the trampoline above its bottom edge and
        // is falling.
        if (Intersector.overlaps(outdoor.trampolineRect, bounds) && bounds.y > outdoor.trampolineRect.y && velY < 0) {
            velY = 0;
        }
    }

    private void moveEyes() {
        // Gives the direction of movement since last frame in degrees. For example, a move of 3
        // right and 4 up gives about 53.13 degrees, and its length 5 times 3.2 gives 16 as the
        // second argument.
        float angleToLastLoc = MathUtils.atan2(bear.spine.getY() - prevSkelY, bear.spine.getX() - prevSkelX) * MathUtils.radiansToDegrees;

        deltaX = Math.abs(bear.spine.getX() - prevSkelX);
        deltaY = Math.abs(bear.spine.getY() - prevSkelY);

        if (stoodStillT > 2) bear.moveEyesRandomly(delta);
        else bear.moveEyes(angleToLastLoc, (float)Math.sqrt((deltaX * deltaX + deltaY * deltaY)) * 3.2f);

        prevSkelX = bear.spine.getX();
        prevSkelY = bear.spine.getY();
    }

    void moveVertically() {
        // Any support flag stops gravity, so the bear falls only when none of them is set.
        if (onSlide || onLadder || onSkateboard || onGround || onPlatform) return;

        // Adds GRAVITY per 1/60 second of fall speed, and only while velY is above -700, so the
        // speed can overshoot -700 by one step.
        if (velY > -700) velY -= delta * 60 * Outdoor.GRAVITY;
        bounds.y += delta * velY;

        if (bounds.y <= Outdoor.GROUND) {
            bounds.y = Outdoor.GROUND;
            velY = 0;
            onGround = true;
        }
    }

    void trampoline(float x, float y, float jumpForce) {
        setPosition(x, y);

        bear.setAnimation("jump", 4, false);
        // Unlike jump, this leaves the platform, skateboard and ladder flags as they are;
        // moveVertically applies the upward speed only when all of them are false.
        velY = jumpForce;

        onGround = false;
    }

    void jump(float posX, float posY) {
        setPosition(posX, posY);
        // Clears ground, platform and skateboard support so moveVertically applies JUMP_FORCE and
        // gravity on the following frames.
        onGround = false;
        onPlatform = false;
        onSkateboard = false;
        movingDown = false;
        movingUp = false;
        velY = Outdoor.JUMP_FORCE;
        bear.setAnimation("jump", 4, false);
    }

    public void drawBalls() {
        for (Ball b : balls) b.draw();
    }

    public void drawSkateboard() {
        skateboard.draw();
    }

    void draw() {
        float centerX = bounds.x + bounds.width / 2;
        bear.draw(centerX, bounds.y, delta);

        // The bubble shows only while its timer is positive and both indices fall inside
        // outdoor.chatR. Otherwise the name is drawn, so the name is hidden while a bubble shows.
        if (chatBubbleT > 0 && chatCategory >= 0 && chatCategory < outdoor.chatR.length
                && chatSubject >= 0 && chatSubject < outdoor.chatR[chatCategory].length) {
            b.setColor(1, 1, 1, MathUtils.clamp(chatBubbleT, 0, 1));
            m.drawTexture(outdoor.chatBubbleR, centerX + 60, bounds.y + 90);
            m.drawTexture(outdoor.chatR[chatCategory][chatSubject], centerX + 60, bounds.y + 98);
            b.setColor(Color.WHITE);
        } else if (name != null) {
            a.font.setColor(Color.WHITE);
            a.font.getData().setScale(0.5f);
            // Centres the name in a 300-wide box around the skeleton's x, wrapping text that is
            // too long.
            a.font.draw(b, name, bear.spine.getX() - 150, bounds.y + 120, 300, 1, true);
        }
    }


    /**
     * message[0] is the action code, and handlers read arguments from index 2 on. Arrays shorter
     * than requiredLength are dropped, so an action 21 with 8 ints does nothing.
     */
    void onPvPMessage(int[] message) {
        if (message == null || message.length == 0) return;
        int action = message[0];
        if (message.length < requiredLength(action)) return;

        if (action == 5) {
            setPosition(message[2], message[3]);
            resetStuff();
        }
        else if (action == 10) startMoving(false);
        else if (action == 11) startMoving(true);
        else if (action == 14) jump(message[2], message[3]);
        else if (action == 21) {
            setPosition(message[3], message[4]);

            // Action 21 also moves the bear using [3] and [4], then passes [5] to [8] to each ball
            // whose index equals message[2]; action 20 passes [3] to [6].
            for (int i = 0; i < balls.size; i++) {
                Ball b = balls.get(i);
                if (b.index == message[2]) b.friendKicked(message[5], message[6], message[7], message[8], false);
            }
        }
        else if (action == 20) {
            for (int i = 0; i < balls.size; i++) {
                Ball b = balls.get(i);
                if (b.index == message[2]) b.friendKicked(message[3], message[4], message[5], message[6], false);
            }
        }
        else if (action == 2) setAppearence(message[2], message[3], message[4], message[5], message[6], message[7], message[8], message[9]);
        else if (action == 8) setAppearenceExtra(message[2], message[3], message[4], message[5], message[6], message[7], message[8], message[9]);
        else if (action == 12) stopMoving(message[2], message[3]);
        else if (action == 13) trampoline(message[2], message[3], message[4]);
        else if (action == 35) onSkateboard(message[2], message[3], message[4], message[5]);
        else if (action == 36) skateboard.moveFriend(message[2], message[3]);
        else if (action == 6) {
            String name = "";
            // Each int from index 2 on is a character code; for example, {6, p, 66, 111} gives
            // "Bo". A 2-int message sets an empty name.
            for (int i = 2; i < message.length; i++) name += (char)message[i];
            this.name = name;
        }
        else if (action == 23) displayChat(message[2], message[3]);
        else if (action == 33) startSliding(message[2], message[3]);
        else if (action == 31) startMovingVertically(true);
        else if (action == 32) startMovingVertically(false);
        else if (action == 34) stopMovingVertically(message[2], message[3]);
        else if (action == 53) onPlayerLeft();
        else if (action == 37) setTeeterActive(true, message[2] == 1);
        else if (action == 38) setTeeterActive(false, message[2] == 1);
        else if (action == 70) setOnPlatform(true, message[2], message[3]);
        else if (action == 71) setOnPlatform(false, message[2], message[3]);
        else if (action == 72) setOnLadder(message[2], message[3], message[4] == 1);
    }

    /**
     * Each value is one more than the highest index the action reads; for example, action 21 reads
     * message[8], so it needs 9. Unknown actions need only 1 and match no branch.
     */
    private static int requiredLength(int action) {
        switch (action) {
            case 21: return 9;
            case 20: return 7;
            case 2: case 8: return 10;
            case 35: return 6;
            case 13: case 72: return 5;
            case 5: case 14: case 12: case 36: case 23: case 33: case 34: case 70: case 71: return 4;
            case 37: case 38: return 3;
            case 6: return 2;
            default: return 1;
        }
    }

    /**
     * Entering or leaving a ladder zeroes velY and clears onGround. Leaving also stops climbing,
     * so gravity takes over in the next move().
     */
    private void setOnLadder(int posX, int posY, boolean active) {
        onLadder = active;
        setPosition(posX, posY);
        velY = 0;
        onGround = false;

        if (!onLadder) {
            movingUp = false;
            movingDown = false;
        }
    }

    /**
     * Runs on action 5: it marks the bear active and straightens any teeter tilt.
     */
    private void resetStuff() {
        onTeeter = false;
        active = true;
        bear.spine.setRotation(0, "root");
    }

    private void onPlayerLeft() {
        active = false;

        // Frees the seat this bear held so the shared teeter does not stay occupied.
        if (onTeeter) {
            if (onTeeterRightSide) outdoor.teeter.rightOccupied = false;
            else outdoor.teeter.leftOccupied = false;
        }
    }

    void setOnPlatform(boolean onPlatform, float posX, float posY) {
        this.onPlatform = onPlatform;
        setPosition(posX, posY);
        velY = 0;
    }

    /**
     * Writes this side's occupancy into the shared outdoor.teeter. Leaving clears onGround too, so
     * gravity brings the bear back down to GROUND.
     */
    private void setTeeterActive(boolean active, boolean rightSide) {
        onTeeter = active;
        onTeeterRightSide = rightSide;

        onGround = false;

        if (onTeeterRightSide) outdoor.teeter.rightOccupied = active;
        else outdoor.teeter.leftOccupied = active;

        if (!active) bear.spine.setRotation(0, "root");
    }
}
