/*
 * Reads and writes the message table through SMSDatabaseHelper. createSMS inserts a row stamped
 * with the current local time and reads it back by its new id, so the returned bean matches what
 * was stored. The query methods map each result row to a bean through cursorToSMSBean, which
 * relies on the table's column order. recievedSMS takes the sender name out of an incoming SIP
 * message, stores the message as inbound and hands it to the SMS activity's adapter. close closes
 * the helper's database, so open must be called again before further queries.
 */
package com.dralario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.csipsimple.api.SipMessage;
import com.dralario.brand.SMS;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps the dralario_sms table. open must be called before queries. createSMS is the only method
 * that opens on demand.
 */
public class SMSDataSource {	
	/**
	 * Nothing in this class assigns it; getInstance returns whatever other code has stored here.
	 */
	public static SMSDataSource instance;
	
	// Database fields
	private SQLiteDatabase database;
	private SMSDatabaseHelper dbHelper;
	/**
	 * This order matches the fixed indexes 0 to 5 that cursorToSMSBean reads.
	 */
	private String[] allColumns = { SMSDatabaseHelper.COLUMN_ID,
			SMSDatabaseHelper.COLUMN_ACCOUNT, SMSDatabaseHelper.COLUMN_CONTACT, SMSDatabaseHelper.COLUMN_MESSAGE,
			SMSDatabaseHelper.COLUMN_INBOUND_FLAG, SMSDatabaseHelper.COLUMN_CREATED};

	public SMSDataSource(Context context) {
		dbHelper = new SMSDatabaseHelper(context);
	}
	
	public void open() throws SQLException {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::open()"); }
		
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::close()"); }
		
		dbHelper.close();
	}

	public SMSBean createSMS(String account, String contact, String message, boolean inbound) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::createSMS()"); }
		
		// The fixed-width, largest-unit-first format makes text order equal time order, which
		// ORDER BY created in getAllSMSByContact relies on.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		ContentValues values = new ContentValues();
		
		values.put(SMSDatabaseHelper.COLUMN_ACCOUNT, account);
		values.put(SMSDatabaseHelper.COLUMN_CONTACT, contact);
		values.put(SMSDatabaseHelper.COLUMN_MESSAGE, message);
		// Inbound true is stored as FLAG_SET (1) and false as FLAG_UNSET (0).
		if (inbound) {
			values.put(SMSDatabaseHelper.COLUMN_INBOUND_FLAG, SMSDatabaseHelper.FLAG_SET);
		} else {
			values.put(SMSDatabaseHelper.COLUMN_INBOUND_FLAG, SMSDatabaseHelper.FLAG_UNSET);
		}
		values.put(SMSDatabaseHelper.COLUMN_CREATED, dateFormat.format(date));
		
		System.out.print("\naccount: " + account + "\ncontact: " + contact + "\nmessage: " + message +"\n");
		
		if (database == null) { this.open(); }
		// insert returns the new row's id, which the query below uses to read back the stored row
		// with its generated fields.
		long insertId = database.insert(SMSDatabaseHelper.TABLE_NAME, null, values);
		
		Cursor cursor = database.query(SMSDatabaseHelper.TABLE_NAME, allColumns, SMSDatabaseHelper.COLUMN_ID + " = "
				+ insertId, null, null, null, null);
		cursor.moveToFirst();
		
