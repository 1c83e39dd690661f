/*
 * Parses a caller-ID reply into static fields of BrandMain: callerid text becomes strCallerId, and
 * the request and activated elements set two boolean flags. api_timestamp text goes to the APIBean
 * singleton. The buffer is emptied at each start tag and again after each end tag.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.brand.BrandMain;
import com.dralario.util.APIBean;
import com.dralario.util.MyLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CIDGetHandler extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
	
	public CIDGetHandler(Context ctx)
	{
		context = ctx;
	}
	
	// Called when tag starts ( ex:- <name>AndroidPeople</name>
	// -- <name> )
	@Override
	public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException 
	{
		currentElement = true;
		currentValue = "";

		if (localName.equals("cid_get")) {
		}
	}

	// Called when tag closing ( ex:- <name>AndroidPeople</name>
	// -- </name> )
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		currentElement = false;

		/** set value */
		if (localName.equalsIgnoreCase("callerid")) {
			BrandMain.strCallerId = currentValue;
		}

		if (localName.equalsIgnoreCase("request")) {
			// This compares the string reference with the literal assigned at start, so any
			// appended text makes it true and an element with no text leaves it false.
			if (currentValue != "") {
				MyLog.d("ALANTEST", "requested currentValue: (" + currentValue + ")");
				BrandMain.bCallerIdRequested = true;
			} else {
				BrandMain.bCallerIdRequested = false;
			}
		}

		if (localName.equalsIgnoreCase("activated")) {
			// Activation needs more than five characters: text 12345 gives false and 123456 gives
			// true.
			if (currentValue.length() > 5) {
				MyLog.d("ALANTEST", "activated currentValue: (" + currentValue + ")");
				BrandMain.bCallerIdActivated = true;
			} else {
				BrandMain.bCallerIdActivated = false;
			}
		}

		if (localName.equalsIgnoreCase("api_timestamp")) {
			APIBean.getInstance().setTimestamp(currentValue);
		}

		// Emptying the buffer after each end tag stops a parent's close from seeing its last
		// child's text.
		currentValue = "";
	}

	// Called to get tag characters ( ex:- <name>AndroidPeople</name> --
	// to get AndroidPeople Character )
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}
	}

}
