/*
 * Saves the fields of an authentication reply to the default SharedPreferences as they are parsed.
 * Each start tag empties the buffer, characters appends text while the flag is set, and endElement
 * stores the buffer for nonce, realm, qop and stale under keys of the same names. No other element
 * is stored.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthHandler extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
 	
	public AuthHandler(Context ctx)
	{
		context = ctx;
	}
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    	currentElement = true;
    	currentValue = "";
    	
        if (localName.equals("authenticate")) {
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {        
    	// Because the flag drops here, text between a nested close tag and its parent's close tag
    	// is not added to the buffer.
    	currentElement = false;
    	
        // The else-if chain stores at most one key per end tag; any other element, including the
        // enclosing one, is ignored.
        if (localName.equalsIgnoreCase("nonce")) {
        	// commit() writes synchronously, so the value can be read from the same preferences
        	// once the parse returns. An element with no text stores the empty string.
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("nonce", currentValue);
        	editor.commit();
        } else if (localName.equalsIgnoreCase("realm")) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("realm", currentValue);
        	editor.commit();
        }  else if (localName.equalsIgnoreCase("qop")) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("qop", currentValue);
        	editor.commit();
        }  else if (localName.equalsIgnoreCase("stale")) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        	editor.putString("stale", currentValue);
        	editor.commit();
        } 
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Captures every text chunk after a start tag. endElement clears the flag, so trailing
        // whitespace is ignored.
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }
}
