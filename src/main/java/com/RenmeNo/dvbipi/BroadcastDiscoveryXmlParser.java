/*
 * Turns the broadcast part of a ServiceDiscovery document into Entry objects keyed by service
 * name. readEntry walks the elements below the current one and lets ServiceList through, so its
 * SingleService children reach the same loop. It hands each SingleService to readService, which
 * fills one Entry from all its descendants in one flat loop and passes ReplacementService to
 * readReplacementService. Each reader returns with the parser on the end tag of the element it
 * started on, so the caller's loop goes on from there. Unknown elements are skipped whole.
 */
package com.RenmeNo.dvbipi;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the broadcast services of a ServiceDiscovery document: each ServiceList/SingleService is
 * keyed by its TextualIdentifier ServiceName.
 */
public class BroadcastDiscoveryXmlParser extends ServiceDiscoveryXmlParser {

	/**
	 * DVB's service type of an HD service.
	 */
	private static final int HD_SERVICE_TYPE = 25;

	public static class Entry {
		public String serviceName;
		public String name;
		public String description;
		public String uriLogoServiceName;
		public String replacementService;
		public String address;
		public int port;
		/**
		 * Set by PeldeZo.assembleChannelList, as is subscribed.
		 */
		public int logicalChannel;
		public int genre;
		public int subgenre;
		public int parentalRating;
		/**
		 * The raw ServiceType number from SI; HD is true only when it is 25.
		 */
		public int flags;
		public boolean subscribed;
		public boolean HD;
		public boolean dolby;
	}

	private String TAG = "BroadcastDiscovery";

	protected String getTAG() {
		return TAG;
	}

	protected HashMap readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap<String,Entry> entries = new HashMap<String,Entry>();

		int depth = parser.getDepth();
		// Ends on the end tag at the starting depth, the close of the element that was current on
		// entry; deeper end tags keep the loop going.
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String firstlevelName = parser.getName();
				// ServiceList is not skipped, so its SingleService elements are met by this loop.
				if (firstlevelName != null && firstlevelName.equals("ServiceList")) {
					continue;
				} else if (firstlevelName != null && firstlevelName.equals("SingleService")) {
					Entry entry = readService(parser);
					// A later service with the same ServiceName replaces the earlier one, and a
					// service without a TextualIdentifier is stored under the null key.
					entries.put(entry.serviceName, entry);
				} else {
					skip(parser);
				}
			}
		}

		return entries;
	}

	/**
	 * ServiceLocation, SI, ParentalGuidance and AudioAttributes are not skipped, so their children
	 * are met by this same loop.
	 */
	private Entry readService(XmlPullParser parser) throws XmlPullParserException, IOException {
		Entry entry = new Entry();

		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name == null) {
				skip(parser);
			} else if (name.equals("ServiceLocation") || name.equals("ParentalGuidance") || name.equals("AudioAttributes")) {
				continue;
			} else if (name.equals("SI")) {
				String serviceType = parser.getAttributeValue(ns, "ServiceType");
				if (serviceType != null) {
					// A non-numeric ServiceType makes Integer.valueOf throw NumberFormatException;
					// ServiceType="25" gives flags 25 and HD true.
					entry.flags = Integer.valueOf(serviceType);
					entry.HD = entry.flags == HD_SERVICE_TYPE;
				}
			} else if (name.equals("IPMulticastAddress")) {
				entry.address = parser.getAttributeValue(ns, "Address");
				// A missing or non-numeric Port makes Integer.valueOf throw NumberFormatException,
				// which propagates out of readService.
				entry.port = Integer.valueOf(parser.getAttributeValue(ns, "Port"));
				skip(parser);
			} else if (name.equals("TextualIdentifier")) {
				entry.serviceName = parser.getAttributeValue(ns, "ServiceName");
				entry.uriLogoServiceName = parser.getAttributeValue(ns, "logoURI");
				skip(parser);
			} else if (name.equals("Name")) {
				// nextText leaves the parser on Name's own end tag, which is deeper than depth, so
				// the loop goes on to the next element.
				entry.name = parser.nextText();
			} else if (name.equals("Description")) {
				entry.description = parser.nextText();
			} else if (name.equals("Genre")) {
				// A Genre without href passes null to matcher, which throws NullPointerException;
				// groups 1 and 3 of the shared pattern give genre and subgenre, each left 0 when
				// its group did not take part.
				Matcher matcher = ProgramDescriptionXmlParser.genrePattern.matcher(parser.getAttributeValue(ns, "href"));
				if (matcher.matches()) {
					if (matcher.group(1) != null)
						entry.genre = Integer.valueOf(matcher.group(1));
					if (matcher.group(3) != null)
						entry.subgenre = Integer.valueOf(matcher.group(3));
				}
				skip(parser);
			} else if (name.equals("mpeg7:ParentalRating")) {
				Matcher matcher = ProgramDescriptionXmlParser.parentalRatingPattern.matcher(parser.getAttributeValue(ns, "href"));
				if (matcher.matches() && matcher.group(1) != null)
					entry.parentalRating = Integer.valueOf(matcher.group(1));
				skip(parser);
			} else if (name.equals("Coding")) {
				String coding = parser.getAttributeValue(ns, "href");
				// Any href containing AC3 sets dolby, and a later Coding never clears it.
				if (coding != null && coding.contains("AC3"))
					entry.dolby = true;
				skip(parser);
			} else if (name.equals("ReplacementService")) {
				entry.replacementService = readReplacementService(parser);
			} else {
				skip(parser);
			}
		}

		return entry;
	}

	private String readReplacementService(XmlPullParser parser) throws XmlPullParserException, IOException {
		String serviceName = null;

		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// The last TextualIdentifier inside ReplacementService wins, and the result is
				// null when there is none; each child is skipped after it is checked, so only
				// direct children are seen.
				if ("TextualIdentifier".equals(parser.getName()))
					serviceName = parser.getAttributeValue(ns, "ServiceName");
				skip(parser);
			}
		}

		return serviceName;
	}
}
