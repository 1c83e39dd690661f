/*
 * Defines the message table's name, columns and flag values, and creates the table on first open
 * through SQLiteOpenHelper. SMSDataSource and SMSBean use these column names and FLAG constants.
 * Raising DATABASE_VERSION makes onUpgrade drop and recreate the table, so all stored messages are
 * lost on upgrade.
 */
package com.dralario.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralario.util.Constants;
import com.dralario.util.MyLog;

public class SMSDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "dralario_sms";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ACCOUNT = "account";
	public static final String COLUMN_CONTACT = "contact";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_INBOUND_FLAG = "inbound_flag";
	public static final String COLUMN_CREATED = "created";
	public static final int FLAG_UNSET = 0;
	/**
	 * Stored in inbound_flag: 1 marks a received message and 0 a sent one.
	 */
	public static final int FLAG_SET = 1;

	private static final String DATABASE_NAME = "dralario_sms.db";
	/**
	 * Raising this to 2 makes the platform call onUpgrade with old version 1 and new version 2 on
	 * the next open.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Column order here fixes the positions that cursorToSMSBean reads through SELECT *, from _id
	 * at 0 to created at 5. Every column is not null, so an insert with a null account, contact or
	 * message fails.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "( " + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_ACCOUNT + " text not null, " + COLUMN_CONTACT + " text not null, "
			+ COLUMN_MESSAGE + " text not null, " + COLUMN_INBOUND_FLAG + " integer(1) not null, "
			+ COLUMN_CREATED + " text not null);";
	
	public SMSDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDatabaseHelper::onCreate()"); }
		
		database.execSQL(DATABASE_CREATE);
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDatabaseHelper::onUpgrade()"); }
		
		MyLog.w(SMSDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// The table is dropped and rebuilt empty with no data carried over, and onCreate runs the
		// same create statement used on first open.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
