package com.fenlavex.names;

/**
 * These texts are user-facing; editing one changes what every share, notification or gift prompt
 * shows.
 */
public class AppStrings {
	
	
	public static final String share_pic_title = "My Bear Drawing";
	public static final String share_pic_description = "I made this beautiful drawing with Happy Bear - Virtual Pet Game!";
	public static final String share_prompt = "Share your Bear!";
	public static final String share_title = "Here's a picture of my Bear!";
	public static final String share_description = "You can also get your own cute pet by downloading Happy Bear - Virtual Pet Game! ";
	public static final String notif_title = "Happy Bear";
	public static final String gift_title = "Gift for your Bear!";
	public static final String gift_description = "Can you find it? ;)";
	public static final String facebook = "https://www.facebook.com/pages/Sample-Page/000000000000000";
	

	public static final String gameWeb = "http://play.google.com/store/apps/details?id=com.example.app";
	/**
	 * The market scheme is handled only where a store app is installed, so this pairs with the web
	 * form gameWeb, which any browser can open.
	 */
	public static final String gameMarket = "market://details?id=com.example.app";

}
