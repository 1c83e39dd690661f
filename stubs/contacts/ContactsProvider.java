// Stand-in for the phone's contacts provider (authority "com.android.contacts", not the real one): SQLite, registered by tests with Robolectric.setupContentProvider.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Keeps raw contacts and their data rows. There is no aggregation: each raw contact is its own
 * contact (contact_id = the raw contact's _id). There are no groups either, so every contact
 * counts as in a visible group. As on a phone, a structured name row without a display name gets
 * one from its given and family name, and a contact's display name is taken from its first
 * structured name row, else its first phone number, else its first e-mail address.
 *
 * URIs: contacts, contacts/#, contacts/#/photo (read by Contacts.openContactPhotoInputStream),
 * raw_contacts, raw_contacts/#, data, data/#, data/phones, data/emails. Rows are added with
 * insert on raw_contacts and data (or a ContentProviderOperation batch with back references),
 * and data rows are changed with update on data or data/#.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_ID_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int RAW_CONTACTS_ID = 5;
	private static final int DATA = 6;
	private static final int DATA_ID = 7;
	private static final int PHONES = 8;
	private static final int EMAILS = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteOpenHelper _helper;

	@Override
	public boolean onCreate() {
		// No file name: the database lives in memory, so each registered provider starts empty.
		_helper = new SQLiteOpenHelper(getContext(), null, null, 1) {

			@Override
			public void onConfigure(SQLiteDatabase db) {
				db.setForeignKeyConstraintsEnabled(true);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id INTEGER, account_name TEXT, account_type TEXT, display_name TEXT)");
				// The data columns are TEXT as on a phone; data15 also holds the photo blob.
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id),"
						+ " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
						+ " data5 TEXT, data6 TEXT, data15 TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id,"
						+ " contact_id, display_name, 1 AS in_visible_group, mimetype, data1, data2,"
						+ " data3, data4, data5, data6, data15"
						+ " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name,"
						+ " 1 AS in_visible_group FROM raw_contacts");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = MATCHER.match(uri);
		String table;
		String mimetype = null;
		switch (match) {
		case CONTACTS:
		case CONTACTS_ID:
			table = "view_contacts";
			break;
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID:
			table = "raw_contacts";
			break;
		case DATA:
		case DATA_ID:
			table = "view_data";
			break;
		case PHONES:
			table = "view_data";
			mimetype = Phone.CONTENT_ITEM_TYPE;
			break;
		case EMAILS:
			table = "view_data";
			mimetype = Email.CONTENT_ITEM_TYPE;
			break;
		case CONTACTS_ID_PHOTO:
			table = "view_data";
			mimetype = Photo.CONTENT_ITEM_TYPE;
			selection = DatabaseUtils.concatenateWhere(selection, Data.CONTACT_ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getPathSegments().get(1) });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (match == CONTACTS_ID || match == RAW_CONTACTS_ID || match == DATA_ID) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		}
		if (mimetype != null) {
			selection = DatabaseUtils.concatenateWhere(selection, Data.MIMETYPE + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { mimetype });
		}
		return _helper.getReadableDatabase().query(table, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = _helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			long rawId = db.insertOrThrow("raw_contacts", RawContacts.ACCOUNT_NAME, values);
			ContentValues contact = new ContentValues();
			contact.put(RawContacts.CONTACT_ID, rawId);
			db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(rawId) });
			return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
		case DATA:
			long dataId = db.insertOrThrow("data", null, values);
			updateDisplayNames(db);
			return ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case DATA:
			break;
		case DATA_ID:
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		SQLiteDatabase db = _helper.getWritableDatabase();
		// The selection may name any column of the data view (contact_id, display_name, ...).
		int count = db.update("data", values, "_id IN (SELECT _id FROM view_data"
				+ (selection == null || selection.length() == 0 ? "" : " WHERE " + selection) + ")",
				selectionArgs);
		updateDisplayNames(db);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete is not supported: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
			return Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case EMAILS:
			return Email.CONTENT_TYPE;
		default:
			return null;
		}
	}

	/**
	 * Fills a structured name's display name from its given and family name when it has none, then
	 * sets each raw contact's display name from its structured name, phone or e-mail rows.
	 */
	private void updateDisplayNames(SQLiteDatabase db) {
		db.execSQL("UPDATE data SET data1 = NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), '')"
				+ " WHERE mimetype = ? AND data1 IS NULL", new Object[] { StructuredName.CONTENT_ITEM_TYPE });
		String first = "(SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id"
				+ " AND mimetype = ? ORDER BY _id LIMIT 1)";
		db.execSQL("UPDATE raw_contacts SET display_name = COALESCE(" + first + ", " + first + ", " + first + ")",
				new Object[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
						Email.CONTENT_ITEM_TYPE });
	}
}
