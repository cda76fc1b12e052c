/*
 * Ids are matched by position, so reordering them changes which tile buys which pack.
 */
package com.fenlavex.names;

/**
 * Product ids of the coin packs, in shop tile order; Game.boughtItem credits each one.
 */
public class IABItem {

	public static final String[] ITEMS = {"coins0", "coins1", "coins2"};
}
