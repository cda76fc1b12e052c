// Plain stand-in for Google Play Games services: no Play Games service exists here; tests play its side.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {

	public final String invitationId;
	public final int variant;
	public final Participant inviter;

	public Invitation(String invitationId, int variant, Participant inviter) {
		this.invitationId = invitationId;
		this.variant = variant;
		this.inviter = inviter;
	}

	public String getInvitationId() {
		return invitationId;
	}

	public int getVariant() {
		return variant;
	}

	public Participant getInviter() {
		return inviter;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the id and variant, dropping the inviter that the real parcel keeps.
		dest.writeString(invitationId);
		dest.writeInt(variant);
	}
}
