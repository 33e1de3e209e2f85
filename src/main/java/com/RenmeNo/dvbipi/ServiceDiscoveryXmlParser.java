/*
 * Base for parsers of a ServiceDiscovery document: readFeed requires the ServiceDiscovery start
 * tag, passes each child named by the subclass's getTAG to readEntry and hands the rest to skip.
 */
package com.RenmeNo.dvbipi;

import com.RenmeNo.XmlParser;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ServiceDiscoveryXmlParser extends XmlParser {	
	protected abstract String getTAG();
	
	protected HashMap readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap entries = null;
		String TAG = getTAG();
		 
		parser.require(XmlPullParser.START_TAG, ns, "ServiceDiscovery");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// With no matching child readFeed returns null; with several, only the last result is
			// kept.
			if (name.equals(TAG)) {
				entries = readEntry(parser);
			} else {
				skip(parser);
			}
		}  
		return entries;
	}
	
	protected abstract HashMap readEntry(XmlPullParser parser) throws XmlPullParserException, IOException;
}
