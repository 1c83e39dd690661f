/*
 * Shows a cancelable dialog listing one contact's phone numbers and 1LegCall entries, where
 * tapping a row dials it through the hosting BrandMain activity. onCreate must run first: it
 * inflates the view, resolves the contact id from the raw id, loads the photo, builds the row
 * adapter, fills it through onRefresh and shows the dialog. onRefresh rebuilds the rows by
 * querying the contacts Data table once per data id held by MyContact, keeping visible phone rows
 * and IM rows whose protocol matches the brand name. The brand button opens a separate prompt that
 * stores an account through BrandMain and refreshes both this dialog and BrandMain.
 */
package com.dralario.brand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.quatatec.ui.R;

public class ContactDetailDialog
{
    /**
     * The details dialog itself; a row tap dismisses it after dialing.
     */
    private AlertDialog _alertDlg;
    private View _view;
    private ListView _contacts;
    /**
     * Same list object the adapter receives in onCreate; onRefresh clears and refills it in place
     * before passing it to setData.
     */
    private ArrayList<ContactItem> _contactItems = null;
    private ContactItem _currentSelectedContactItem = null;
    /**
     * Chooses the brand button icon in onRefresh: edit when true, add when false. Nothing in this
     * class sets it back to false, so once a brand entry is seen or saved the edit icon stays.
     */
    private boolean _isBrand = false;

    private final Handler _handler = new Handler();

    private static final String TAG = "ContactDetailDialog";
    private static final String LOGID = ".ContactDetail";
    private ContactItemAdapter _adapter;
    private ContactItem _selectedContactItem;
    /**
     * Carries the raw id given by the caller, the contact id resolved from it in onCreate, and the
     * data ids onRefresh loads.
     */
    private MyContact _MyContact = null;

    private Activity _context = null;
    private Runnable _runnable = null;
    
    // Menu item IDs
    private static final int MENU_ITEM_REGISTER = Menu.FIRST;
    private static final int MENU_ITEM_VIEW = Menu.FIRST + 1;
    private static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
    private static final int MENU_ITEM_RESEND = Menu.FIRST + 3;
    private static final int MENU_ITEM_NEW = Menu.FIRST + 4;
    private static final int MENU_ITEM_REFRESH = Menu.FIRST + 5;
    private static final int MENU_ITEM_LOCATE = Menu.FIRST + 6;

    // Dialogs
    static final int DIALOG_VIEW_DETAILS = 0;
    static final int DIALOG_DELETE_CONFIRM = 1;

    // Activity request codes
    static final int RESULT_REGISTER_SENT = 100;
    static final int RESULT_EDIT_CONTACT = 101;

    /**
     * Indexed by the phone type code read from DATA2, in the order of the ContactsContract phone
     * types from TYPE_CUSTOM at 0 to TYPE_MMS at 20; for example type 2 gives Call Mobile.
     * onRefresh never uses index 0, building the custom text from the stored label instead.
     */
    static final String[] PHONE_TYPES = {
		"Call Custom",
		"Call Home",
		"Call Mobile",
		"Call Work",
		"Call Fax Work",
		"Call Fax Home",
		"Call Pager",
		"Call Other",
		"Call Callback",
		"Call Car",
		"Call Company Main",
		"Call ISDN",
		"Call Main",
		"Call Other Fax",
		"Call Radio",
		"Call Telex",
		"Call TTY_TDD",
		"Call Work Mobile",
		"Call Work Pager",
		"Call Assistant",
		"Call MMS"};

	/**
	 * Only stores the activity and contact; nothing is built or shown until onCreate is called,
	 * and the activity is later cast to BrandMain.
	 */
	public ContactDetailDialog(Activity context, Runnable runnable, MyContact contact)
	{
		_context = context;
		_MyContact = contact;
	}

