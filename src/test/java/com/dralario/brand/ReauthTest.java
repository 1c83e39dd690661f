/*
 * Drives the app through Host against a local ApiServer to check session renewal; each test starts
 * the server before it and stops it after. Request lines logged by the server are counted by
 * prefix to prove which calls were sent once and which were replayed. Sessions are expired either
 * before login, or at the first provision request through an interceptor added to the client from
 * HttpRequest.getNewHttpClient(), which exercises the splash screen's own renewal path. The last
 * test ages the stored provision time so that logging in requests provision again.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import com.dralario.http.HttpRequest;
import com.dralario.test.Host;
import com.dralario.util.APIBean;
import operator.ApiServer;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;

/** A digest challenge for an expired session renews nonce and session and replays the request. */
@RunWith(RobolectricTestRunner.class)
public class ReauthTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/**
	 * Matching by prefix such as "GET /provision?" counts each call however its query string
	 * differs.
	 */
	private long count(String prefix) {
		return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	@Test
	public void expiredSessionIsRenewedAndBalanceShown() {
		Login login = Host.provision();
		server.expireSessions();
		Host.enterLogin(login, "demo", "1234");
		BrandMain main = Host.awaitActivity(BrandMain.class);
		TextView balance = main.findViewById(R.id.txtBalance);
		Host.idleUntil("balance", () -> balance.getText().toString().equals("10.00"));
		// Two account_info requests: the first is refused for the expired session and the second
		// is the replay after renewal.
		assertEquals(2, count("GET /api/account_info?"));
		assertEquals(1, count("GET /provision?"));
	}

	/** Starts up while the server expires the sessions just before its first provision request. */
	private void provisionWithSessionExpiring() {
		// A one-element array lets the lambda change the flag, so sessions expire only on the
		// first provision request and the replay can succeed.
		boolean[] expired = { false };
		HttpRequestInterceptor expireOnProvision = (request, context) -> {
			if (!expired[0] && request.getRequestLine().getUri().contains("/provision?")) {
				expired[0] = true;
				server.expireSessions();
			}
		};
		DefaultHttpClient client = HttpRequest.getNewHttpClient();
		client.addRequestInterceptor(expireOnProvision);
		try {
			Host.provision();
		} finally {
			// Removed in finally so that a failing provision does not leave the interceptor
			// expiring sessions afterwards.
			client.removeRequestInterceptorByClass(expireOnProvision.getClass());
		}
	}

	@Test
	public void splashRenewsSessionAndReplaysProvision() {
		provisionWithSessionExpiring();
		// Two auth requests: the first opens the session and the second renews it after the
		// provision request was refused.
		assertEquals(2, count("GET /auth?username=demobrand&nonce="));
		assertEquals("http://127.0.0.1:" + server.getPort() + "/balance", APIBean.getInstance().getBalanceUrls().get(0));
	}

	@Test
	public void splashRenewingSessionProvisionsOnceAndOpensOneLogin() {
		provisionWithSessionExpiring();
		// Idles for a fixed 300 ms so that any late duplicate replies have arrived before the
		// requests and activities are counted.
		long end = System.currentTimeMillis() + 300;
		Host.idleUntil("replies", () -> System.currentTimeMillis() > end);
		assertEquals(2, count("GET /provision?"));
		// Host.provision already consumed the one Login intent, so no further started activity
		// means no second Login was opened.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void provisionIsRequestedAgainOnceRefreshIntervalHasPassed() {
		Login login = Host.provision();
		// The stored time is in seconds and set 3601 seconds in the past, one second more than an
		// hour.
		APIBean.getInstance().setLast_provision("" + (System.currentTimeMillis() / 1000 - 3601));
		Host.enterLogin(login, "demo", "1234");
		Host.awaitActivity(BrandMain.class);
		// The push record request comes after login, so waiting for it ensures the login-time
		// provision has been sent before counting.
		Host.idleUntil("push record", () -> count("GET /api/push/registry_record?") == 1);
		assertEquals(2, count("GET /provision?"));
	}
}
