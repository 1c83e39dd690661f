/*
 * Launches Splash through the package's launcher intent against a local ApiServer and checks each
 * way start-up can end. A clean run stores the SIP server, balance URL, about and FAQ content and
 * a connect timeout, opens Login and finishes Splash. Server fields set before launch lead instead
 * to the beta notice, the mandatory update offer, the key error or the configuration error dialog.
 * awaitDialogMessage idles until any alert exists and returns its message. One test turns every
 * network off, follows the dialog to wireless settings, then reconnects and cycles the activity so
 * that start-up resumes.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import com.dralario.test.Host;
import com.dralario.util.APIBean;
import operator.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	private Splash launch() {
		Intent main = Host.app().getPackageManager().getLaunchIntentForPackage("org.quatatec.ui");
		// Fails with a clear message if the manifest declares no launcher activity for the
		// package.
		assertNotNull("launcher activity declared", main);
		return Robolectric.buildActivity(Splash.class, main).setup().get();
	}

	private String awaitDialogMessage() {
		// The dialog appears only after the server replies, so the looper must be idled until one
		// exists before it is read.
		Host.idleUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startUpProvisionsAndOpensLogin() {
		Splash splash = launch();
		assertNotNull(splash.findViewById(android.R.id.content));
		Host.awaitActivity(Login.class);
		String base = "http://127.0.0.1:" + server.getPort();
		assertEquals("127.0.0.1:" + server.getPort(), APIBean.getInstance().getSipServer().get(0));
		assertEquals(base + "/balance", APIBean.getInstance().getBalanceUrls().get(0));
		// The about and FAQ content are kept in BrandMain statics once provisioning completes.
		assertTrue(BrandMain.about_content.contains("<h1>About</h1>"));
		assertTrue(BrandMain.faq_content.contains("<h1>FAQ</h1>"));
		assertEquals(15000, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("httpConnectTimeout", 0));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void newerRunningVersionShowsBetaNoticeThenLogin() {
		// A latest version below the running one marks this build as newer than the released app,
		// which brings up the beta notice.
		server.latestVersion = "0.9.0";
		launch();
		assertTrue(awaitDialogMessage().startsWith("This version of the app is not intended"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.awaitActivity(Login.class);
	}

	@Test
	public void betaNoticeOkClosesSplash() {
		server.latestVersion = "0.9.0";
		Splash splash = launch();
		awaitDialogMessage();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.awaitActivity(Login.class);
		assertTrue(splash.isFinishing());
	}

	private void connectNetworks(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// Every network reported by the shadow ConnectivityManager is set to the same state,
			// so the app sees either full or no connectivity.
			shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	@Test
	public void networkTurnedOnInSettingsResumesStartUp() {
		connectNetworks(false);
		Intent main = Host.app().getPackageManager().getLaunchIntentForPackage("org.quatatec.ui");
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, main).setup();
		awaitDialogMessage();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's click handler record its startActivity before the intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
		connectNetworks(true);
		// Cycling the activity from pause through restart to resume lets Splash see the
		// reconnected networks and continue start-up.
		splash.pause().stop().restart().start().resume();
		Host.awaitActivity(Login.class);
	}

	@Test
	public void minimumVersionAboveRunningOffersStoreUpdate() {
		// A minimum version above the running one makes the update mandatory.
		server.minimumVersion = "1.0.1";
		launch();
		assertEquals("Mandatory update is available. Do you want to update?", awaitDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		// Accepting the update opens the store page for the app's own package.
		assertEquals("market://details?id=org.quatatec.ui", store.getDataString());
	}

	@Test
	public void missingEncryptionKeyShowsKeyError() {
		// With no key in the provision reply, start-up stops at the key error dialog.
		server.encryptionKey = "";
		launch();
		assertEquals("Error loading key.Error<4005>.", awaitDialogMessage());
	}

	@Test
	public void failedProvisioningShowsConfigurationError() {
		server.provisionFails = true;
		launch();
		assertTrue(awaitDialogMessage().startsWith("Error loading configuration (4444)"));
	}

	@Test
	public void serverDownShowsConfigurationError() {
		// A stopped server makes the request fail, which is reported with the same code as a
		// refused provision.
		server.stop();
		launch();
		assertTrue(awaitDialogMessage().startsWith("Error loading configuration (4444)"));
	}
}
