package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipConfigManager;
import com.dralario.http.HttpListener;
import com.dralario.push.InAppNotificationBroadcastReceiver;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;
import java.util.ArrayList;

import org.quatatec.ui.R;

public class BrandMain extends TabActivity implements View.OnClickListener,
		HttpListener {

	public static String CALL_NUMBER = "";

	public static int RESULT_CONTACT_ADD = 2;
	public static int RESULT_EDIT_CONTACT = 3;

	TextView txtBalance;
	TextView txtNumber;
	private ListView contact;
	Dialog dialog;
	private CallStateReceiver _callStateReceiver;
	private InAppNotificationBroadcastReceiver _pushBroadcastReceiver;
	private Cursor cursor;
	boolean brandButtonPushed = false;

	private class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle private broadcast messages from the sipService about the
			// state of ongoing calls
			SipCallSession callInfo = (SipCallSession) intent.getExtras()
					.getParcelable("call_info");
			currentCallId = callInfo.getCallId();

			// Any earlier progress dialog is dismissed first so only one stays on screen. The new
			// one is expected to be closed when requestCallInfo finishes.
			if (callInfo.isAfterEnded()) {

				// No active call any more
				currentCallId = -1;

				// Request async update of call detail
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Getting call data...");
				pd.show();

				requestCallInfo();
			}

			// Set for every call-state broadcast, not only when a call ends.
			callStateChanged = true;
		}
	};

	private ArrayList<MyContact> contactList = null;

	public class ContactAccount {
		public String type;
		public String name;
		public long rawContactId;
	}

	public void onPause() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onPause() on Thread " + android.os.Process.myTid());
		}
		super.onPause();

		unregisterReceiver(_pushBroadcastReceiver);
	}

	public void onResume() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onResume() on Thread " + android.os.Process.myTid());
		}
		super.onResume();

		// Call state service event
		if (_callStateReceiver == null) {
			_callStateReceiver = new CallStateReceiver();

			registerReceiver(_callStateReceiver, new IntentFilter(
					"com.csipsimple.service.CALL_CHANGED"));
		}

		// For push notification
		if (_pushBroadcastReceiver == null) {
			_pushBroadcastReceiver = new InAppNotificationBroadcastReceiver();
		}

		// The push receiver is registered on every resume and unregistered in onPause, so the two
		// must stay paired.
		registerReceiver(
				_pushBroadcastReceiver,
				new IntentFilter(getApplicationContext().getPackageName()
						+ ".PUSHIOPUSH"));
	}

	public void onDestroy() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onDestroy() on Thread " + android.os.Process.myTid());
		}
		super.onDestroy();
		try {
			if (_callStateReceiver != null) {
				unregisterReceiver(_callStateReceiver);
				_callStateReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void onStart() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onStart() on Thread " + android.os.Process.myTid());
		}
		// The pending number is cleared on every start, including a return from another screen.
		BrandMain.CALL_NUMBER = "";
		txtNumber.setText("");
		super.onStart();

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit();
		// The reload flag is cleared each time the screen becomes visible.
		edit.putBoolean("RELOAD_NEEDED", false);
		edit.commit();

		String codecs = SipConfigManager.getPreferenceStringValue(this,
				"codecs_list", "");
		MyLog.d("Available Codecs", codecs);

		this.runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences _defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// ".." is shown until a balance has been stored.
				String balance = _defaultPrefs.getString("balance", "..");

				txtBalance.setText(balance);
			}
		});

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == RESULT_CONTACT_ADD
				|| requestCode == RESULT_EDIT_CONTACT) {
			// brandButtonPushed keeps the brand-only filter that was active before the reload.
			getContacts(true, brandButtonPushed);
		}
	}

	private void getContacts(boolean forceRefresh, boolean brandOnly) {

		if (contactList != null) {
			contactList.clear();
			contactList = null;
		}

		contact = (ListView) findViewById(R.id.contact_list);

		// populating contact treeList
		if ((contactList == null) || forceRefresh == true) {
			contactList = getMyContactList(this, brandOnly);
		}

		MyContactListAdapter itla_contact = new MyContactListAdapter(this,
				R.layout.contact_list_row, contactList);

		contact.setAdapter(itla_contact);

		contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				MyContact contactItem = (MyContact) contact
						.getItemAtPosition(position);

				ContactDetailDialog cdDialog = new ContactDetailDialog(
						BrandMain.this, null, contactItem);
				cdDialog.onCreate();
			}

		});

		contact.setTextFilterEnabled(true);

		registerForContextMenu(contact);

		MyLog.i("BrandMain", "lookup done");
	}

	public static ArrayList<MyContact> getMyContactList(Context context,
			boolean brandOnly) {

		ArrayList<MyContact> mContacts = new ArrayList<MyContact>();
		MyContact mContact = null;
		String prevName = "";
		String name;
		boolean inbrand;
		boolean inVisible;
		boolean addThis;

		try {

			String[] projection = new String[] { Data._ID, Data.DISPLAY_NAME,
					Data.DATA1, Data.DATA6, Data.RAW_CONTACT_ID,
					Data.IN_VISIBLE_GROUP };

			Cursor contacts = context.getContentResolver().query(Data.CONTENT_URI, projection, null,
					null, Data.DISPLAY_NAME);

			while (contacts.moveToNext()) {

				int dataId = contacts.getInt(0);
				name = contacts.getString(1);
				String number = contacts.getString(2);
				// DATA6 is read as the IM custom protocol. It is compared lower-cased against
				// BRAND_NAME, so the match depends on BRAND_NAME being lower case.
				String prot = contacts.getString(3);
				int rawId = contacts.getInt(4);
				// Rows arrive sorted by display name, so consecutive rows with the same name are
				// merged into one entry. Distinct contacts that share a display name therefore
				// collapse into a single entry.
				inVisible = (contacts.getInt(5) == 1) ? true : false;

				inbrand = (prot != null && prot.toLowerCase().equals(
						Constants.BRAND_NAME)) ? true : false;

				addThis = true;
				if (brandOnly && !inbrand) {
					addThis = false;
				}

				// Rows outside a visible group are dropped even when they are brand rows.
				if (!inVisible)
					addThis = false;

				if (addThis) {

					if (name == null) {
						// A nameless row gets a placeholder built from its raw ID, e.g. "(No name
						// - 42)", so it still groups and shows.
						name = "(No name - " + rawId + ")";
					}

					if (name != null) {
						if (!name.equals(prevName)) {

							mContact = new MyContact();
							mContact.setDataId(dataId);
							mContact.setRawId(rawId);
							mContact.setName(name);
							mContacts.add(mContact);
							prevName = name;
						} else {
							// A repeated name keeps the earlier entry and only moves its data ID
							// to this row, so the last row seen for that name wins.
							mContact.setDataId(dataId);
						}

						// One brand row anywhere in the group marks the whole entry as brand. The
						// number comes from the first non-brand row, whatever kind of data row
						// that DATA1 belongs to.
						if (inbrand) {
							mContact.setBrand(true);
						} else {
							if (mContact.getNumber() == null) {
								mContact.setNumber(number);
							}
						}

					}
				}
			}

			contacts.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null instead of a partial list, and callers hand that straight
			// to the adapter.
			mContacts = null;
		}

		return mContacts;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Contact options");

		menu.add(0, 8, 0, "Call");
		menu.add(0, 6, 0, "Add 1LegCall");
		menu.add(0, 5, 0, "Details");
		menu.add(0, 4, 0, "Edit");
	}

	public final void onDialFromCallDetail(final String destination) {
		// Posted to the UI thread so the call-detail dialog can call this from any thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				call_menu(destination);
			}
		});
	}

	public final void onRefreshFromCallDetail() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				getContacts(true, brandButtonPushed);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		long _ID;

		MyContact contactItem = (MyContact) contact.getItemAtPosition(info.position);
		String contactName = contactItem.getName();
		String number = contactItem.getNumber();

		int rawId = contactItem.getRawId();

		// The list stores raw contact IDs, but edit, account lookup and phone lookup need the
		// aggregate contact ID, so it is resolved here first. If no row is found, the ID already
		// held by the item is used.
		Cursor pCur = getContentResolver().query(
				RawContacts.CONTENT_URI,
				null,
				RawContacts._ID + " = ?",
				new String[] { String.valueOf(rawId) },
				null);

		if (pCur.moveToFirst()) {
			int contactId = pCur
					.getColumnIndex(RawContacts.CONTACT_ID);
			contactItem.setId(pCur.getInt(contactId));
		}

		pCur.close();

		_ID = contactItem.getId();

		// These IDs must match the ones added in onCreateContextMenu.
		switch (item.getItemId()) {

		case 8: // Call

			getNumberForContact(String.format("%s", _ID), contactName, number);
			break;

		case 4: // Edit

			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
					_ID);

			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			editIntent.setData(contactUri);
			startActivityForResult(editIntent, RESULT_EDIT_CONTACT);
			break;

		case 5: // Details
			ContactDetailDialog cdDialog = new ContactDetailDialog(this, null,
					contactItem);

			cdDialog.onCreate();
			break;

		case 6: // Add account

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			// The flags are separate bits, so adding them is the same as OR-ing them.
			input.setInputType(InputType.TYPE_CLASS_TEXT
					+ InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					+ InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			ContactAccount contactAccount = getContactAccount(_ID,
					this.getContentResolver());

			final String currentAccount = getContactEntry(((int) _ID),
					contactAccount);

			input.setText(currentAccount);

			alert.setView(input);

			alert.setTitle("Enter 1LegCall account");

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					String newAccount = input.getText().toString().trim();

					// The account is looked up again when OK is pressed rather than reusing the
					// one read before the dialog opened.
					ContactAccount contactAccount = getContactAccount(_ID,
							getContentResolver());

					// Blank input is ignored, so an existing account cannot be cleared from this
					// dialog.
					if (null != newAccount && newAccount.length() > 0) {
						createContactEntry(((int) _ID),
								newAccount, contactAccount);

						// Refresh the list
						getContacts(true, brandButtonPushed);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(input.getWindowToken(), 0); 
					}
				}
			});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			alert.show();

			break;

		default:
			return false;
		}

		return true;
	}

	public String getContactEntry(int workId, ContactAccount contactAccount) {
		Cursor imCur;
		String itmName;
		String itmType;
		String itmProt;
		String brandaccount="";

		int contactId;

		contactId = workId;

		String contactIdWhereClause = Data.CONTACT_ID + " = ? AND "
				+ Data.MIMETYPE + " = ?";

		imCur = getContentResolver().query(
				Data.CONTENT_URI,
				null,
				contactIdWhereClause,
				new String[] { String.valueOf(contactId),
						Im.CONTENT_ITEM_TYPE }, null);

		// Like createContactEntry, this reads only the first IM row, so it returns "" when the
		// brand account is not first.
		if (imCur.moveToFirst()) {
			itmName = imCur.getString(imCur.getColumnIndex(Im.DATA));
			itmProt = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
			itmType = imCur.getString(imCur.getColumnIndex(Im.TYPE));
			MyLog.i("BrandMain", "name: " + itmName + ", type: " + itmType
					+ ", prot: " + itmProt);
			if (itmProt != null
					&& itmProt.toLowerCase().equals(Constants.BRAND_NAME)) {
				brandaccount = itmName;
			}
		}
		return brandaccount;
	}

	public int createContactEntry(int workId, String newAccount,
			ContactAccount contactAccount) {
		Cursor imCur;
		String itmName;
		String itmType;
		String itmProt;
		boolean nameFound = false;

		int dataId = 0;
		int contactId;

		contactId = workId;

		String contactIdWhereClause = Data.CONTACT_ID + " = ? AND "
				+ Data.MIMETYPE + " = ?";

		imCur = getContentResolver().query(
				Data.CONTENT_URI,
				null,
				contactIdWhereClause,
				new String[] { String.valueOf(contactId),
						Im.CONTENT_ITEM_TYPE }, null);

		// Only the first IM row of the contact is checked. If that row is not the brand protocol,
		// a new brand row is inserted even when a later row already has one.
		if (imCur.moveToFirst()) {
			itmName = imCur.getString(imCur.getColumnIndex(Im.DATA));
			itmProt = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
			itmType = imCur.getString(imCur.getColumnIndex(Im.TYPE));
			MyLog.i("BrandMain", "name: " + itmName + ", type: " + itmType
					+ ", prot: " + itmProt);
			if (itmProt != null
					&& itmProt.toLowerCase().equals(Constants.BRAND_NAME)) {
				nameFound = true;

				ContentValues vals = new ContentValues();
				vals.put(Im.DATA, newAccount);

				// The update matches on raw contact, IM mimetype and the exact stored protocol. It
				// therefore changes every brand IM row on that first raw contact.
				String where = Data.RAW_CONTACT_ID + " = ? AND "
						+ Data.MIMETYPE + " = ? AND " + Im.CUSTOM_PROTOCOL + " = ?";
				String[] args = { String.valueOf(contactAccount.rawContactId),
						String.valueOf(Im.CONTENT_ITEM_TYPE),
						String.valueOf(itmProt) };
				getContentResolver().update(Data.CONTENT_URI, vals, where, args);

			}
		}

		// The new row goes to the raw contact returned by getContactAccount, so contactAccount
		// must not be null on either path.
		if (!nameFound) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(Data.RAW_CONTACT_ID,
					contactAccount.rawContactId);
			contentValues.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			contentValues.put(Data.DATA1, newAccount);
			contentValues.put(ContactsContract.CommonDataKinds.Im.TYPE,
					ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
			contentValues.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
			contentValues.put(Im.CUSTOM_PROTOCOL, Constants.BRAND_NAME);

			getContentResolver().insert(
					Data.CONTENT_URI, contentValues);

		}

		imCur.close();

		// Returns the new row's _id only when the re-query's first IM row is the brand row. It
		// returns 0 after an update or when no match is found.
		if (!nameFound) {
			contactId = workId;

			contactIdWhereClause = Data.CONTACT_ID + " = ? AND "
					+ Data.MIMETYPE + " = ?";

			imCur = getContentResolver().query(
					Data.CONTENT_URI,
					null,
					contactIdWhereClause,
					new String[] { String.valueOf(contactId),
							Im.CONTENT_ITEM_TYPE }, null);

			if (imCur.moveToFirst()) {
				itmName = imCur.getString(imCur.getColumnIndex(Im.DATA));
				itmProt = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
				itmType = imCur.getString(imCur.getColumnIndex(Im.TYPE));
				if (itmProt != null
						&& itmProt.toLowerCase().equals(Constants.BRAND_NAME)) {
					dataId = imCur.getInt(imCur.getColumnIndex("_id"));
				}
			}

			imCur.close();
		}

		return dataId;
	}

	/**
	 * Picks the first raw contact of the contact. Returns null when there is none or the query
	 * throws, and the cursor is closed on every path.
	 */
	public ContactAccount getContactAccount(Long contactId, ContentResolver cr) {
		ContactAccount contactAccount = null;
		Cursor aCur = null;
		try {
			aCur = cr.query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.ACCOUNT_NAME,
							RawContacts.ACCOUNT_TYPE, RawContacts._ID },
					RawContacts.CONTACT_ID + "=?",
					new String[] { String.valueOf(contactId) }, null);
			if (aCur != null && aCur.getCount() > 0) {
				aCur.moveToFirst();
				contactAccount = new ContactAccount();
				contactAccount.name = aCur
						.getString(aCur
								.getColumnIndex(RawContacts.ACCOUNT_NAME));
				contactAccount.type = aCur
						.getString(aCur
								.getColumnIndex(RawContacts.ACCOUNT_TYPE));
				contactAccount.rawContactId = aCur.getLong(aCur
						.getColumnIndex(RawContacts._ID));
			}
		} catch (Exception ex) {
			MyLog.e("BrandMain",
					"getContactAccount exception : " + ex.getMessage());
		} finally {
			if (aCur != null) {
				aCur.close();
			}
		}
		return contactAccount;
	}

	public void getNumberForContact(String contactId, String contactName,
			String contactNumber) {
		String[] typeArray;
		AlertDialog.Builder dlg;
		ContactItem item;

		ArrayList<ContactItem> contactItems = getContactItems(contactId);

		typeArray = new String[contactItems.size()];

		// Each entry is "<type>:<destination>"
		for (int i = 0; i < contactItems.size(); i++) {
			item = contactItems.get(i);
			typeArray[i] = item.getAction() + ":" + item.getData();
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.pick_address_row, typeArray) {
			class ViewHolder {
				ImageView icon;
				TextView title;
				TextView type;
			}

			Drawable icon;
			ViewHolder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String type;
				String title;

				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.pick_address_row,
							null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView
							.findViewById(R.id.address_type_img);
					holder.title = ((TextView) convertView
							.findViewById(R.id.address_text));
					holder.type = (TextView) convertView
							.findViewById(R.id.address_type);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Populate the text

				String item = typeArray[position];

				// Each entry splits at the first colon. The type must not contain a colon, but the
				// destination may, e.g. "brand:a:b" gives type "brand" and title "a:b".
				int seperator = item.indexOf(':');

				title = item.substring(seperator + 1);
				type = item.substring(0, seperator);

				holder.title.setText(title);
				holder.type.setText(type);

				if (type.toLowerCase().equals(Constants.BRAND_NAME)) {
					holder.icon
							.setImageResource(R.drawable.ic_mybrand_launcher);
				} else {
					holder.icon.setImageResource(R.drawable.list_call);
				}

				return convertView;
			}
		};

		dlg = new AlertDialog.Builder(this);
		dlg.setTitle("Call");
		dlg.setCancelable(true);

		dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String item = adapter.getItem(which);
				int seperator = item.indexOf(':');
				String number = item.substring(seperator + 1);
				String type = item.substring(0, seperator);

				// Brand destinations are dialled as entered. Only other types go through
				// filterNumber, and an empty result is not dialled.
				if (!(type.toLowerCase().equals(Constants.BRAND_NAME))) {
					number = Utils.filterNumber(number, true);
				}

				if (number != null && number.length() > 0) {
					call_menu(number);
				}

				dialog.dismiss();

			}
		});

		dlg.show();

	}

	
}
