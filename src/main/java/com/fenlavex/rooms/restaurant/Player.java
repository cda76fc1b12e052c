/*
 * Runs the player's bear in a restaurant mini-game: a touch picks a station, the bear walks to
 * that station's standing spot, and arrival collects ingredients, hands a dish to an appliance
 * timer, takes it back, takes orders, serves or charges customers. The field customer is the one
 * whose plate the bear carries, and Customer.step counts how many entries of that customer's
 * DISHES recipe are done; arrivedAtTarget, serveCustomer, draw and drawDishOnHead all read and
 * change it. update must run each frame before draw, since it sets delta and walkMultiplier, which
 * draw uses to advance the animation. getDishToOrder separately picks random orders and books the
 * appliances in applianceUsed.
 */
package com.fenlavex.rooms.restaurant;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.Bone;

import java.util.ArrayList;
import java.util.Random;

public class Player {
    /**
     * Station ids: 0-2 are customer counters, 3-6 are appliances and 7-17 are ingredient counters;
     * each id is also the index of its touch circle in stations.
     */
    protected final static int ONION = 12, FISH = 11, TOMATO = 10, POTATO = 8, PASTA = 9,
            POT = 3, FRYING = 4, MEAT = 7, BLENDING = 5,  CUTTING = 6, EGG = 13, SALAD = 14, SUGAR = 15, CHOCOLATE = 16, COLOR = 17;
    protected final static float[] LOCATION_ANGLE = {90, 90, 90, 180, 0, 180, 270, 270};
    /**
     * Each recipe lists station ids in the order they must be visited. The last entry is the
     * appliance that finishes the dish, and CUTTING can also appear mid-recipe as an extra timed
     * step.
     */
    protected final static int[] DISH0 = {EGG, TOMATO, FRYING};
        protected final static int[] DISH1 = {MEAT, EGG, FRYING};
        protected final static int[] DISH2 = {SALAD, TOMATO, ONION, CUTTING};
        protected final static int[] DISH3 = {EGG, SUGAR, FRYING};
        protected final static int[] DISH4 = {POTATO, CUTTING, FRYING};
        protected final static int[] DISH5 = {MEAT, TOMATO, SALAD, FRYING};
        protected final static int[] DISH6 = {POTATO, SALAD, CUTTING, MEAT, FRYING};
        protected final static int[] DISH7 = {POTATO, MEAT, TOMATO, SALAD, FRYING};
        protected final static int[] DISH8 = {FISH, SALAD, POTATO, FRYING};
        protected final static int[] DISH9 = {ONION, TOMATO, FISH, SALAD, FRYING};
        protected final static int[] DISH10 = {PASTA, TOMATO, POT};
        protected final static int[] DISH11 = {MEAT, CUTTING, PASTA, POT};
        protected final static int[] DISH12 = {FISH, CUTTING, PASTA, POT};
        protected final static int[] DISH13 = {SALAD, ONION, POT};
        protected final static int[] DISH14 = {ONION, SALAD, TOMATO, CUTTING, POT};
        protected final static int[] DISH15 = {FISH, MEAT, POT};
        protected final static int[] DISH16 = {SUGAR, COLOR, BLENDING};
        protected final static int[] DISH17 = {EGG, COLOR, SUGAR, BLENDING};
        protected final static int[] DISH18 = {SUGAR, CHOCOLATE, BLENDING};
        protected final static int[] DISH19 = {SUGAR, CHOCOLATE, COLOR, BLENDING};
        protected final static int[] DISH20 = {COLOR, SUGAR, BLENDING};
        protected final static int[] DISH21 = {SUGAR, COLOR, BLENDING};
        protected final static int[] DISH22 = {CHOCOLATE, SUGAR, EGG, BLENDING};
        protected final static int[] DISH23 = {SUGAR, COLOR, BLENDING};
    /**
     * Dish indexes grouped by the appliance that ends their recipe, used by getDishToOrder;
     * cuttingDishes lists every dish whose recipe contains CUTTING anywhere.
     */
    protected final static int[] fryingDishes = {0, 1, 3, 4, 5, 6, 7, 8, 9};
    protected final static int[] potDishes = {10, 11, 12, 13, 14, 15};
    protected final static int[] blenderDishes = {16, 17, 18, 19, 20, 21, 22, 23};
    protected final static int[] cuttingDishes = {2, 4, 6, 11, 12, 14};
    protected final static int[][] DISHES = {  DISH0, DISH1, DISH2, DISH3, DISH4, DISH5, DISH6, DISH7, DISH8, DISH9, DISH10, DISH11, DISH12,
            DISH13, DISH14, DISH15, DISH16, DISH17, DISH18, DISH19, DISH20, DISH21, DISH22,  DISH23   };
    /**
     * Customer whose plate the bear is carrying, or null when its hands are empty.
     */
    Customer customer;
    Random gen = new Random();
    private float[] sleepZY = {500, 566.6f, 633.19995f}, sleepZDeg = {0, 120, 240};
    /**
     * Busy flags indexed like rest.timer: 0 pot, 1 frying pan, 2 blender, 3 cutting board;
     * getDishToOrder sets them.
     */
    boolean[] applianceUsed = new boolean[4];

