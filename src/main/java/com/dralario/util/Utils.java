/*
 * Groups stateless static helpers. Only writeLog touches outside state, the shared log file, and
 * it is synchronized so that lines written from different threads are appended whole and one after
 * another. A single SecureRandom serves every nonce request.
 */
package com.dralario.util;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the debug log file, request nonces and the text shown for numbers and durations.
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Characters a client nonce is made of.
	 */
	private static final String RANDOM_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Appends one line, prefixed with the date and time, to the debug log: "1LegCallLog.txt" in
	 * the external storage directory, the file that Splash rotates to "1LegCallLog_old.txt"
	 * and that the log upload reads back. The file is created when missing. A write failure is
	 * logged and otherwise ignored, so logging never stops the caller.
	 */
	public static synchronized void writeLog(String text) {
		String path = Environment.getExternalStorageDirectory().getPath() + "/1LegCall" + "Log.txt";
		// Locale.US gives every stamp the same fixed shape, with two-digit fields and a 24-hour
		// clock, whatever the device language is.
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			// The true flag opens the file in append mode, so earlier lines are kept.
			writer = new FileWriter(path, true);
			writer.write(stamp + " " + text + "\n");
		} catch (IOException e) {
			MyLog.e(TAG, "writeLog: " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					// Closing in finally releases the file even when the write failed. A failure
					// to close is swallowed because there is nothing more to do with it.
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns a random string of the given length made of letters and digits, used as the client
	 * nonce of digest requests.
	 */
	public static String createRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is chosen with equal chance from the 62 letters and digits. A length
			// of 0 gives "", and a negative length makes the StringBuilder constructor throw.
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Pads text on the left with zeros up to width characters: leftPad(8, "1a") gives
	 * "0000001a". Text already that long or longer is returned as it is.
	 */
	public static String leftPad(int width, String text) {
		StringBuilder sb = new StringBuilder();
		// The loop starts at the text's own length, so it runs width minus length times, and not
		// at all when the text is already wide enough. A null text throws.
		for (int i = text.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(text);
		return sb.toString();
	}

	/**
	 * Spells out a number of seconds as hours, minutes and seconds, leaving out the parts that
	 * are zero: 3725 gives "1 hour, 2 minutes, 5 seconds", 60 gives "1 minute" and 0 gives
	 * "0 seconds".
	 */
	public static String formatIntoVerboseHMS(int secs) {
		// Worked through for 3725 seconds: hours are 3725/3600 = 1, minutes are (3725 % 3600)/60 =
		// 125/60 = 2, and seconds are 3725 % 60 = 5.
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = secs % 60;

		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append(hours == 1 ? " hour" : " hours");
		}
		if (minutes > 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(minutes).append(minutes == 1 ? " minute" : " minutes");
		}
		// The empty check writes the seconds part whenever nothing came before it, even when it is
		// zero. For 120, the minutes part was already written, so the zero seconds are left out
		// and the result is "2 minutes".
		if (seconds > 0 || sb.length() == 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(seconds).append(seconds == 1 ? " second" : " seconds");
		}
		return sb.toString();
	}

	/**
	 * Keeps only the characters that can be dialled. Digits are always kept; with keepSymbols
	 * '+', '*' and '#' are kept too. Spaces, dashes, brackets and the like are dropped:
	 * filterNumber("+1 (555) 010-2030", true) gives "+15550102030". A null number gives null.
	 */
	public static String filterNumber(String number, boolean keepSymbols) {
		if (number == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// Only the ASCII digits 0 to 9 pass this test; digits from other scripts are dropped.
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (keepSymbols && (c == '+' || c == '*' || c == '#')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
