/*
 * Drives the pet bear: a Spine skeleton, wrapped in SpineObject, whose animations, clothing slots,
 * dirt overlays and pupil bones are all set from this class. Each frame the game calls update,
 * which aims the eyes and starts timed special or poke animations, and then draw, which first
 * plays any queued animation once the current one has completed and then renders. Animation names
 * are built from the mood prefix plus a base name, while the activity checks accept any of the
 * three moods. Outfit numbers, colors, visibility flags and the dirt timer are written to prefs by
 * saveData and read back by loadData, which then re-equips every slot.
 */
package com.fenlavex.bear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.shop.Colored;

import java.util.Random;

public class Bear extends BaseClass implements SpineListener {
    /**
     * Offset along the bone's y axis from the first pupil bone to the second, applied in
     * updateEyePosition so both pupils move together.
     */
    private static final float EYE_DISTANCE = 88.3f;
    /**
     * Upper bounds passed to MathUtils.random, which is inclusive, so poke picks poked0 to poked3
     * and update picks special0 to special5.
     */
    private static final int POKED_ANIMATIONS = 3, SPECIAL_ANIMATIONS = 5;
    public static final int DIRT_SPOTS = 3, ANIMS_JUMP = 4;
    /**
     * Largest distance a pupil may move from eye_origin; moveEyes clamps to it and the random and
     * look-at paths never exceed it.
     */
    public static final float EYE_RAD = 8.49f;
    static final String savePrep = "bear";
    /**
     * Base names here carry no mood prefix, because animationType and isAnimationActive add each
     * mood themselves, while specificMoveEyesAnims holds full prefixed names that are matched
     * exactly.
     */
    public static String[] specificMoveEyesAnims = new String[]{"glad_poked0", "glad_poked1",
            "glad_poked2", "neutral_poked0", "sad_special1", "sad_special2", "sad_special3",
            "glad_special3"}, moveEyesAnims = new String[]{"idle0", "food_chew",
            "food_idle", "food_open", "talking", "walk", "jump0", "jump1", "jump2", "jump3"},
            idleAnimations = new String[]{"idle0"}, jumpingAnimations = new String[]{"jump0",
            "jump1", "jump2", "jump3", "jump_mouth0", "jump_mouth1", "jump_mouth2", "jump_mouth3"},
            pokeAnimations = new String[]{"poked0", "poked1", "poked2", "poked3"};
    /**
     * mood indexes moodPrepend, so it must stay in 0 to 2 (sad, neutral, glad), or building an
     * animation name throws.
     */
    public int shirt, hat, skin, pupils, beard, glasses, mood;
    public Color shirtColor, hatColor, beardColor, glassesColor;
    public boolean shirtVisible, hatVisible, beardVisible, glassesVisible;
    public SpineObject spine;
    boolean queuedAnim, queuedAnimLoop;
    String queuedAnimName;
    /**
     * specialT counts down in seconds and starts at 15, so the first special animation can begin
     * 15 seconds after creation; eyeCD is the wait before the next random eye target.
     */
    float delta, eyeCD, eyeT, eyeTouchedT, dirtT, specialT = 15;
    /**
     * eye is the current pupil position, eased toward eye_target each frame; eye_origin is the
     * rest position captured from the bone at construction.
     */
    Vector2 eye = new Vector2();
    Vector2 eye_target = new Vector2();
    Vector2 eye_origin = new Vector2();
    Random gen = new Random();
    Bone pupilLeftBone, pupilRightBone;
    /**
     * Glasses numbers listed here go to the Eyelashes slot instead of the Glasses slot.
     */
    static final int[] EYELASHES = new int[]{0};

    public static final String[] moodPrepend = {"sad", "neutral", "glad"};
    /**
     * Touch area, in the same coordinates as m.x and m.y, inside which a tap pokes the bear.
     */
    public static Polygon BOUNDS = new Polygon(new float[]{191, 201, 223, 203, 227, 223, 252, 224,
            257, 201, 286, 202, 310, 246, 300, 383, 183, 393, 168, 248, 168, 248, 189, 231});

