/*
 * Runs Xml.parse on a fresh JAXP SAX reader for each call and feeds it the whole string, so the
 * caller's handler receives the callbacks itself.
 */
package com.dralario.test;

import android.util.Xml;
import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Xml.parse needs native Expat, which Robolectric lacks: the JDK's namespace-aware SAX parser plays it. */
@Implements(Xml.class)
public class ShadowSaxXml {
	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness, SAX may leave the URI and local name of startElement
			// empty and fill only the qualified name.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}
