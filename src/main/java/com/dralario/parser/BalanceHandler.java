/*
 * Takes a balance reply and saves the text of its value element to the default SharedPreferences
 * under the key balance, and passes api_timestamp text to the APIBean singleton. startElement
 * empties the buffer, characters appends while the flag is set, and endElement acts on the buffer
 * of the closing element.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BalanceHandler extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
 	
	public BalanceHandler(Context ctx)
	{
		context = ctx;
	}
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    	currentElement = true;
    	currentValue = "";
    	
        if (localName.equals("balance")) {
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {        
    	currentElement = false;
    	
        // The element is named value but is stored under balance, the same key that the
        // account-info and call-detail replies write, so whichever of these replies is parsed last
        // sets the value.
        if (localName.equalsIgnoreCase("value")) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("balance", currentValue);
        	editor.commit();
        }
        if (localName.equalsIgnoreCase("api_timestamp")) {
        	APIBean.getInstance().setTimestamp(currentValue);
        }
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Adds every text chunk after a start tag. endElement clears the flag, so
        // text between elements is not captured.
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }
}
