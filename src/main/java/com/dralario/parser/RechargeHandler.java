/*
 * Reads a balance response through SAX callbacks, saving balance text to the default
 * SharedPreferences and the response timestamp to APIBean. startElement clears the buffer,
 * characters appends text while inside an element, and endElement acts on the closing element's
 * name.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RechargeHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	Context context;
	Boolean currentElement = false;
	String currentValue = null;
	/**
	 * Starts at 0 and becomes 1 at the first end tag named exactly "balance"; nothing lowers it
	 * again.
	 */
	int balanceElementCount = 0;

	public RechargeHandler(Context con)
	{
		context=con;
		this.balanceElementCount=0;
		  
	}

	
	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;
		currentValue = "";

	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
	
		// On that first exact </balance> both checks run in the same call, so its value is saved
		// at once; after that any </balance> in any case is saved and the last wins, while a
		// </Balance> before the first exact match is skipped.
		if (localName.equals("balance") && balanceElementCount==0) 
		{
			balanceElementCount=1;
		}
		
		if (localName.equalsIgnoreCase("balance") && balanceElementCount==1) 
		{
		
			SharedPreferences.Editor prefsPrivateEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefsPrivateEdit.putString("balance", currentValue);
            prefsPrivateEdit.commit();
		
		}
		//last timestamp saving......
		if (localName.equalsIgnoreCase("api_timestamp")) {
			// Any api_timestamp element, at any depth, replaces the bean's timestamp.
			APIBean.getInstance().setTimestamp(currentValue);
		}
	

		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}

	}



}