		SMSBean newSMS = cursorToSMSBean(cursor);
		cursor.close();
		return newSMS;
	}

	public void deleteSMS(SMSBean smsbean) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::deleteSMS()"); }
		
		// Only the id is used, so the bean must come from createSMS or a query to carry a real row
		// id; a new SMSBean has id 0, which matches no row because autoincrement ids start at 1.
		long _id = smsbean._id();
		System.out.println("SMS deleted with id: " + _id);
		database.delete(SMSDatabaseHelper.TABLE_NAME, SMSDatabaseHelper.COLUMN_ID
				+ " = " + _id, null);
	}

	public SMSBean getLastSMS() {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::getLastSMS()"); }
		
		SMSBean sms = null;
		// The join selects the row with the largest id, which under autoincrement is the most
		// recently inserted one.
		Cursor cursor = database.rawQuery("SELECT a.* FROM dralario_sms a "+ 
											" JOIN (SELECT MAX(_id) AS _id FROM dralario_sms) AS b" + 
											" ON a._id = b._id ", null);
		// An empty table gives no row, and null is returned.
		if (cursor.moveToFirst()) {
			sms = cursorToSMSBean(cursor);
		}
		cursor.close();
		return sms;
	}
	
	public List<SMSBean> getAllSMSByContact(String account, String contact) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::getAllSMSByContact()"); }
		
		List<SMSBean> smsbeanpod = new ArrayList<SMSBean>();
		String[] selectionArgs = {account, contact};
		
		// Both arguments are LIKE patterns, so "%" and "_" inside them act as wildcards. Ordering
		// by the created text gives newest first because of the timestamp format used in
		// createSMS.
		Cursor cursor = database.rawQuery("SELECT * FROM dralario_sms WHERE account LIKE ? AND contact LIKE ? ORDER BY created DESC", selectionArgs);
		
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SMSBean smsbean = cursorToSMSBean(cursor);
			smsbeanpod.add(smsbean);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		
		return smsbeanpod;
	}
	
	public List<SMSBean> getLatestConversations() {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::getLatestConversations()"); }
		List<SMSBean> smsbeanpod = new ArrayList<SMSBean>();
		// the newest message of each contact, with all columns for cursorToSMSBean
		Cursor cursor = database.rawQuery("SELECT a.* FROM dralario_sms a "+ 
				" JOIN (SELECT contact, MAX(_id) AS _id FROM dralario_sms GROUP BY contact) AS b" + 
				" ON a._id = b._id ", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SMSBean smsbean = cursorToSMSBean(cursor);
			smsbeanpod.add(smsbean);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();

		return smsbeanpod;
	}

	/**
	 * Indexes 0 to 5 follow the table's column order, which both allColumns and SELECT * produce.
	 * If the stored flag is invalid, the exception is printed and the flag stays 0, so the message
	 * reads as outbound.
	 */
	private SMSBean cursorToSMSBean(Cursor cursor) {
		System.out.print("SMSDataSource::cursorToSMSBean()");
		SMSBean smsbean = new SMSBean();
		smsbean.setId(cursor.getLong(0));
		smsbean.setAccount(cursor.getString(1));
		smsbean.setContact(cursor.getString(2));
		smsbean.setMessage(cursor.getString(3));
		try {
			smsbean.setInboundFlag(cursor.getInt(4));
		} catch (Exception e) {
			e.printStackTrace();
		}
		smsbean.setCreated(cursor.getString(5));
		return smsbean;
	}
	
	public void recievedSMS(String userGateway, SipMessage msg) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::recievedSMS()"); }
        int endOfNames;
        String sFromName;
        String sFrom;
        
        sFrom = msg.getFrom().toString();
        // For a sender string of the form scheme:name@host, the substring between the first ":"
        // and "@" is name; a sender without "@" gives -1 here and substring throws.
        endOfNames = sFrom.indexOf("@");
        sFromName = sFrom.substring(sFrom.indexOf(":")+1, endOfNames);
        
        // substring(0, length()) returns the whole body unchanged.
        SMSBean message = createSMS( userGateway, sFromName, msg.getBodyContent().substring(0, msg.getBodyContent().length()), true);
		(new SMS()).recievedSMS(message);
	}
	
	public static void sendSMS() {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::sendSMS()"); }
		
	}
	
	@Deprecated
	public static SMSDataSource getInstance() {		
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMSDataSource::getInstance()"); }
		
		// Returns the static field, which is null unless other code has set it.
		return instance;
	}
}
