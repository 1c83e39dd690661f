package com.dralario.brand;

import android.graphics.drawable.Drawable;

/**
 * One row of the contact detail list: a typed phone number or email address, the label shown
 * beside it, and an icon.
 */
public class ContactItem {
	
	// contains data to be used when showing the contact details screen
	
	private int _type;									// type from the ContactsContract provider (or -1)
	private String _data;								// data for this item (phone number or email address)
	private String _action;								// action string (e.g. "Call Mobile", "Email Home", etc)
	private Drawable _icon;								// Icon to show for this entry

	/**
	 * These values share _type with the ContactsContract type codes stored by the four-argument
	 * constructor, so the number alone does not tell which scheme it came from.
	 */
	public static int CONTACT_ITEM_TYPE_MAIN_PHONE = 0;
	public static int CONTACT_ITEM_TYPE_HOME_PHONE = 1;
	public static int CONTACT_ITEM_TYPE_WORK_PHONE = 2;
	public static int CONTACT_ITEM_TYPE_MOBILE_PHONE = 3;
	public static int CONTACT_ITEM_TYPE_FAX = 4;
	public static int CONTACT_ITEM_TYPE_HOME_EMAIL = 5;
	public static int CONTACT_ITEM_TYPE_WORK_EMAIL = 6;
	public static int CONTACT_ITEM_TYPE_CUSTOM_PHONE = 7;
	public static int CONTACT_ITEM_TYPE_CUSTOM_EMAIL = 8;
	public static int CONTACT_ITEM_TYPE_BRAND = 9;
	
	/**
	 * Empty item with type -1 and no data, action or icon.
	 */
	public ContactItem() {
		_type = -1;
		_data = null;
		_action = null;
		_icon = null;
	}
	
	public ContactItem(int type, String data, String action, Drawable icon) {
		_type = type;
		_data = data;
		_action = action;
		_icon = icon;
	}
	
	public int getType() { return _type; }
	public void setType(int type) { _type = type; }
	
	public String getData() { return _data; }
	public void setData(String data) { _data = data; }

	public String getAction() { return _action; }
	public void setAction(String action) { _action = action; }
	
	public Drawable getIcon() { return _icon; }
	public void setIcon(Drawable icon) { _icon = icon; }
	
}
