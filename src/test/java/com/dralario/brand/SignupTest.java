/*
 * Exercises the sign-up dialog that Login opens. setUp starts the server, provisions through to
 * the Login screen and presses the sign-up button, keeping the latest dialog for every test. The
 * helpers type into the dialog's fields and pick spinner positions, idling the main looper so that
 * selection callbacks run. The tests check that a full sign-up reaches the main screen with the
 * account stored on the server, that each validation message appears in a fixed order, that a
 * taken name is refused, and that an expired session is renewed and the registration replayed. The
 * last test calls Login's session handler directly to check that the auth URL list wraps around.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.dralario.http.HttpRequest;
import com.dralario.test.Host;
import java.util.ArrayList;
import java.util.Arrays;
import operator.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login's sign-up dialog, and Login's own session renewal. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
	private ApiServer server;
	private Login login;
	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		login = Host.provision();
		login.findViewById(R.id.btnLaunchSignup).performClick();
		dialog = ShadowDialog.getLatestDialog();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	private void type(int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private void choose(int spinnerId, int position) {
		((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
		// Idling lets the selection callback posted to the main looper run before the next field
		// is touched.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills every field for the given user name, with a password that URL encoding changes, ticks
	 * the terms and presses Send.
	 */
	private void signUp(String user) {
		type(R.id.txtNewUsername, user);
		type(R.id.txtNewPassword, "Sol!9042");
		type(R.id.txtNewConfirmPassword, "Sol!9042");
		type(R.id.txtNewEmail, "alice@example.org");
		// These positions are the ones the server must record as the country and language asserted
		// in newAccountIsCreatedAndLogsIn.
		choose(R.id.spnNewCountry, 10);
		choose(R.id.spnNewLanguage, 1);
		((CheckBox) dialog.findViewById(R.id.chkTermsOfService)).setChecked(true);
		dialog.findViewById(R.id.btnSignupSend).performClick();
	}

	@Test
	public void newAccountIsCreatedAndLogsIn() {
		signUp("alice");
		BrandMain main = Host.awaitActivity(BrandMain.class);
		assertTrue(ShadowToast.showedToast("Your account has been created and may take up to a minute to become active."));
		// After sign-up the password is copied into Login's password field exactly as typed.
		assertEquals("Sol!9042", ((EditText) login.findViewById(R.id.edtPwd)).getText().toString());
		ApiServer.Account alice = server.accounts.get("alice");
		// The server received the password intact, so its URL encoding was decoded back to the
		// original.
		assertEquals("Sol!9042", alice.password);
		assertEquals("United Kingdom", alice.country);
		assertEquals("English", alice.language);
		assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(main).getString(Login.PREF_USERNAME, ""));
	}

	@Test
	public void eachMissingChoiceIsRefusedInTurn() {
		// Toast i pairs with fix i: pressing Send shows toast i, then fix i corrects only that
		// fault, so the next click fails at check i+1. The last fix is empty because the loop ends
		// after the terms message.
		String[] toasts = { "You must provide a username.", "You must provide a password.",
				"Your passwords do not match.", "You must provide an email address.", "You must select a country.",
				"You must select a language.", "You must agree to the terms of service." };
		Runnable[] fixes = { () -> type(R.id.txtNewUsername, "bob"), () -> type(R.id.txtNewPassword, "pw"),
				() -> type(R.id.txtNewConfirmPassword, "pw"), () -> type(R.id.txtNewEmail, "bob@example.org"),
				() -> choose(R.id.spnNewCountry, 2), () -> choose(R.id.spnNewLanguage, 3), () -> { } };
		// A mismatched confirmation and position 0 on both spinners are seeded so that the
		// confirmation, country and language checks each fail when their turn comes.
		type(R.id.txtNewConfirmPassword, "other");
		choose(R.id.spnNewCountry, 0);
		choose(R.id.spnNewLanguage, 0);
		for (int i = 0; i < toasts.length; i++) {
			dialog.findViewById(R.id.btnSignupSend).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			fixes[i].run();
		}
		// No registration request may reach the server while any check fails.
		assertTrue(server.requests.stream().noneMatch(r -> r.contains("/register_user")));
	}

	@Test
	public void takenUserNameShowsError() {
		signUp("demo");
		// The name "demo" already exists on the server, so registration is refused with error
		// 4444.
		FundsTest.awaitAlert("Error (4444) : New Account Request unsuccessful");
	}

	@Test
	public void expiredSessionIsRenewedAndSignUpReplayed() {
		server.expireSessions();
		signUp("carol");
		Host.awaitActivity(BrandMain.class);
		assertTrue(server.accounts.containsKey("carol"));
		// Two register_user requests: the one refused for the expired session and its replay after
		// renewal.
		assertEquals(2, server.requests.stream().filter(r -> r.startsWith("GET /register_user?")).count());
	}

	@Test
	public void failedSessionRequestOnLastAuthUrlWrapsToFirst() {
		String base = "http://127.0.0.1:" + server.getPort();
		// Two auth URLs, with the request index set to 1, the last entry.
		BrandMain.arAuthList = new ArrayList<String>(Arrays.asList(base + "/auth", base + "/auth2"));
		BrandMain.arSessionRequestNo = 1;
		// Gives Login a request object bound to it before the handler runs.
		login.req = new HttpRequest(login);
		int sent = server.requests.size();
		// Simulates an IO failure reply: the retry must go to index 0, the first URL, and the
		// stored index must wrap to 0.
		login.handleSessionResponse("error IO Exception");
		// The failure message shows the request line that was actually sent.
		assertTrue(server.requests.get(sent), server.requests.get(sent).startsWith("GET /auth?"));
		assertEquals(0, BrandMain.arSessionRequestNo);
	}
}
