/*
 * Groups one identifier string per achievement as public constants, so callers name an achievement
 * through a field instead of a literal. Every value shares the ACHIEVEMENT_ID_ prefix followed by
 * the achievement's name.
 */
package com.fenlavex.utils;

public class Achievement {
	
	public static final String adopt = "ACHIEVEMENT_ID_ADOPT";
	public static final String clean = "ACHIEVEMENT_ID_CLEAN";
	public static final String clothing = "ACHIEVEMENT_ID_CLOTHING";
	public static final String cooking = "ACHIEVEMENT_ID_COOKING";
	public static final String evolution = "ACHIEVEMENT_ID_EVOLUTION";
	public static final String feeder = "ACHIEVEMENT_ID_FEEDER";
	public static final String fish = "ACHIEVEMENT_ID_FISH";
	public static final String gamer = "ACHIEVEMENT_ID_GAMER";
	public static final String garden = "ACHIEVEMENT_ID_GARDEN";
	public static final String lvl5 = "ACHIEVEMENT_ID_LVL5";
	public static final String money = "ACHIEVEMENT_ID_MONEY";
	public static final String multiplayer = "ACHIEVEMENT_ID_MULTIPLAYER";
	public static final String pimpCar = "ACHIEVEMENT_ID_PIMP_CAR";
	public static final String sleep = "ACHIEVEMENT_ID_SLEEP";
	
}
