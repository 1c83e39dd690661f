/*
 * Shows the phone numbers and email addresses of one contact as a pickable list and hands the
 * chosen value back to the caller. onCreate reads the contact id and name from the launching
 * intent, sets the title and photo badge, wires a ContactItemAdapter to the shared _contactItems
 * list and calls onRefresh. onRefresh queries the contacts provider for phones, then emails, turns
 * each supported row into a ContactItem and pushes the list into the adapter. A tap returns that
 * item's data as the destination extra with RESULT_OK. A return from an edit request reloads the
 * list.
 */
package com.dralario.brand;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.dralario.util.Constants;
import com.dralario.util.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.quatatec.ui.R;

public class ContactDetailScreen extends ListActivity {
	
	/**
	 * Tag passed to MyLog for this screen's error messages.
	 */
	private static final String	LOGID = ".ContactDetail";
	
	static final int			RESULT_REGISTER_SENT = 100;
	/**
	 * onActivityResult reloads the list when the returning request code equals
	 * RESULT_EDIT_CONTACT.
	 */
	static final int			RESULT_EDIT_CONTACT = 101;
	
	static final int			DIALOG_VIEW_DETAILS = 0;
	static final int			DIALOG_DELETE_CONFIRM = 1;
	
	/**
	 * Menu ids count up from Menu.FIRST, so each of the seven is distinct.
	 */
	private static final int	MENU_ITEM_REGISTER = Menu.FIRST;
	private static final int	MENU_ITEM_VIEW = Menu.FIRST + 1;
	private static final int	MENU_ITEM_DELETE = Menu.FIRST + 2;
	private static final int	MENU_ITEM_RESEND = Menu.FIRST + 3;
	private static final int	MENU_ITEM_NEW = Menu.FIRST + 4;
	private static final int	MENU_ITEM_REFRESH = Menu.FIRST + 5;
	private static final int	MENU_ITEM_LOCATE = Menu.FIRST + 6;
	
	private ContactItemAdapter _adapter;
	/**
	 * Shared with the adapter: onRefresh clears and refills this same list before handing it to
	 * setData. It stays null when no contact id arrives, since onCreate then creates no list.
	 */
	private ArrayList<ContactItem> _contactItems = null;
	private ContactItem _currentSelectedContactItem = null;
	private ContactItem _selectedContactItem;
	/**
	 * Filled from the launching intent extras contactId, contactName and contactNumber; the id
	 * drives both provider queries and the photo lookup.
	 */
	private String _contactId = null;
	private String _contactName = null;
	private String _contactNumber = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, which Android enforces by
        // throwing; the custom title layout is then applied once the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.contact_detail_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contact_detail_title);

        Intent i = getIntent();
        
        _contactId = i.getStringExtra("contactId");
        _contactName = i.getStringExtra("contactName");
        _contactNumber = i.getStringExtra("contactNumber");
        
        TextView tv = (TextView)findViewById(R.id.contact_title);
        // A null name just leaves the title empty.
        if (tv != null) {
        	tv.setText(_contactName);
        }
        
        // Without a non-empty id nothing below runs: no adapter is set and the list stays empty.
        if (_contactId != null && _contactId.length() > 0) {
        	
        	if (_contactItems == null) {
        		_contactItems = new ArrayList<ContactItem>();
        	}

        	QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.quickContactBadge1);
        	if (badge != null) {
        		badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
        		// The contact URI is the Contacts content URI with the id appended, e.g. id 42
        		// gives .../contacts/42. The photo stream comes back null when the contact has no
        		// photo.
        		Uri personUri = Uri.withAppendedPath(Contacts.CONTENT_URI, _contactId);
        		InputStream photoDataStream = Contacts.openContactPhotoInputStream(getContentResolver(), personUri);
        		badge.setImageBitmap(BitmapFactory.decodeStream(photoDataStream));
        		// The stream is closed only after decoding has consumed it. A close failure is
        		// ignored because the bitmap is already set.
        		if (photoDataStream != null) {
        			try {
        				photoDataStream.close();
        			} catch (IOException e) {
        			}
        		}
        	}
        
