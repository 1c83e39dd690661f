/*
 * Routes every app log call through one class that has the six level methods of android.util.Log.
 * Each call maps one-to-one onto its Log counterpart, with no filtering or formatting added.
 */
package com.dralario.util;

import android.util.Log;

/**
 * The app's logging calls, passed on to android.util.Log with the same tag and message.
 */
public class MyLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Logs the message followed by the throwable's stack trace.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
