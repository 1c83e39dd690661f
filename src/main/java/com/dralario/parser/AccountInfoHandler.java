/*
 * Reads an account-info XML reply through SAX callbacks and saves some of its leaf values.
 * startElement empties the text buffer, characters appends to it while the flag is set, and
 * endElement copies the buffer to its destination. The balance, reseller_id and didnumber values
 * go to the default SharedPreferences, with didnumber stored under the key my_did, and
 * api_timestamp text goes to the APIBean singleton. The buffer and flag are plain fields, so one
 * instance serves one parse at a time.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AccountInfoHandler extends DefaultHandler {
	
	private static String TAG = "AccountInfoHandler";
	
	/**
	 * True from a start tag until the next end tag; text that arrives outside that window is
	 * dropped.
	 */
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
 	
	public AccountInfoHandler(Context ctx)
	{
		context = ctx;
	}
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    	currentElement = true;
    	currentValue = "";
    	
        if (localName.equals("account_info")) {
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {        
    	currentElement = false;
        // An element with no text is stored as an empty string.
        if (localName.equalsIgnoreCase("balance")) {
        	// Each matched element opens its own editor, and commit() writes synchronously, so the
        	// value is stored before the parse moves on.
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("balance", currentValue);
        	editor.commit();
        }
        if (localName.equalsIgnoreCase("reseller_id")) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("reseller_id", currentValue);
        	editor.commit();
        }
        if (localName.equalsIgnoreCase("didnumber")) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("my_did", currentValue);
        	editor.commit();
        }        
        if (localName.equalsIgnoreCase("api_timestamp")) {
        	APIBean.getInstance().setTimestamp(currentValue);
        }
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Every text chunk after a start tag is added. endElement clears the flag, so
        // whitespace after a closing tag is never captured.
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }
}