			// The adapter gets the same list object; onRefresh fills it afterwards, so rows appear
			// only after that call.
			_adapter = new ContactItemAdapter(this, R.layout.contact_detail_row, _contactItems);
			setListAdapter(_adapter);
			
			ListView lv = getListView();
			lv.setTextFilterEnabled(true);
			// Long presses on rows are routed to the activity's context menu callbacks through
			// this registration.
			registerForContextMenu(lv);
			
			onRefresh();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override	
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onUserInteraction() {
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// The position maps straight to the adapter's item. Its data, a phone number or email
    	// address, goes back to the caller as the destination extra before the screen closes.
    	ContactItem clicked = (ContactItem) l.getItemAtPosition(position);
    	String destination = clicked.getData();
    	
    	Intent result = new Intent();
    	result.putExtra("destination", destination);
        setResult(RESULT_OK, result);
        finish();
     }
    
    /**
     * Backs the list with the activity's ContactItem list. setData copies the items into
     * ArrayAdapter storage, which supplies the count, while getView reads each row from _items by
     * position.
     */
    private class ContactItemAdapter extends ArrayAdapter<ContactItem> {

    	private LayoutInflater _inflater;
    	private SimpleDateFormat _dateFormat;
        private DateFormat _timeFormat;
        private ArrayList<ContactItem> _items;
        
        public ContactItemAdapter(Context context, int textViewResourceId, ArrayList<ContactItem> items) {
        	super(context, textViewResourceId);
        	_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	_items = items;
            _timeFormat = android.text.format.DateFormat.getTimeFormat(ContactDetailScreen.this.getApplicationContext());
            _dateFormat = new SimpleDateFormat("MMM d");
        }
        
    	/**
    	 * Replaces both the held list and the ArrayAdapter contents, then tells the list to
    	 * redraw. Passing the list already held works because clear() empties only the adapter's
    	 * own storage, not _items. A null list throws inside the try and is only logged, leaving
    	 * the adapter cleared.
    	 */
    	public void setData(ArrayList<ContactItem> items) {
    		try {
        		_items = items;
    			clear();
    			for (int n = 0; n < _items.size(); n++) {
    				add(_items.get(n));
    			}
    			notifyDataSetChanged();
    		}
    		catch (Exception e) {
    			MyLog.e(LOGID, "ContactDetailAdapter::setData exception " + e.getMessage());
    		}
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		View v = null;

        	// Reuses a recycled row when the list offers one, otherwise inflates a fresh
        	// contact_detail_row.
        	if (convertView != null) {
    			v = convertView;
    		}
    		else {
    			v = _inflater.inflate(R.layout.contact_detail_row, null);
    		}
        	
        	try {
	        	// Reads from _items rather than the adapter's copy, so both must hold the same
	        	// entries. An out-of-range position is caught and logged, and the row is returned
	        	// unfilled.
	        	ContactItem contact = _items.get(position);
	        
	        	if (contact != null) {
	        		
	        		TextView text = (TextView) v.findViewById(R.id.contact_detail_data);
	            	if (text != null) {
	            		text.setText(contact.getData());
	            	}
	
	            	TextView text1 = (TextView) v.findViewById(R.id.action_string);
	            	if (text1 != null) {
	            		text1.setText(contact.getAction());
	            	}
	        	}
        	}
        	catch (Exception e) {
        		MyLog.e(LOGID, "ContactItemAdapter:getView exception " + e.getMessage());
        	}
            return v;
        }
    }
    
