/*
 * Runs a pet-merging screen: pets fall from above the screen to random drop heights, wander
 * around, leave fading droppings when tapped, and merge into the next level when dragged onto a
 * settled pet of the same level. Each frame, update() copies the pointer state from g.m into
 * shared fields, then advances pets, droppings, draw order, spawning and the on-screen buttons.
 * The gesture adapter reads those same cached coordinates for taps, pans and flings. Two tweens
 * slide a scrollable petopedia strip and a tutorial overlay into view. load() must run before
 * update() or draw(), because it creates the textures and Spine objects both of them use.
 */
package com.fenlavex.rooms;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

import java.util.Comparator;

public class PetEvolution extends AppHandler {

    TextureRegion[] petR;
    TextureRegion separatorR;
    TextureRegion petopediaR;
    TextureRegion menuR;
    TextureRegion backgroundR;
    TextureRegion poopR;
    TextureRegion questionMarkR;
    TextureRegion button_tutorialR;

    /**
     * The tutorial tweenable moves between 0 (hidden) and this value; drawPromptTutorial offsets
     * the overlay by value minus this, so at 0 it sits a full 800-unit screen height below its
     * resting place.
     */
    static final float TUTORIAL_DST = 800f;

    /**
     * Highest level reached so far; it indexes petR for the evolution overlay, and petopedia
     * entries above it are drawn as locked.
     */
    int evolutionsUnlocked;
    /**
     * Length of petR, so levels run from 0 to 10; checkForEvolution refuses to merge pets at the
     * last index.
     */
    public static final int EVOLUTIONS_MADE = 11;

    /**
     * At most one pet is dragged at a time: pan sets this, the pet's release listener clears it,
     * and draw() paints it last so it sits above the others.
     */
    Pet petBeingDragged;

    TextureAtlas atlas;

    TextureAtlas smokeA;
    SkeletonData smokeD;

    TextureAtlas evolutionA;
    SkeletonData evolutionD;
    TextureAtlas tutorialA;
    SkeletonData tutorialD;

    SpineObject evolution;
    SpineObject tutorial;

    /**
     * Hit areas in the 480x800 layout; the exit and tutorial circles also centre their button
     * textures in draw().
     */
    Circle tutorialCirc = new Circle(352, 634, 40);
    Circle exitCirc = new Circle(432, 634, 40);
    Circle petopediaCirc = new Circle(48, 634, 40);
    Circle closePetopedia = new Circle(443, 185, 35);
    Circle closeTutorial = new Circle(392, 562, 45);
    Circle promptDeclineCirc = new Circle(367, 484, 45);
    Circle promptCoinsCirc = new Circle(313, 244, 50);
    Circle promptDiamondsCirc = new Circle(167, 244, 50);

    String savePrep = "landEvolution";

    /**
     * Countdown in seconds to the next draw-order sort, reset to 1 after each sort.
     */
    float sortT;
    float spawnCD;

    /**
     * Copied from g.m on every update; the gesture callbacks use these instead of their own xx and
     * yy parameters.
     */
    float x, y, delta;
    float yOffset = 0;

    /**
     * Horizontal scroll of the petopedia strip; updateSwipe keeps it between -(11-4)*120 = -840
     * and 0.
     */
    float menuPos;

    Array<Poop> poops;

    public Array<Pet> pets;

    boolean justTouched, isTouched;

    Sort sorter;
    boolean shownInstructions;

    GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter() {
        @Override
        public boolean tap(float xx, float yy, int count, int button) {
            if (outsidePetopedia()) {
                // Taps reach pets only when the tutorial is hidden and the touch is not over a
                // visible menu; only the first pet in array order that contains the point leaves a
                // dropping.
                if (!promptTutorial()) {
                    for (Pet p : pets) {
                        if (p.bounds.contains(x, y) && !p.falling) {
                            p.poop();
                            break;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public boolean pan(float xx, float yy, float deltaX, float deltaY) {
            if (outsidePetopedia()) {
                if (!promptTutorial()) {
                    for (Pet p : pets) {
                        // A pan starts a drag only if no pet is already held and the touched pet
                        // has landed.
                        if (p.bounds.contains(x, y) && petBeingDragged == null && !p.falling) {
                            p.dragable.startDraging();
                            petBeingDragged = p;
                            break;
                        }
                    }
                }
            }

            if (petopediaActive()) {
                // Scrolls the strip by the pan delta scaled by Tools.Sx, but only while
                // petopediaActive() holds.
                menuPos += deltaX / Tools.Sx;
            }
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            if (petopediaActive()) {
                // Stores the fling speed so that updateSwipe can apply it frame by frame and let
                // it decay.
                flingVel = velocityX / 35 / Tools.Sx;
            }

            return false;
        }

        @Override
        public boolean touchDown(float xx, float yy, int pointer, int button) {
            if (petopediaActive()) {
                // A new touch on the open strip stops any coasting from an earlier fling.
                flingVel = 0;
            }

            return false;
        }
    };

    GestureDetector detector;

    Tweenable petopediaTween;

    Tweenable promptTween;

    Tweenable promptTutorial;

    float flingVel;

    public PetEvolution(Game game) {
        super(game);

        pets = new Array<Pet>();
        poops = new Array<Poop>();

        detector = new GestureDetector(adapter);

        petopediaTween = new Tweenable();
        promptTween = new Tweenable();
        promptTutorial = new Tweenable();

        petR = new TextureRegion[EVOLUTIONS_MADE];

        sorter = new Sort();

        // Saved pets are built with Pet(false), so their size and spine are set later in load(),
        // once the textures exist.
        loadData();
    }


    private void toggleTutorial() {
        g.playSound(a.swoshS, 1);
        // Any value above 0, even partway through a slide, counts as shown, so a toggle in
        // mid-motion reverses the slide toward 0.
        boolean active = promptTutorial.getValue() > 0f;
        Tween.to(promptTutorial, 0, 0.6f)
                .target(active ? 0f : TUTORIAL_DST)
                .ease(active ? TweenEquations.easeInBack : TweenEquations.easeOutBack)
                .start(m.tweenManager);
    }

    private boolean promptTutorial() {
        return promptTutorial.getValue() > 0f;
    }


    public void saveData() {
        prefs.putBoolean(savePrep + "shownInstructions", shownInstructions);

        prefs.putInteger(savePrep + "evolutionsUnlocked", evolutionsUnlocked);
        prefs.putInteger(savePrep + "petSize", pets.size);
        for (int i = 0; i < pets.size; i++) {
            Pet p = pets.get(i);
            prefs.putInteger(savePrep + "petLevel" + i, p.level);
            prefs.putFloat(savePrep + "petX" + i, p.bounds.x);
            // A pet still falling is saved at its landing height, because setSavedValues restores
            // every pet as already landed.
            prefs.putFloat(savePrep + "petY" + i, p.falling ? p.dropY : p.bounds.y);
        }
    }

    public void loadData() {
        shownInstructions = prefs.getBoolean(savePrep + "shownInstructions");
        evolutionsUnlocked = prefs.getInteger(savePrep + "evolutionsUnlocked");

        // The count is read again on each pass; missing keys read as 0 or false, so a fresh save
        // loads no pets.
        for (int i = 0; i < prefs.getInteger(savePrep + "petSize"); i++) {
            Pet p = new Pet(false);
            int level = prefs.getInteger(savePrep + "petLevel" + i);
            float posX = prefs.getFloat(savePrep + "petX" + i);
            float posY = prefs.getFloat(savePrep + "petY" + i);
            p.setSavedValues(level, posX, posY);
            pets.add(p);
        }
    }

    @Override
    public void update(float delta) {
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        // Check for tutorial
        if (promptTutorial.getValue() > 0f) {
            // The close button only reacts once the overlay has fully arrived; while the tutorial
            // is shown, pets and buttons are frozen.
            if (justTouched && closeTutorial.contains(x, y) && promptTutorial.getValue() == TUTORIAL_DST) {
                toggleTutorial();
            }
        } else if (!evolution.active()) {

            // Shows the tutorial automatically once, after any app transition ends; saveData
            // persists the flag.
            if (!shownInstructions && !g.appTransition.active()) {
                toggleTutorial();
                shownInstructions = true;
            }

            updateSwipe();

            int i;
            // Iterates backwards so that removeIndex does not skip the element after a removed
            // pet; pets become inactive when they are merged away.
            for (i = pets.size - 1; i >= 0; i--) {
                Pet p = pets.get(i);
                p.update();
                if (p.inActive) {
                    pets.removeIndex(i);
                }
            }

            for (i = poops.size - 1; i >= 0; i--) {
                Poop p = poops.get(i);
                p.update();
                // Droppings start at alpha 4, so each lasts about four seconds, and draw() clamps
                // alpha so only the last second fades.
                if (p.alpha <= 0f) {
                    poops.removeIndex(i);
                }
            }

            sortT -= delta;
            if (sortT < 0f) {
                sortT = 1f;
                arrangeDrawOrder();
            }

            // The spawn timer pauses while there are 10 or more level-0 pets. spawnCD starts at 0,
            // so the first frame spawns a pet, and later spawns come every 2.8 to 3.6 s.
            if (noobPetCount() < 10) {
                spawnCD -= delta;
            }
            if (spawnCD < 0f) {
                spawnCD = MathUtils.random(2.8f, 3.6f);
                pets.add(new Pet(true));
            }

            if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0f) {
                // g.backInputT keeps one held back key from triggering leave() on consecutive
                // frames.
                g.backInputT = 0.5f;
                leave();
            }

            if (justTouched) {
                if (exitCirc.contains(x, y)) {
                    leave();
                } else if (tutorialCirc.contains(x, y)) {
                    toggleTutorial();
                } else if (petopediaCirc.contains(x, y) && petopediaTween.getValue() <= 0f) {
                    Tween.to(petopediaTween, 0, 1f).target(1f)
                            .ease(TweenEquations.easeInOutQuint).start(m.tweenManager);
                } else if ((closePetopedia.contains(x, y) || petopediaCirc.contains(x, y)) && petopediaTween.getValue() == 1f) {
                    Tween.to(petopediaTween, 0, 1f).target(0f)
                            .ease(TweenEquations.easeInOutQuint).start(m.tweenManager);
                }
            }
        } else if (evolution.isAnimationActive("idle") && justTouched) {
            // While the evolution overlay plays, the rest of the screen is paused; a touch only
            // clears it once the looping idle animation is running.
            evolution.clearAnimations();
        }
    }

    void arrangeDrawOrder() {
        sorter.sort(pets, new Comparator<Pet>() {
            @Override
            public int compare(Pet p1, Pet p2) {
                // Sorts by descending y, so pets higher on screen draw first and lower ones
                // overlap them. The int cast makes gaps under 1 compare as equal: 300.9 against
                // 300.2 gives 0.
                return (int) (p2.bounds.y - p1.bounds.y);
            }
        });
    }

    /*------------------------------------------
     *
     *            Graphical Methods
     *
     *------------------------------------------*/

    @Override
    public void load() {
        g.m.setOrientation(true);
        g.app = this;
        loadTextures();
        // From here until leave() or dispose(), the gesture detector receives all input.
        Gdx.input.setInputProcessor(detector);

        // Set all spines for the active pets
        for (Pet p : pets) {
            // Saved pets got no size or spine in their constructor; both need petR and smokeD,
            // which loadTextures has just filled.
            p.setSize();
            p.setSpine(true);
        }
    }

    private void loadTextures() {
        atlas = new TextureAtlas(Gdx.files.internal("pet_evolve/items.atlas"));
        smokeA = new TextureAtlas(Gdx.files.internal("pet_evolve/animations/skeleton.atlas"));
        smokeD = a.createSkeletonData(smokeA, "pet_evolve/animations", 1f);
        evolutionA = new TextureAtlas(Gdx.files.internal("pet_evolve/evolution/skeleton.atlas"));
        evolutionD = a.createSkeletonData(evolutionA, "pet_evolve/evolution", 1f);
        tutorialA = new TextureAtlas(Gdx.files.internal("pet_evolve/tutorial/skeleton.atlas"));
        tutorialD = a.createSkeletonData(tutorialA, "pet_evolve/tutorial", 1f);

        evolution = new SpineObject(g, evolutionD);
        evolution.setPosition(240, 400);

        tutorial = new SpineObject(g, tutorialD);
        tutorial.setPosition(240, 400);
        tutorial.setAnimation("animation", true);

        backgroundR = atlas.findRegion("background");
        menuR = atlas.findRegion("menu");
        petopediaR = atlas.findRegion("petopedia");
        separatorR = atlas.findRegion("separator");
        poopR = atlas.findRegion("poop");
        questionMarkR = atlas.findRegion("questionMark");
        button_tutorialR = atlas.findRegion("button_tutorial");

        // Fills petR from the atlas; setSize, draw and drawMenu all index it by level.
        Tools.loadArray(atlas, petR, "pet");
    }

    @Override
    public void dispose() {
        Gdx.input.setInputProcessor(null);
        atlas.dispose();
        smokeA.dispose();
        evolutionA.dispose();
        tutorialA.dispose();
        evolution = null;
        tutorial = null;
        for (Pet pet : pets) {
            // Pets drop their Spine objects along with the atlases, so load() must run again
            // before they are drawn.
            pet.setSpine(false);
        }
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
        // Detaches input immediately, so no gestures reach pets during the transition.
        Gdx.input.setInputProcessor(null);
    }


    @Override
    public void draw() {
        b.begin();
        // The background is opaque, so blending is off for that draw only.
        b.disableBlending();
        b.draw(backgroundR, 0, 0, 480, 800);
        b.enableBlending();

        for (Poop p : poops) {
            p.draw();
        }

        // Layering from bottom to top: droppings, settled pets in sorted order, falling pets, then
        // the dragged pet.
        for (Pet p : pets) {
            if (p != petBeingDragged && !p.falling) {
                p.draw();
            }
        }

        for (Pet p : pets) {
            if (p != petBeingDragged && p.falling) {
                p.draw();
            }
        }

        if (petBeingDragged != null) {
            petBeingDragged.draw();
        }

        float tween = petopediaTween.getValue();

        b.draw(a.button_exitR, exitCirc.x
                - a.w(a.button_exitR) / 2f, exitCirc.y - a.h(a.button_exitR) / 2f);
        b.draw(button_tutorialR, tutorialCirc.x
                - a.w(button_tutorialR) / 2f, tutorialCirc.y - a.h(button_tutorialR) / 2f);
        // The petopedia button turns one full rotation as the menu opens.
        m.drawTexture(petopediaR, petopediaCirc.x, petopediaCirc.y, false, false, 1f, tween * 360f);

        drawMenu();

        drawPromptTutorial();

        if (evolution.active()) {
            b.setColor(1, 1, 1, 0.7f);
            b.draw(a.blackR, 0, 0, 480, 800);
            b.setColor(Color.WHITE);
            evolution.render(delta);
            // After an unlock, evolutionsUnlocked equals the new level, so the newly reached pet
            // is shown, scaled by the Text_Evo bone's Y scale to follow the animation.
            m.drawTexture(petR[evolutionsUnlocked], 240, 400, false, false, evolution.getSkel().findBone("Text_Evo").getScaleY(), 0);
        }

        b.end();
    }

    private void drawPromptTutorial() {
        if (promptTutorial.getValue() > 0f) {
            // At full value the offset is 0; at 400 the overlay sits 400 lower and the backdrop
            // alpha is 0.7 * 0.5 = 0.35.
            float tween = promptTutorial.getValue() - TUTORIAL_DST;
            b.setColor(1, 1, 1, 0.7f * (promptTutorial.getValue() / TUTORIAL_DST));
            b.draw(a.blackR, 0, 0, 480, 800);
            b.setColor(Color.WHITE);
            tutorial.setPosition(250, 400 + tween);
            if (promptTutorial.getValue() == TUTORIAL_DST) {
                // The tutorial animation advances only once the overlay is fully in place.
                tutorial.update(delta);
            }
            tutorial.draw();
        }
    }

    int noobPetCount() {
        int c = 0;
        for (Pet p : pets) {
            if (p.level == 0) {
                c++;
            }
        }
        return c;
    }

    private void drawMenu() {
        if (petopediaTween.getValue() != 0) {
            // The menu slides from y = -212 when closed to 0 when open; at a tween value of 0.5 it
            // sits at -106.
            float tween = -212 + 212 * petopediaTween.getValue();
            b.draw(menuR, 0, tween);
            for (int i = 0; i < petR.length; i++) {
                // For locked entries the black colour stays set through the pet draw, so the pet
                // appears as a silhouette under a question mark. Each entry is 120 units wide and
                // centred at i*120 + 60 + menuPos.
                if (evolutionsUnlocked < i) {
                    b.setColor(Color.BLACK);
                    b.draw(questionMarkR, i * 120 + 90 + menuPos, 115 + tween);
                }
                b.draw(petR[i], i * 120 + 60 - a.w(petR[i]) / 2f
                        + menuPos, 45 + tween);
                b.setColor(Color.WHITE);
            }
        }
    }

    boolean petopediaActive() {
        // True only when the menu is fully open, the touch is within the strip (y at most 144) and
        // the tutorial is hidden; this gates scrolling.
        return petopediaTween.getValue() == 1f && y <= 130 + 14
                && !promptTutorial();
    }

    private boolean outsidePetopedia() {
        // While the menu shows at all, touches below y = 170 are kept from reaching pets.
        return !(petopediaTween.getValue() > 0f && y < 156 + 14);
    }

    void updateSwipe() {
        // Speeds of 3.5 or less move nothing but still decay by 0.93 each frame, so the strip
        // coasts and then stops.
        if (flingVel > 3.5f || flingVel < -3.5f) {
            menuPos += flingVel;
        }
        flingVel *= 0.93f;

        if (menuPos > 0) {
            menuPos = 0;
            flingVel = 0;
        }
        // With 11 entries, the limit of -840 leaves the last four 120-wide entries filling the
        // 480-wide screen.
        if (menuPos < -(petR.length - 4) * 120) {
            menuPos = -(petR.length - 4) * 120;
            flingVel = 0;
        }
    }

    /**
     * A dropping drifts 30 to 55 units away at 45 to 135 degrees (upward, since sin is positive
     * there), pulses its scale between 0.8 and 1.0, and fades out.
     */
    class Poop {
        float poopAngle;
        float poopDst;
        float posX, posY;
        float origX, origY;
        float alpha;
        float scale;
        float deg;

        Poop(float posX, float posY) {
            this.origX = posX;
            this.posX = posX;
            this.origY = posY;
            this.posY = posY;
            this.alpha = 4f;
            poopDst = MathUtils.random(30, 55);
            poopAngle = MathUtils.random(45, 135);
        }

        void update() {
            alpha -= delta;
            deg += delta * 150f;
            scale = 0.9f + MathUtils.sinDeg(deg) * 0.1f;


            // Moves at 120 units per second until it is poopDst from its origin, which can
            // overshoot by one frame's step.
            if (Tools.dst(posX, posY, origX, origY) < poopDst) {
                posX += delta * 120f * MathUtils.cosDeg(poopAngle);
                posY += delta * 120f * MathUtils.sinDeg(poopAngle);
            }
        }

        void draw() {
            // Alpha values above 1 are clamped, so a dropping stays fully opaque for its first
            // three seconds.
            float alpha = this.alpha;
            alpha = MathUtils.clamp(alpha, 0, 1);
            b.setColor(1, 1, 1, alpha);
            m.drawTexture(poopR, posX, posY, false, false, scale, 0);
            b.setColor(1, 1, 1, 1);
        }
    }

    /**
     * One pet: level indexes petR, the bounds circle holds its centre and hit radius, and the
     * tween drives both its squash and its walking speed.
     */
    class Pet {

        int level;

        Circle bounds = new Circle();

        SpineObject spine;
        Tweenable tween;

        float velocityY;
        float minX, maxX, minY, maxY;
        float angle, angleT;

        Pet(boolean inGame) {
            // Spawned pets get their size and spine here; saved pets get them in load(), and their
            // random x is overwritten by setSavedValues.
            if (inGame) {
                setSize();
                setSpine(true);
            }

            bounds.x = MathUtils.random(minX, maxX);
            // Starts above the 800-high screen and falls to a dropY between half its height and
            // 540.
            bounds.y = 900;
            tween = new Tweenable();
            falling = true;
            dropY = MathUtils.random(minY, maxY);

            dragable = new DragableObject(g, bounds.x, bounds.y);
            dragable.setListener(listener);
        }

        void setSpine(boolean load) {
            if (load) {
                spine = new SpineObject(g, smokeD);
                spine.setListener(new SpineListener() {
                    @Override
                    public void onEvent(String event) {
                        // The smoke animation's "change" event performs the level-up partway
                        // through the animation. Reaching a level for the first time grants 50
                        // experience, records the level and plays the evolution overlay.
                        if (event.equals("change")) {
                            level++;
                            setSize();
                            setAnimation();
                            if (level > evolutionsUnlocked) {
                                g.stats.addExperience(50);
                                evolutionsUnlocked = level;

                                if (evolutionsUnlocked > 0) {
                                    g.unlockAchievement("YOUR_ACHIEVEMENT_ID");
                                    g.playSound(a.evolve_stageS, 1);
                                    evolution.setAnimation("evolve", false);
                                    evolution.addAnimation("idle", true);
                                }
                            }
                        }
                    }
                });
            } else {
                spine = null;
            }
        }

        void setSavedValues(int level, float posX, float posY) {
            this.level = level;
            setAnimation();
            falling = false;
            bounds.x = posX;
            bounds.y = posY;
        }

        void setAnimation() {
            // Kills the old tween first so two endless yoyo tweens do not drive the same value,
            // then restarts it from 0.
            m.tweenManager.killTarget(tween);
            tween.setValue(0);
            // Yoyos forever between 0 and a random 0.8 to 1.2. At value 0, draw scales the pet by
            // 1.0 across and 0.4 up; at value 1, by 0.8 both ways.
            Tween.to(tween, 0, MathUtils.random(0.4f, 0.8f))
                    .target(MathUtils.random(0.8f, 1.2f))
                    .repeatYoyo(-1, 0)
                    .ease(TweenEquations.easeOutBack).start(m.tweenManager);
        }

        void setSize() {
            width = a.w(petR[level]);
            height = a.h(petR[level]);
            minX = width / 2f;
            maxX = 480 - width / 2f;
            minY = height / 2f;
            maxY = 540;
            // The touch radius is half the larger side plus 25; maxY fixes the highest point a pet
            // can wander to at 540 for every level.
            bounds.radius = Math.max(width, height) / 2f + 25f;
        }

        void update() {
            float y = PetEvolution.this.y;
            float minY = 170;
            // While the menu is showing, the drag target is kept at y 170 or above so pets stay
            // clear of the menu; otherwise it is capped at maxY.
            if (petopediaTween.getValue() > 0f && y < minY) {
                y = minY;
            } else if (y > maxY) {
                y = maxY;
            }

            dragable.update(delta, x, y, isTouched);
            if (dragable.draging()) {
                bounds.x = dragable.getX();
                bounds.y = dragable.getY();
            }

            if (falling) {
                if (velocityY > -600) {
                    // Falling speed grows by delta * 450 per second until it reaches roughly -600,
                    // where it stops growing.
                    velocityY -= delta * 30f * GRAVITY;
                }
                bounds.y += delta * velocityY;
                if (bounds.y < dropY) {
                    // Landing snaps the pet to dropY, starts its squash tween and plays smoke 20
                    // units below its centre.
                    bounds.y = dropY;
                    falling = false;
                    g.playSound(a.evolve_impactS, 1);
                    setAnimation();

                    spine.setPosition(bounds.x, bounds.y - 20);
                    spine.setAnimation("fallSmoke", false);
                }
            } else if (!dragable.draging()) {
                move();
            }
        }

        private void move() {
            // The pet walks only while the tween is below 0.8; at 0.3 it moves at 0.5 * 60 = 30
            // units per second.
            float spd = 0.8f - tween.getValue();
            if (spd < 0f) {
                spd = 0f;
            }
            bounds.x += delta * 60f * spd * MathUtils.cosDeg(angle);
            bounds.y += delta * 60f * spd * MathUtils.sinDeg(angle);
            bounds.x = MathUtils.clamp(bounds.x, minX, maxX);
            bounds.y = MathUtils.clamp(bounds.y, minY, maxY);

            angleT -= delta;
            // Picks a new heading every 5 to 12 seconds; angleT starts at 0, so the first move
            // picks one at once.
            if (angleT < 0f) {
                angleT = MathUtils.random(5f, 12f);
                angle = MathUtils.random(360);
            }
        }

        private void poop() {
            poops.add(new Poop(bounds.x, bounds.y));
            g.playSound(a.evolve_fartS, 1);
        }

        void checkForEvolution(float x, float y) {
            for (Pet p : pets) {
                // The release point must hit another landed pet of the same level, and this pet
                // must not be at the last level. Only this pet plays the levelUp smoke; its level
                // rises later, on the "change" event, and the partner is removed on the next
                // update.
                if (p != this && p.bounds.contains(x, y) && p.level == level && !p.falling && level < petR.length - 1) {
                    spine.clearAnimations();
                    spine.setPosition(bounds.x, bounds.y);
                    spine.setAnimation("levelUp", false);
                    g.playSound(a.evolveS, 1);
                    p.inActive = true;
                    break;
                }
            }
        }

        float dropY;
        float width, height;
        float touchedT;
        boolean falling;
        boolean inActive;
        static final float GRAVITY = 15f;

        DragableListener listener = new DragableListener() {
            @Override
            public void releasedObject(float x, float y) {
                // The drag ends whether or not a merge follows.
                petBeingDragged = null;
                checkForEvolution(x, y);
            }
        };

        DragableObject dragable;

        void draw() {
            // The drawing origin is the bottom centre, so the squash scales the pet from its feet.
            b.draw(petR[level], bounds.x - width / 2f, bounds.y - height / 2f, width / 2f, 0, width, height, 0.8f + (1f - tween.getValue()) * 0.2f, tween.getValue() * 0.4f + 0.4f, 0);
            if (spine.active()) {
                spine.render(delta);
            }
        }
    }
}