    public Bear(final Game game, boolean loadData) {
        super(game);
        shirtColor = new Color(Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)]);
        hatColor = new Color(Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)]);
        glassesColor = new Color(Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)]);
        beardColor = new Color(Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)]);
        // The listener must be set before any animation events fire, so onEvent can play their
        // sounds.
        spine = new SpineObject(game, a.moyD, "glad_idle0", 0, null);
        spine.setListener(this);
        pupilLeftBone = spine.getSkel().findBone("Pupil_Right");
        pupilRightBone = spine.getSkel().findBone("Pupil_Left");
        eye.x = eye_target.y = eye_origin.x = pupilLeftBone.getX();
        // Rest position sits 3.56 units below the bone's setup y; eye starts there as well.
        eye.y = eye_target.y = eye_origin.y = pupilLeftBone.getY() - 3.56f;
        // Saved outfit data is only read when requested, so a fresh bear keeps index 0 outfits and
        // random palette colors.
        if (loadData)
            loadData();
        // Runs even without saved data, so the skeleton always gets a named skin (skin0 by
        // default).
        equipDefaultSkin();
    }
    public void loadData() {
        // The "shirt" key marks an existing save; without it every outfit field keeps its default,
        // while the dirt timer below is read either way.
        if (prefs.contains("shirt")) {
            shirt = prefs.getInteger("shirt");
            shirtColor.set(tryToLoadColor("shirtColor"));
            hat = prefs.getInteger("hat");
            hatColor.set(tryToLoadColor("hatColor"));
            glasses = prefs.getInteger("glasses");
            glassesColor.set(tryToLoadColor("glassesColor"));
            beard = prefs.getInteger("beard", beard);
            beardColor.set(tryToLoadColor("beardColor"));
            skin = prefs.getInteger("skin");
            pupils = prefs.getInteger("pupils");
            shirtVisible = prefs.getBoolean("shirtVisible");
            hatVisible = prefs.getBoolean("hatVisible");
            beardVisible = prefs.getBoolean("beardVisible");
            glassesVisible = prefs.getBoolean("glassesVisible");
            // Applies the loaded numbers, colors and visibility flags to the skeleton slots.
            resetClothes();
        }
        dirtT = prefs.getFloat("bearDirtT");
    }
    /**
     * Returns the stored color, or a random palette color when the key is empty or the string
     * fails to parse.
     */
    Color tryToLoadColor(String name) {
        try {
            String col = prefs.getString(name);
            if (col.length() > 0) {
                // Color.valueOf parses the hex form written by Color.toString in saveData.
                return Color.valueOf(col);
            }
        } catch (Exception ignored) {
        }
        return Colors.CLOTHES_COLORS[MathUtils.random(Colors.CLOTHES_COLORS.length - 1)];
    }
    /**
     * Writes to prefs only; persisting to disk is left to the caller.
     */
    public void saveData() {
        prefs.putInteger("shirt", shirt);
        prefs.putString("shirtColor", shirtColor.toString()); // Custom hex code
        prefs.putInteger("hat", hat);
        prefs.putString("hatColor", hatColor.toString());
        prefs.putInteger("glasses", glasses);
        prefs.putString("glassesColor", glassesColor.toString());
        prefs.putInteger("beard", beard);
        prefs.putString("beardColor", beardColor.toString());
        prefs.putInteger("skin", skin);
        prefs.putInteger("pupils", pupils);
        prefs.putBoolean("shirtVisible", shirtVisible);
        prefs.putBoolean("hatVisible", hatVisible);
        prefs.putBoolean("beardVisible", beardVisible);
        prefs.putBoolean("glassesVisible", glassesVisible);
        prefs.putFloat("bearDirtT", dirtT);
    }
    /**
     * Converts minutes to seconds, e.g. 5 minutes adds 300 to dirtT.
     */
    public void elapseTime(int mins) {
        dirtT += mins * 60;
    }
    /**
     * True if any listed base name is playing under any mood prefix.
     */
    public boolean animationType(String[] animations) {
        for (int i = 0; i < animations.length; i++) {
            if (isAnimationActive(animations[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * Ignored while chewing or already poked, so repeated taps do not restart the reaction.
     */
    public void poke() {
        if (!isAnimationActive("food_chew") && !animationType(pokeAnimations)) {
            String pokedAnim = "poked" + MathUtils.random(POKED_ANIMATIONS);
            // setAnimation clears any queued animation, so queueIdle must come after it or the
            // return to idle would be lost.
            setAnimation(pokedAnim, false);
            queueIdle();
        }
    }
    /**
     * Every 1.5 to 4 seconds picks a new target at a random angle and a distance up to EYE_RAD
     * from eye_origin; the pupils then ease 5% of the way toward it on each call.
     */
    public void moveEyesRandomly(float delta) {
        eyeT += delta;
        if (eyeT > eyeCD) {
            eyeT = 0;
            eyeCD = gen.nextFloat() * 2.5f + 1.5f;
            int angle = MathUtils.random(360);
            float rad = MathUtils.random(EYE_RAD);
            float originX = eye_origin.x;
            float originY = eye_origin.y;
            float newX = originX + MathUtils.cosDeg(angle) * rad;
            float newY = originY + MathUtils.sinDeg(angle) * rad;
            eye_target.set(newX, newY);
        }
        eye.lerp(eye_target, 0.05f);
        updateEyePosition();
    }
    public void setIdle() {
        // Loops idle0 under the current mood prefix.
        setAnimation(idleAnimations[0], true);
    }
    public void setShadowActive(boolean set) {
        // Turning the shadow on reattaches body/shadow; turning it off empties the slot.
        spine.getSkel().findSlot("shadow").setAttachment(set ? spine.getSkel().getAttachment("shadow", "body/shadow") : null);
    }
    public void update(float delta) {
        this.delta = delta;
        // g.x and g.y are the point the eyes follow while the player is touching.
        lookAt(g.x, g.y);
        specialT -= delta;
        // A special only starts while idle and outside the bedroom, with no active sponge and no
        // static bubbles; otherwise specialT keeps going negative until these hold.
        if (specialT < 0 && animationType(idleAnimations) && g.mainRoom.room != MainRoom.BEDROOM && !g.mainRoom.bathroom.sponge.active() && g.mainRoom.bathroom.staticBubbles.size == 0) {
            // Next special comes 18 to 35 seconds later.
            specialT = MathUtils.random(18f, 35f);
            setAnimation("special" + MathUtils.random(SPECIAL_ANIMATIONS), false);
            queueIdle();
        }
        // A tap pokes only while the bear is idle, the tap is inside BOUNDS, the room is not the
        // bedroom, the fridge is closed and no app window is open.
        if (m.justTouched && animationType(idleAnimations) && BOUNDS.contains(m.x, m.y) && g.mainRoom.room != MainRoom.BEDROOM && !g.mainRoom.kitchen.fridgeOpen && !g.menu.appWindowOpen) {
            poke();
        }
    }
    /**
     * Below 0.8 hygiene all three dirt slots show, with alpha 1 - hyg/0.8: hyg 0.4 gives 0.5 and
     * hyg 0 gives 1; at 0.8 or above any shown dirt is removed.
     */
    public void setDirt(float hyg) {
        for (int i = 0; i < DIRT_SPOTS; i++) {
            Skeleton skel = spine.getSkel();
            float hygThreshold = 0.8f;
            if (hyg < hygThreshold) {
                skel.findSlot("dirt" + i).setAttachment(skel.getAttachment("dirt" + i, "body/dirt" + i));
                skel.findSlot("dirt" + i).getColor().a = 1 - (hyg / hygThreshold);
            } else if (skel.findSlot("dirt" + i).getAttachment() != null) {
                skel.findSlot("dirt" + i).setAttachment(null);
            }
        }
    }
    public float getHygiene() {
        return g.stats.stat[Stats.HYGIENE];
    }
    public void setAnimation(String animation, boolean loop) {
        setAnimation(animation, 0, loop);
    }
    /**
     * Builds mood_name plus an optional random suffix from 0 to moreAnims-1, e.g. mood 2, "jump",
     * 4 gives glad_jump0 to glad_jump3; it also cancels any queued animation.
     */
    public void setAnimation(String animation, int moreAnims, boolean loop) {
        queuedAnim = false;
        String prepend = moodPrepend[mood];
        spine.setAnimation(prepend + "_" + animation + (moreAnims > 0 ? MathUtils.random(moreAnims - 1) : ""), loop);
    }
    public void addAnimation(String animation, boolean loop) {
        addAnimation(animation, 0, loop);
    }
    /**
     * Same name building as setAnimation, but appended after the current animation through
     * SpineObject and leaving the queue untouched.
     */
    public void addAnimation(String animation, int moreAnims, boolean loop) {
        String prepend = moodPrepend[mood];
        spine.addAnimation(prepend + "_" + animation + (moreAnims > 0 ? MathUtils.random(moreAnims - 1) : ""), loop);
    }
    public void lookAt(float lookX, float lookY) {
        // Outside the eye-moving animations, eye copies the bone's current position so that easing
        // later starts from where the animation left the pupil.
        if (!animationType(moveEyesAnims) && !specificAnimation(specificMoveEyesAnims)) {
            eye.x = pupilLeftBone.getX();
            eye.y = pupilLeftBone.getY();
        } else
            eyesLookAt(lookX, lookY);
    }
    /**
     * Matches full names exactly, with no mood prefix added.
     */
    private boolean specificAnimation(String[] list) {
        for (String animation : list) {
            if (spine.isAnimationActive(animation)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Writes eye into both pupil bones; the second bone is shifted by EYE_DISTANCE.
     */
    public void updateEyePosition() {
        pupilLeftBone.setX(eye.x);
        pupilLeftBone.setY(eye.y);
        pupilRightBone.setX(eye.x);
        pupilRightBone.setY(eye.y + EYE_DISTANCE);
    }
    public boolean isAnimationActive(String animation) {
        // Tries all three mood prefixes, so a mood change mid-animation does not hide the running
        // animation.
        return spine != null && (spine.isAnimationActive(moodPrepend[0] + "_" + animation) || spine.isAnimationActive(moodPrepend[1] + "_" + animation) || spine.isAnimationActive(moodPrepend[2] + "_" + animation));
    }
    public void draw(float x, float y, float delta) {
        // Runs the queued animation once the current one completes; setAnimation clears
        // queuedAnim, so it fires only once.
        if (spine.isComplete() && queuedAnim) {
            setAnimation(queuedAnimName, queuedAnimLoop);
        }
        spine.setPosition(x, y);
        spine.render(delta);
    }
    public void setSize(float size) {
        spine.setSize(size);
    }
    public void setRotation(float rot) {
        spine.setRotation(rot, "rotation");
    }
    public float getRotation() {
        return spine.getRotation("rotation");
    }
    /**
     * Angle is in degrees, and the -90 shift maps it into the bone's axes; a negative rad points
     * the pupils the opposite way.
     */
    public void moveEyes(float angle, float rad) {
        rad = MathUtils.clamp(rad, -EYE_RAD, EYE_RAD);

        float originX = eye_origin.x;
        float originY = eye_origin.y;
        float newX = originX + MathUtils.cosDeg(angle - 90) * rad;
        float newY = originY + MathUtils.sinDeg(angle - 90) * rad;
        eye_target.set(newX, newY);
        eye.lerp(eye_target, 0.1f);
        updateEyePosition();
    }
    void eyesLookAt(float x, float y) {
        // Each touch restarts the 3-second window in which the eyes follow the given point; after
        // it they wander randomly.
        if (Gdx.input.isTouched()) {
            eyeTouchedT = 0;
        }
        eyeTouchedT += delta;
        float cd = 3f;
        if (eyeTouchedT < cd) {
            float rad = EYE_RAD;
            float otherX = x;
            float otherY = y;
            float originX = spine.getX();
            // The look origin is 100 units above the skeleton position, scaled by its size.
            float originY = spine.getY() + 100 * spine.getSize();
            // atan2 of origin minus target plus PI gives the angle from origin to target, e.g. a
            // target straight to the right gives 360 degrees, so angle-90 = 270 and the offset is
            // (0, -EYE_RAD) in bone space.
            float angle = MathUtils.radiansToDegrees * (MathUtils.PI + MathUtils.atan2(originY - otherY, originX - otherX));
            float newX = eye_origin.x + MathUtils.cosDeg(angle - 90) * rad;
            float newY = eye_origin.y + MathUtils.sinDeg(angle - 90) * rad;
            eye_target.set(newX, newY);
            eye.lerp(eye_target, 0.05f);
            updateEyePosition();
        } else {
            moveEyesRandomly(delta);
        }
    }
    @Override
    public void onEvent(String name) {
        //Sound effects
        if (name.equals("glad_food_refuse")) {
            if (g.app == null) {
                g.playSound(a.glad_food_refuseS, 1f);
            }
        } else if (name.equals("glad_idle0")) {
            g.playSound(a.glad_idle0S, 1f);
        } else if (name.equals("glad_poked0")) {
            g.playSound(a.glad_poked0S, 1f);
        } else if (name.equals("glad_poked1")) {
            g.playSound(a.glad_poked1S, 1f);
        } else if (name.equals("glad_poked2")) {
            g.playSound(a.glad_poked2S, 1f);
        } else if (name.equals("glad_poked3")) {
            g.playSound(a.glad_poked3S, 1f);
        } else if (name.equals("glad_poked4")) {
            g.playSound(a.glad_poked4S, 1f);
        } else if (name.equals("glad_special0")) {
            g.playSound(a.glad_special0S, 1f);
        } else if (name.equals("glad_special1_0")) {
            g.playSound(a.glad_special1_0S, 1f);
        } else if (name.equals("glad_special1_1")) {
            g.playSound(a.glad_special1_1S, 1f);
        } else if (name.equals("glad_special1_2")) {
            g.playSound(a.glad_special1_2S, 1f);
        } else if (name.equals("glad_special2")) {
            g.playSound(a.glad_special2S, 1f);
        } else if (name.equals("glad_special3")) {
            g.playSound(a.glad_special3S, 1f);
        } else if (name.equals("glad_special4")) {
            g.playSound(a.glad_special4S, 1f);
        } else if (name.equals("glad_special5")) {
            g.playSound(a.glad_special5S, 1f);
        } else if (name.equals("neutral_food_refuse")) {
            if (g.app == null) {
                g.playSound(a.neutral_food_refuseS, 1f);
            }
        } else if (name.equals("neutral_poked0")) {
            g.playSound(a.neutral_poked0S, 1f);
        } else if (name.equals("neutral_poked1")) {
            g.playSound(a.neutral_poked1S, 1f);
        } else if (name.equals("neutral_poked2")) {
            g.playSound(a.neutral_poked2S, 1f);
        } else if (name.equals("neutral_poked3")) {
            g.playSound(a.neutral_poked3S, 1f);
        } else if (name.equals("neutral_poked4")) {
            g.playSound(a.neutral_poked4S, 1f);
        } else if (name.equals("neutral_special0")) {
            g.playSound(a.neutral_special0S, 1f);
        } else if (name.equals("neutral_special1")) {
            g.playSound(a.neutral_special1S, 1f);
        } else if (name.equals("neutral_special2")) {
            g.playSound(a.neutral_special2S, 1f);
        } else if (name.equals("neutral_special5")) {
            g.playSound(a.neutral_special5S, 1f);
        } else if (name.equals("sad_food_refuse")) {
            if (g.app == null) {
                g.playSound(a.sad_food_refuseS, 1f);
            }
        } else if (name.equals("sad_poked0")) {
            g.playSound(a.sad_poked0S, 1f);
        } else if (name.equals("sad_poked1")) {
            g.playSound(a.sad_poked1S, 1f);
        } else if (name.equals("sad_poked2")) {
            g.playSound(a.sad_poked2S, 1f);
        } else if (name.equals("sad_special0")) {
            g.playSound(a.sad_special0S, 1f);
        } else if (name.equals("sad_special1")) {
            g.playSound(a.sad_special1S, 1f);
        } else if (name.equals("sad_special2")) {
            g.playSound(a.sad_special2S, 1f);
        } else if (name.equals("sad_special3")) {
            g.playSound(a.sad_special3S, 1f);
        } else if (name.equals("sad_special4")) {
            g.playSound(a.sad_special4S, 1f);
        } else if (name.equals("sleep_idle")) {
            g.playSound(a.sleep_idleS, 1f);
        } else if (name.equals("basket")) {
            // The basket event throws only when the basket app is the current one.
            if (g.app == g.appLoader.basket) {
                g.appLoader.basket.throwBall();
            }
        } else if (name.equals("evolution")) {
            if (g.app == g.introduction) {
                g.introduction.onEvolutionEvent();
            }
        } else if (name.equals("evolutionEvolve")) {
            g.playSound(a.evolutionEvolveS);
        }
        // Numbered evolution and levelup events fall through the chain above and are matched here
        // by index into the sound arrays.
        for (int i = 0; i < a.evolutionS.length; i++) {
            if (name.equals("evolution" + i)) {
                g.playSound(a.evolutionS[i]);
            }
        }
        for (int i = 0; i < a.levelupS.length; i++) {
            if (name.equals("levelup" + i)) {
                g.playSound(a.levelupS[i]);
            }
        }
    }

    /**
     * Reapplies every slot from the stored numbers, colors and visibility flags; call it after
     * changing any of them.
     */
    public void resetClothes() {
        equipDefaultShirt();
        equipDefaultHat();
        equipDefaultGlasses();
        equipDefaultBeard();
        equipDefaultPupils();
        equipDefaultSkin();
    }

    public void equipDefaultBeard() {
        equipBeard(beard);
    }

    public void equipDefaultShirt() {
        equipShirt(shirt);
    }

    public void equipDefaultHat() {
        equipHat(hat);
    }

    public void equipDefaultGlasses() {
        equipGlasses(glasses);
    }

    public void equipDefaultPupils() {
        equipPupils(pupils);
    }

    public void equipDefaultSkin() {
        equipSkin(skin);
    }

    /**
     * Hidden shirts empty all three slots; numbers in Colored.SHIRT are tinted with shirtColor,
     * all others reset to white so a previous tint does not linger.
     */
    public void equipShirt(int num) {
        Skeleton skel = spine.getSkel();
        skel.findSlot("Shirt").setAttachment(shirtVisible ? skel.getAttachment("Shirt", "shirt/shirt" + num) : null);
        skel.findSlot("Sleeve_Left").setAttachment(shirtVisible ? skel.getAttachment("Sleeve_Left", "shirt/sleeves/sleeve_left" + num) : null);
        skel.findSlot("Sleeve_Right").setAttachment(shirtVisible ? skel.getAttachment("Sleeve_Right", "shirt/sleeves/sleeve_right" + num) : null);
        if (Tools.arrayContainsValue(Colored.SHIRT, num)) {
            skel.findSlot("Shirt").getColor().set(shirtColor);
            skel.findSlot("Sleeve_Left").getColor().set(shirtColor);
            skel.findSlot("Sleeve_Right").getColor().set(shirtColor);
        } else {
            skel.findSlot("Shirt").getColor().set(Color.WHITE);
            skel.findSlot("Sleeve_Left").getColor().set(Color.WHITE);
            skel.findSlot("Sleeve_Right").getColor().set(Color.WHITE);
        }
    }

    /**
     * If setting the named skin throws, skin0 is used instead.
     */
    public void equipSkin(int num) {
        try {
            spine.getSkel().setSkin("skin" + num);
        } catch (Exception e) {
            spine.getSkel().setSkin("skin0");
        }
    }

    public void equipGlasses(int num) {
        Skeleton skel = spine.getSkel();
        // Numbers in EYELASHES use the Eyelashes slot and clear Glasses, others the reverse, so
        // only one of the two slots ever holds an attachment.
        String attachment = Tools.arrayContainsValue(EYELASHES, num) ? "Eyelashes" : "Glasses";
        String otherAttachment = Tools.arrayContainsValue(EYELASHES, num) ? "Glasses" : "Eyelashes";
        skel.findSlot(attachment).setAttachment(glassesVisible ? skel.getAttachment(attachment, "glasses/glasses" + num) : null);
        skel.findSlot(otherAttachment).setAttachment(null);
        if (Tools.arrayContainsValue(Colored.GLASSES, num)) {
            skel.findSlot(attachment).getColor().set(glassesColor);
        } else {
            skel.findSlot(attachment).getColor().set(Color.WHITE);
        }
    }

    public void equipHat(int num) {
        Skeleton skel = spine.getSkel();
        skel.findSlot("Hat").setAttachment(hatVisible ? skel.getAttachment("Hat", "hat/hat" + num) : null);
        if (Tools.arrayContainsValue(Colored.HAT, num)) {
            skel.findSlot("Hat").getColor().set(hatColor);
        } else {
            skel.findSlot("Hat").getColor().set(Color.WHITE);
        }
    }

    public void equipBeard(int num) {
        Skeleton skel = spine.getSkel();
        skel.findSlot("Beard").setAttachment(beardVisible ? skel.getAttachment("Beard", "beard/beard" + num) : null);
        if (Tools.arrayContainsValue(Colored.BEARD, num)) {
            skel.findSlot("Beard").getColor().set(beardColor);
        } else {
            skel.findSlot("Beard").getColor().set(Color.WHITE);
        }
    }

    /**
     * Both pupils always use the same attachment number and ignore any visibility flag.
     */
    public void equipPupils(int num) {
        Skeleton skel = spine.getSkel();
        skel.findSlot("Pupil_Left").setAttachment(skel.getAttachment("Pupil_Left", "eyes/pupil" + num));
        skel.findSlot("Pupil_Right").setAttachment(skel.getAttachment("Pupil_Right", "eyes/pupil" + num));
    }

    /**
     * Stored until draw sees the current animation complete; a later setAnimation call discards
     * it.
     */
    public void queueAnimation(String name, boolean loop) {
        queuedAnim = true;
        queuedAnimName = name;
        queuedAnimLoop = loop;
    }

    public void queueIdle() {
        queueAnimation(idleAnimations[0], true);
    }

    /**
     * Copies the current slot colors so the tint stays and only alpha changes; only the Shirt and
     * Hat slots are affected.
     */
    public void setClothesAlpha(float alpha) {
        Color shirtCol = spine.getSkel().findSlot("Shirt").getColor().cpy();
        Color hatCol = spine.getSkel().findSlot("Hat").getColor().cpy();
        hatCol.a = alpha;
        shirtCol.a = alpha;
        spine.setSlotColor("Shirt", shirtCol);
        spine.setSlotColor("Hat", hatCol);
    }

    public void resetValues() {
        setSize(1);
        setIdle();
        setRotation(0);
        spine.setRotation(0, "root");
        setShadowActive(true);
    }

    /**
     * Clears running animations first so the looping idle set in resetValues starts cleanly, then
     * reapplies clothes and dirt from the current hygiene stat.
     */
    public void reset() {
        spine.clearAnimations();
        resetValues();
        resetClothes();
        setDirt(g.stats.stat[Stats.HYGIENE]);
    }

    /**
     * Keeps the shadow's current color and replaces only its alpha.
     */
    public void setShadowAlpha(float alpha) {
        Color c = spine.getSkel().findSlot("shadow").getColor().cpy();
        c.a = alpha;
        spine.setSlotColor("shadow", c);
    }
}
