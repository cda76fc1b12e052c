/*
 * Holds static integer tables for each shop category and groups them into composite arrays, so a
 * caller can pick a category by index. Each list is non-decreasing, and entries may repeat.
 * CLOTHES, AQUARIUM and the three rooms in MAIN_ROOM use the same category order as the matching
 * composites in Prices, so the same index paths line up by name. The composites hold references to
 * the component arrays, not copies, so changing an element of a component is seen through the
 * composite.
 */
package com.fenlavex.utils.shop;

public class Level {
    public static final int[] SHIRT = new int[]{1, 2, 3, 4, 5, 5, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 15, 16, 16, 17, 19, 21, 22, 24, 26, 28, 29, 30, 32, 34, 35, 36, 37, 37, 38, 39, 40, 41};
    public static final int[] HAT = new int[]{2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 7, 8, 8, 9, 9, 11, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 33, 35};
    public static final int[] GLASSES = new int[]{2, 3, 4, 5, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 12, 12, 14, 14, 15, 16, 17, 18, 19, 22, 24, 25, 26, 28, 30};
    public static final int[] PUPILS = new int[]{0, 2, 3, 4, 5, 7, 8, 8, 9, 10, 10, 11, 11, 13, 14, 14, 15, 16, 16, 17, 19, 19, 21, 22, 23, 23, 24, 25, 26, 27, 29, 30, 31, 32};
    public static final int[] SKIN = new int[]{0, 5, 10, 15, 20, 25, 30};
    public static final int[] BEARD = new int[]{2, 3, 4, 5, 6, 7, 7, 8, 9, 10, 11, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
    /**
     * Java initialises static fields in textual order, so CLOTHES must stay below its six
     * components; if it were moved above them, it would hold nulls. Index 3 is PUPILS and index 4
     * is SKIN.
     */
    public static final int[][] CLOTHES = new int[][]{SHIRT, HAT, GLASSES, PUPILS, SKIN, BEARD};
    /**
     * FISH and the other non-final arrays can be reassigned, but AQUARIUM and the room composites
     * keep the array they captured at class initialisation, so a reassignment does not reach them.
     */
    public static int[] FISH = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
    public static int[] AQ_LEFT = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static int[] AQ_RIGHT = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public static int[] AQ_SAND = new int[]{0, 1, 2, 3, 4};
    public static int[][] AQUARIUM = new int[][]{AQ_LEFT, AQ_RIGHT, AQ_SAND, FISH};
    public static int[] OUTDOOR_THEME = new int[]{0, 5, 10, 15, 20};
    public static int[] KITCHEN_FLOOR = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] KITCHEN_WALL = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] KITCHEN_LEFT = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] KITCHEN_RIGHT = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] BATHROOM_FLOOR = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] BATHROOM_WALL = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] BATHROOM_LEFT = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] BATHROOM_RIGHT = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16};
    public static int[] BEDROOM_FLOOR = new int[]{0, 2, 4, 6, 8, 10, 12, 14};
    public static int[] BEDROOM_WALL = new int[]{0, 2, 4, 6, 8, 10, 12, 14};
    public static int[] BEDROOM_LEFT = new int[]{0, 2, 4, 6, 8, 10, 12, 14};
    public static int[] BEDROOM_RIGHT = new int[]{0, 2, 4, 6, 8, 10, 12, 14};
    /**
     * Index 0 is the wall and index 1 the floor, the reverse of the field declaration order above.
     */
    public static final int[][] KITCHEN = new int[][]{KITCHEN_WALL, KITCHEN_FLOOR, KITCHEN_LEFT, KITCHEN_RIGHT};
    public static final int[][] BATHROOM = new int[][]{BATHROOM_WALL, BATHROOM_FLOOR, BATHROOM_LEFT, BATHROOM_RIGHT};
    public static final int[][] BEDROOM = new int[][]{BEDROOM_WALL, BEDROOM_FLOOR, BEDROOM_LEFT, BEDROOM_RIGHT};
    /**
     * Indexed by room, then part, then entry: MAIN_ROOM[2][0][7] is BEDROOM_WALL[7], which is 14.
     * Bedroom lists have eight entries, so index 8 throws ArrayIndexOutOfBoundsException there,
     * while kitchen and bathroom lists accept it.
     */
    public static final int[][][] MAIN_ROOM = new int[][][]{KITCHEN, BATHROOM, BEDROOM};
}
