/*
 * Reads an SMS rate response through SAX callbacks, putting the rate text into the static
 * BrandMain.strSmsRate and the response timestamp onto APIBean. The callbacks share currentElement
 * and currentValue: start tags clear the buffer, characters fills it, and end tags consume it.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.brand.BrandMain;
import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsRateHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	Context context;
	Boolean currentElement = false;
	String currentValue = null;

	public SmsRateHandler(Context con)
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

		if (localName.equals("sms_rate")) 
		{
			
		}
		
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
	
		if (localName.equalsIgnoreCase("rate")) 
		{
			// Stored as raw text in a static field, so a later <rate> anywhere in the response
			// replaces an earlier one.
			BrandMain.strSmsRate = currentValue;
		}
		//last timestamp saving......
		if (localName.equalsIgnoreCase("api_timestamp")) {
			// Any api_timestamp element, at any depth, sets the shared timestamp.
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
