// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {

	public final byte[] data;

	public RealTimeMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getMessageData() {
		return data;
	}
}
