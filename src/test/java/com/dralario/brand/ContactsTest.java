/*
 * Checks the contacts tab, its detail dialog and the standalone detail screen against a
 * ContactsProvider seeded in setUp. There are two contacts: the first carries a brand IM entry and
 * the second does not, which lets the brand-only filter and the row marks be checked. Helpers
 * insert contacts as one batch operation and read each list row by calling getView on the adapter.
 * Other helpers send clicks and context-menu picks and then idle the main looper so that their
 * effects run. Dialled numbers are read back from the SIP service's call sessions.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.dralario.test.Host;
import contacts.ContactsProvider;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private BrandMain main;
	private long ann;
	private long bob;

	@Before
	public void setUp() throws Exception {
		// Registers ContactsProvider under the ContactsContract authority so that the app's
		// contact queries reach it. It must be registered before any contact is inserted.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The IM protocol here differs in letter case from BRAND_NAME, which the app compares in
		// lower case, so this contact still counts as a brand contact.
		ann = addContact("Ann Lee", phone(Phone.TYPE_MOBILE, "+1 (555) 010-2030"), phone(Phone.TYPE_HOME, "555 0100"),
				email("ann@example.com"), im("1LegCall", "ann.lee"));
		bob = addContact("Bob Stone", phone(Phone.TYPE_WORK, "555-0300"));
		main = Host.settledMain();
		main.getTabHost().setCurrentTab(BrandMain.CONTACTS_TAB);
		// The list fills after the tab is opened, so setUp waits until it has rows before any test
		// reads it.
		Host.idleUntil("contacts", () -> list().getCount() > 0);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/**
	 * Each data row refers back to operation 0, the raw contact insert, so all rows in one batch
	 * attach to the contact that batch creates.
	 */
	private static ContentProviderOperation.Builder row(String mimetype) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimetype);
	}

	private static ContentProviderOperation phone(int type, String number) {
		return row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, type).build();
	}

	private static ContentProviderOperation email(String address) {
		return row(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, address).withValue(Email.TYPE, Email.TYPE_HOME).build();
	}

	private static ContentProviderOperation im(String protocol, String account) {
		return row(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, account).withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
				.withValue(Im.CUSTOM_PROTOCOL, protocol).build();
	}

	/** Inserts a contact the way a contacts app does and returns its id. */
	private static long addContact(String name, ContentProviderOperation... rows) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// With ACCOUNT_NAME set to null, the raw contact is a local one that belongs to no
		// account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.addAll(Arrays.asList(rows));
		// applyBatch returns one result per operation, and result 0 is the raw contact. Its id is
		// what the tests later pass around as the contact id.
		return ContentUris.parseId(Host.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	private ListView list() {
		return main.findViewById(R.id.contact_list);
	}

	/** The texts a list row shows, through the list's own adapter. */
	private static String rowText(ListView list, int position, int... ids) {
		// A null convertView makes the adapter build a fresh row, so the texts reflect the
		// adapter's data at the time of the call and not a recycled view.
		View v = list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// The texts of the given views are joined with '|', so a title and info pair reads
			// "title|info".
			sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/**
	 * marked is true only when the indicator is VISIBLE, so both GONE and INVISIBLE count as
	 * unmarked.
	 */
	private static boolean marked(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.attachment_indicator)
				.getVisibility() == View.VISIBLE;
	}

	private static String detailRows(ListView rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row becomes "action|data;", so an expected string lists the rows in order and
			// ends with a semicolon.
			sb.append(rowText(rows, i, R.id.action_string, R.id.contact_detail_data)).append(";");
		}
		return sb.toString();
	}

	private static void click(ListView list, int position) {
		// performItemClick does not run posted work, so the main looper is idled to let the dialog
		// or call started by the click happen before the test looks.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String awaitCallee() throws Exception {
		// A one-element array lets the lambda keep the sessions it fetched, because a lambda
		// cannot reassign a captured local variable.
		SipCallSession[][] calls = new SipCallSession[1][];
		Host.idleUntil("call", () -> {
			try {
				return (calls[0] = BrandMain.getService().getCalls()).length > 0;
			} catch (Exception e) {
				// Any failure from getCalls is rethrown unchecked, which fails the test, because
				// the predicate cannot throw checked exceptions.
				throw new AssertionError(e);
			}
		});
		// The last session in the array is taken as the call that was just placed.
		return calls[0][calls[0].length - 1].getRemoteContact();
	}

	private void contextItem(int id, int position) {
		// The override supplies an AdapterContextMenuInfo whose position and id are both the given
		// row, as a real long press on that row would.
		main.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText prompt() {
		// The prompt dialog's custom view is the EditText itself, so this cast works only while a
		// prompt dialog is the latest dialog.
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Types into the latest prompt and presses Ok. */
	private static void answer(String text) {
		prompt().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contactsTabListsNamesNumbersAndBrandOnly() {
		assertEquals(2, list().getCount());
		// The row shows the first number exactly as it was stored, without any filtering.
		assertEquals("Ann Lee|+1 (555) 010-2030", rowText(list(), 0, R.id.contact_title, R.id.contact_info));
		assertTrue(marked(list(), 0));
		assertEquals("Bob Stone|555-0300", rowText(list(), 1, R.id.contact_title, R.id.contact_info));
		assertFalse(marked(list(), 1));
		// The brand filter keeps only the one contact that has a brand entry; switching back to
		// all contacts restores both.
		main.findViewById(R.id.mybrand_contacts).performClick();
		assertEquals(1, list().getCount());
		assertEquals("Ann Lee", rowText(list(), 0, R.id.contact_title));
		main.findViewById(R.id.all_contacts).performClick();
		assertEquals(2, list().getCount());
	}

	@Test
	public void searchSelectsFirstNameStartingWithTextAndKeepsItWithoutMatch() {
		EditText search = main.findViewById(R.id.edtSearch);
		search.setText("BO");
		// Matching ignores case, so "BO" selects row 1. Text that then matches no name start
		// leaves that selection in place.
		assertEquals(1, list().getSelectedItemPosition());
		search.setText("Bob Stonehenge");
		assertEquals(1, list().getSelectedItemPosition());
	}

	@Test
	public void addOpensInsertScreenAndReloadsOnReturn() throws Exception {
		main.findViewById(R.id.add_contact).performClick();
		Intent insert = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(Contacts.CONTENT_TYPE, insert.getType());
		addContact("Carol King", phone(Phone.TYPE_MOBILE, "555 0400"));
		// Delivering RESULT_OK for the insert intent makes the main screen reload, so the contact
		// added in the meantime appears as row 2.
		shadowOf((Activity) main).receiveResult(insert, Activity.RESULT_OK, null);
		assertEquals("Carol King|555 0400", rowText(list(), 2, R.id.contact_title, R.id.contact_info));
	}

	@Test
	public void tappingContactShowsDetailsAndDialsFilteredNumber() throws Exception {
		click(list(), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = dialog.findViewById(R.id.contact_list);
		// The dialog lists the phone numbers as they were typed and the brand account, but not the
		// email.
		assertEquals("Call Mobile|+1 (555) 010-2030;Call Home|555 0100;Call 1LegCall|ann.lee;", detailRows(rows));
		click(rows, 0);
		// The '+' is kept while spaces, brackets and dashes are dropped, the same result
		// filterNumber(number, true) gives.
		assertEquals("+15550102030", awaitCallee());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void brandButtonAddsThenEditsAccountDialledAsStored() throws Exception {
		click(list(), 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = dialog.findViewById(R.id.contact_list);
		dialog.findViewById(R.id.mybrand_button).performClick();
		// With no brand entry stored, the button asks for an account and adds it. Pressed again,
		// it fills the prompt with the stored account so it can be edited.
		answer("Bob.S-1");
		assertEquals("Call Work|555-0300;Call 1LegCall|Bob.S-1;", detailRows(rows));
		assertTrue(marked(list(), 1));
		dialog.findViewById(R.id.mybrand_button).performClick();
		assertEquals("Bob.S-1", prompt().getText().toString());
		answer("Bob.T-2");
		assertEquals("Call Work|555-0300;Call 1LegCall|Bob.T-2;", detailRows(rows));
		click(rows, 1);
		// The brand account is dialled exactly as stored, letters, dots and dashes included,
		// unlike a phone number.
		assertEquals("Bob.T-2", awaitCallee());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void longPressCallPicksNumberAndDials() throws Exception {
		contextItem(BrandMain.MENU_ITEM_CALL_CONTACT, 0);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker lists numbers and emails together with their type labels; row 1 is the home
		// number and row 2 is the email.
		assertEquals("555 0100|Home", rowText(picker.getListView(), 1, R.id.address_text, R.id.address_type));
		assertEquals("ann@example.com|Home", rowText(picker.getListView(), 2, R.id.address_text, R.id.address_type));
		shadowOf(picker).clickOnItem(1);
		// The home number is dialled with its space removed.
		assertEquals("5550100", awaitCallee());
	}

	@Test
	public void longPressAddBrandAccountIgnoresBlank() {
		contextItem(BrandMain.MENU_ITEM_ADD_BRAND_DEST, 1);
		// An answer made only of spaces adds nothing, so the row stays unmarked; a real account
		// then marks it.
		answer("  ");
		assertFalse(marked(list(), 1));
		contextItem(BrandMain.MENU_ITEM_ADD_BRAND_DEST, 1);
		answer("bob.s");
		assertTrue(marked(list(), 1));
	}

	@Test
	public void longPressDetailsAndEdit() {
		contextItem(BrandMain.MENU_ITEM_DETAILS, 1);
		assertEquals("Call Work|555-0300;", detailRows(ShadowDialog.getLatestDialog().findViewById(R.id.contact_list)));
		contextItem(BrandMain.MENU_ITEM_EDIT_CONTACT, 1);
		Intent edit = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit intent carries the contact URI built from the id that addContact returned.
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, bob), edit.getData());
	}

	@Test
	public void sameNameContactsMergeIntoOneRow() throws Exception {
		addContact("Bob Stone", phone(Phone.TYPE_MOBILE, "555 0500"));
		main.findViewById(R.id.all_contacts).performClick();
		// A second raw contact with the same display name is merged into the existing row, so the
		// count stays 2 and the detail lists both numbers in the order they were inserted.
		assertEquals(2, list().getCount());
		click(list(), 1);
		assertEquals("Call Work|555-0300;Call Mobile|555 0500;",
				detailRows(ShadowDialog.getLatestDialog().findViewById(R.id.contact_list)));
	}

	@Test
	public void brandOnlyFilterSkipsOtherImAndSurvivesEdit() throws Exception {
		// An IM entry with a different custom protocol must not count as a brand entry.
		addContact("Carol King", phone(Phone.TYPE_MOBILE, "555 0400"), im("Skype", "carol.k"));
		main.findViewById(R.id.mybrand_contacts).performClick();
		assertEquals(1, list().getCount());
		contextItem(BrandMain.MENU_ITEM_EDIT_CONTACT, 0);
		// Returning from the edit screen reloads the list but keeps the brand-only filter, so the
		// count stays 1.
		shadowOf((Activity) main).receiveResult(shadowOf(Host.app()).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(1, list().getCount());
		main.findViewById(R.id.all_contacts).performClick();
		click(list(), 2);
		// The detail shows only the phone number, because the IM entry with the other protocol is
		// left out.
		assertEquals("Call Mobile|555 0400;", detailRows(ShadowDialog.getLatestDialog().findViewById(R.id.contact_list)));
	}

	@Test
	public void detailScreenListsNumbersAndEmailsAndReturnsDestination() throws Exception {
		// The screen decodes the contact's photo unchecked: Android decodes a missing one to null,
		// Robolectric throws, so Ann gets a photo.
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, ann);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		try (InputStream png = main.getResources().openRawResource(R.drawable.list_call)) {
			photo.put(Photo.PHOTO, png.readAllBytes());
		}
		main.getContentResolver().insert(Data.CONTENT_URI, photo);
		// The screen takes the contact id as a String extra and the name as a separate extra.
		Intent start = new Intent(Host.app(), ContactDetailScreen.class).putExtra("contactId", String.valueOf(ann))
				.putExtra("contactName", "Ann Lee");
		ContactDetailScreen screen = Robolectric.buildActivity(ContactDetailScreen.class, start).setup().get();
		assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.contact_title)).getText().toString());
		ListView rows = screen.getListView();
		// Unlike the dialog, this screen also lists emails, and its labels for home entries are in
		// lower case.
		assertEquals("Call Mobile|+1 (555) 010-2030;Call home|555 0100;Email home|ann@example.com;", detailRows(rows));
		click(rows, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Clicking a row finishes the screen with RESULT_OK and returns the row's data in the
		// "destination" extra.
		assertEquals("ann@example.com", shadowOf(screen).getResultIntent().getStringExtra("destination"));
	}

	@Test
	public void iconifiedRowsSplitTextAtTilde() {
		ArrayList<IconifiedText> items = new ArrayList<>();
		items.add(new IconifiedText("", ann, String.valueOf(ann), "Ann Lee~ann@example.com", null, true));
		View row = new IconifiedTextListAdapter(main, R.layout.contact_list_row, items).getView(0, null, null);
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.contact_title)).getText().toString());
		assertEquals("ann@example.com", ((TextView) row.findViewById(R.id.contact_info)).getText().toString());
		// With its last constructor argument set to true, the row shows the attachment indicator.
		assertEquals(View.VISIBLE, row.findViewById(R.id.attachment_indicator).getVisibility());
		IconifiedTextView view = new IconifiedTextView(main, new IconifiedText("5550100~Jan 2", null));
		// The text before '~' goes into child 0 and the text after it into child 1, which is
		// coloured button_frame_bg.
		TextView date = (TextView) view.getChildAt(1);
		assertEquals("5550100", ((TextView) view.getChildAt(0)).getText().toString());
		assertEquals("Jan 2", date.getText().toString());
		assertEquals(main.getResources().getColor(R.color.button_frame_bg), date.getCurrentTextColor());
	}
}
