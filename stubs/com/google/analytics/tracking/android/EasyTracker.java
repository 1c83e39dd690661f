// Stand-in for the analytics library's EasyTracker the app links (not the real library): every call is a no-op.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
	}

	public static class Tracker {

		public void setCampaign(String campaign) {
		}

		public void setReferrer(String referrer) {
		}
	}
}
