/*
 * Round-trips sample room messages through `OutdoorEncoding` and `BomberEncoding` and requires the
 * decoded int arrays to equal the input. The samples include negative values and full 32-bit ints,
 * so every field layout has to carry its range and sign.
 */
package com.fenlavex.multiplayer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.fenlavex.utils.multiplayer.BomberEncoding;
import com.fenlavex.utils.multiplayer.OutdoorEncoding;

/** Room messages decode to what was encoded, in every layout (bytes, shorts, ints). */
public class EncodingTest {

	@Test
	public void outdoorMessagesDecodeToWhatWasEncoded() {
		// The first int of each message is its action. The rest differ in count and size per
		// action, including -1, large negatives and values that use all 32 bits.
		int[][] messages = {{5, 3, -700, 400}, {72, 1, 300, -20, 1}, {8, 2, 1, 0, 1, 0, 0xff0000ff, -1, 0x12345678, 0},
				{13, 0, 100, 200, -1500}, {35, 1, 10, 20, 30, -40}, {21, 1, 2, 1, -2, 300, 4, 5, -6}, {20, 1, 2, 10, -20, 30, 40},
				{6, 1, 'A', 'l'}, {39}};
		// `assertArrayEquals` compares lengths too, so decoding must give back exactly as many
		// fields as were encoded.
		for (int[] m : messages)
			assertArrayEquals(m, OutdoorEncoding.decodeMessage(OutdoorEncoding.encodeMessage(m)));
	}

	@Test
	public void bomberMessagesDecodeToWhatWasEncoded() {
		// Bomber's samples carry negative coordinates, two characters and a message made of the
		// action alone.
		int[][] messages = {{40, 1, 420, -300}, {47, 2, 300}, {41, 3, 4, 0, 2}, {51, 1, 'A', 'l'}, {43}};
		for (int[] m : messages)
			assertArrayEquals(m, BomberEncoding.decodeMessage(BomberEncoding.encodeMessage(m)));
	}
}