    Vector2 location0 = new Vector2(414, 184);
    Vector2 location1 = new Vector2(523, 184);
    Vector2 location2 = new Vector2(635, 184);
    Vector2 location3 = new Vector2(397, 94);
    Vector2 location4 = new Vector2(653, 120);
    Vector2 location5 = new Vector2(378, 8);
    Vector2 location6 = new Vector2(549, 46);
    Vector2 location7 = new Vector2(649, 46);
    /**
     * Standing spots the bear walks to; several stations share one spot.
     */
    Vector2[] locations = {location0, location1, location2, location3, location4, location5, location6, location7};
    int[] location0Stations = {0, 7, 11, 13, 10, 12};
    int[] location1Stations = {4, 8};
    int[] location2Stations = {3, 9, 14};
    int[] location3Stations = {1};
    int[] location4Stations = {6};
    int[] location5Stations = {2};
    int[] location6Stations = {5};
    int[] location7Stations = {15, 16, 17};
    /**
     * Row i lists the station ids reached from locations[i]. Each id 0-17 appears exactly once.
     */
    int[][] locationStations = {location0Stations, location1Stations, location2Stations, location3Stations, location4Stations, location5Stations, location6Stations, location7Stations};
    ArrayList<Integer> stationsVisited = new ArrayList<Integer>();

    private float delta;

    private int targetLocation, targetStation;
    private boolean justTouched;
    private float walkMultiplier;
    private boolean atTarget = true;//otherwise moving to target

    Vector2 pos = new Vector2(515, 120);
    Vector2 target = new Vector2(pos.cpy());
    Vector2 dir = new Vector2();
    Vector2 startPos = new Vector2(pos.cpy());

    Circle stove0Circ = new Circle(522, 261, 46);
    Circle stove1Circ = new Circle(634, 261, 46);

    Circle customer0Circle = new Circle(308, 250, 60);
    Circle customer1Circle = new Circle(285, 158, 60);
    Circle customer2Circle = new Circle(255, 48, 60);
    Circle cust0ExtraCircle = new Circle(228, 259, 50);
    Circle cust1ExtraCircle = new Circle(192, 169, 50);
    Circle cust2ExtraCircle = new Circle(161, 75, 50);
    Circle potCircle = new Circle(635, 326, 45);
    Circle fryingPanCircle = new Circle(523, 322, 45);
    Circle blenderCircle = new Circle(546, 83, 50);
    Circle preparationCircle = new Circle(752, 199, 45);
    Circle ingredient0Circle = new Circle(416, 446, 27);
    Circle ingredient1Circle = new Circle(522, 450, 27);
    Circle ingredient2Circle = new Circle(625, 449, 27);
    Circle ingredient3Circle = new Circle(308, 449, 27);
    Circle ingredient4Circle = new Circle(416, 385, 27);
    Circle ingredient5Circle = new Circle(308, 388, 27);
    Circle ingredient6Circle = new Circle(415, 326, 27);
    Circle ingredient7Circle = new Circle(731, 324, 27);
    Circle ingredient8Circle = new Circle(749, 112, 27);
    Circle ingredient9Circle = new Circle(642, 47, 27);
    Circle ingredient10Circle = new Circle(750, 45, 27);

