// Stand-in for the SIP engine the app links (not the real engine): the interface of SipService's binder.
package com.csipsimple.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ISipService {

	/** The calls in progress. */
	SipCallSession[] getCalls() throws RemoteException;

	/** The registration status of an account, null while it has none. */
	SipProfileState getSipProfileState(int accountId) throws RemoteException;

	/** Places a call to callee from the account; the call state is broadcast. */
	void makeCall(String callee, int accountId) throws RemoteException;

	/** Ends a call; an unknown call id is ignored. */
	void hangup(int callId, int status) throws RemoteException;

	/** Stops the service. */
	void forceStopService() throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {

		/** Returns the service behind a binder of this process, null for any other binder. */
		public static ISipService asInterface(IBinder obj) {
			// A binder from another process gives null in this stub, unlike an AIDL-generated
			// Stub, which wraps it in a proxy.
			if (obj instanceof ISipService) {
				return (ISipService) obj;
			}
			return null;
		}
	}
}
