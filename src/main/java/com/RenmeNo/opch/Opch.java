package com.RenmeNo.opch;

import android.util.Log;

import com.RenmeNo.MovistarFile;

import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * The Infocast stream as RenmeNo uses it: the whole carousel read once, then its files by name.
 */
public class Opch {
	private static final String TAG = "Opch";

	private Infocast infocast = null;

	public Opch(String address, int port) {
		try {
			infocast = new Infocast(address, port);
		} catch (UnknownHostException | IllegalArgumentException e) {
			Log.e(TAG, "Unable to read Infocast from " + address + ":" + port, e);
		}
	}

	/**
	 * 0 when files were loaded, else Infocast's negative code.
	 */
	public int updateOpchData() {
		if (infocast == null)
			return Infocast.EMPTY_FILELIST_ERROR;
		int result = infocast.update();
		if (result < 0)
			return result;
		return (infocast.getFilesNumber() > 0) ? 0 : Infocast.EMPTY_FILELIST_ERROR;
	}

	public MovistarFile getFile(String name) {
		if (infocast == null)
			return null;
		HashMap<String,MovistarFile> filter = new HashMap<String,MovistarFile>();
		filter.put(name, null);
		infocast.getFiles(filter);
		return filter.get(name);
	}
}
