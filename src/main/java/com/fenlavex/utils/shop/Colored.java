/*
 * Holds fixed integer lists for shirt, hat, glasses and beard, with no logic of its own.
 */
package com.fenlavex.utils.shop;

public class Colored {
    public static final int[] SHIRT = new int[]{0};
    public static final int[] HAT = new int[]{0, 1, 2, 3, 8, 15, 20, 21};
    public static final int[] GLASSES = new int[]{0};
    public static final int[] BEARD =new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
}
