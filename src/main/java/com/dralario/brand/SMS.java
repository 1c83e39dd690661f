/*
 * Shows the stored message thread for the account named by the "username" preference and lets the
 * user add or delete messages. onCreate opens an SMSDataSource, loads every message of that
 * account for any contact, and binds them through a static SMSThreadedItemAdapter. Clicking a row
 * deletes that message from both the database and the list. The send button stores a new outbound
 * message, and recievedSMS appends an incoming one. The data source is reopened in onResume and
 * closed in onPause.
 */
package com.dralario.brand;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dralario.db.SMSBean;
import com.dralario.db.SMSDataSource;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;

import java.util.List;

import org.quatatec.ui.R;

public class SMS extends ListActivity{
	
	private SMSDataSource datasource;
	/**
	 * Static, so recievedSMS reaches the adapter built by the most recent onCreate whichever SMS
	 * instance it is called on; it stays null until some onCreate has run.
	 */
	private static SMSThreadedItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::onCreate()"); }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_thread);
		datasource = new SMSDataSource(this);
		datasource.open();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String username = prefs.getString("username", "");
		
		// "%" is a LIKE wildcard that matches every contact, so the list holds all messages of
		// this account, newest first.
		List<SMSBean> values = datasource.getAllSMSByContact(username, "%");
		adapter = new SMSThreadedItemAdapter(getApplicationContext(), values);
		
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::onListItemClicked()");}
			MyLog.d("ALANTEST-SMS", l.getItemAtPosition(position).toString());
			// The cast holds because every item in this adapter is an SMSBean.
			SMSBean localbean = (SMSBean) l.getItemAtPosition(position);
			// The row is deleted by id in the database first and then removed from the adapter's
			// list, which is the same list object that getAllSMSByContact returned.
			datasource.deleteSMS(localbean);
			adapter.remove(localbean);
			adapter.notifyDataSetChanged();
	}
	
	public void onClick(View view) {
		if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::onClick()"); }
		EditText txtSmsMessageBody = (EditText)findViewById(R.id.smsMessageBody);
		
		switch (view.getId()) {
		 	case R.id.sendSMS:
		 		String smsmessage = txtSmsMessageBody.getText().toString();
		 		MyLog.d("ALANTEST-SMS", smsmessage);	
		 		
		 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String username = prefs.getString("username", "");
				
				// Stored as outbound under a fixed contact name; the returned bean carries the
				// database id and creation time, so it can later be deleted by id.
				SMSBean message = datasource.createSMS( username, "demoContact", smsmessage, false);
				adapter.add(message);
			break;
		}
		// Runs for any clicked view, including ids the switch does not handle.
		adapter.notifyDataSetChanged();
	}
	
	// called when an sms is recieved targerting this user/gateway combo
		public void recievedSMS(SMSBean message) {
			if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::recievedSMS()"); }
			adapter.add(message);
			adapter.notifyDataSetChanged();
		}

		public static void sendSMS() {
			if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::sendSMS()"); }
		}
		
		@Override
		protected void onResume() {
			if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::onResume()"); }
			// onPause closes the helper's database, so it is reopened here before a delete or send
			// can reach it.
			datasource.open();
			super.onResume();
		}

		@Override
		protected void onPause() {
			if (Constants.CALL_TRACE_ENABLED) { MyLog.d("ALANTEST-CALL", "SMS::onPause()"); }
			datasource.close();
			super.onPause();
		}
}
