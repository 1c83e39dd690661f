// Stand-in for the SIP engine the app links (not the real engine): the registration status of one account.
package com.csipsimple.api;

import android.database.Cursor;

public class SipProfileState {

	// Columns of an account status row
	public static final String ACCOUNT_ID = "account_id";
	public static final String STATUS_CODE = "status_code";
	public static final String STATUS_TEXT = "status_text";

	private long accountId = SipProfile.INVALID_ID;
	private int statusCode;
	private String statusText = "";

	/** Reads the status from the current row of a cursor over the account status URI. */
	public SipProfileState(Cursor c) {
		int index = c.getColumnIndex(ACCOUNT_ID);
		if (index != -1) {
			accountId = c.getLong(index);
		}
		index = c.getColumnIndex(STATUS_CODE);
		if (index != -1) {
			statusCode = c.getInt(index);
		}
		index = c.getColumnIndex(STATUS_TEXT);
		if (index != -1 && !c.isNull(index)) {
			statusText = c.getString(index);
		}
	}

	public long getAccountId() {
		return accountId;
	}

	/** The SIP status code of the last registration, e.g. SipCallSession.StatusCode.OK. */
	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}
}
