/*
 * Reads the package section of a service discovery document into a map from package name to Entry.
 * The base class readFeed passes the element named PackageDiscovery to readEntry, which gathers
 * every Package through readPackage. readPackage reads the package id and name and hands each
 * Service to readService, which returns a one-pair map from service name to logical channel
 * number. Each reader keeps pulling events until it reaches the end tag at the depth where it
 * started, so it consumes its whole element.
 */
package com.RenmeNo.dvbipi;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PackageDiscoveryXmlParser extends ServiceDiscoveryXmlParser {
	
	/**
	 * One package: its Id attribute, its PackageName text and its services mapped from TextualID
	 * ServiceName to channel number.
	 */
	public static class Entry {
		public String packageId;
		public String packageName;
		public HashMap<String, Integer> serviceList;
	}
	
	private String TAG = "PackageDiscovery";
	
	protected String getTAG() {
		return TAG;
	}
	
	protected HashMap readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap<String,Entry> entries = new HashMap<String,Entry>();
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String firstlevelName = parser.getName();
				if (firstlevelName != null && firstlevelName.equals("Package")) {
					// Packages are keyed by name, so a later Package with the same PackageName
					// replaces an earlier one.
					entries.putAll(readPackage(parser));
				} else {
					skip(parser);
				}
			}
		}
		
		return entries;
	}
	
	private HashMap readPackage(XmlPullParser parser) throws XmlPullParserException, IOException {
		Entry entry = new Entry();
		entry.serviceList = new HashMap<String, Integer>();
		entry.packageId = parser.getAttributeValue(ns, "Id");
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String secondlevelName = parser.getName();
				
				if (secondlevelName != null && secondlevelName.equals("PackageName"))
				{
					// Steps onto the text child; the loop's next call then meets the PackageName
					// end tag, which is deeper than depth and so does not end the loop.
					parser.next();
					entry.packageName = parser.getText();
				} else if (secondlevelName != null && secondlevelName.equals("Service")) {
					entry.serviceList.putAll(readService(parser));
				} else {
					skip(parser);
				}
			}
		}
		
		HashMap<String, Entry> map = new HashMap<String, Entry>();
		// A package without a PackageName element is stored under a null key.
		map.put(entry.packageName, entry);
		
		return map;
	}
	
	private HashMap readService(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String textualId = null;
		int logicalChannelNumber = -1;
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String thirdlevelName = parser.getName();
				
				if (thirdlevelName != null && thirdlevelName.equals("TextualID")) {
					// Only the attribute is read and the element is not skipped, so its end tag
					// comes back to this loop, which carries on because that tag is deeper than
					// depth.
					textualId = parser.getAttributeValue(ns, "ServiceName");
				} else if (thirdlevelName != null && thirdlevelName.equals("LogicalChannelNumber")) {
					parser.next();
					// A channel number that is not an integer makes Integer.valueOf throw
					// NumberFormatException, which ends the parse.
					logicalChannelNumber = Integer.valueOf(parser.getText());
				} else {
					skip(parser);
				}
			}
		}
		
		// Services without a logical channel number are left out
		if (logicalChannelNumber != -1) {
			map.put(textualId, logicalChannelNumber);
		}
		
		return map;
	}
}
