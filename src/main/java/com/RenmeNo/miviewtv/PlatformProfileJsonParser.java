/*
 * Parses a JSON document like the client profile parser but one level deeper, following resultData
 * into dvbConfig and keeping the dvbServiceProvider and dvbEntryPoint strings. Success needs
 * dvbConfig present with both names read; otherwise parse returns null.
 */
package com.RenmeNo.miviewtv;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class PlatformProfileJsonParser {
	public HashMap<String,String> entries;
	
	public PlatformProfileJsonParser() {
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
					// The null return still closes the reader through the finally block.
					if (!readResultData(reader)) return null;
				}
				else reader.skipValue();
			}
			reader.endObject();
		}
		catch(IOException ioe) {
			return null;
		}
		finally
		{
			try{
				reader.close();
			} catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		return entries;
	}
	
	public boolean readResultData(JsonReader reader) throws IOException {
		boolean status=false;
		reader.beginObject();
		while(reader.hasNext()) {
			String text=reader.nextName();
			if (text.equals("dvbConfig")) {
				// If dvbConfig appears more than once, only the last status counts, while entries
				// from earlier ones remain in the map.
				status = readDvbConfig(reader);
			}
			else reader.skipValue();
		}
		reader.endObject();
		return status;
	}
	
	public boolean readDvbConfig(JsonReader reader) throws IOException {
		int numberOfFields=0;
		reader.beginObject();
		while(reader.hasNext()) {
			String text=reader.nextName();
			if (text.equals("dvbServiceProvider")) {
				entries.put("dvbServiceProvider", reader.nextString());
				numberOfFields++;
			}
			else if (text.equals("dvbEntryPoint")) {
				entries.put("dvbEntryPoint", reader.nextString());
				numberOfFields++;
			}
			else{
				reader.skipValue();
			}
		}
		reader.endObject();
		// Counts puts, so a repeated dvbServiceProvider with dvbEntryPoint absent also passes.
		return numberOfFields==2;
	}
}
