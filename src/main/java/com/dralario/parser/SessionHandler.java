/*
 * Pulls the session_id value out of a SAX-parsed response and stores it in the default
 * SharedPreferences. startElement clears the text buffer, characters fills it while inside an
 * element, and endElement writes it out when a session_id element closes; every other element is
 * ignored.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SessionHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	Context context;
	Boolean currentElement = false;
	String currentValue = null;

	public SessionHandler(Context con)
	{
		context=con;
		  
	}

	
	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;
		currentValue = "";

		if (localName.equals("authenticate")) 
		{
			
		}
		
	
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
	
		// Matched ignoring case and written at each occurrence, so with several session_id
		// elements the last one is kept; an empty element stores "".
		if (localName.equalsIgnoreCase("session_id")) 
		{
            SharedPreferences.Editor prefsPrivateEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The value is written as text under the key session_id, and commit() finishes the
            // write before parsing moves on to the next callback.
            prefsPrivateEdit.putString("session_id", currentValue);
            prefsPrivateEdit.commit();
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Every text chunk after a start tag is added, as SAX may split one element's text; an
		// empty element leaves currentValue empty.
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}

	}



}
