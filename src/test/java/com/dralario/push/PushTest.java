/*
 * Checks push registration from end to end. After logging in through Host, the server must hold a
 * device record under Push's UUID for the account, and the receiver on the main screen must toast
 * only broadcasts that carry a message. The second test checks that the UUID survives clearing the
 * preferences and resetting the static field.
 */
package com.dralario.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.dralario.brand.BrandMain;
import com.dralario.test.Host;
import operator.ApiServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@After
	public void tearDown() {
		Host.stopServer();
	}

	@Test
	public void deviceIsRecordedAndPushedMessageShownOnMainScreen() throws Exception {
		BrandMain main = Host.loginToMain();
		ApiServer server = Host.server;
		Host.idleUntil("push record", () -> !server.pushDevices.isEmpty());
		ApiServer.PushDevice device = server.pushDevices.get(Push.getUUID());
		assertNotNull(server.pushDevices.keySet().toString(), device);
		assertEquals("demo", device.account);
		assertEquals("org.quatatec.ui", device.key);
		assertEquals("reseller_42", main.getSharedPreferences("push", Context.MODE_PRIVATE).getString("category", ""));

		// Comparing toast counts shows that a broadcast without a message extra shows nothing.
		int shown = ShadowToast.shownToastCount();
		main.sendBroadcast(new Intent("org.quatatec.ui.PUSHIOPUSH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowToast.shownToastCount());
		main.sendBroadcast(new Intent("org.quatatec.ui.PUSHIOPUSH").putExtra("message", "Half-price calls today"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Half-price calls today", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uuidStaysAcrossRestartAndLogout() throws Exception {
		Push.register(Host.app());
		String uuid = Push.getUUID();
		// Both the default preferences and the cached static are cleared, so the same UUID must
		// come back from storage outside them.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().clear().commit();
		Host.resetStatic(Push.class, "uuid", null);
		Push.register(Host.app());
		assertEquals(uuid, Push.getUUID());
	}
}