	/** Builds and shows the contact details dialog. */
    public void onCreate()
    {
        _view = _context.getLayoutInflater().inflate(R.layout.contact_detail_list, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(_context);
    	builder.setView(_view);
    	builder.setTitle("Contact details");
    	builder.setCancelable(true);
    	
        TextView tv = (TextView)_view.findViewById(R.id.contact_title);
        if(tv != null) tv.setText(_MyContact.getName());
        
        // Looks up the raw contact by its id to read the aggregate contact id that the photo
        // lookup below needs; if no row matches, the contact keeps the id it already had.
        String selection = ContactsContract.RawContacts._ID + " = ?";
        
        Cursor pCur = _context.getContentResolver().query(
        		ContactsContract.RawContacts.CONTENT_URI,
                null,
                selection,
                new String[]{String.valueOf(_MyContact.getRawId())}, null);
        if (pCur.moveToFirst())
        {
        	 int idCol = pCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
        	 _MyContact.setId(pCur.getInt(idCol));
        }
        pCur.close();
        
        if(_contactItems == null) _contactItems = new ArrayList<ContactItem>();
        
        QuickContactBadge badge = (QuickContactBadge) _view.findViewById(R.id.quickContactBadge1);
        if(badge != null)
        {
        	badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
        	// Uses the contact id set by the query above, so this lookup must stay after it.
        	Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(_MyContact.getId()));
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(), contactUri);
            // With no photo the stream is null and the badge keeps its layout image.
            if (input != null) {
            		badge.setImageBitmap(BitmapFactory.decodeStream(input));
            		try {
            			input.close();
            		} catch (IOException e) {
            		}
            }
        }
        
