/*
 * Converts outdoor-game messages between int arrays and compact byte arrays. Byte 0 holds the
 * action and byte 1 the player index. The action then picks a fixed layout of bytes, 16-bit shorts
 * and 32-bit ints, and decodeMessage reads it back at the same offsets. Actions without a layout
 * fall back to one byte per value in both directions.
 */
package com.fenlavex.utils.multiplayer;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.utils.Tools;

import java.util.Arrays;

public class OutdoorEncoding{
	/**
	 * Scratch list shared by every call; encodeMessage clears it first, so bytes from an earlier
	 * message never leak in.
	 */
	static Array<Byte> buf = new Array<Byte>();
	// actions whose payload is two shorts
	static int[] TWO_SHORTS = new int[]{5, 12, 34, 33, 36, 14, 70, 71};
	public static byte[] encodeMessage(int... data){
		int action = data[0];
		buf.clear();
		buf.add((byte)action);
		if (data.length > 1){
			int playerIndex = data[1];
			buf.add((byte)playerIndex);
		}
		// Two shorts from data[2] and data[3] give a 6-byte message; for example, (5, 1, 300, -20)
		// becomes the action, the player and two 2-byte values.
		if (Tools.arrayContainsValue(TWO_SHORTS, action)){
			byte[][] encodedShorts = getEncodedShorts(2, 2, data);
			for(int i = 0; i < encodedShorts.length; i ++){
				buf.addAll(new Byte[]{encodedShorts[i][0], encodedShorts[i][1]});
			}
		}
		else if (action == 72){
			// Same as the two-short layout plus a power byte from data[4], 7 bytes in all.
			byte[][] encodedShorts = getEncodedShorts(2, 2, data);
			for(int i = 0; i < encodedShorts.length; i ++){
				buf.addAll(new Byte[]{encodedShorts[i][0], encodedShorts[i][1]});
			}
			buf.add((byte)data[4]); // power
		}
		else if (action == 8){
			// Four raw bytes from data[2..5] come first, then four 4-byte ints from data[6..9],
			// for 22 bytes.
			for(int i = 2; i < 6; i ++) buf.add((byte)data[i]);
			for(int i = 6; i < 10; i ++){
				byte[] tmp = Tools.intToBytes(data[i]);
				buf.addAll(new Byte[]{tmp[0], tmp[1], tmp[2], tmp[3]});
			}
		}
		else if (action == 13){
			// i counts payload bytes, d walks the source values
			for(int byteIndex = 0, d = 2, i = 2; i < 8;){
				// Three passes (i = 2, 4, 6) encode data[2..4], giving 8 bytes; byteIndex is reset
				// so that each pass takes bytes 0 and 1 of its new short.
				byte[] tmp = Tools.shortToBytes((short)data[d ++]);
				buf.addAll(new Byte[]{tmp[byteIndex ++], tmp[byteIndex ++]});
				byteIndex = 0;
				i += 2;
			}	
		}
		else if (action == 35){
			// Four passes encode data[2..5], giving a 10-byte message.
			for(int byteIndex = 0, d = 2, i = 2; i < 10;){
				byte[] tmp = Tools.shortToBytes((short)data[d ++]);
				buf.addAll(new Byte[]{tmp[byteIndex ++], tmp[byteIndex ++]});
				byteIndex = 0;
				i += 2;
			}
		}
		else if (action == 21){
			buf.add((byte)data[2]); // type
			// Six passes encode data[3..8] after the type byte, 15 bytes in all.
			for(int byteIndex = 0, d = 3, i = 3; i < 15;){
				byte[] tmp = Tools.shortToBytes((short)data[d ++]);
				buf.addAll(new Byte[]{tmp[byteIndex ++], tmp[byteIndex ++]});
				byteIndex = 0;
				i += 2;
			}
		}
		else if (action == 20){
			buf.add((byte)data[2]); // type
			// Four passes encode data[3..6] after the type byte, 11 bytes in all.
			for(int byteIndex = 0, d = 3, i = 3; i < 11;){
				byte[] tmp = Tools.shortToBytes((short)data[d ++]);
				buf.addAll(new Byte[]{tmp[byteIndex ++], tmp[byteIndex ++]});
				byteIndex = 0;
				i += 2;
			}
		}
		else{
			// Unlisted actions skip the shared list and keep only the low byte of each value.
			byte[] buf2 = new byte[data.length];
			for(int i = 0; i < data.length; i ++){
				buf2[i] = (byte)data[i];
			}
			return buf2;
		}
		return Tools.toPrimitives(buf);
	}
	public static int[] decodeMessage(byte[] rawData){
		if (rawData.length == 0) return new int[0];
		int action = rawData[0];
		int[] messageData;
		// A lone action byte decodes to a one-element array with no player index.
		if (rawData.length == 1){
			messageData = new int[1];
			messageData[0] = action;
		}
		else{
			int playerIndex = rawData[1];
			if (Tools.arrayContainsValue(TWO_SHORTS, action)){
				// Padding to the layout length makes truncated messages decode with zeros instead
				// of throwing.
				rawData = padded(rawData, 6);
				byte[] posX = new byte[]{rawData[2], rawData[3]};
				byte[] posY = new byte[]{rawData[4], rawData[5]};
				short[] shorts = new short[]{Tools.bytesToShort(posX), Tools.bytesToShort(posY)};
				messageData = new int[]{action, playerIndex, shorts[0], shorts[1]};
			}
			else if (action == 72){
				rawData = padded(rawData, 7);
				byte[] posX = new byte[]{rawData[2], rawData[3]};
				byte[] posY = new byte[]{rawData[4], rawData[5]};
				short[] shorts = new short[]{Tools.bytesToShort(posX), Tools.bytesToShort(posY)};
				messageData = new int[]{action, playerIndex, shorts[0], shorts[1],
						rawData[6]	};// power
			}
			else if (action == 13){
				rawData = padded(rawData, 8);
				byte[] posX = new byte[]{rawData[2], rawData[3]};
				byte[] posY = new byte[]{rawData[4], rawData[5]};
				byte[] ang = new byte[]{rawData[6], rawData[7]};
				messageData = new int[]{action, playerIndex, Tools.bytesToShort(posX), Tools.bytesToShort(posY),
						Tools.bytesToShort(ang)};	
			}
			else if (action == 8){
				// Bytes 2 to 5 come back as signed bytes and bytes 6 to 21 as four ints, mirroring
				// the action 8 encoding.
				rawData = padded(rawData, 22);
				int[] intData;
				intData = new int[4];
				for(int index = 0, i = 6; i < 22;){
					byte[] tmp = new byte[]{rawData[i ++], rawData[i ++], rawData[i ++], rawData[i ++]};
					intData[index ++] = Tools.bytesToInt(tmp);
				}
				messageData = new int[10];
				messageData[0] = action;
				messageData[1] = playerIndex;
				messageData[2] = rawData[2];
				messageData[3] = rawData[3];
				messageData[4] = rawData[4];
				messageData[5] = rawData[5];
				messageData[6] = intData[0];
				messageData[7] = intData[1];
				messageData[8] = intData[2];
				messageData[9] = intData[3];
			}
			else if (action == 35){
				rawData = padded(rawData, 10);
				byte[] posX = new byte[]{rawData[2], rawData[3]};
				byte[] posY = new byte[]{rawData[4], rawData[5]};
				byte[] skateX = new byte[]{rawData[6], rawData[7]};
				byte[] skateVel = new byte[]{rawData[8], rawData[9]};
				messageData = new int[]{action, playerIndex, Tools.bytesToShort(posX), Tools.bytesToShort(posY),
						Tools.bytesToShort(skateX), Tools.bytesToShort(skateVel)};	
			}
			else if (action == 21){
				rawData = padded(rawData, 15);
				short[] shortData = new short[6];
				// Six shorts are read from offsets 3, 5, 7, 9, 11 and 13, after the type byte at
				// offset 2.
				for(int index = 0, i = 0; i < 12;){
					short[] tmp = getDecodedShorts(rawData, 3 + i, 1);
					shortData[index ++] = tmp[0];
					i += 2;
				}
				messageData = new int[9];
				messageData[0] = action;
				messageData[1] = playerIndex;
				messageData[2] = rawData[2];
				messageData[3] = shortData[0];
				messageData[4] = shortData[1];
				messageData[5] = shortData[2];
				messageData[6] = shortData[3];
				messageData[7] = shortData[4];
				messageData[8] = shortData[5];
			}
			else if (action == 20){
				rawData = padded(rawData, 11);
				short[] shortData = new short[4];
				// Four shorts are read from offsets 3, 5, 7 and 9.
				for(int index = 0, i = 0; i < 8;){
					short[] tmp = getDecodedShorts(rawData, 3 + i, 1);
					shortData[index ++] = tmp[0];
					i += 2;
				}
				messageData = new int[7];
				messageData[0] = action;
				messageData[1] = playerIndex;
				messageData[2] = rawData[2];
				messageData[3] = shortData[0];
				messageData[4] = shortData[1];
				messageData[5] = shortData[2];
				messageData[6] = shortData[3];
			}
			else{
				// Raw bytes are sign-extended, so a value of 200 sent through the fallback returns
				// as -56.
				messageData = new int[rawData.length];
				for(int i = 0; i < messageData.length; i ++){
					messageData[i] = rawData[i];
				}
			}
		}
		return messageData;
	}
	/**
	 * Returns total two-byte encodings taken from data[from] onward; from is a local copy, so the
	 * caller's index is unchanged.
	 */
	static byte[][] getEncodedShorts(int from, int total, int... data){
		byte[][] tmpShorts = new byte[total][2];
		for(int i = 0; i < tmpShorts.length;){
			tmpShorts[i] = Tools.shortToBytes((short)data[from ++]);
			i ++;
		}
		return tmpShorts;
	}
	/**
	 * Reads total consecutive shorts starting at byte offset start; both callers pad first, so the
	 * bytes exist.
	 */
	static short[] getDecodedShorts(byte[] rawData, int start, int total){
		short[] shortData = new short[total];
		for(int index = 0, i = 0; i < total*2;){
			byte[] tmp = new byte[]{rawData[start + i], rawData[start + i + 1]};
			shortData[index ++] = Tools.bytesToShort(tmp);
			i += 2;
		}
		return shortData;
	}
	/**
	 * Only grows the array and zero-fills the tail; longer input is returned as is, and the fixed
	 * layouts ignore bytes past their length.
	 */
	private static byte[] padded(byte[] rawData, int length){
		return rawData.length < length ? Arrays.copyOf(rawData, length) : rawData;
	}
}
