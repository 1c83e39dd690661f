/*
 * Holds one list entry: display text, icon, a brand flag, a selectable flag, and either a URI or
 * the contact's lookup key and ids, depending on which constructor builds it. Instances sort by
 * their text through compareTo.
 */
package com.dralario.brand;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class IconifiedText implements Comparable<IconifiedText> {
	private Drawable _icon;
	private String _text 			= "";
	private String _lookupId 		= "";
	private long _contactId 		= 0;
	private String _contactIdStr 	= "";
	
	private boolean _selectable 	= true;
	private Uri _uri 				= null;
	private boolean _hasBrand 		= false;
	
	public IconifiedText(Uri uri, String text, Drawable bullet, boolean hasBrand) {
		_uri = uri;
		_icon = bullet;
		_text = text;
		_hasBrand = hasBrand;
	}
	
	public IconifiedText(String lookupId, long contactId, String contactIdStr, String text, Drawable bullet, boolean hasBrand) {
		_lookupId = lookupId;
		_contactId = contactId;
		_contactIdStr = contactIdStr;
		_uri = null;
		_icon = bullet;
		_text = text;
		_hasBrand = hasBrand;
	}
	
	/**
	 * Leaves the lookup key and ids at their field defaults.
	 */
	public IconifiedText(String text, Drawable bullet) {
		_icon = bullet;
		_text = text;
		_uri = null;
		_hasBrand = false;
	}
	
	public boolean isSelectable(){
		return _selectable;
	}
	
	public void setSelectable(boolean selectable){
		_selectable = selectable;
	}

	public Uri getUri(){
		return _uri;
	}

	public void setUri(Uri uri){
		_uri = uri;
	}
	
	public String getText(){
		return _text;
	}
	
	public void setText(String text){
		_text = text;
	}
	
	public String getLookupId(){
		return _lookupId;
	}
	
	public void setLookupId(String lookupId){
		_lookupId = lookupId;
	}
	
	public long getContactId(){
		return _contactId;
	}
	
	public void setContactId(long contactId){
		_contactId = contactId;
	}
	
	public String getContactIdStr(){
		return _contactIdStr;
	}
	
	public void setContactIdStr(String contactIdStr){
		_contactIdStr = contactIdStr;
	}
	
	public void setIcon(Drawable icon){
		_icon = icon;
	}

	public Drawable getIcon(){
		return _icon;
	}

	public void setBrand(boolean hasBrand){
		_hasBrand = hasBrand;
	}

	public boolean hasBrand(){
		return _hasBrand;
	}
	
	@Override
	public int compareTo(IconifiedText other){
		// Orders by the full text string. With texts in the name~destination form that the list
		// adapter reads, a shorter name can sort after a longer one: Ann~x follows Anna~y because
		// ~ ranks above a. Throws when this text is null; a null text on the other side fails
		// inside String.compareTo.
		if(this._text != null)
			return this._text.compareTo(other.getText()); 
		else 
			throw new IllegalArgumentException();
	}
}
