/*
 * Covers the More tab and its Settings page. This includes the My Plan dialog, the caller ID
 * register, activate and disable flow, and SMS rate checks and sending. It also covers failover
 * across URL lists, About and FAQ pages, logout, and the back key. setUp clears BrandMain's static
 * caller ID state before a settled main screen is built. Otherwise state cached by an earlier test
 * would skip the server query. Many requests show a progress dialog, and awaitProgressClosed waits
 * for it to go away before any result is checked. The server is stopped after every test.
 */
package com.dralario.brand;

import static com.dralario.brand.FundsTest.awaitAlert;
import static com.dralario.brand.FundsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.dralario.test.Host;
import com.dralario.util.APIBean;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import operator.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private BrandMain main;
	private ApiServer.Account demo;

	@Before
	public void setUp() throws Exception {
		BrandMain.strCallerId = "";
		// A null activated or requested flag makes the caller ID dialog ask the server instead of
		// trusting a cached answer.
		BrandMain.bCallerIdActivated = null;
		BrandMain.bCallerIdRequested = null;
		main = Host.settledMain();
		demo = Host.server.accounts.get("demo");
		main.getTabWidget().getChildAt(BrandMain.MORE_TAB).performClick();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** Waits until the app has handled the reply its progress dialog waits for. */
	private static void awaitProgressClosed() {
		Host.idleUntil("progress closed", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Done when the latest alert is not a ProgressDialog, or when it is one that is no
			// longer showing.
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}

	private static void type(Dialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	@Test
	public void myPlanShowsActivePackages() {
		demo.packages.get(1).description = "100 minutes to friends & family";
		main.findViewById(R.id.btnMyPlan).performClick();
		Dialog plan = ShadowDialog.getLatestDialog();
		Host.idleUntil("My Plan", plan::isShowing);
		// Each package is formatted as a ">> name: description" line followed by Cost, Expires,
		// DID or Destinations, Total Minutes and Used Minutes. The ampersand in the description
		// must appear as written.
		assertEquals(">> Basic: Unlimited USA/Canada\nCost: 5.00\nExpires: 2030-12-31\nDID: 15551230001\n"
				+ "Total Minutes: 1000\nUsed Minutes: 120\n", ((TextView) plan.findViewById(R.id.txtPlan1)).getText().toString());
		assertEquals(">> World 100: 100 minutes to friends & family\nCost: 9.99\nExpires: 2030-06-30\n"
				+ "Destinations: 442071234567\nTotal Minutes: 100\nUsed Minutes: 12\n",
				((TextView) plan.findViewById(R.id.txtPlan2)).getText().toString());
	}

	@Test
	public void myPlanServerDownShowsError() {
		Host.server.stop();
		main.findViewById(R.id.btnMyPlan).performClick();
		AlertDialog error = awaitAlert("Error (4444) : My Plan request was unsuccessful");
		// The main looper is idled for 300 ms of wall time so any late dialog would have time to
		// appear. The error alert must still be the latest dialog.
		long end = System.currentTimeMillis() + 300;
		Host.idleUntil("late dialogs", () -> System.currentTimeMillis() > end);
		assertSame(error, ShadowDialog.getLatestDialog());
	}

	/**
	 * The Caller ID button is on the Settings page. Opening the dialog starts a state request
	 * behind a progress dialog.
	 */
	private Dialog openCallerId() {
		main.findViewById(R.id.btnSetting).performClick();
		main.findViewById(R.id.btnCallerId).performClick();
		Dialog cid = ShadowDialog.getLatestDialog();
		awaitProgressClosed();
		return cid;
	}

	private static String label(Dialog cid) {
		return ((TextView) cid.findViewById(R.id.lblCIDtext)).getText().toString();
	}

	@Test
	public void callerIdRegistersActivatesAndDisables() {
		Dialog cid = openCallerId();
		// An account with no caller ID shows "not set.".
		assertEquals("not set.", label(cid));
		type(cid, R.id.txtCallerId, "+15551112222");
		cid.findViewById(R.id.btnCIDMobileSubmit).performClick();
		awaitProgressClosed();
		assertEquals("+15551112222", demo.callerId);
		// The server keeps the code it last issued, and that code is typed into the validation
		// field.
		type(cid, R.id.txtCIDValidationCode, Host.server.lastCidCode);
		cid.findViewById(R.id.btnCIDCodeSubmit).performClick();
		awaitProgressClosed();
		assertFalse(demo.cidActivated.isEmpty());
		assertEquals("+15551112222", label(cid));
		assertEquals(View.VISIBLE, cid.findViewById(R.id.btnCIDDisable).getVisibility());
		cid.findViewById(R.id.btnCIDDisable).performClick();
		awaitProgressClosed();
		// Disabling clears the server's activation but keeps the number, so the label changes to
		// "pending activation.".
		assertEquals("", demo.cidActivated);
		assertEquals("pending activation.", label(cid));
	}

	@Test
	public void callerIdRequestsStartAgainAtTheFirstUrl() {
		String down = "http://127.0.0.1:" + Host.server.getPort() + "/down";
		List<String> get = APIBean.getInstance().getCallerIdGetUrls();
		List<String> register = APIBean.getInstance().getCallerIdRegisterUrls();
		// The unreachable URL goes first in both the get and register lists, so the first submit
		// must fail over.
		get.add(0, down);
		register.add(0, down);
		Dialog cid = openCallerId();
		type(cid, R.id.txtCallerId, "15551112222");
		cid.findViewById(R.id.btnCIDMobileSubmit).performClick();
		awaitProgressClosed();
		// After the swap, the real server is first and the unreachable URL second. A client that
		// resumed at the index that last worked would begin at the unreachable one.
		Collections.swap(get, 0, 1);
		Collections.swap(register, 0, 1);
		type(cid, R.id.txtCallerId, "15553334444");
		cid.findViewById(R.id.btnCIDMobileSubmit).performClick();
		awaitProgressClosed();
		assertEquals("15553334444", demo.callerId);
		// Clearing the cached flag makes the reopened dialog query the server again. It shows
		// "pending activation." because the new number was never activated.
		BrandMain.bCallerIdActivated = null;
		main.findViewById(R.id.btnCallerId).performClick();
		cid = ShadowDialog.getLatestDialog();
		awaitProgressClosed();
		assertEquals("pending activation.", label(cid));
	}

	@Test
	public void callerIdDialogShowsServerState() {
		demo.callerId = "15557654321";
		demo.cidRequested = "2024-01-01 10:00:00";
		demo.cidActivated = "2024-01-02 10:00:00";
		Dialog cid = openCallerId();
		// The Account and Ticket buttons are hidden on the Settings page.
		assertEquals(View.GONE, main.findViewById(R.id.btnAccount).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnTicket).getVisibility());
		assertEquals("15557654321", label(cid));
		// An activated number hides the input field. After the server-side deactivation, the field
		// comes back filled with the registered number.
		assertEquals(View.GONE, cid.findViewById(R.id.txtCallerId).getVisibility());
		// A new start asks the server again.
		demo.cidActivated = "";
		BrandMain.bCallerIdActivated = null;
		main.findViewById(R.id.btnCallerId).performClick();
		cid = ShadowDialog.getLatestDialog();
		awaitProgressClosed();
		assertEquals("pending activation.", label(cid));
		assertEquals("15557654321", ((TextView) cid.findViewById(R.id.txtCallerId)).getText().toString());
	}

	@Test
	public void callerIdDisableAnsweredWithNoContentSucceeds() {
		demo.callerId = "15557654321";
		demo.cidRequested = "2024-01-01 10:00:00";
		demo.cidActivated = "2024-01-02 10:00:00";
		// The deactivate path answers with no content, and that must still count as a successful
		// disable.
		Host.server.noContentPath = "/cid_deactivate";
		Dialog cid = openCallerId();
		cid.findViewById(R.id.btnCIDDisable).performClick();
		awaitProgressClosed();
		assertEquals("", demo.cidActivated);
		assertEquals("pending activation.", label(cid));
	}

	@Test
	public void callerIdRefusesEmptyFieldsAndWrongCode() {
		Dialog cid = openCallerId();
		// Empty fields are refused with toasts before any request is made. The wrong code "0000"
		// does reach the server, fails, and leaves the activation empty.
		cid.findViewById(R.id.btnCIDMobileSubmit).performClick();
		assertEquals("You must provide a phone number before submitting.", ShadowToast.getTextOfLatestToast());
		cid.findViewById(R.id.btnCIDCodeSubmit).performClick();
		assertEquals("You must provide a code before activating.", ShadowToast.getTextOfLatestToast());
		type(cid, R.id.txtCIDValidationCode, "0000");
		cid.findViewById(R.id.btnCIDCodeSubmit).performClick();
		awaitAlert("Error (4444) : Register Caller ID was unsuccessful");
		assertEquals("", demo.cidActivated);
	}

	private Dialog composeSms(String number, String message) {
		main.findViewById(R.id.btnSMS).performClick();
		Dialog sms = ShadowDialog.getLatestDialog();
		type(sms, R.id.edtTo, number);
		type(sms, R.id.edtMsg, message);
		sms.findViewById(R.id.btnSmsSend).performClick();
		return sms;
	}

	@Test
	public void smsShowsRateSendsAndRefreshesBalance() {
		Dialog sms = composeSms("+442071234567", "Hello there");
		// The server quotes 0.1 per message. Confirming sends the message, and the balance refresh
		// takes 10.00 down to 9.90.
		awaitAlert("This message will cost $0.1 to send. Would you like to continue?")
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("balance", () -> "9.90".equals(text(main, R.id.txtBalance)));
		assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
		assertFalse(sms.isShowing());
		ApiServer.Sms sent = Host.server.sms.get(0);
		// The server records the destination and the message exactly as they were typed.
		assertEquals("+442071234567 Hello there", sent.destination + " " + sent.message);
	}

	@Test
	public void smsRateReplyThatCannotBeReadShowsError() throws Exception {
		// A separate HttpServer on an ephemeral port answers every request with 502. Only the
		// first SMS rate URL points at it, so the rate reply cannot be read. The finally block
		// stops this server even when the wait fails.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", exchange -> {
			byte[] body = "Bad Gateway".getBytes("UTF-8");
			exchange.sendResponseHeaders(502, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		gateway.start();
		APIBean.getInstance().getSmsRateUrls().set(0, "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms_rate");
		try {
			composeSms("15551234567", "Hello");
			awaitAlert("Error (4444) : Sms Rate unsuccessful");
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void balanceRefreshAfterFailoverStartsAgainAtTheFirstUrl() {
		List<String> urls = APIBean.getInstance().getBalanceUrls();
		urls.add(0, "http://127.0.0.1:" + Host.server.getPort() + "/down");
		for (String balance : new String[] { "9.90", "9.80" }) {
			// Resetting clears the previous round's alert, so awaitAlert cannot match a stale
			// dialog.
			ShadowAlertDialog.reset();
			composeSms("15551234567", "Hello");
			awaitAlert("This message will cost $0.1 to send. Would you like to continue?")
					.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idleUntil("balance " + balance, () -> balance.equals(text(main, R.id.txtBalance)));
			// Each round costs 0.1, taking the balance from 10.00 to 9.90 and then to 9.80. The
			// swap between rounds makes the second refresh begin with the real server first.
			Collections.swap(urls, 0, 1);
		}
	}

	@Test
	public void smsRefusesShortNumberAndEmptyOrLongMessage() {
		// A three-digit number is refused with the empty-number message. A 161-character body
		// exceeds the 160 limit. None of the three cases may reach /sms_rate.
		composeSms("123", "Hi");
		assertEquals("Phone number must not be empty.", ShadowToast.getTextOfLatestToast());
		composeSms("15551234567", "");
		assertEquals("Message body must not be empty.", ShadowToast.getTextOfLatestToast());
		composeSms("15551234567", new String(new char[161]).replace('\0', 'a'));
		assertEquals("Message must be limited to 160 characters.", ShadowToast.getTextOfLatestToast());
		assertFalse(Host.server.requests.toString().contains("/sms_rate"));
	}

	@Test
	public void smsSendFailureKeepsCompose() {
		// A balance of 0.05 is below the 0.1 cost, so sending fails. The compose dialog stays open
		// and the server records no message.
		demo.balance = 0.05;
		Dialog sms = composeSms("15551234567", "Hello");
		awaitAlert("This message will cost $0.1 to send. Would you like to continue?")
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert("Error (4444) : Sms Send unsuccessful");
		assertTrue(sms.isShowing());
		assertTrue(Host.server.sms.isEmpty());
	}

	@Test
	public void aboutAndFaqShowProvisionedPages() {
		// About shows the version text and loads the server's about HTML into its WebView. FAQ
		// reuses the About activity with the title FAQ and the version hidden.
		assertEquals(View.GONE, main.findViewById(R.id.btnRateCheck).getVisibility());
		main.findViewById(R.id.btnAbt).performClick();
		About about = Host.awaitActivity(About.class);
		assertEquals("Version: 1.0.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		assertEquals(Host.server.aboutHtml, shadowOf((WebView) about.findViewById(R.id.web_content)).getLastLoadData().data);
		main.findViewById(R.id.btnFaq).performClick();
		About faq = Host.awaitActivity(About.class);
		assertEquals("FAQ", faq.getTitle().toString());
		assertEquals(View.INVISIBLE, faq.findViewById(R.id.txtVersion).getVisibility());
		assertEquals(Host.server.faqHtml, shadowOf((WebView) faq.findViewById(R.id.web_content)).getLastLoadData().data);
	}

	@Test
	public void logoutRemovesPushStopsSipAndShowsLogin() {
		// Logout must remove the push device, stop the SIP service, clear all default preferences,
		// finish the main screen and open Login.
		main.findViewById(R.id.btnLogout).performClick();
		assertTrue(Host.server.pushDevices.isEmpty());
		assertEquals("com.csipsimple.service.SipService", shadowOf(Host.app()).getNextStoppedService().getAction());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getAll().isEmpty());
		assertTrue(main.isFinishing());
		Host.awaitActivity(Login.class);
		// Destroying the finished screen releases its binding, so the stopped service can end.
		((Instrumentation) ReflectionHelpers.getField(main, "mInstrumentation")).callActivityOnDestroy(main);
		// The screen's connection field, read by reflection, must be among the connections
		// Robolectric recorded as unbound.
		assertTrue(shadowOf(Host.app()).getUnboundServiceConnections().contains(ReflectionHelpers.getField(main, "connection")));
	}

	@Test
	public void backOnSettingsShowsMoreElsewhereMovesToBack() {
		main.findViewById(R.id.btnSetting).performClick();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back on the Settings page returns to the More page: Caller ID is gone, My Plan is
		// visible, and the task stays in front.
		main.dispatchKeyEvent(back);
		assertNull(main.findViewById(R.id.btnCallerId));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnMyPlan).getVisibility());
		assertFalse(((ShadowActivity) Shadow.extract(main)).isTaskMovedToBack());
		// A second back on the More page moves the task to the back instead of finishing the
		// screen.
		main.dispatchKeyEvent(back);
		assertTrue(((ShadowActivity) Shadow.extract(main)).isTaskMovedToBack());
	}
}
