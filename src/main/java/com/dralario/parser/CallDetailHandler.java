/*
 * Fills the static call-detail fields of BrandMain from a reply about one call. Destination name,
 * number and cost are copied as text, duration is formatted by Utils, and time becomes separate
 * date and time strings. A balance element is also saved to the default SharedPreferences, and
 * api_timestamp text goes to the APIBean singleton. Each start tag empties the buffer, text is
 * appended while the element is open, and the end tag acts on it.
 */
package com.dralario.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dralario.brand.BrandMain;
import com.dralario.util.APIBean;
import com.dralario.util.Utils;

import java.sql.Date;
import java.text.DateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallDetailHandler extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
 	
	public CallDetailHandler(Context ctx)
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
        // At most one of these five fields matches an end tag; the balance and api_timestamp
        // checks below sit outside this chain and are tested for every tag.
        if (localName.equalsIgnoreCase("destination_name")) {
        	BrandMain.DESTINATION_NAME = currentValue;
        } else if (localName.equalsIgnoreCase("destination_number")) {
        	BrandMain.DESTINATION_NUMBER = currentValue;
        } else if (localName.equalsIgnoreCase("cost")) {
        	BrandMain.COST = currentValue;
        } else if (localName.equalsIgnoreCase("duration")) {
        	// Integer.parseInt throws NumberFormatException for empty or non-numeric text, and
        	// that exception leaves endElement and ends the parse.
        	int duration = Integer.parseInt(currentValue);
        	String timeString = Utils.formatIntoVerboseHMS(duration);
        	BrandMain.DURATION = timeString;        	
    	} else if (localName.equalsIgnoreCase("time")) {
    		// the server sends seconds since the epoch
    		Date date = new Date(Long.parseLong (currentValue) * 1000);
    		// Both strings use the default-locale formats. For time 60, the Date is 60000 ms after
    		// the epoch, and it is rendered once as a date and once as a time.
    		DateFormat dateFormat = DateFormat.getDateInstance();		
    		BrandMain.DATE = dateFormat.format(date);
    		dateFormat = DateFormat.getTimeInstance();
    		BrandMain.TIME = dateFormat.format(date);
        	
        }           
    	
        
    	
        if (localName.equalsIgnoreCase("balance")) {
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
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }
}
