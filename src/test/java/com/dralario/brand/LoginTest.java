/*
 * Tests the login screen against the fake server. A valid demo login opens the main screen and
 * creates a SIP profile. Blank fields and a wrong password are refused. A saved login signs in
 * again on the next start. Each test starts the server and calls Host.provision to get the Login
 * screen, then stops the server afterwards.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.TextView;
import com.csipsimple.api.SipProfile;
import com.dralario.test.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Login login;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		login = Host.provision();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	@Test
	public void demoAccountRegistersAndOpensMainScreen() {
		Host.enterLogin(login, "demo", "1234");
		BrandMain main = Host.awaitActivity(BrandMain.class);
		// The main screen's intent carries the number of API calls the login needed and the id of
		// the registered account. The id is then used to look up the SIP profile through the
		// content resolver.
		assertEquals(1, main.getIntent().getIntExtra(Login.LOGIN_API_CALLS_NEEDED, 0));
		long accountId = main.getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1);
		ContentResolver cr = Host.app().getContentResolver();
		// try-with-resources closes the cursor even when an assertion inside the block fails.
		try (Cursor c = cr.query(SipProfile.ACCOUNT_URI, null, SipProfile.FIELD_ID + "=" + accountId, null, null)) {
			assertTrue(c.moveToFirst());
			String serverAddress = "127.0.0.1:" + Host.server.getPort();
			// Both the registration URI and the account id are built from the fake server's local
			// address and port.
			assertEquals("sip:" + serverAddress, c.getString(c.getColumnIndex(SipProfile.FIELD_REG_URI)));
			assertEquals("<sip:demo@" + serverAddress + ">", c.getString(c.getColumnIndex(SipProfile.FIELD_ACC_ID)));
		}
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyFieldsAreRefused() {
		// A user name of a single space is refused as empty, so the name is checked after
		// trimming.
		Host.enterLogin(login, " ", "1234");
		assertEquals("Please enter user name.", ShadowToast.getTextOfLatestToast());
		Host.enterLogin(login, "demo", "");
		assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordShowsInvalidLogin() {
		Host.enterLogin(login, "demo", "9999");
		TextView label = login.findViewById(R.id.txtLabel);
		// The reply arrives asynchronously, so the test first waits for the code to appear and
		// then compares the full label.
		Host.idleUntil("login failure", () -> label.getText().toString().contains("4003"));
		assertEquals("Login Failed: Invalid username or password (4003)", label.getText().toString());
	}

	@Test
	public void savedLoginLogsInOnStart() throws Exception {
		Host.enterLogin(login, "demo", "1234");
		Host.awaitActivity(BrandMain.class);
		// The server is restarted and the app provisioned again; the saved credentials must reach
		// BrandMain without any typing.
		Host.stopServer();
		Host.startServer();
		Host.provision();
		BrandMain main = Host.awaitActivity(BrandMain.class);
		// The account id defaults to -1 when the extra is missing, so a value of 0 or more shows
		// that one was passed.
		assertTrue(main.getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1) >= 0);
	}
}
