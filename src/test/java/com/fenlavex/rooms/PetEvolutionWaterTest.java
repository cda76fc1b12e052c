/*
 * Runs the same RoomBase pet room scenarios on slot 6 with the petEvolveWater room,
 * fishopediaTween and bubbles.
 */
package com.fenlavex.rooms;

import org.junit.Test;

public class PetEvolutionWaterTest extends RoomBase {
	@Test
	public void arriveMergeOpediaTutorial() {
		petRoomJobs(6, "petEvolveWater", "fishopediaTween");
	}

	@Test
	public void mergeRules() {
		petRoomRules(6, "petEvolveWater", "bubbles");
	}
}
