/*
 * Feeds a list view with contact rows built from MyContact items that sit in this class's own
 * list, not in the ArrayAdapter superclass storage, which is why getCount and getItem are
 * overridden to read that list. For each row, getView looks up the raw contact in the platform
 * contacts provider to find its aggregate contact id and stores that id on the item. It then fills
 * a QuickContactBadge with the contact's photo or a default icon, and sets a name label, a brand
 * indicator and the number. Neither addItem nor setListItems calls notifyDataSetChanged, so
 * callers must trigger the refresh themselves.
 */
package com.dralario.brand;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.dralario.util.MyLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.quatatec.ui.R;

public class MyContactListAdapter extends ArrayAdapter<MyContact> {
		private static final String TAG = "MyContactListAdapter";

        /**
         * Backing list for all rows. The constructor replaces this empty list with the caller's
         * list, so the adapter shares that list with the caller, and the list is null if null is
         * passed in.
         */
        private List<MyContact> _items = new ArrayList<MyContact>();
        private Context _context;
        private LayoutInflater _inflater;

        /**
         * Constructs a new MyContactListAdapter.
         *
         * @param context - current context
         * @param tvResourceId - text view resource id
         * @param items - items to be displayed in list
         */
        public MyContactListAdapter(Context context, int tvResourceId, ArrayList<MyContact> items) {
                // Only the context and row resource id go to the superclass; the items stay in
                // _items, so the count and item lookups below must read from there.
                super(context, tvResourceId);
                this._context = context;
                this._items = items;
                _inflater = (LayoutInflater)_context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Adds to whatever list the adapter currently holds, which after construction is the
         * caller's list; no change notification is sent.
         */
        public void addItem(MyContact it) {
                _items.add(it);
        }

        /**
         * Swaps the whole list by reference; passing null makes getCount return 0 and getItem
         * return null.
         */
        public void setListItems(List<MyContact> lit) {
                _items = lit;
        }

        @Override
        public int getCount() {
    			if (_items == null) {
    				return 0;
    			} else {
    				return _items.size();
    			}
        }

        @Override
        public MyContact getItem(int position) {
            if (_items == null) {
                return null;
            } else {
                return _items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
        	// The row position doubles as the id, so an item's id changes when items before it are
        	// added or removed.
        	return position;
        }

        /**
         * Builds the row for a contact: badge, name, brand indicator and number.
         *
         * @param position
         *                - position of the desired item in the current content
         *                adapter.
         * @param convertView
         *                - the old view to reuse, if possible, unused
         * @param parent
         *                - the Viewgroup that this view is attached to
         */
        @Override

        public View getView(int position, View convertView, ViewGroup parent) {
        	// The row is inflated before the try block, so a view is returned even when filling it
        	// fails.
        	View v = _inflater.inflate(R.layout.contact_list_row, null);
                try {
	        	    // A position outside the list throws here; the outer catch logs it and the
	        	    // empty inflated row is returned.
	        	    MyContact it = _items.get(position);

	        	    String number = null;
	        	    String name = null;

	        	    // Get the ID --------------------------------------------------------
	        	    Cursor pCur = _context.getContentResolver().query(
	        	            ContactsContract.RawContacts.CONTENT_URI,
	        	            null,
	        	            ContactsContract.Data._ID + " = ?",
	        	            new String[]{String.valueOf(it.getRawId())},
	        	            null);

	        	    // moveToFirst returns false on an empty cursor, so with no matching raw
	        	    // contact the body is skipped and the item keeps its previous id; the break
	        	    // makes the body run at most once.
	        	    while (pCur.moveToFirst()) {
	        	        int idCol = pCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
	        	        // The Contacts content URI built below needs this aggregate contact id,
	        	        // while the item itself only carries the raw contact id.
	        	        it.setId(pCur.getInt(idCol));
	        	        break;	// just take first one
	        	    }
	        	    pCur.close();
	        	    // -------------------------------------------------------------------

	                if(it != null) {
   	                          name = it.getName();
   	                          number = it.getNumber();

                              //convert ID to Uri--------------------------------------
                              QuickContactBadge badge = (QuickContactBadge) v.findViewById(R.id.item_badge);

                              // dont set the values if null
                              if(badge != null) {
                                  try {
		                              // Appends the id just set as the last path segment of the
		                              // contacts URI; if the lookup found no row, whatever id the
		                              // item already held is used instead.
		                              Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
		                              		it.getIdAsString());
		                              badge.setMode(ContactsContract.QuickContact.MODE_SMALL);
		                              badge.assignContactUri(contactUri);
		                              if(number != null) {
		                                  // A number containing "@" is treated as an email address
		                                  // and anything else as a phone number, so a value with
		                                  // an @ sign goes to email lookup and a value of plain
		                                  // digits goes to phone lookup.
		                                  if(number.contains("@")) {
		                                          badge.assignContactFromEmail(number, true);
		                                  } else {
		                                          badge.assignContactFromPhone(number, true);
		                                  }
		                              }
		                              // The stream is null when the contact has no photo, and that
		                              // case falls through to the default icon below.
		                              InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(),
		                                      contactUri);
		                              if (input != null) {
		                                      badge.setImageBitmap(BitmapFactory.decodeStream(input));
		                                      input.close();
		                              } else {
		                                      // default contact icon
		                                      badge.setImageResource(R.drawable.mybrand_contacts_down);
		                              }
                                  } catch(Exception e) {
                                      // problem with icons, but no reason to die
                                	  MyLog.e(TAG, "IconifiedTextListAdapter::getView badging: " + e.getMessage());
                                  }
                              }

                              // findViewById returns null when the inflated layout lacks the id,
                              // so each view is checked before it is used.
                              TextView labelView = (TextView) v.findViewById(R.id.contact_title);
                              if(labelView != null) {
                                  labelView.setText(name);
                              }
                              
                              ImageView imageAttach = (ImageView)v.findViewById(R.id.attachment_indicator);                            
                              if (imageAttach != null) {
                            	  // INVISIBLE, unlike GONE, keeps the indicator's space reserved,
                            	  // so the row layout does not shift between brand and non-brand
                            	  // contacts.
                            	  imageAttach.setVisibility( it.isBrand() ? View.VISIBLE : View.INVISIBLE );     
                              }

                              // The same variable is reused for the second text field, which shows
                              // the number.
                              labelView = (TextView) v.findViewById(R.id.contact_info);
                              if(labelView != null) {
                                  labelView.setText(number);
                              }
         			}
                } catch (Exception ex) {
                	// Any failure, including a null cursor from the query, is logged here and the
                	// partly filled row is still returned.
                	MyLog.e(TAG, "getView:Message" + ex.getMessage());
                }

                return v;
        }
}