    /**
     * Rebuilds _contactItems from scratch on each call, so repeated refreshes never duplicate
     * rows. Phones are added before emails, each in the provider's cursor order. Both cursors come
     * from managedQuery, so the activity manages their lifecycle.
     */
    private void onRefresh() {
    	_contactItems.clear();
    	
		Cursor pCur = managedQuery(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { _contactId }, null);

		while (pCur.moveToNext()) {
		    // TYPE is read as a string and parsed for comparison with the Phone type constants.
		    // Rows of any type not listed below, such as fax numbers, add no item.
		    if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_MOBILE) {
		    	// Every phone entry gets the list_call icon and a fixed action label for its type.
		    	_contactItems.add(new ContactItem(Phone.TYPE_MOBILE,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call Mobile",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_HOME) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_HOME,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call home",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_WORK) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_WORK,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call office",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_ASSISTANT) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_ASSISTANT,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call assistant",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_CAR) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_CAR,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call car",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_COMPANY_MAIN) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_COMPANY_MAIN,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call company main",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_MAIN) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_MAIN,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call main",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_OTHER) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_OTHER,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call other",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_WORK_MOBILE) {
		    	_contactItems.add(new ContactItem(Phone.TYPE_WORK_MOBILE,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call work mobile",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Phone.TYPE) )) == Phone.TYPE_CUSTOM) {
		    	// Custom types build the label from Phone.LABEL, e.g. label Office2 gives the
		    	// action Call Office2.
		    	ContactItem ci = new ContactItem(Phone.TYPE_CUSTOM,
		    			pCur.getString(pCur.getColumnIndex(Phone.NUMBER)),
		    			"Call " + pCur.getString(pCur.getColumnIndex(Phone.LABEL)),
		    			getResources().getDrawable(R.drawable.list_call));
		    	// The whole lowercased action, including the call prefix, is compared with
		    	// Constants.BRAND_NAME. On a match the item is retyped as CONTACT_ITEM_TYPE_BRAND
		    	// and keeps its number and label.
		    	if (ci.getAction().toLowerCase().equals(Constants.BRAND_NAME)) {
		    		ci.setType(ContactItem.CONTACT_ITEM_TYPE_BRAND);		    		
		    	}
		    	_contactItems.add(ci);
		    }
		}
		
		// The second query reuses the variable; the first cursor stays managed by the activity.
		pCur = managedQuery(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { _contactId }, null);

		while (pCur.moveToNext()) {
		    // Email rows follow the same pattern, keyed on Email.TYPE and reading the address from
		    // Email.DATA; email types not listed are skipped.
		    if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Email.TYPE) )) == Email.TYPE_MOBILE) {
		    	_contactItems.add(new ContactItem(Email.TYPE_MOBILE,
		    			pCur.getString(pCur.getColumnIndex(Email.DATA)),
		    			"Email Mobile",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Email.TYPE) )) == Email.TYPE_HOME) {
		    	_contactItems.add(new ContactItem(Email.TYPE_HOME,
		    			pCur.getString(pCur.getColumnIndex(Email.DATA)),
		    			"Email home",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Email.TYPE) )) == Email.TYPE_WORK) {
		    	_contactItems.add(new ContactItem(Email.TYPE_WORK,
		    			pCur.getString(pCur.getColumnIndex(Email.DATA)),
		    			"Email office",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Email.TYPE) )) == Email.TYPE_OTHER) {
		    	_contactItems.add(new ContactItem(Email.TYPE_OTHER,
		    			pCur.getString(pCur.getColumnIndex(Email.DATA)),
		    			"Email other",
		    			getResources().getDrawable(R.drawable.list_call)));
		    }
		    else if (Integer.parseInt(pCur.getString( pCur.getColumnIndex(Email.TYPE) )) == Email.TYPE_CUSTOM) {
		    	ContactItem ci = new ContactItem(Email.TYPE_CUSTOM,
		    			pCur.getString(pCur.getColumnIndex(Email.DATA)),
		    			"Email " + pCur.getString(pCur.getColumnIndex(Email.LABEL)),
		    			getResources().getDrawable(R.drawable.list_call));
		    	// Same brand test as for phones, here against the full action with its email
		    	// prefix.
		    	if (ci.getAction().toLowerCase().equals(Constants.BRAND_NAME)) {
		    		ci.setType(ContactItem.CONTACT_ITEM_TYPE_BRAND);		    		
		    	}
		    	_contactItems.add(ci);
		    }
		}
		
		// Pushes the rebuilt list into the adapter so the view redraws.
		_adapter.setData(_contactItems);
    }
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		super.onActivityResult(reqCode, resultCode, data);

		// Handle returns from called activities
		
		if (reqCode == RESULT_EDIT_CONTACT) {
			// Reloads whatever the result code, so edits to the contact show up on return.
			onRefresh();
		}
	}

}
