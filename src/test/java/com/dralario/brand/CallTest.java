/*
 * Exercises calling from the dialpad against the SIP service that BrandMain exposes through
 * getService. The tests read the service's live call sessions to see what was dialled. The
 * call-detail test moves Robolectric's clock forward so that a call gets a known length, then
 * follows the hang-up through the progress dialog, the detail dialog and the updated balance.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.dralario.test.Host;
import java.time.Duration;
import operator.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private BrandMain main;
	private TextView number;

	@Before
	public void setUp() throws Exception {
		// settledMain returns a logged-in main screen; the tests assume the number field starts
		// empty.
		main = Host.settledMain();
		number = main.findViewById(R.id.txtNumber);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	private void press(int... ids) {
		for (int id : ids) {
			main.findViewById(id).performClick();
		}
	}

	private SipCallSession[] calls() throws Exception {
		return BrandMain.getService().getCalls();
	}

	@Test
	public void dialPadBuildsTheNumberAndCallPlacesIt() throws Exception {
		// Worked through: the presses 4, 4, *, # give "44*#", and del then removes the last
		// character, leaving "44*".
		press(R.id.n04, R.id.n04, R.id.btnStar, R.id.btnHash, R.id.del);
		assertEquals("44*", number.getText().toString());
		// A long press on del clears the field and a long press on 0 enters '+', which is why the
		// next four digits read "+4420".
		main.findViewById(R.id.del).performLongClick();
		main.findViewById(R.id.n00).performLongClick();
		press(R.id.n04, R.id.n04, R.id.n02, R.id.n00);
		assertEquals("+4420", number.getText().toString());
		press(R.id.btnCall);
		SipCallSession[] calls = calls();
		assertEquals(1, calls.length);
		assertEquals("+4420", calls[0].getRemoteContact());
		// The call must go out on the account that BrandMain registered.
		assertEquals(BrandMain.getRegisteredProfileId(), calls[0].getAccId());
	}

	@Test
	public void emptyNumberAndFourStarsOpenTheirDialogs() {
		press(R.id.btnCall);
		assertEquals(main.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Four stars followed by Call opens the mode dialog, recognised by its edtMode field,
		// instead of placing a call.
		press(R.id.btnStar, R.id.btnStar, R.id.btnStar, R.id.btnStar, R.id.btnCall);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edtMode));
	}

	@Test
	public void hangingUpShowsTheCallDetailAndLowersTheBalance() throws Exception {
		// Prefix 44 is set to 0.12 per minute. A call of 150 seconds lasts 2.5 minutes, so its
		// cost is 2.5 × 0.12 = 0.30, and the balance drops from 10.00 to 9.70.
		Host.server.rates.put("44", new ApiServer.Rate("UK & Ireland", 0.12));
		press(R.id.n04, R.id.n04, R.id.n02, R.id.n00, R.id.btnCall);
		// idleFor moves the looper's clock forward 150 seconds, which gives the call its length
		// without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
		BrandMain.getService().hangup(calls()[0].getCallId(), 200);
		Host.idleUntil("progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Getting call data...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Host.idleUntil("call detail", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txtCost) != null);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Call Detail", shadowOf(detail).getTitle().toString());
		assertEquals("UK & Ireland", ((TextView) detail.findViewById(R.id.txtName)).getText().toString());
		// The detail shows the number without the '+' that was dialled.
		assertEquals("4420", ((TextView) detail.findViewById(R.id.txtNumber)).getText().toString());
		assertEquals("0.30", ((TextView) detail.findViewById(R.id.txtCost)).getText().toString());
		assertEquals("2 minutes, 30 seconds", ((TextView) detail.findViewById(R.id.txtDuration)).getText().toString());
		assertEquals("9.70", ((TextView) main.findViewById(R.id.txtBalance)).getText().toString());
	}

	@Test
	public void exitConfirmsThenHangsUpStopsTheServiceAndFinishes() throws Exception {
		press(R.id.n01, R.id.n05, R.id.btnCall);
		shadowOf(Looper.getMainLooper()).idle();
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(BrandMain.EXIT_MENU_ID));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure want to exit the application?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The ended call still asks for its detail; wait it out so no request thread outlives the test.
		Host.idleUntil("call detail", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txtCost) != null);
		assertEquals(0, calls().length);
		// Exiting must stop the SIP service, found by its action name, in addition to hanging up
		// and finishing the activity.
		assertEquals("com.csipsimple.service.SipService", shadowOf(Host.app()).getNextStoppedService().getAction());
		assertTrue(main.isFinishing());
	}
}
