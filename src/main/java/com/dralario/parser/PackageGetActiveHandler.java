/*
 * Turns an active-packages reply into one display string per package and collects them in a list
 * that getPackages returns. Inside a package element, each known child appends a labelled line to
 * currentPackage, and the package close adds that string to the list and starts a new one.
 * api_timestamp text goes to the APIBean singleton. getPackages returns the field itself, so read
 * it after the parse.
 */
package com.dralario.parser;

import android.content.Context;

import com.dralario.util.APIBean;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PackageGetActiveHandler extends DefaultHandler {

	String currentValue = null;
	Context context;
	ArrayList<String> packages;
	int packageIndex;
	/**
	 * Set at a package start and cleared only when that package built some text, so an empty
	 * package leaves it set.
	 */
	boolean packageTag;

	public PackageGetActiveHandler(Context ctx) {
		context = ctx;
		packages = new ArrayList<String>();
		currentPackage = "";
		packageTag = false;
	}

	public ArrayList<String> getPackages() {
		return packages;
	}

	String currentPackage;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		currentValue = "";
		if (localName.equals("package")) {
			packageTag = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("package")) {
			// A package with no recognised children adds nothing to the list.
			if (currentPackage.length() > 0) {
				packages.add(currentPackage);
				currentPackage = "";
				packageTag = false;
			}
		}

		if (localName.equalsIgnoreCase("api_timestamp")) {
			APIBean.getInstance().setTimestamp(currentValue);
		}

		if (packageTag) {

			if (localName.equalsIgnoreCase("name")) {
				// For name Basic, description Local and cost 5, the entry reads >> Basic: Local, a
				// line break, then Cost: 5 and a line break.
				currentPackage = currentPackage + ">> " + currentValue + ": ";
			}

			if (localName.equalsIgnoreCase("description")) {
				currentPackage = currentPackage + currentValue + "\n";
			}

			if (localName.equalsIgnoreCase("cost")) {
				currentPackage = currentPackage + "Cost: " + currentValue + "\n";
			}

			if (localName.equalsIgnoreCase("enddate")) {
				currentPackage = currentPackage + "Expires: " + currentValue + "\n";
			}

			if (localName.equalsIgnoreCase("didnumber")) {

				// A didnumber of exactly 0 adds no line, and neither does a userdefinednumbers
				// value of five characters or fewer.
				if (!currentValue.equals("0")) {
					currentPackage = currentPackage + "DID: " + currentValue + "\n";
				}
			}

			if (localName.equalsIgnoreCase("userdefinednumbers")) {
				if (currentValue.length() > 5) {
					currentPackage = currentPackage + "Destinations: " + currentValue + "\n";
				}
			}

			if (localName.equalsIgnoreCase("minutes")) {
				currentPackage = currentPackage + "Total Minutes: " + currentValue + "\n";
			}

			if (localName.equalsIgnoreCase("usedminutes")) {
				currentPackage = currentPackage + "Used Minutes: " + currentValue + "\n";
			}
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// There is no guard here, so currentValue collects all text since the last start tag,
		// including whitespace after a closing tag, which no closing tag reads.
		currentValue = currentValue + new String(ch, start, length);
	}
}
