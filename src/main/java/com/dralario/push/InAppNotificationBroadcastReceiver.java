/*
 * Turns a pushed-message broadcast into an on-screen toast, and logs every arrival, including the
 * empty ones.
 */
package com.dralario.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dralario.util.MyLog;

/**
 * Shows a pushed message while the main screen is up. BrandMain registers it for the action
 * "<package>.PUSHIOPUSH"; the text comes in the intent's "message" extra and is shown as a long
 * toast. An intent without text shows nothing.
 */
public class InAppNotificationBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "InAppNotificationBroadcastReceiver";

	/**
	 * Name of the extra holding the pushed text.
	 */
	private static final String EXTRA_MESSAGE = "message";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		MyLog.d(TAG, "push received: " + message);
		// The null check comes before length(), so a missing extra never reaches it. An empty
		// string is skipped as well, so a blank toast is never shown.
		if (message != null && message.length() > 0) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
