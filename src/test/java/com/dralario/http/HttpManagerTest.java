/*
 * Stores a digest challenge, session id and mode in the default preferences, asks HttpManager for
 * signed URLs of several request types, and parses them back with Uri. expectedResponse recomputes
 * an RFC 2617 qop=auth digest from each URL's own nc, cnonce and path, so the test checks both the
 * response and the values HttpManager placed beside it. The static BrandMain.nc counter is
 * advanced once for each URL built.
 */
package com.dralario.http;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import com.dralario.brand.BrandMain;
import com.dralario.test.Host;
import java.math.BigInteger;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed URLs HttpManager builds from the stored digest challenge and session. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	private static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger drops leading zeros, so the hex is left-padded to 32 digits.
		return String.format("%032x", new BigInteger(1, d));
	}

	/** The digest response for the built-in credentials and the URL's own nc and cnonce. */
	private static String expectedResponse(Uri u) throws Exception {
		// HA1 is md5(user:realm:password) and HA2 is md5("GET":path); the response is
		// md5(HA1:nonce:nc:cnonce:"auth":HA2).
		return md5(md5("samplevoip:operator:DIGEST_PASSWORD") + ":n0nce:" + u.getQueryParameter("nc") + ":"
				+ u.getQueryParameter("cnonce") + ":auth:" + md5("GET:" + u.getPath()));
	}

	@Test
	public void signedUrlsCarryStoredSessionAndDigestResponse() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("nonce", "n0nce")
				.putString("realm", "operator").putString("qop", "auth").putString("session_id", "S1")
				.putString("mode", "2").commit();
		HttpManager manager = HttpManager.getInstance(Host.app());
		// Set to 0x19 so the first URL carries 0x1a as eight hex digits, "0000001a", and the next
		// carries "0000001b".
		BrandMain.nc = 0x19;

		Uri balance = Uri.parse(manager.createFormattedURL("http://127.0.0.1:9/api/balance", "balance"));
		assertEquals("0000001a", balance.getQueryParameter("nc"));
		assertEquals(expectedResponse(balance), balance.getQueryParameter("response"));
		assertEquals("S1", balance.getQueryParameter("session_id"));
		assertEquals("ACCOUNT_NUMBER", balance.getQueryParameter("account"));

		Uri session = Uri.parse(manager.createFormattedURL("http://127.0.0.1:9/auth", "session"));
		assertEquals("0000001b", session.getQueryParameter("nc"));
		assertEquals(expectedResponse(session), session.getQueryParameter("response"));
		assertEquals("samplevoip", session.getQueryParameter("username"));
		assertEquals("n0nce", session.getQueryParameter("nonce"));

		Uri provision = Uri.parse(manager.createFormattedURL("http://127.0.0.1:9/provision", "provision"));
		assertEquals(expectedResponse(provision), provision.getQueryParameter("response"));
		assertEquals("S1", provision.getQueryParameter("session_id"));
		assertEquals(BrandMain.APP_VERSION, provision.getQueryParameter("version"));
		assertEquals(Build.VERSION.RELEASE, provision.getQueryParameter("os_version"));
		assertEquals("2", provision.getQueryParameter("mode"));

		// A type with no URL format yields an empty string.
		assertEquals("", manager.createFormattedURL("http://127.0.0.1:9/x", "recharge"));
	}
}
