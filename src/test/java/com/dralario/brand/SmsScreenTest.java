/*
 * Seeds the SMS table directly through SMSDatabaseHelper, with two messages for the user "demo"
 * and one for another account, then opens the SMS activity over that table. shown() reads the
 * message texts from the screen's list adapter, while stored() reads the account's rows back
 * through SMSDataSource as message, direction mark and contact. The tests check the listed order,
 * sending, deleting on tap, and that an incoming SIP message is both stored and listed.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import com.csipsimple.api.SipMessage;
import com.dralario.db.SMSBean;
import com.dralario.db.SMSDataSource;
import com.dralario.db.SMSDatabaseHelper;
import com.dralario.test.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SMS conversation screen over the app's message table. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreenTest {
	private SMS screen;

	@Before
	public void setUp() {
		// The screen lists only rows whose account matches this stored user name, so the third
		// seeded row must never appear.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("username", "demo").commit();
		SQLiteDatabase db = new SMSDatabaseHelper(Host.app()).getWritableDatabase();
		store(db, "demo", "older", "2024-01-01 10:00:00");
		store(db, "demo", "newer", "2024-01-02 10:00:00");
		store(db, "someone", "not mine", "2024-01-03 10:00:00");
		db.close();
		screen = Robolectric.buildActivity(SMS.class).setup().get();
	}

	private static void store(SQLiteDatabase db, String account, String message, String created) {
		ContentValues v = new ContentValues();
		v.put(SMSDatabaseHelper.COLUMN_ACCOUNT, account);
		v.put(SMSDatabaseHelper.COLUMN_CONTACT, "1001");
		v.put(SMSDatabaseHelper.COLUMN_MESSAGE, message);
		// Every seeded row is marked inbound, so stored() renders it with " <".
		v.put(SMSDatabaseHelper.COLUMN_INBOUND_FLAG, SMSDatabaseHelper.FLAG_SET);
		v.put(SMSDatabaseHelper.COLUMN_CREATED, created);
		db.insert(SMSDatabaseHelper.TABLE_NAME, null, v);
	}

	private List<String> shown() {
		ListAdapter adapter = screen.getListView().getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((SMSBean) adapter.getItem(i)).message());
		}
		return texts;
	}

	private static List<String> stored() {
		SMSDataSource source = new SMSDataSource(Host.app());
		source.open();
		List<String> texts = new ArrayList<String>();
		// Passes "%" as the contact; the assertions expect the account's rows for every contact
		// back.
		for (SMSBean bean : source.getAllSMSByContact("demo", "%")) {
			// Renders, for example, "ping <1002" for an inbound row and "see you at 8
			// >demoContact" for an outbound one.
			texts.add(bean.message() + (bean.inboundFlag() ? " <" : " >") + bean.contact());
		}
		source.close();
		return texts;
	}

	@Test
	public void listsNewestFirstSendsAndDeletesOnTap() {
		// Of the seeded rows only the account's two appear, the later-created one first.
		assertEquals(List.of("newer", "older"), shown());

		((EditText) screen.findViewById(R.id.smsMessageBody)).setText("see you at 8");
		screen.findViewById(R.id.sendSMS).performClick();
		assertEquals(List.of("newer", "older", "see you at 8"), shown());
		// The sent message is stored as outbound with the contact "demoContact".
		assertTrue(stored().toString(), stored().contains("see you at 8 >demoContact"));

		// Tapping the first row deletes "newer", leaving two rows both on screen and in the table.
		shadowOf(screen.getListView()).performItemClick(0);
		assertEquals(List.of("older", "see you at 8"), shown());
		assertEquals(2, stored().size());
	}

	@Test
	public void incomingSipMessageIsStoredAndShown() {
		// The contact stored is the user part of the SIP URI, 1002.
		new SMSDataSource(Host.app()).recievedSMS("demo", new SipMessage("sip:1002@host", "ping"));
		assertEquals(List.of("newer", "older", "ping"), shown());
		assertTrue(stored().toString(), stored().contains("ping <1002"));
	}
}
