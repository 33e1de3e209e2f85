/*
 * Collects the Address and Port of each ServiceProvider's Push, keyed by the provider's
 * DomainName. readEntry finds each ServiceProvider and hands it to readServiceProvider, which
 * returns with the parser on that provider's end tag.
 */
package com.RenmeNo.dvbipi;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the service providers of a ServiceDiscovery document: each ServiceProvider is keyed by its
 * DomainName ("DEM_<demarcation>.<domain>"), with the multicast address of its Offering/Push.
 */
public class ServiceProviderDiscoveryXmlParser extends ServiceDiscoveryXmlParser {

	public static class Entry {
		public String address;
		public int port;
	}

	private String TAG = "ServiceProviderDiscovery";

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
				if (firstlevelName != null && firstlevelName.equals("ServiceProvider")) {
					// DomainName is read here, while the parser is still on the ServiceProvider
					// start tag, before readServiceProvider moves it on.
					String domainName = parser.getAttributeValue(ns, "DomainName");
					entries.put(domainName, readServiceProvider(parser));
				} else {
					skip(parser);
				}
			}
		}

		return entries;
	}

	private Entry readServiceProvider(XmlPullParser parser) throws XmlPullParserException, IOException {
		Entry entry = new Entry();

		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String secondlevelName = parser.getName();
				// Offering is not skipped, so its Push element is met by this same loop.
				if (secondlevelName != null && secondlevelName.equals("Offering")) {
					continue;
				} else if (secondlevelName != null && secondlevelName.equals("Push")) {
					entry.address = parser.getAttributeValue(ns, "Address");
					// A missing or non-numeric Port throws NumberFormatException; with several
					// Push elements the last one wins.
					entry.port = Integer.valueOf(parser.getAttributeValue(ns, "Port"));
				}
				// Push and every other child except Offering are skipped whole, so only Offering's
				// direct children reach this loop.
				skip(parser);
			}
		}

		return entry;
	}
}
