// Stand-in for the SIP engine the app links (not the real engine): the engine's settings, kept in its own SharedPreferences file.
package com.csipsimple.api;

import android.content.Context;
import android.content.SharedPreferences;

public class SipConfigManager {

	/** Name of the SharedPreferences file the engine's settings are kept in. */
	public static final String PREFERENCES_NAME = "sip_config";

	public static final String LOG_LEVEL = "log_level";
	public static final String USE_3G_IN = "use_3g_in";
	public static final String USE_3G_OUT = "use_3g_out";
	public static final String USE_EDGE_IN = "use_edge_in";
	public static final String USE_EDGE_OUT = "use_edge_out";
	public static final String USE_OTHER_IN = "use_other_in";
	public static final String USE_OTHER_OUT = "use_other_out";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The settings key of a codec's priority for one band: codec is e.g. "PCMA/8000/1", type is
	 * "wb" or "nb".
	 */
	public static String getCodecKey(String codec, String type) {
		return "codec_" + codec.toLowerCase().replace('/', '_') + "_" + type;
	}

	public static void setPreferenceIntegerValue(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/** Returns the stored value, 0 when none is stored. */
	public static int getPreferenceIntegerValue(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getPreferenceBooleanValue(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static void setPreferenceStringValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static String getPreferenceStringValue(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}
}
