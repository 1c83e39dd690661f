/*
 * Keeps the push registration data in static fields. register fills them from the private "push"
 * preferences file and the package name, and the getters hand them out afterwards. setCatergory
 * changes the category in memory and on disk together. Only the two writers are synchronized on
 * the class, so a category change and a load never interleave.
 */
package com.dralario.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralario.util.MyLog;

import java.util.UUID;

/**
 * The app's own push registration data: a device UUID, the API key and the push category. The
 * push registry requests send the UUID and key to the operator's server, which then addresses
 * pushed messages to this device. The UUID is made once and kept in the "push" preferences file,
 * apart from the default preferences that logout clears, so it stays the same for the install.
 */
public class Push {

	private static final String TAG = "Push";
	private static final String PREFS_NAME = "push";
	private static final String PREF_UUID = "uuid";
	private static final String PREF_CATEGORY = "category";

	private static String uuid;
	private static String apiKey;
	private static String category;

	/**
	 * Loads the device UUID, making and storing a new one on the first run, and takes the
	 * application's package name as the API key. Called once at start-up, before the push
	 * registry requests read getUUID and getApiKey.
	 */
	public static synchronized void register(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		uuid = prefs.getString(PREF_UUID, null);
		// A new UUID is made only when no entry is stored. After the first run commits one, every
		// later register reads the same 36-character string back.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes before it returns, unlike apply, so the UUID is on disk by the time
			// register finishes. Its boolean result is not checked.
			prefs.edit().putString(PREF_UUID, uuid).commit();
		}
		// The category is read back so that a value stored by an earlier setCatergory is still
		// there after a restart. It stays null if none was ever stored.
		category = prefs.getString(PREF_CATEGORY, null);
		apiKey = context.getPackageName();
		MyLog.d(TAG, "registered, uuid " + uuid);
	}

	/**
	 * The device UUID; null until register has run.
	 */
	public static String getUUID() {
		return uuid;
	}

	/**
	 * The API key, the application's package name; null until register has run.
	 */
	public static String getApiKey() {
		return apiKey;
	}

	/**
	 * Puts this device in the given push category, for example "reseller_42", and stores it.
	 */
	public static synchronized void setCatergory(Context context, String newCategory) {
		category = newCategory;
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREF_CATEGORY, category).commit();
		MyLog.d(TAG, "category " + category);
	}
}
