/*
 * Renders IconifiedText entries as contact rows with a photo badge, name, destination and brand
 * marker. The list passed in is held by reference and drives getCount, getItem and getView, so
 * adding to it here or in the caller changes what the adapter shows. Each entry's text is split at
 * the first ~ into the name and the destination.
 */
package com.dralario.brand;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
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

public class IconifiedTextListAdapter extends ArrayAdapter<IconifiedText> {
	
	private static final String			TAG = "IconifiedTextListAdapter";
	
	/** Remember our context so we can use it when constructing views. */
	private Context 					_context;
	private LayoutInflater 				_inflater;

	/**
	 * The constructor replaces this with the caller's list.
	 */
	private List<IconifiedText> 		_items = new ArrayList<IconifiedText>();
	public IconifiedTextListAdapter(Context context, int tvResourceId, ArrayList<IconifiedText> items) {
		super(context,tvResourceId);
		this._context = context;
		this._items = items;
		_inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void addItem(IconifiedText it) { _items.add(it); }	  
	/**
	 * Swaps the backing list without notifying the view; a redraw needs notifyDataSetChanged.
	 */
	public void setListItems(List<IconifiedText> lit) { _items = lit; }

	@Override
	public int getCount() {	return _items.size(); }
	@Override
	public IconifiedText getItem(int position) { return _items.get(position); }
	public boolean areAllItemsSelectable() { return false; }
	//Use the array index as an id.
	@Override
	public long getItemId(int position) {	return position; }
	
	/**
	 * Positions past the end fall back to ArrayAdapter's isEnabled instead of throwing.
	 */
	public boolean isSelectable(int position) { 
		boolean retval = true;
		try { retval = _items.get(position).isSelectable(); }
		catch(IndexOutOfBoundsException e) { retval = super.isEnabled(position); }
		return retval;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call instead of reusing convertView, so no state carries
		// over between rows.
		View v = _inflater.inflate(R.layout.contact_list_row, null);
		
		try {
		  IconifiedText it = _items.get(position);
		  if (it != null) {
			  // Splits at the first ~, e.g. Ann Lee~555 0100 gives the name Ann Lee and the
			  // destination 555 0100. Text with no ~ makes this substring throw; the outer catch
			  // logs it and the row is returned unfilled.
			  String name = it.getText().substring(0, it.getText().indexOf("~"));
			  String destination = it.getText().substring(it.getText().indexOf("~")+1);
			  
			  // contact photo
			  
			  QuickContactBadge badge = (QuickContactBadge) v.findViewById(R.id.item_badge);
	          if (badge != null) {
	        	try {
		        	// The contact URI is built from the string id kept in the entry.
		        	Uri personUri = Uri.withAppendedPath(Contacts.CONTENT_URI, it.getContactIdStr());
		        	badge.setMode(ContactsContract.QuickContact.MODE_SMALL);
		        	badge.assignContactUri(personUri);
		        	// An @ marks an email destination, so the badge resolves the contact by email,
		        	// otherwise by phone number; this lookup is assigned after the URI.
		        	if(destination.contains("@"))
		        		badge.assignContactFromEmail(destination, true);
		        	else
		        		badge.assignContactFromPhone(destination, true);
		        	
		        	InputStream photoDataStream = Contacts.openContactPhotoInputStream(_context.getContentResolver(),personUri);
        			// A null stream means no photo, so the badge shows the mybrand_contacts_down
        			// placeholder. Any failure in this block is logged and the rest of the row
        			// still fills.
        			if (photoDataStream != null) {
        				badge.setImageBitmap(BitmapFactory.decodeStream(photoDataStream));
        				photoDataStream.close();
        			}
        			else {
        				badge.setImageResource(R.drawable.mybrand_contacts_down);
        			}
	        	}
	        	catch (Exception e) {
	        		MyLog.e(TAG, "IconifiedTextListAdapter::getView badging: " + e.getMessage());
	        	}
	          }
	          
	          // full name
	          
	          TextView text = (TextView) v.findViewById(R.id.contact_title);
	          if (text != null) {
	        	  text.setText(name);
	          }
	          
	          // brand icon
	          
	          ImageView imageAttach = (ImageView) v.findViewById(R.id.attachment_indicator);
	          if (imageAttach != null) {
	        	  // INVISIBLE rather than GONE keeps the indicator's space, so rows line up
	        	  // whether or not they carry the brand.
	        	  imageAttach.setVisibility(it.hasBrand() ? ImageView.VISIBLE : ImageView.INVISIBLE);
	          }
	          
	          // phone number or email address
	          
	          TextView text1 = (TextView) v.findViewById(R.id.contact_info);
	          if (text1 != null) {
	        	  text1.setText(destination);
	          }
		  }
		}
		catch (Exception e) {
			MyLog.e(TAG, "getView:Message" + e.getMessage());
		}
		
		return v;
	}
}
