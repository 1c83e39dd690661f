// Stand-in for the SIP engine the app links (not the real engine): the provider of "com.csipsimple.db" keeping the SIP
// accounts in SQLite and each account's registration status in memory.
package com.csipsimple.service;

import java.util.HashMap;
import java.util.Map;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;

/**
 * Serves the SIP accounts from SQLite and each account's registration status from memory, building
 * the status row anew for each query. Unlike the SIP library's provider, this stub matches no URI
 * for the whole status list, so a query on ACCOUNT_STATUS_URI gives null and an update or delete
 * on it throws. It also serves no tables besides the accounts.
 */
public class SipProvider extends ContentProvider {

	private static final String DATABASE_NAME = "sip_accounts.db";
	private static final int DATABASE_VERSION = 1;

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final int ACCOUNTS_STATUS_ID = 3;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/#", ACCOUNTS_ID);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_STATUS_TABLE_NAME + "/#", ACCOUNTS_STATUS_ID);
	}

	private static final String[] STATUS_COLUMNS = new String[] {
		SipProfileState.ACCOUNT_ID, SipProfileState.STATUS_CODE, SipProfileState.STATUS_TEXT
	};

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " ("
					+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
					+ SipProfile.FIELD_ACC_ID + " TEXT,"
					+ SipProfile.FIELD_REG_URI + " TEXT,"
					+ SipProfile.FIELD_REG_USE_PROXY + " INTEGER,"
					+ SipProfile.FIELD_PROXY + " TEXT,"
					+ SipProfile.FIELD_DATA + " TEXT,"
					+ SipProfile.FIELD_DATATYPE + " INTEGER,"
					+ SipProfile.FIELD_REG_TIMEOUT + " INTEGER,"
					+ SipProfile.FIELD_ACTIVE + " INTEGER,"
					+ SipProfile.FIELD_CONTACT_REWRITE_METHOD + " INTEGER,"
					+ SipProfile.FIELD_PRIORITY + " INTEGER,"
					+ SipProfile.FIELD_REALM + " TEXT,"
					+ SipProfile.FIELD_TRANSPORT + " INTEGER,"
					+ SipProfile.FIELD_RTP_PORT + " INTEGER,"
					+ SipProfile.FIELD_USERNAME + " TEXT,"
					+ SipProfile.FIELD_PUBLISH_ENABLED + " INTEGER,"
					+ SipProfile.FIELD_MWI_ENABLED + " INTEGER)");
		}

		/**
		 * Empty in this stub, while the SIP library's helper alters older tables here; with
		 * DATABASE_VERSION at 1 it is never called.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper dbHelper;

	/** Registration status of each account by account id; a status lives only as long as the process. */
	private final Map<Long, ContentValues> profilesStatus = new HashMap<Long, ContentValues>();

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return "vnd.android.cursor.dir/vnd.csipsimple.account";
		case ACCOUNTS_ID:
			return "vnd.android.cursor.item/vnd.csipsimple.account";
		case ACCOUNTS_STATUS_ID:
			return "vnd.android.cursor.item/vnd.csipsimple.account_status";
		default:
			return null;
		}
	}

	/** Unknown URIs, such as a status URI with a negative id, give null. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return dbHelper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection,
					selection, selectionArgs, null, null, sortOrder);
		case ACCOUNTS_ID:
			return dbHelper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection,
					SipProfile.FIELD_ID + "=?", new String[] { String.valueOf(ContentUris.parseId(uri)) },
					null, null, sortOrder);
		case ACCOUNTS_STATUS_ID:
			MatrixCursor c = new MatrixCursor(STATUS_COLUMNS);
			synchronized (profilesStatus) {
				ContentValues status = profilesStatus.get(ContentUris.parseId(uri));
				if (status != null) {
					c.addRow(new Object[] {
						status.getAsLong(SipProfileState.ACCOUNT_ID),
						status.getAsInteger(SipProfileState.STATUS_CODE),
						status.getAsString(SipProfileState.STATUS_TEXT)
					});
				}
			}
			return c;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URI_MATCHER.match(uri) != ACCOUNTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = dbHelper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		if (rowId < 0) {
			return null;
		}
		Uri accountUri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
		getContext().getContentResolver().notifyChange(accountUri, null);
		return accountUri;
	}

	/** Updates accounts, or records the registration status of the account a status URI names. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			count = dbHelper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case ACCOUNTS_ID:
			count = dbHelper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values,
					SipProfile.FIELD_ID + "=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
			break;
		case ACCOUNTS_STATUS_ID:
			long accountId = ContentUris.parseId(uri);
			synchronized (profilesStatus) {
				ContentValues status = profilesStatus.get(accountId);
				if (status == null) {
					status = new ContentValues();
					profilesStatus.put(accountId, status);
				}
				status.putAll(values);
				status.put(SipProfileState.ACCOUNT_ID, accountId);
			}
			count = 1;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			count = dbHelper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME, selection, selectionArgs);
			break;
		case ACCOUNTS_ID:
			count = dbHelper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME,
					SipProfile.FIELD_ID + "=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
			break;
		case ACCOUNTS_STATUS_ID:
			synchronized (profilesStatus) {
				count = profilesStatus.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
