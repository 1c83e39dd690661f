/*
 * Stores a destination-rate reply in static BrandMain fields: value text becomes DESTINATION_RATE,
 * destination_name text becomes DESTINATION, and api_timestamp text goes to the APIBean singleton.
 * The buffer is emptied at each start tag and filled while the element is open.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.brand.BrandMain;
import com.dralario.util.APIBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DestinationParser extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
 	
	public DestinationParser(Context ctx)
	{
		context = ctx;
	}
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    	currentElement = true;
    	currentValue = "";
    	
        if (localName.equals("destination_rate")) {
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {        
    	currentElement = false;
    	
    	// The three api_ elements are skipped, and only value and destination_name are then
    	// matched, so any other element leaves BrandMain unchanged. A repeated element replaces
    	// the earlier text.
    	if (!localName.equalsIgnoreCase("api_timestamp") && !localName.equalsIgnoreCase("api_code") && !localName.equalsIgnoreCase("api_message")) {
    		
    		if (localName.equalsIgnoreCase("value")) {
    			BrandMain.DESTINATION_RATE = currentValue;
    		} else if (localName.equalsIgnoreCase("destination_name")) {
    			BrandMain.DESTINATION = currentValue;
    		}
    	} 
    	
    	if (localName.equalsIgnoreCase("api_timestamp")) {
        	APIBean.getInstance().setTimestamp(currentValue);
        }  
        
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Every text chunk after a start tag is added, as SAX may split one element's text.
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }
}