    /**
     * Touch areas in station-id order, so a hit on stations[i] means station i.
     */
    Circle[] stations = {customer0Circle,customer1Circle, customer2Circle, potCircle, fryingPanCircle, blenderCircle, preparationCircle,
            ingredient0Circle, ingredient1Circle, ingredient2Circle, ingredient3Circle, ingredient4Circle, ingredient5Circle, ingredient6Circle,
            ingredient7Circle, ingredient8Circle, ingredient9Circle, ingredient10Circle };
    SpriteBatch batch;
    /**
     * Bone on the bear's skeleton that marks where the carried plate is drawn.
     */
    Bone platePosBone;

    Restaurant rest;

    public Player(Restaurant rest) {
        this.rest = rest;
        this.batch = rest.b;
        platePosBone = rest.g.bear.spine.getSkel().findBone("Restaurant_plate");
    }

    /**
     * Called every frame with the touch position. A touch only chooses a new destination; walking
     * or idling follows in the same call.
     */
    public void update(float delta, float x, float y, boolean justTouched){
        this.justTouched = justTouched;
        this.delta = delta;

        if(justTouched) {
            // Stove and extra customer circles are tested first, so they win over any overlapping
            // station circle; stove0 leads to frying and stove1 to the pot.
            if (stove0Circ.contains(x, y)) {
                moveToStation(FRYING);
            } else if (stove1Circ.contains(x, y)) {
                moveToStation(POT);
            } else if (cust0ExtraCircle.contains(x, y)) {
                moveToStation(0);
            } else if (cust1ExtraCircle.contains(x, y)) {
                moveToStation(1);
            } else if (cust2ExtraCircle.contains(x, y)) {
                moveToStation(2);
            } else
                for (int i = 0; i < stations.length; i++) {
                    if (stations[i].contains(x, y)) { //go to touched station
                        moveToStation(i);
                        break;
                    }
                }
        }
        // Idling resets walkMultiplier so draw plays the idle animation at full speed.
        if(!atTarget)
            move();
        else {
            rest.g.bear.spine.setAnimation("restaurant_idle", true);
            walkMultiplier = 1f;
        }
    }

    /**
     * Steps pos straight toward target at 200 units per second scaled by walkMultiplier, and calls
     * arrivedAtTarget once within 3 units.
     */
    void move(){
        rest.g.bear.spine.setAnimation("restaurant_walking", true);
        walkMultiplier = 1f;
        // Inside 25 units speed scales with distance, e.g. 10 units away gives 10/25 = 0.4, so 80
        // units per second.
        if(pos.dst(target) < 25){ //if less than 25 from target, slow down
            walkMultiplier = pos.dst(target)/25;
        }
        // Because the distance is above 3 here, length is above 3 as well, so the division below
        // never divides by zero.
        if(pos.dst(target) > 3){ //not arrived at destination
            dir.x = target.x - pos.x;
            dir.y = target.y - pos.y;
            float length=(float)Math.sqrt( dir.x * dir.x + dir.y * dir.y );
            dir.x /= length;
            dir.y /= length;
            pos.x += dir.x * delta * 200 * walkMultiplier;
            pos.y += dir.y * delta * 200 * walkMultiplier;
        } else { //arrived at destination
            arrivedAtTarget();
        }
    }

