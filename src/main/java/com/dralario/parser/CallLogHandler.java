/*
 * Builds the call history list during a SAX parse. A call_history start replaces BrandMain.callLog
 * with a new empty list, each call start creates a CallBean, the field elements inside the call
 * fill that bean, and the call end appends it to the list. api_timestamp text goes to the APIBean
 * singleton. The field elements of a call must follow its start tag, because bean is null until
 * the first call starts.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.bean.CallBean;
import com.dralario.brand.BrandMain;
import com.dralario.util.APIBean;
import com.dralario.util.Utils;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallLogHandler extends DefaultHandler {
	
	Boolean currentElement = false;
	String currentValue = null;
	Context context;
	/**
	 * The call being filled; it is replaced at each call start, so earlier beans stay reachable
	 * only through the list.
	 */
	CallBean bean;

 	
	public CallLogHandler(Context ctx)
	{
		context = ctx;
	}

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    	currentElement = true;
    	currentValue = "";
    	
    	
        if (localName.equalsIgnoreCase("call_history")) {
        	BrandMain.callLog = new ArrayList<CallBean>();
        } else if (localName.equalsIgnoreCase("call")) { 
        	bean = new CallBean();        	
        } 
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {        
    	currentElement = false;
    	if (localName.equalsIgnoreCase("time")) {
    		// the server sends seconds since the epoch
    		Date date = new Date(Long.parseLong (currentValue) * 1000);
    		DateFormat dateFormat = DateFormat.getDateInstance();
    		
    		bean.setDate(dateFormat.format(date));
    		dateFormat = DateFormat.getTimeInstance();
    		bean.setTime(dateFormat.format(date));
    	} else if (localName.equalsIgnoreCase("duration")) {
           	int duration = Integer.parseInt(currentValue);
           	String timeString = Utils.formatIntoVerboseHMS(duration);
           	bean.setDuration(timeString);
    	} else if (localName.equalsIgnoreCase("destination_name")) {    
    		bean.setDestinationName(currentValue);
    	} else if (localName.equalsIgnoreCase("destination_number")) {     
    		bean.setNumber(currentValue);
    	} else if (localName.equalsIgnoreCase("cost")) {
    		bean.setCost(currentValue);
    	} else if (localName.equalsIgnoreCase("call")) {  		
    		// The bean is appended to whatever BrandMain.callLog currently holds, which is the
    		// list made at the last call_history start.
    		BrandMain.callLog.add(bean);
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
