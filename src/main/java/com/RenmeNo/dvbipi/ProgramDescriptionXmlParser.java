/*
 * Parses a TVAMain document into a two-level map: the part of each Schedule's serviceIDRef before
 * the first dot maps to a map from program crid to Entry. readFeed requires the TVAMain start tag
 * and passes the ProgramDescription element to readEntry, which descends through
 * ProgramLocationTable, Schedule and ScheduleEvent. Each ScheduleEvent fills one Entry, and the
 * InstanceDescription, UserActionList, Genre and ParentalGuidance helpers write into that same
 * Entry. Every loop pulls events until the end tag at its starting depth, and elements not
 * recognised at a level go to skip.
 */
package com.RenmeNo.dvbipi;

import com.RenmeNo.XmlParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProgramDescriptionXmlParser extends XmlParser {	
	/**
	 * Fields the document does not supply keep their defaults: null for objects, false for
	 * immediateViewing and 0 for genre, subgenre and parentalRating.
	 */
	public static class Entry {
		public String crid;
		public boolean immediateViewing;
		public String networkRecordOperator;
		public String title;
		public int genre;
		public int subgenre;
		public int parentalRating;
		public Date publishedStartTime;
		/**
		 * The durations (xs:duration, such as PT1H30M) as a Date that many milliseconds after the epoch.
		 */
		public Date publishedDuration;
		public Date eventStartTime;
		public Date eventDuration;
		public List<String> userActionList;
	}
	
	private String TAG = "ProgramDescription";
	 
	/**
	 * Takes the text after the last colon; group 1 is the part before a dot and group 3 the part
	 * after it, so "a:b:3.1" gives 3 and 1, while "a:b:3" gives 3 and no group 3.
	 */
	static final Pattern genrePattern = Pattern.compile(".*:([^:\\.]*)(\\.([^:]*))?$");
	/**
	 * Group 1 is everything after the last colon, so "a:b:12" gives 12.
	 */
	static final Pattern parentalRatingPattern = Pattern.compile(".*:([^:]*)$");
	/**
	 * Parsing needs milliseconds and a zone such as +0100; text in another shape throws
	 * ParseException, which is printed and leaves the field null.
	 */
	private DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	protected String getTAG() { 
		return TAG;
	}
	
	protected HashMap readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap entries = null;
		String TAG = getTAG();
		 
		parser.require(XmlPullParser.START_TAG, ns, "TVAMain");
		// Returns null when no ProgramDescription child appears, and only the last one's result
		// when several do.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(TAG)) {
				entries = readEntry(parser);
			} else {
				skip(parser);
			}
		}  
		return entries;
	}
	
	protected HashMap readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap entries = null;
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String firstlevelName = parser.getName();
				if (firstlevelName != null && firstlevelName.equals("ProgramLocationTable")) {
					// A later ProgramLocationTable replaces the map from an earlier one instead of
					// merging with it.
					entries = readProgramLocationTable(parser);
				} else {
					skip(parser);
				}
			}
		}
		
		return entries;
	}
	
	private HashMap readProgramLocationTable(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap entries = new HashMap();
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String secondlevelName = parser.getName();
				// For example serviceIDRef "svc.example" is stored under "svc"; two Schedules
				// sharing that prefix keep only the later one's events.
				if (secondlevelName != null && secondlevelName.equals("Schedule")) {
					// Keyed by the part of serviceIDRef before the first dot
					entries.put(parser.getAttributeValue(ns, "serviceIDRef").split("\\.")[0], readSchedule(parser));
				} else {
					skip(parser);
				}
			}
		}
		
		return entries;
	}
	
	private HashMap readSchedule(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap entries = new HashMap();
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String thirdlevelName = parser.getName();
				if (thirdlevelName != null && thirdlevelName.equals("ScheduleEvent")) {
					// Events are keyed by crid, so a repeated crid within one Schedule keeps the
					// later event.
					entries.putAll(readScheduleEvent(parser));
				} else {
					skip(parser);
				}
			}
		}
		
		return entries;
	}
	
	private HashMap readScheduleEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
		Entry entry = new Entry();
		
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String fourthlevelName = parser.getName();
				if (fourthlevelName != null && fourthlevelName.equals("Program")) {
					// Only the attribute is read and Program is not skipped, so its end tag
					// returns to this loop, which goes on because that tag is deeper than depth.
					entry.crid = parser.getAttributeValue(ns, "crid");
				} else if (fourthlevelName != null && fourthlevelName.equals("InstanceDescription")) {
					readInstanceDescription(parser, entry);
				} else if (fourthlevelName != null && fourthlevelName.equals("PublishedStartTime")) {
					// Moves onto the text node so getText yields the element content; the
					// element's end tag that follows is passed over by the depth check.
					parser.next();
					try {
						entry.publishedStartTime = iso8601Format.parse(parser.getText());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (fourthlevelName != null && fourthlevelName.equals("PublishedDuration")) {
					parser.next();
					try {
						// getTimeInMillis measured from the epoch turns PT1H30M into 5,400,000 ms;
						// a malformed duration throws IllegalArgumentException, which is printed
						// and leaves the field null.
						entry.publishedDuration = new Date(DatatypeFactory.newInstance().newDuration(parser.getText()).getTimeInMillis(new Date(0)));
					} catch (DatatypeConfigurationException | IllegalArgumentException e) {
						e.printStackTrace();
					} 
				} else if (fourthlevelName != null && fourthlevelName.equals("ImmediateViewing")) {
					// Only the exact attribute text "true" sets the flag; any other value leaves
					// it false.
					entry.immediateViewing = parser.getAttributeValue(ns, "value").equals("true");
				} else if (fourthlevelName != null && fourthlevelName.equals("NetworkRecordOperator")) {
					parser.next();
					entry.networkRecordOperator = parser.getText();
				} else if (fourthlevelName != null && fourthlevelName.equals("UserActionList")) {
					readUserActionList(parser, entry);
				} else if (fourthlevelName != null && fourthlevelName.equals("EventStartTime")) {
					parser.next();
					try {
						entry.eventStartTime = iso8601Format.parse(parser.getText());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (fourthlevelName != null && fourthlevelName.equals("EventDuration")) {
					parser.next();
					try {
						// Same conversion as PublishedDuration: the duration becomes its length in
						// milliseconds after the epoch.
						entry.eventDuration = new Date(DatatypeFactory.newInstance().newDuration(parser.getText()).getTimeInMillis(new Date(0)));
					} catch (DatatypeConfigurationException | IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else {
					skip(parser);
				}
			}
		}
		
		HashMap<String, Entry> map = new HashMap<String, Entry>();
		// An event without a Program element is stored under a null key.
		map.put(entry.crid, entry);
		
		return map;
	}
	
	/**
	 * Writes Title, Genre and ParentalGuidance into the caller's Entry instead of returning
	 * values.
	 */
	private void readInstanceDescription(XmlPullParser parser, Entry entry) throws XmlPullParserException, IOException {
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String fifthlevelName = parser.getName();
				if (fifthlevelName != null && fifthlevelName.equals("Title")) {
					parser.next();
					entry.title = parser.getText();
				} else if (fifthlevelName != null && fifthlevelName.equals("Genre")) {
					// readGenre reads only an attribute and leaves the parser on the Genre start
					// tag, so this loop then meets Genre's end tag deeper than depth and
					// continues.
					readGenre(parser, entry);
				} else if (fifthlevelName != null && fifthlevelName.equals("ParentalGuidance")) {
					readParentalGuidance(parser, entry);
				} else {
					skip(parser);
				}
			}
		}
	}
	
	private void readUserActionList(XmlPullParser parser, Entry entry) throws XmlPullParserException, IOException {
		// A fresh list is made for each UserActionList element, so a second list in one event
		// replaces the first.
		entry.userActionList = new ArrayList<String>();
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String fifthlevelName = parser.getName();
				// The name is compared with its mpeg7 prefix included, so the same element under
				// another prefix goes to skip.
				if (fifthlevelName != null && fifthlevelName.equals("mpeg7:ActionType")) {
					readActionType(parser, entry);
				} else {
					skip(parser);
				}
			}
		}
	}
	
	private void readActionType(XmlPullParser parser, Entry entry) throws XmlPullParserException, IOException {
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String sixthlevelName = parser.getName();
				if (sixthlevelName != null && sixthlevelName.equals("mpeg7:Name")) {
					parser.next();
					// Each mpeg7:Name adds one action, in document order.
					entry.userActionList.add(parser.getText());
				} else {
					skip(parser);
				}
			}
		}
	}
	
	/**
	 * An href that does not match the pattern, such as one without a colon, leaves genre and
	 * subgenre unchanged.
	 */
	private void readGenre(XmlPullParser parser, Entry entry) {
		String genre = parser.getAttributeValue(ns, "href");
		Matcher matcher = genrePattern.matcher(genre);
		if (matcher.matches()) {
			// An empty group 1, as in "a:.1", makes Integer.valueOf throw NumberFormatException.
			if (matcher.group(1) != null) {
				entry.genre = Integer.valueOf(matcher.group(1));
			}
			if (matcher.group(3) != null) {
				entry.subgenre = Integer.valueOf(matcher.group(3));
			}
		}
		
	}
	
	private void readParentalGuidance(XmlPullParser parser, Entry entry) throws XmlPullParserException, IOException {
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG ||
				parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String sixthlevelName = parser.getName();
				if (sixthlevelName != null && sixthlevelName.equals("mpeg7:ParentalRating")) {
					String parentalRating = parser.getAttributeValue(ns, "href");
					// For example "a:b:12" sets parentalRating to 12; an href without a colon
					// leaves it unchanged.
					Matcher matcher = parentalRatingPattern.matcher(parentalRating);
					if (matcher.matches() && matcher.group(1) != null) {
						entry.parentalRating = Integer.valueOf(matcher.group(1));
					}

				} else {
					skip(parser);
				}
			}
		}
	}
}
