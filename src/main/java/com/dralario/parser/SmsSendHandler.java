/*
 * Handles an SMS send response through SAX callbacks and keeps only its api_timestamp, which it
 * passes to APIBean.setTimestamp. startElement clears the buffer, characters fills it while inside
 * an element, and endElement reads it; no other element value is stored.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsSendHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	Context context;
	Boolean currentElement = false;
	String currentValue = null;

	public SmsSendHandler(Context con)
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

		if (localName.equals("sms_send")) 
		{
			
		}
		
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
		
		//last timestamp saving......
		if (localName.equalsIgnoreCase("api_timestamp")) {
			// The only value this handler keeps; with several api_timestamp elements the last one
			// wins, and an empty element sets "".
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
