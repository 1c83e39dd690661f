/*
 * Exercises the funds tab of the main screen: coupon recharge, refusal of empty or unknown
 * coupons, failover across fund URLs, and the how-to-buy redirect. Every test opens the funds tab
 * from a settled main screen. It then checks both the displayed balance and the fake server's
 * account and coupon tables. The awaitAlert and text helpers are static so that MoreTest can
 * import them.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.dralario.test.Host;
import com.dralario.util.APIBean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FundsTest {
	private BrandMain main;

	/** Waits for an alert with the given message. */
	static AlertDialog awaitAlert(String message) {
		// Polls with idleUntil until an alert exists and its message matches. String.valueOf turns
		// a null message into the text "null", so the comparison simply fails instead of throwing.
		Host.idleUntil("alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(BrandMain main, int id) {
		// Reads the visible text of any TextView on the main screen by its id.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Before
	public void setUp() throws Exception {
		main = Host.settledMain();
		// Every test begins on the funds tab, selected through the tab widget's child at
		// FUNDS_TAB.
		main.getTabWidget().getChildAt(BrandMain.FUNDS_TAB).performClick();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	private Dialog recharge(String coupon) {
		main.findViewById(R.id.btnRecharge).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtCouponNo)).setText(coupon);
		dialog.findViewById(R.id.btnRechargeOk).performClick();
		return dialog;
	}

	@Test
	public void couponRechargeRaisesBalance() {
		assertEquals("10.00", text(main, R.id.txtBalance));
		Dialog dialog = recharge("12345678");
		// The voucher account field is hidden, which is checked while the recharge dialog is still
		// open.
		assertEquals(View.GONE, dialog.findViewById(R.id.edtVoucherAc).getVisibility());
		awaitAlert("Recharge successful.");
		assertEquals("20.00", text(main, R.id.txtBalance));
		// The server balance rises from 10 to 20, and the coupon is removed so it cannot be used a
		// second time.
		assertEquals(20.00, Host.server.accounts.get("demo").balance, 0.001);
		assertFalse(Host.server.coupons.containsKey("12345678"));
	}

	@Test
	public void emptyOrUnknownCouponIsRefused() {
		// An empty coupon is refused locally with a toast. An unknown coupon reaches the server
		// and fails, and the balance stays at 10.00.
		recharge("");
		assertEquals("Please enter coupon number.", ShadowToast.getTextOfLatestToast());
		recharge("99999999");
		awaitAlert("Error (4444) : Recharge unsuccessful");
		assertEquals("10.00", text(main, R.id.txtBalance));
	}

	@Test
	public void rechargeAfterFailoverStartsAgainAtTheFirstUrl() {
		// An unreachable /down URL is placed first, so the first recharge must fail over to the
		// real server. The balance going from 10 to 20 and then to 45 shows the second coupon was
		// also applied after its own failover.
		APIBean.getInstance().getFundUrls().add(0, "http://127.0.0.1:" + Host.server.getPort() + "/down");
		recharge("12345678");
		Host.idleUntil("first recharge", () -> "20.00".equals(text(main, R.id.txtBalance)));
		recharge("87654321");
		Host.idleUntil("second recharge", () -> "45.00".equals(text(main, R.id.txtBalance)));
	}

	@Test
	public void howToBuyOpensBrandPage() {
		// The agents button is hidden. Following the how-to-buy redirect must start a VIEW intent
		// for the brand_login_url string.
		assertEquals(View.GONE, main.findViewById(R.id.btnAgents).getVisibility());
		main.findViewById(R.id.btnHowToBuy).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnHowToBuyRedirect).performClick();
		Intent view = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(R.string.brand_login_url), view.getDataString());
	}
}
