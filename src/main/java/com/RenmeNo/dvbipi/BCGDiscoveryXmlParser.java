/*
 * Reads a content-guide discovery XML document into nested maps keyed by ids taken from it. The
 * outer map goes from BCG Id to Entry, each Entry maps transports by their Source attribute, and
 * each transport maps segment ID to version. readEntry overrides the base parser's hook, and every
 * read method walks the children of the current element with the same depth-bounded loop, passing
 * unknown children to skip. Each loop ends on the END_TAG at its starting depth, so a method
 * consumes exactly its own element and leaves the parser on that end tag for the caller's loop.
 */
package com.RenmeNo.dvbipi;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 DVB-IPI TV-Anytime content guide discovery parser.
  */

public class BCGDiscoveryXmlParser extends ServiceDiscoveryXmlParser {
    /**
     * Exposed through getTAG so code in the base class can log with this parser's tag.
     */
    private String TAG = "BCGDiscovery";

    @Override
    protected String getTAG() { return TAG; }

    /**
     * transportMode is 0 for DVBSTP and 1 for DVBBINSTP; segmentList stays null when readPayloadId
     * finds no matching PayloadId.
     */
    public static class BcgTransport {
        public int transportMode;
        public String address;
        public int port;
        public String source;
        public HashMap<Integer, Integer> segmentList;
    }

    public static class Entry {
        public String bcgName;
        public String bcgId;
        /**
         * Keyed by each transport's Source attribute.
         */
        public HashMap<String, BcgTransport> bcgList;
    }


    @Override
    @SuppressWarnings("unchecked HashMap")
    protected HashMap readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A LinkedHashMap keeps BCG entries in document order; a repeated Id replaces the earlier
        // Entry but keeps its first position.
        LinkedHashMap map = new LinkedHashMap();
        String name;

        int depth = parser.getDepth();

        // End tags of nested children sit deeper than depth and do not stop the loop; called at
        // depth 2, a child's END_TAG at depth 3 continues, and the one at depth 2 ends it.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                if(name != null && name.equals("BCG" )) {
                    map.putAll(readBcg (parser));
                } else {
                    skip(parser);
                }
            }
        }
        return map;
    }

    private Map readBcg(XmlPullParser parser) throws XmlPullParserException, IOException {

        Entry entry = new Entry();
        entry.bcgList = new LinkedHashMap();
        String name;

        // The Id is read before the parser advances, while the BCG start tag and its attributes
        // are still current.
        entry.bcgId = parser.getAttributeValue(ns, "Id");

        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                if(name != null && name.equals("Name" )) {
                    // Steps onto the text inside Name; the Name end tag that follows is deeper
                    // than depth, so the loop consumes it and carries on.
                    parser.next();
                    entry.bcgName = parser.getText();
                } else if(name != null && name.equals("TransportMode" )) {
                    entry.bcgList.putAll(readTransport (parser));
                } else {
                    skip(parser);
                }
            }
        }

        // Wrapped in a one-entry map so readEntry can merge it with putAll; a missing Id gives a
        // null key.
        Map<String, Entry> map =  new HashMap<String, Entry>();
        map.put(entry.bcgId, entry);
        return map;
    }

    private Map readTransport(XmlPullParser parser) throws XmlPullParserException, IOException {
        BcgTransport entry;
        Map<String, BcgTransport> map = new LinkedHashMap<String, BcgTransport>();
        String name;
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                if(name != null && name.equals( "DVBSTP" )) {
                    entry = new BcgTransport();
                    entry.transportMode = 0;
                    entry.source = parser.getAttributeValue(ns, "Source");
                    entry.address = parser.getAttributeValue(ns, "Address");
                    // Port must be decimal text; Integer.valueOf throws NumberFormatException on
                    // null or anything else.
                    entry.port = Integer.valueOf(parser.getAttributeValue(ns, "Port"));
                    entry.segmentList = readPayloadId(parser);
                    Log.v(TAG, "epg source= " + entry.source);
                    // Two transports with the same Source leave only the later one in the map.
                    map.put(entry.source, entry);
                }
                else if(name != null && name.equals( "DVBBINSTP" )) {
                    entry = new BcgTransport();
                    entry.transportMode = 1;
                    entry.source = parser.getAttributeValue(ns, "Source");
                    entry.address = parser.getAttributeValue(ns, "Address");
                    entry.port = Integer.valueOf(parser.getAttributeValue(ns, "Port"));
                    entry.segmentList = readPayloadId(parser);
                    map.put(entry.source, entry);
                    Log.v(TAG, "epg source= " + entry.source);
                }
                else {
                    skip(parser);
                }
            }
        }
        return map;
    }

    private HashMap readPayloadId(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name;
        // Stays null unless a PayloadId with Id 241 appears; if several match, the last one's
        // segments win.
        HashMap segments = null;

        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                if(name != null && name.equals( "PayloadId" )) {
                    // Integer.decode accepts decimal, 0x- or #-prefixed hex and leading-zero
                    // octal, so the Id may be written in any of these forms; PayloadIds with other
                    // Ids are not skipped as a whole, but this loop skips their children one by
                    // one.
                    if (241 == Integer.decode(parser.getAttributeValue(ns, "Id"))) {
                        segments = readSegment(parser);
                    }
                }
                else {
                    skip(parser);
                }
            }
        }
        return segments;
    }

    private HashMap readSegment(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap segments = new HashMap();
        String name;

        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                if (name != null && name.equals("Segment")) {
                    // The segment ID is decoded the same way and the Version is parsed as plain
                    // decimal; a repeated ID keeps its last version.
                    segments.put(Integer.decode(parser.getAttributeValue(ns, "ID")),
                            Integer.valueOf(parser.getAttributeValue(ns, "Version")));
                }
                else {
                    skip(parser);
                }
            }
        }
        return segments;
    }
}