        ImageButton btnMyBrand = (ImageButton) _view.findViewById(R.id.mybrand_button);
        if(btnMyBrand != null)
        {
        	btnMyBrand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					onClickBrandButton();
				}
			});
        }
        
        // Adapter and list share _contactItems, which is still empty at this point.
        _adapter = new ContactItemAdapter(_context, R.layout.contact_detail_row, _contactItems);
        _contacts = (ListView)_view.findViewById(R.id.contact_list);
        if(_contacts != null)
        {
        	_contacts.setAdapter(_adapter);
        	_contacts.setOnItemClickListener(contactClickListener);	
        }
		MyLog.i(TAG, "Contact name = " + _MyContact.getName() + " id = " + _MyContact.getId() + " rawId = " + _MyContact.getRawId());

        // Runs before the dialog is created, so rows are bound when it first shows; it needs _view
        // and _adapter set by the lines above.
        onRefresh();
        
        _alertDlg = builder.create();
        _alertDlg.show();
    }
    
    /**
     * Opens a text prompt prefilled with the contact's current 1LegCall entry, which BrandMain
     * looks up for the contact's account. Ok with nonblank text creates an entry through
     * BrandMain, records its data id when nonzero, rebuilds the rows, asks BrandMain to refresh
     * and hides the keyboard; Ok with blank text just closes the prompt.
     */
    private void onClickBrandButton()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(_context);
    	final EditText input = new EditText(_context);
    	input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    	BrandMain.ContactAccount account = ((BrandMain)_context).getContactAccount(_MyContact.getId(), _context.getContentResolver());
    	_MyContact.getName();
    	String brdstr = ((BrandMain)_context).getContactEntry(_MyContact.getId(), account);
    	
    	input.setText(brdstr);
    	alert.setView(input);
    	alert.setTitle("Enter 1LegCall account");
    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			String value = input.getText().toString().trim();
        		// The account is looked up again when Ok is pressed rather than reusing the one
        		// read when the prompt opened.
        		BrandMain.ContactAccount account = ((BrandMain)_context).getContactAccount(_MyContact.getId(), _context.getContentResolver());
            	ArrayList<Integer> dataIds = new ArrayList<Integer>();
            	// Trimmed text from toString is never null, so this only rejects empty or
            	// whitespace-only input.
            	if(value != null && value.length() > 0)
            	{
            		int newId = ((BrandMain)_context).createContactEntry(_MyContact.getId(), value, account);
            		if(newId != 0) _MyContact.setDataId(newId);
            		_isBrand = true;
                    onRefresh();
                    
            		((BrandMain)_context).onRefreshFromCallDetail();
        			InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            	}
    		}
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton){
    			dialog.cancel();
    		}
    	});
    	
    	// A dialog of its own: _alertDlg stays the details dialog that a row tap dismisses.
    	final AlertDialog prompt = alert.create();
    	prompt.setOnShowListener(new DialogInterface.OnShowListener() {
 	       @Override
 	       public void onShow(DialogInterface dialog) {
 	          // Selecting the prefilled text lets typing replace it at once; the keyboard is
 	          // requested here, once the prompt is showing.
 	          input.selectAll();
 	          InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
 	          imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
 	       }
 	    });
    	prompt.show();
    }
    
    /**
     * Clears the rows and rebuilds them from the contact's data ids, then updates the adapter and
     * the brand button icon. Example: data ids 12 and 40 run two queries; if 12 is a visible
     * mobile number and 40 a visible IM entry with the brand protocol, the rows become Call Mobile
     * then Call 1LegCall.
     */
    private void onRefresh()
    {
		_contactItems.clear();
    	ArrayList<Integer> dataIds = _MyContact.getDataIds();
    	for(int item = 0; item < dataIds.size(); item ++)
    	{
	        // Matches one Data row by its _ID, limited to phone or IM mime types, so each query
	        // yields at most one row; the id is written into the SQL text directly as an integer.
	        String where = "(( "
						+ ContactsContract.Data.MIMETYPE
						+ " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
						+ " OR "
						+ ContactsContract.Data.MIMETYPE
						+ " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'"
						+ " ) AND "
						+ ContactsContract.Data._ID
						+ " = " +  String.valueOf(dataIds.get(item))
						+ " )";
	
	        // Reads below go by position 0 to 7, so this order must not change. For phone rows
	        // DATA1 to DATA3 are number, type and label; for IM rows DATA1 is the handle and DATA6
	        // the custom protocol name.
	        String[] projection = new String[] {
	
	        		ContactsContract.Data._ID,
	                ContactsContract.Data.DISPLAY_NAME_PRIMARY,
	                ContactsContract.Data.DATA1,
	                ContactsContract.Data.DATA2,
	                ContactsContract.Data.DATA3,
	                ContactsContract.Data.DATA6,
	                ContactsContract.Data.IN_VISIBLE_GROUP,
	                ContactsContract.Data.MIMETYPE
	
	        };
	
	        final Cursor myCur = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where,
	        		null, ContactsContract.Data.DISPLAY_NAME_PRIMARY);
	
	        while (myCur.moveToNext())
	        {
	            int id = myCur.getInt(0);
	            String name = myCur.getString(1);
	            String number = myCur.getString(2);
	            int type = myCur.getInt(3);
	            String label = myCur.getString(4);
	            String prot = myCur.getString(5);
	            boolean isVisible = false;
	            if(myCur.getInt(6) == 1) isVisible = true;
	            String mimeType = myCur.getString(7);
	            MyLog.i(".ContactDetailDialog", "id:"+id+", name:" + name + ", number: " + number + ", type: " + type + ", protocol: " + prot + ", isVisible = " + isVisible + " mimeType = " + mimeType);
	            // Rows outside a visible group are skipped entirely.
	            if(isVisible)
	            {
	            	boolean add = true;
		            ContactItem newContactItem = new ContactItem();
	                if(mimeType.compareToIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0)
	                {
		                // The custom type uses the stored label as the action text instead of
		                // PHONE_TYPES.
		                if(type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
	                	{
	                		newContactItem.setData(number);
		                    newContactItem.setAction("Call " + label);
		                    newContactItem.setType(type);
	                	}
	                	else
	                	{
	                		newContactItem.setData(number);
		                    newContactItem.setAction(PHONE_TYPES[type]);
		                    newContactItem.setType(type);
	                	}
	                }
	                else if(mimeType.compareToIgnoreCase(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE) == 0)
	                {
	                	// Only IM rows whose custom protocol, lowercased, equals
	                	// Constants.BRAND_NAME become rows; other IM rows are dropped.
	                	if(prot != null && prot.toLowerCase().equals(Constants.BRAND_NAME))
	                	{
                    		newContactItem.setData(number);
		                    newContactItem.setAction("Call " + "1LegCall");
		                    newContactItem.setType(ContactItem.CONTACT_ITEM_TYPE_BRAND);
		                    _isBrand = true;
	                	}
	                	else
	                	{
	                		add = false;
	                	}
	                }
	                
	                if(add)
	                	_contactItems.add(newContactItem);
	            }
	        }
	        myCur.close();
    	}
        // Copies the refilled list into the adapter's own storage and notifies the list to redraw.
        _adapter.setData(_contactItems);
        
        ImageButton btnMyBrand = (ImageButton) _view.findViewById(R.id.mybrand_button);
        if(btnMyBrand != null)
        {
        	if(_isBrand)
        	{
        		btnMyBrand.setImageResource(R.drawable.ic_mybrand_edit);
        	}
        	else
        	{
        		btnMyBrand.setImageResource(R.drawable.ic_mybrand_add);
        	}
        }
    }
    
    /**
     * Dials the tapped row through BrandMain, then closes the details dialog. Phone numbers pass
     * through Utils.filterNumber first, while brand entries keep their account text unchanged.
     */
    AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> l, View v, int position, long id) 
        {
        	ContactItem item = (ContactItem)l.getItemAtPosition(position);
        	String destination = item.getData();
        	if(item.getType() != ContactItem.CONTACT_ITEM_TYPE_BRAND)
        	{
        		destination = Utils.filterNumber(destination, true);
        	}
        	new Intent().putExtra("destination", destination);
        	((BrandMain)_context).onDialFromCallDetail(destination);
        	
        	_alertDlg.dismiss();
        }
    };
    
    /**
     * Starts empty because the items are not given to the base class; setData fills the base
     * storage, while getView reads rows from _items by position.
     */
    private class ContactItemAdapter extends ArrayAdapter<ContactItem>
    {
    	private ArrayList<ContactItem> _items;
        private DateFormat          _timeFormat;
        private SimpleDateFormat    _dateFormat;
        private LayoutInflater   _inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ContactItemAdapter(Context context, int textViewResourceId, ArrayList<ContactItem> items)
        {
        	super(context, textViewResourceId);
            _items = items;
            _timeFormat = android.text.format.DateFormat.getTimeFormat(_context.getApplicationContext());
            _dateFormat = new SimpleDateFormat("MMM d");
        }
        
        public void setData(ArrayList<ContactItem> items) 
        {
        	try
            {
	            _items = items;
	            // Clearing before re-adding keeps each refresh from stacking duplicates; an
	            // exception is logged and leaves whatever was added so far.
	            clear();
	            for(int n = 0; n < _items.size(); n ++){
	            	add(_items.get(n));
	            }
	
	            notifyDataSetChanged();
            }
            catch(Exception e)
            {
            	MyLog.e(LOGID, "ContactDetailAdapter::setData exception " + e.getMessage());
            }
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View v = convertView;
        	// Reuses a recycled row or inflates a fresh one from contact_detail_row.
        	if(v != null)
            {
                v = convertView;
            }
            else
            {
                v = _inflater.inflate(R.layout.contact_detail_row, null);
            }
        	try
            {
	            // Each row shows the entry's data and its action text; an exception while binding
	            // is logged and the row is returned as it stands.
	            ContactItem contact = _items.get(position);
	            if (contact != null) 
	            {
	                TextView text = (TextView) v.findViewById(R.id.contact_detail_data);
	                if(text != null){
	                	text.setText(contact.getData());
	                }
	                text = (TextView) v.findViewById(R.id.action_string);
	                if(text != null){
	                    text.setText(contact.getAction());
	                }
	            }
            }
        	catch(Exception e)
        	{
        		MyLog.e(LOGID, "ContactItemAdapter:getView exception " + e.getMessage());
        	}
            
            return v;
        }
    }
}
