/*
 * Checks the call history tab against the calls held by the fake server. This covers row text, the
 * call detail dialog and calling back, paging with the More menu item, the empty label, and the
 * error dialog. openHistory switches tabs and waits for an exact row count, because the list is
 * filled asynchronously. Rows are built with getView on the list's adapter, so no scrolling or
 * layout is needed.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.dralario.test.Host;
import operator.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private BrandMain main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		main = Host.settledMain();
		list = main.findViewById(R.id.list_of_calls);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	private void openHistory(int rows) {
		main.getTabWidget().getChildAt(BrandMain.HISTORY_TAB).performClick();
		// Waits for the exact row count, since the adapter fills only after the server replies.
		Host.idleUntil(rows + " history rows", () -> list.getAdapter().getCount() == rows);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void historyListsTheServersCallsAndTapCallsBack() throws Exception {
		// A name with an ampersand shows whole, an empty one stays empty.
		Host.server.calls.get(2).destinationName = "AT&T Mobility";
		Host.server.calls.get(1).destinationName = "";
		openHistory(3);
		// Row 0 shows the server's third call and row 1 its second, so the list presents the
		// server's calls in reverse order.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("15559876543", text(row, R.id.txtName));
		assertEquals("AT&T Mobility", text(row, R.id.txtNumberType));
		assertEquals("", text(list.getAdapter().getView(1, null, list), R.id.txtNumberType));
		// Tapping the row opens a Call Detail dialog showing the number and a duration of 30
		// seconds. After the dialog is cancelled, the SIP service must hold a call to the same
		// number.
		list.performItemClick(row, 0, 0);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Call Detail", shadowOf(detail).getTitle().toString());
		assertEquals("15559876543", text(detail.getWindow().getDecorView(), R.id.txtNumber));
		assertEquals("30 seconds", text(detail.getWindow().getDecorView(), R.id.txtDuration));
		detail.findViewById(R.id.btnCallDetailCancel).performClick();
		assertFalse(detail.isShowing());
		SipCallSession[] calls = BrandMain.getService().getCalls();
		assertEquals("15559876543", calls[0].getRemoteContact());
	}

	@Test
	public void moreOnTheHistoryTabLoadsTenMore() {
		// Adding 22 calls to the existing three makes 25. The first page shows 10, and one More
		// adds 10 more, making 20.
		for (int i = 0; i < 22; i++) {
			ApiServer.Call c = new ApiServer.Call();
			c.account = "demo";
			c.destination = "1555000" + i;
			c.destinationName = "USA/Canada";
			c.time = 1700000000L + i;
			Host.server.calls.add(c);
		}
		openHistory(10);
		// A RoboMenu lets the options menu be prepared without inflating a real one. The More item
		// must be offered while the history tab is shown.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertNotNull("More offered on the history tab", menu.findItem(BrandMain.MORE_MENU_ID));
		main.onOptionsItemSelected(menu.findItem(BrandMain.MORE_MENU_ID));
		Host.idleUntil("20 history rows", () -> list.getAdapter().getCount() == 20);
	}

	@Test
	public void noCallsFoundWhenTheAccountHasNone() {
		Host.server.calls.clear();
		openHistory(0);
		// Once loading ends, the empty label is attached to parentCalllog, so the test waits by
		// checking the parent's identity.
		Host.idleUntil("empty label", () -> main.txtCallEmpty.getParent() == main.findViewById(R.id.parentCalllog));
		assertEquals("No Calls Found", main.txtCallEmpty.getText().toString());
	}

	@Test
	public void historyErrorWithOneUrlShowsItsDialog() {
		// Changing the password on the server makes the app's stored credentials fail, so with a
		// single history URL the error alert must appear.
		Host.server.accounts.get("demo").password = "changed elsewhere";
		main.getTabWidget().getChildAt(BrandMain.HISTORY_TAB).performClick();
		FundsTest.awaitAlert("Error getting calllog.error<4444>");
	}
}
