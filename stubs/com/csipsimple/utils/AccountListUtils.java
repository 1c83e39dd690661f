// Stand-in for the SIP engine the app links (not the real engine): how an account's registration status is shown.
package com.csipsimple.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;

public class AccountListUtils {

	public static final class AccountStatusDisplay {
		public String statusLabel;
	}

	/**
	 * The status label of an account: "Registered" once its registration succeeded, "Not
	 * registered" while it has no status, and "Registration failed: CODE TEXT" after a failure.
	 */
	public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
		AccountStatusDisplay display = new AccountStatusDisplay();
		display.statusLabel = "Not registered";
		Cursor c = context.getContentResolver().query(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId), null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					SipProfileState state = new SipProfileState(c);
					if (state.getStatusCode() == SipCallSession.StatusCode.OK) {
						display.statusLabel = "Registered";
					} else {
						display.statusLabel = "Registration failed: " + state.getStatusCode() + " " + state.getStatusText();
					}
				}
			} finally {
				c.close();
			}
		}
		return display;
	}
}
