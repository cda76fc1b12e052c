/*
 * Runs RoomBase's pet room scenarios on slot 3 with the petEvolve room, petopediaTween and poops.
 */
package com.fenlavex.rooms;

import org.junit.Test;

public class PetEvolutionTest extends RoomBase {
	@Test
	public void arriveMergeOpediaTutorial() {
		petRoomJobs(3, "petEvolve", "petopediaTween");
	}

	@Test
	public void mergeRules() {
		petRoomRules(3, "petEvolve", "poops");
	}
}
