/*
 * Reads a JSON document from a UTF-8 stream and collects seven members of its top-level
 * "resultData" object into a string map, with integer members turned into decimal text. parse
 * walks the outer object, skipping other members, and hands the resultData object to
 * readResultData, which fills the shared entries map and reports whether enough fields were read.
 * An IOException or a failed check gives null, and the reader is closed on every exit through the
 * finally block.
 */
package com.RenmeNo.miviewtv;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ClientProfileJsonParser {
	/**
	 * Lives as long as the parser, so a second parse call on the same instance adds to the earlier
	 * results instead of replacing them.
	 */
	private HashMap<String,String> entries;
	
	public ClientProfileJsonParser() {
		entries = new HashMap<String,String>();
	}
	
	public HashMap parse(InputStream in) {
		JsonReader reader = new JsonReader(new InputStreamReader(in,StandardCharsets.UTF_8));
		try
		{
			reader.beginObject();
			while(reader.hasNext()) {
				String text = reader.nextName();
				if (text.equals("resultData")) {
					// The null return still runs the finally block, so the reader is closed.
					if (!readResultData(reader)) return null;
				}
				else reader.skipValue();
			}
			reader.endObject();
		}
		catch(IOException ioe) {
			return null;
		}
		finally{
			try{
				reader.close();
			} catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// If no resultData member exists, the map comes back empty rather than null.
		return entries;
	}
	
	public boolean readResultData(JsonReader reader) throws IOException {
		int numberOfFields=0;
		reader.beginObject();
		while(reader.hasNext()) {
			String text=reader.nextName();
			if (text.equals("demarcation")) {
				entries.put("demarcation",String.valueOf(reader.nextInt()));
				numberOfFields++;
			}
			else if (text.equals("clientSegment")) {
				entries.put("clientSegment",String.valueOf(reader.nextInt()));
				numberOfFields++;
			}
			else if (text.equals("partition")) {
				entries.put("partition",String.valueOf(reader.nextInt()));
				numberOfFields++;
			}
			else if (text.equals("tvWholesaler")) {
				entries.put("tvWholesaler",String.valueOf(reader.nextInt()));
				numberOfFields++;
			}
			else if (text.equals("clientVersion")) {
				entries.put("clientVersion",String.valueOf(reader.nextInt()));
				numberOfFields++;
			}
			else if (text.equals("tvPackages")) {
				entries.put("tvPackages",reader.nextString());
				numberOfFields++;
			}
			else if (text.equals("adminCode")) {
				entries.put("adminCode",reader.nextString());
				numberOfFields++;
			}
			else{
				reader.skipValue();
			}
		}
		reader.endObject();
		// Counts successful puts, not distinct names: a repeated "demarcation" with "adminCode"
		// absent still reaches 7 and passes.
		return numberOfFields==7;
	}
}
