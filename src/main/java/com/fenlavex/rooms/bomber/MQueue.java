/*
 * A plain holder; a call with nothing after type gets an empty data array.
 */
package com.fenlavex.rooms.bomber;

/**
 * A network action held until the next update, where executeQueuedMultiplayerActions runs it;
 * type is the message code and data its arguments.
 */
class MQueue {

	int type;
	int[] data;

	MQueue (int type, int... data) {
		this.type = type;
		this.data = data;
	}
}
