/*
 * Packs game messages given as int arrays into bytes and unpacks them again. Element 0 is the
 * action code. Actions 40 and 47 carry a byte index followed by two 16-bit shorts or one, and
 * every other action travels as one byte per value.
 */
package com.fenlavex.utils.multiplayer;

import com.fenlavex.utils.Tools;

import java.util.Arrays;

public class BomberEncoding{
	public BomberEncoding(){
		
	}
	static byte[] msgBuf1 = new byte[1];
	static byte[] msgBuf4 = new byte[4];
	static byte[] msgBuf5 = new byte[5];
	static byte[] msgBuf6 = new byte[6];
	static byte[] msgBuf3 = new byte[3];
	static byte[] msgBuf7 = new byte[7];

	static byte[] msgBuf9 = new byte[9];
	static byte[] msgBuf10 = new byte[10];
	static byte[] msgBuf14 = new byte[14];

	static byte[] msgBuf;

	static byte[] intBuf = new byte[4];
	/**
	 * For 40 and 47 the result is a shared static buffer, so its bytes must be sent or copied
	 * before the next call. For example, (47, 3, 500) fills four bytes: 47, 3 and the two bytes of
	 * 500.
	 */
	public static byte[] encodeMessage(int... data){
		int action = data[0];
		byte[] buf;
		if (action == 40){
			buf = msgBuf6;
			buf[0] = (byte)action;
			buf[1] = (byte)data[1];	
			byte[] tmpShort = Tools.shortToBytes((short)data[2]);
			buf[2] = tmpShort[0]; 
			buf[3] = tmpShort[1]; 
			tmpShort = Tools.shortToBytes((short)data[3]);
			buf[4] = tmpShort[0]; 
			buf[5] = tmpShort[1]; 
		}
		else if (action == 47){
			buf = msgBuf4;
			buf[0] = (byte)action;
			buf[1] = (byte)data[1];	
			byte[] tmpShort = Tools.shortToBytes((short)data[2]);
			buf[2] = tmpShort[0]; 
			buf[3] = tmpShort[1]; 
		}
		else{
			// Each value keeps only its low byte, so 200 comes back as -56.
			buf = new byte[data.length];
			for(int i = 0; i < data.length; i ++){
				buf[i] = (byte)data[i];
			}
			return buf;
		}
		return buf;
	}
	public static int[] decodeMessage(byte[] rawData){
		if (rawData.length == 0) return new int[0];
		int action = rawData[0];
		int[] messageData;
		if (action == 40){
			// Short messages are zero-padded, so missing fields decode as 0 instead of throwing.
			rawData = padded(rawData, 6);
			int index = rawData[1];
			byte[] posX = new byte[]{rawData[2], rawData[3]};
			byte[] posY = new byte[]{rawData[4], rawData[5]};
			messageData = new int[]{action, index, Tools.bytesToShort(posX), Tools.bytesToShort(posY)};
		}
		else if (action == 47){
			rawData = padded(rawData, 4);
			int index = rawData[1];
			byte[] speed = new byte[]{rawData[2], rawData[3]};
			messageData = new int[]{action, index, Tools.bytesToShort(speed)};
		}
		else{
			messageData = new int[rawData.length];
			for(int i = 0; i < messageData.length; i ++){
				messageData[i] = rawData[i];
			}
		}
		return messageData;
	}
	/**
	 * Arrays.copyOf fills the new tail with zeros; arrays that are already long enough are
	 * returned as they are.
	 */
	private static byte[] padded(byte[] rawData, int length){
		return rawData.length < length ? Arrays.copyOf(rawData, length) : rawData;
	}
}
