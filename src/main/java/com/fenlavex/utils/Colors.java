/*
 * Holds a shared palette built from 0–255 channel values divided by 255: two overlay tints and
 * nine clothing colors. The clothing colors are also collected in CLOTHES_COLORS, so an index from
 * 0 to 8 selects one.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;

public class Colors {

	/**
	 * These are public mutable Color objects, so changing one in place changes it for every user.
	 */
	public static Color
			OVERLAY_GREEN = new Color(149f/255f, 1f, 209f/255f, 1f),
			OVERLAY_BLUE = new Color(220f/255f, 230f/255f, 254f/255f, 1),
			CLOTHES0 = new Color(255f/255f, 42f/255f, 42f/255f, 1f), 
			CLOTHES1 = new Color(255f/255f, 212f/255f, 42f/255f, 1f), 
			CLOTHES2 = new Color(255f/255f, 138f/255f, 60f/255f, 1f), 
			CLOTHES3 = new Color(113f/255f, 200f/255f, 55f/255f, 1f), 
			CLOTHES4 = new Color(85f/255f, 221f/255f, 255f/255f, 1f), 
			CLOTHES5 = new Color(65f/255f, 134f/255f, 236f/255f, 1f), 
			CLOTHES6 = new Color(	102f/255f, 0f/255f, 255f/255f, 1f), 
			CLOTHES7 = new Color(212f/255f, 42f/255f, 255f/255f, 1f), 
			CLOTHES8 = new Color(51f/255f, 51f/255f, 51f/255f, 1f);
	
	public static Color[] CLOTHES_COLORS = {CLOTHES0, CLOTHES1, CLOTHES2, CLOTHES3, CLOTHES4, CLOTHES5, CLOTHES6, CLOTHES7, CLOTHES8}; 
	
}