    /**
     * Applies the effect of reaching targetStation: customer counters go to serveCustomer, and any
     * other station advances, parks or picks up a dish.
     */
    void arrivedAtTarget(){
        atTarget = true;
        if(targetStation != 0 && targetStation != 1 && targetStation != 2) {
            // Only the exact next recipe entry counts. Any other station is ignored while
            // carrying, as is every non-counter station while carrying a finished dish.
            if (customer != null && customer.step < DISHES[customer.dishToOrder].length) { //customer in possession whose dish is not done
                if (targetStation == DISHES[customer.dishToOrder][customer.step]) {//target station is current one for customer in possession - incr step
                    // Appliance stations 3-6 map to rest.timer[0-3]; the customer goes to that
                    // timer and the bear's hands become empty. An ingredient station just adds the
                    // item by incrementing step.
                    if (targetStation >= 3 && targetStation <= 6) {
                        rest.timer[targetStation - 3].startTimer(customer);
                        customer = null;
                    } else customer.step++;
                }
            } else {
                // With empty hands, a finished timer here gives back its customer with step moved
                // past the appliance. E.g. DISH4 {POTATO, CUTTING, FRYING}: step 1 at potato,
                // parked at timer[3], back as step 2, parked at timer[1], back as step 3, which
                // equals the length and is ready to serve.
                if (customer == null && targetStation >= 3 && targetStation <= 6) {
                    if (rest.timer[targetStation - 3].completed) {
                        customer = rest.timer[targetStation - 3].getCustomer();
                        customer.step++;
                        return;
                    }
                }
                if (customer == null) { //only if you don't have a customer
                    for (int i = 0; i < 3; i++) { //if target station is the current one for a customer, get (or "pick up") that customer
                        // A new plate starts only for a customer at the desk whose order has been
                        // taken and who has no progress yet, and only if this station is their
                        // recipe's first entry. Customers are checked 0 to 2 and the first match
                        // wins.
                        if (rest.customer[i].atOrderDesk && !rest.customer[i].waitingToOrder && rest.customer[i].step == 0) {//customer exists, but no customer in possession
                            if (targetStation == DISHES[rest.customer[i].dishToOrder][rest.customer[i].step]) {
                                customer = rest.customer[i];
                                customer.step++;
                                return;
                            }
                        }
                    }
                }
            }
        } else { //customer stations
            serveCustomer(targetStation);
        }
    }
    /**
     * customerIndex is both the counter's station id and the index into rest.customer.
     */
    private void serveCustomer(int customerIndex){
        if(customer != null) {
            // Delivery needs the whole recipe done and the carried customer to be the one at this
            // counter. Otherwise the touch falls through to taking an order or payment for that
            // counter's customer, even while holding another plate.
            if(customer.step == DISHES[customer.dishToOrder].length && customer.index == customerIndex) {//if serving current customer
                // -1 is neither 0 nor a recipe position, so arrivedAtTarget will not start a new
                // plate for this customer.
                customer.step = -1;
                customer.eatDish();
                customer = null;
            }
            else if(rest.customer[customerIndex].atOrderDesk && rest.customer[customerIndex].waitingToOrder){ //if not serving current customer but a different one waiting at counter ready to order
                rest.customer[customerIndex].waitingToOrder = false;
                rest.g.playSound(rest.scribbleS);
            } else if(rest.customer[customerIndex].atOrderDesk && rest.customer[customerIndex].readyToPay){ //if not serving current customer but a different one waiting at counter ready to pay
                rest.customer[customerIndex].leave();
                rest.customer[customerIndex].chargeCustomer();
            }
        } else { //no customer in possession
            // Order taking is checked before payment, so one touch does only one of the two.
            if(rest.customer[customerIndex].atOrderDesk) { //customer waiting at counter
                if (rest.customer[customerIndex].waitingToOrder) { //if ready to order (waiting for menu)
                    rest.customer[customerIndex].waitingToOrder = false;
                    rest.g.playSound(rest.scribbleS);
                } else if (rest.customer[customerIndex].readyToPay) { //if ready to pay
                    rest.customer[customerIndex].leave();
                    rest.customer[customerIndex].chargeCustomer();
                }
            }
        }
    }

