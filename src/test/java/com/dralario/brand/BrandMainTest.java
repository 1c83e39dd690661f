/*
 * Drives the main screen through the shared Host harness, which logs in against a local ApiServer
 * and runs the UI on Robolectric's main looper. The tests wait with idleUntil for answers from
 * background requests instead of asserting right away. tearDown stops the server after every test,
 * so no server outlives a test.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import com.dralario.test.Host;
import com.dralario.util.APIBean;
import operator.ApiServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrandMainTest {
	@After
	public void tearDown() {
		Host.stopServer();
	}

	/**
	 * Reads the drawable of tab i from its imgTab view. The tests compare these drawables by
	 * identity to check that changing tabs swaps the icons.
	 */
	private static Drawable icon(TabWidget tabs, int i) {
		return ((ImageView) tabs.getChildAt(i).findViewById(R.id.imgTab)).getDrawable();
	}

	@Test
	public void mainScreenShowsTabsTitleAccountInfoAndRegistersPush() throws Exception {
		BrandMain main = Host.loginToMain();
		ApiServer server = Host.server;
		TextView balance = main.findViewById(R.id.txtBalance);
		// The test takes the welcome dialog as its sign that the account info answer has arrived
		// before it checks the user and balance fields.
		Host.idleUntil("account info", Host::welcomeShown);

		assertEquals("demo", ((TextView) main.findViewById(R.id.txtUser)).getText().toString());
		assertEquals("10.00", balance.getText().toString());
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome to 1LegCall!", shadowOf(welcome).getTitle().toString());
		assertTrue(shadowOf(welcome).getMessage().toString().contains("Your phone number is: " + server.accounts.get("demo").did));
		// Reads back the category that Push.setCatergory writes to the "push" preferences file.
		assertEquals("reseller_42", Host.app().getSharedPreferences("push", 0).getString("category", ""));
		Host.idleUntil("push registry record", () -> server.pushDevices.size() == 1);
		assertEquals("demo", server.pushDevices.values().iterator().next().account);

		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(BrandMain.NUMBER_OF_TABS, tabs.getChildCount());
		assertEquals(BrandMain.DIALPAD_TAB, main.getTabHost().getCurrentTab());
		Drawable dialpadSelected = icon(tabs, BrandMain.DIALPAD_TAB);
		main.getTabHost().setCurrentTab(BrandMain.FUNDS_TAB);
		// After the switch to Funds, the dialpad tab must hold a different drawable object, which
		// shows that its selected icon was replaced.
		assertNotSame(dialpadSelected, icon(tabs, BrandMain.DIALPAD_TAB));
		assertNotSame(icon(tabs, BrandMain.FUNDS_TAB), icon(tabs, BrandMain.MORE_TAB));
	}

	@Test
	public void accountInfoFailureShowsErrorAndTheNextLoginAsksAgain() throws Exception {
		Host.startServer();
		Login login = Host.provision();
		// Provisioning has already finished at this point, so pointing the first API URL at an
		// unserved path makes only the account info request fail.
		APIBean.getInstance().getApiUrls().set(0, "http://127.0.0.1:" + Host.server.getPort() + "/down");
		Host.enterLogin(login, "demo", "1234");
		Host.awaitActivity(BrandMain.class);
		FundsTest.awaitAlert("Error (4444) : Account Info request was unsuccessful");
		// Stopping the server and then logging in again through loginToMain shows, in the new
		// request log, that the failed account info is requested again.
		Host.stopServer();
		Host.loginToMain();
		Host.idleUntil("account info", () -> Host.server.requests.toString().contains("/api/account_info"));
	}

	@Test
	public void welcomeDialogShowsOnlyOnFirstLogin() throws Exception {
		Host.loginToMain();
		Host.idleUntil("welcome", Host::welcomeShown);
		Host.stopServer();
		// reset clears the dialogs Robolectric has recorded, so any dialog found afterwards
		// belongs to the second login alone.
		ShadowAlertDialog.reset();
		BrandMain again = Host.loginToMain();
		TextView balance = again.findViewById(R.id.txtBalance);
		Host.idleUntil("balance", () -> balance.getText().toString().equals("10.00"));
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The test passes when no dialog was shown, when the dialog has no title, or when its
		// title is not the welcome title.
		assertTrue(latest == null || shadowOf(latest).getTitle() == null
				|| !shadowOf(latest).getTitle().toString().startsWith("Welcome"));
	}
}
