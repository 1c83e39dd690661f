// Stand-in for the SIP engine the app links (not the real engine): the state of one call, as broadcast under "call_info".
package com.csipsimple.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SipCallSession implements Parcelable {

	/** SIP status codes. */
	public static final class StatusCode {
		public static final int OK = 200;
		public static final int UNAUTHORIZED = 401;
		public static final int REQUEST_TIMEOUT = 408;
	}

	/** States of a call. */
	public static final class InvState {
		public static final int CONFIRMED = 1;
		public static final int DISCONNECTED = 2;
	}

	private final int callId;
	private final int accId;
	private final String remoteContact;
	private final long connectStart;
	private final int callState;

	/**
	 * A call to remoteContact placed from account accId. connectStart is the
	 * SystemClock.elapsedRealtime() at which it was connected.
	 */
	public SipCallSession(int callId, int accId, String remoteContact, long connectStart, int callState) {
		this.callId = callId;
		this.accId = accId;
		this.remoteContact = remoteContact;
		this.connectStart = connectStart;
		this.callState = callState;
	}

	public int getCallId() {
		return callId;
	}

	public int getAccId() {
		return accId;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public long getConnectStart() {
		return connectStart;
	}

	public int getCallState() {
		return callState;
	}

	public boolean isActive() {
		return callState == InvState.CONFIRMED;
	}

	public boolean isAfterEnded() {
		return callState == InvState.DISCONNECTED;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(accId);
		dest.writeString(remoteContact);
		dest.writeLong(connectStart);
		dest.writeInt(callState);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in.readInt(), in.readInt(), in.readString(), in.readLong(), in.readInt());
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