    /**
     * Linear search for the row that holds the station. E.g. station 14 is in row 2, so the bear
     * walks to location2 at (635, 184).
     */
    private int getLocation(int targetStation){
        for(int i = 0; i < locationStations.length; i++){
            for(int j = 0; j < locationStations[i].length; j++){
                if(targetStation == locationStations[i][j]){
                    return i;
                }
            }
        }
        // Ids outside 0-17 fall back to location0.
        return 0;
    }

    /**
     * Sets the destination only; update then calls move on later frames until arrivedAtTarget
     * runs. Choosing a new station mid-walk just redirects the bear.
     */
    void moveToStation(int targetStation){
        this.targetStation = targetStation;
        targetLocation = getLocation(targetStation);
        // target now refers to the location vector itself, not a copy, so writing into target
        // would shift that location for later walks.
        target = locations[targetLocation]; //set location

        float angle = MathUtils.atan2(target.y - pos.y, target.x - pos.x)*MathUtils.radiansToDegrees;
        int direction = angle < 0 ? -1 : (angle == 0 ? 0 : 1);

        atTarget = false;
    }

    /**
     * Draws the bear at pos and, once at least one recipe entry is collected, the carried plate at
     * the plate bone.
     */
    public void draw() {
        rest.g.bear.spine.getSkel().setColor(new Color(1, 1, 1, rest.alpha[Restaurant.PLAYER]));
        rest.g.bear.setSize(0.45f);
        // Animation time advances by delta times walkMultiplier, so the walk slows near the
        // target, and it stops while rest.shopOpen() is true.
        rest.g.bear.draw(pos.x, pos.y, delta * walkMultiplier * (rest.shopOpen() ? 0 : 1));
        rest.g.bear.moveEyesRandomly(delta * (rest.shopOpen() ? 0 : 1));
        if (customer != null && customer.step > 0) { //draw plate and items on plate
            //draw plate on head at plate bone
            batch.setColor(1, 1, 1, rest.alpha[Restaurant.PLAYER]);
            int[] dishes = DISHES[customer.dishToOrder];
            // The plate anchor is the skeleton position plus the bone's world offset.
            float headX = rest.g.bear.spine.getSkel().getX() + platePosBone.getWorldX(), headY = rest.g.bear.spine.getSkel().getY() + platePosBone.getWorldY();
            // Five fixed slots with hand-tuned offsets and scales, one for each entry of the
            // longest, five-entry recipes.
            if (customer.step < dishes.length) { //assembling dish
                batch.draw(rest.moyPlateR, headX - 40, headY);
                drawDishOnHead(0, headX, headY, 1, 11, 1);
                drawDishOnHead(1, headX, headY, 15, 7, 0.7f);
                drawDishOnHead(2, headX, headY, -10, 6, 0.7f);
                drawDishOnHead(3, headX, headY, 2, 4, 0.6f);
                drawDishOnHead(4, headX, headY, 9, 4, 0.7f);
            } else if (customer.step == dishes.length) { //all dishes ready
                batch.draw(rest.dishR[customer.dishToOrder],
                        headX + 1 - rest.a.w(rest.dishR[customer.dishToOrder]) / 2, headY + 98 - 105);
            }
            batch.setColor(Color.WHITE);
        }
    }
    /**
     * Draws slot xIndex only after that recipe entry has been collected, i.e. xIndex < step.
     */
    void drawDishOnHead(int xIndex, float headX, float headY, float xOffset, float yOffset, float scale) {
        if (xIndex < customer.step && xIndex <= DISHES[customer.dishToOrder].length) { //draw ingredient on plate
            // Ingredient ids 7-17 map to texture indexes 0-10, while appliance entries 3-6 give
            // negatives and are skipped. E.g. EGG 13 becomes 6, and FRYING 4 becomes -3 and draws
            // nothing.
            int ingID = DISHES[customer.dishToOrder][xIndex] - 7;
            if (ingID >= 0 && ingID <= 10) {
                // Entries before customer.dishPrepared use the prepared texture, and later ones
                // the raw texture.
                if (xIndex < customer.dishPrepared) {//draw prepared ingredient on plate
                     batch.draw(rest.ingredientPreparedR[ingID],
                            headX + xOffset - rest.a.w(rest.ingredientPreparedR[ingID]) / 2,
                                headY + yOffset , rest.a.w(rest.ingredientPreparedR[ingID]) / 2, rest.a.h(rest.ingredientPreparedR[ingID])/2, rest.a.w(rest.ingredientPreparedR[ingID]),rest.a.h(rest.ingredientPreparedR[ingID]),
                            scale, scale, 0);
                } else {//draw unprepared ingredient
                    batch.draw(rest.ingredientR[ingID],
                            headX + xOffset - rest.a.w(rest.ingredientR[ingID]) / 2,
                            headY + yOffset , rest.a.w(rest.ingredientR[ingID]) / 2, rest.a.h(rest.ingredientR[ingID])/2, rest.a.w(rest.ingredientR[ingID]),rest.a.h(rest.ingredientR[ingID]),
                            scale, scale, 0);
                }
            }
        }

    }
    /**
     * Picks a random dish for a new customer and books the appliance it needs in applianceUsed.
     */
    int[] getDishToOrder(){
        int appl = gen.nextInt(3);
        // Result layout: [0] dish index into DISHES, [1] appliance index as in applianceUsed, [2]
        // 1 if the cutting board is also booked, else 0.
        int[] order = new int[3]; //dish, appliance, cutting board flag

        // About 5% of calls, if the cutting board is free, return dish 2, whose recipe ends on
        // CUTTING, with appliance 3 and the cutting flag set.
        if(gen.nextFloat() < 0.05f && !applianceUsed[3]){ //rare fixed order that uses the cutting board
            order[0] = 2;
            order[1] = 3;
            order[2] = 1;
            applianceUsed[3] = true;
            return order;
        }
        // Redraws until a free pot, pan or blender comes up, so at least one of
        // applianceUsed[0..2] must be false on entry or this loop never ends.
        while(applianceUsed[appl])//only choose orders with unused pans/pots
            appl = gen.nextInt(3);
        order[1] = appl;

        applianceUsed[appl] = true; //set used to true
        switch(appl) {
            case 0: //pot
                order[0] = potDishes[gen.nextInt(potDishes.length)];
                // Rejects cutting-board dishes while the board is busy. The loop ends because the
                // pot list holds 10, 13 and 15, which do not cut; the frying list has several such
                // dishes, and no blender dish cuts.
                while(applianceUsed[3] && usesCuttingBoard(order[0])) //while cutting board in use and dish uses cutting board
                    order[0] = potDishes[gen.nextInt(potDishes.length)];
                break;
            case 1: //frying
                order[0] = fryingDishes[gen.nextInt(fryingDishes.length)];
                while(applianceUsed[3] && usesCuttingBoard(order[0])) //while cutting board in use and dish uses cutting board
                    order[0] = fryingDishes[gen.nextInt(fryingDishes.length)];
                break;
            case 2: //blender
                order[0] = blenderDishes[gen.nextInt(blenderDishes.length)];
                while(applianceUsed[3] && usesCuttingBoard(order[0])) //while cutting board in use and dish uses cutting board
                    order[0] = blenderDishes[gen.nextInt(blenderDishes.length)];
                break;
        }
        // A dish that cuts also books the board; e.g. dish 11 from the pot sets applianceUsed[0]
        // and applianceUsed[3].
        if(usesCuttingBoard(order[0])) {
            applianceUsed[3] = true;
            order[2] = 1;
        }
        return order;
    }

    /**
     * True when the dish index appears in cuttingDishes.
     */
    boolean usesCuttingBoard(int dish){
        for(int i = 0; i < cuttingDishes.length; i++){
            if(dish == cuttingDishes[i])
                return true;
        }
        return false;
    }
}
