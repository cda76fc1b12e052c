/*
 * Holds static integer price tables for outfit items, consumables, aquarium parts, outdoor themes
 * and room surfaces, grouped into composite arrays for lookup by category index. CLOTHES,
 * AQUARIUM, KITCHEN, BATHROOM, BEDROOM and MAIN_ROOM use the same category order as their
 * counterparts in Level. Not every list is sorted (GLASSES has 750 before 500), so a higher index
 * does not always mean a higher price.
 */
package com.fenlavex.utils.shop;

public class Prices {
    //Outfit buyables
    public static final int[] SHIRT = new int[]{200, 200, 500, 500, 750, 800, 900, 1100, 1300, 1300, 1500, 1800,
            1900, 2100, 2300, 2500, 2700, 2800,2900,3000,3000,3200,3200,3250};
    public static final int[] HAT = new int[]{200, 500, 750, 900, 1200, 1300, 1450, 1450, 1600, 1600, 1900,
            1900, 2200, 2200, 2400, 2500, 2500,2700,2750,2750,3000,3000,3100};
    public static final int[] GLASSES = new int[]{250, 750, 500, 1000, 1250, 1250, 1750, 2500, 2500, 2500, 2700,
            2700, 2900, 3000, 3000};
    public static final int[] PUPILS = new int[]{0, 200, 500, 500, 750, 750, 1200, 1200, 1500, 1500, 1500,
            1700, 1700, 1750, 1750, 2000, 2000,2000,
            2200,2200,2400,2400};
    public static final int[] SKIN = new int[]{0, 3000, 5000, 6000, 10000};
    public static final int[] BEARD = new int[]{200, 500, 750, 750, 1000, 1250, 1250, 1500, 1500, 1750, 1750};
    /**
     * Same category order as Level.CLOTHES; for example, CLOTHES[4][2] is SKIN[2], which is 5000.
     */
    public static final int[][] CLOTHES = new int[][]{SHIRT, HAT, GLASSES, PUPILS, SKIN, BEARD};
    //Consumable objects
    public static final int[] FOOD = new int[]{65, 60, 50, 70, 55, 80, 60, 80, 80, 60, 90, 90, 60, 50, 80,
            50, 55, 70, 50};
    /**
     * Unlike the outfit and room arrays, the aquarium and outdoor arrays are not final, so these
     * fields can be reassigned; AQUARIUM would still hold the arrays it captured when the class
     * was initialised.
     */
    public static int[] FISH = new int[]{250, 300, 350, 750, 1250, 500, 2000, 2500, 3500};
    public static int[] AQ_LEFT = new int[]{0, 250, 750, 500, 750, 1000, 1250, 1500, 1500, 1500};
    public static int[] AQ_RIGHT = new int[]{0, 250, 500, 1000, 750, 2000, 2000, 2500, 3000, 3250, 3250, 3250};
    public static int[] AQ_SAND = new int[]{0, 200, 350, 450, 450};
    /**
     * Order is left, right, sand, fish: AQUARIUM[3][2] is FISH[2], which is 350.
     */
    public static int[][] AQUARIUM = new int[][]{AQ_LEFT, AQ_RIGHT, AQ_SAND, FISH};
    public static int[] OUTDOOR_THEME = new int[]{0, 2000, 5000, 10000, 15000};
    public static final int[] KITCHEN_FLOOR = new int[]{0, 400, 700, 1300, 1600, 2500, 3000, 4000, 5000};
    public static final int[] KITCHEN_WALL = new int[]{0, 400, 700, 1300, 1600, 2500, 3000, 4000, 5000};
    public static final int[] KITCHEN_LEFT = new int[]{0, 300, 500, 1100, 1400, 2100, 2800, 3400, 4200};
    public static final int[] KITCHEN_RIGHT = new int[]{0, 300, 500, 1100, 1400, 2100, 2800, 3400, 4200};
    public static final int[] BATHROOM_FLOOR = new int[]{0, 400,700, 1300, 1600, 2500, 3000, 4000, 4500};
    public static final int[] BATHROOM_WALL = new int[]{0, 400,700, 1300, 1600, 2500, 3000, 4000, 4500};
    public static final int[] BATHROOM_LEFT = new int[]{0, 300, 500, 1100, 1400, 2100, 2800, 3400, 3800};
    public static final int[] BATHROOM_RIGHT = new int[]{0, 300, 500, 1100, 1400, 2100, 2800, 3400, 3800};
    public static final int[] BEDROOM_WALL = new int[]{0, 400, 700, 1300, 1600, 2500, 3000, 3600};
    public static final int[] BEDROOM_FLOOR = new int[]{0, 400, 700, 1300, 1600, 2500, 3000, 3600};
    public static final int[] BEDROOM_LEFT = new int[]{0, 300, 500, 1100, 1400, 2100, 2800, 3400};
    public static final int[] BEDROOM_RIGHT = new int[]{0, 300, 500, 1100, 1400, 2100, 2800, 3400};

    /**
     * Index 0 is the wall and index 1 the floor; kitchen and bathroom lists hold nine prices,
     * bedroom lists eight.
     */
    public static final int[][] KITCHEN = new int[][]{KITCHEN_WALL, KITCHEN_FLOOR, KITCHEN_LEFT, KITCHEN_RIGHT};
    public static final int[][] BATHROOM = new int[][]{BATHROOM_WALL, BATHROOM_FLOOR, BATHROOM_LEFT, BATHROOM_RIGHT};
    public static final int[][] BEDROOM = new int[][]{BEDROOM_WALL, BEDROOM_FLOOR, BEDROOM_LEFT, BEDROOM_RIGHT};

    /**
     * Indexed by room, part, then entry: MAIN_ROOM[0][1][3] is KITCHEN_FLOOR[3], which is 1300.
     */
    public static final int[][][] MAIN_ROOM = new int[][][]{KITCHEN, BATHROOM, BEDROOM};

}
