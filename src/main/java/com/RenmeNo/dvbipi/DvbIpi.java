package com.RenmeNo.dvbipi;

import android.util.Log;

import com.RenmeNo.MovistarFile;
import com.RenmeNo.MulticastDataSource;
import com.RenmeNo.PeldeZo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Map;

/**
 * DVBSTP receiver of SD&S and EPG segments (ETSI TS 102 034, 5.4.1). Each section has a 12-byte
 * header, then the service provider ID when flagged, the private header, the payload, and a CRC
 * when flagged.
 */
public class DvbIpi {
	private static final String TAG = "DvbIpi";

	private static final int HEADER_LENGTH = 12;
	private static final int PROVIDER_ID_LENGTH = 4;
	private static final int CRC_LENGTH = 4;
	/**
	 * Time limit of one update, on the wall clock, so a segment that never comes cannot hang the
	 * loader.
	 */
	private static final long TIMEOUT_MS = 60000;

	private HashMap<Integer,MovistarFile> fileList = new HashMap<Integer,MovistarFile>();

	/**
	 * One key per payload and segment.
	 */
	public static int assembleName(int payloadId, int segmentId) {
		return (payloadId << 16) | segmentId;
	}

	public int updateFilesBySegmentId(String address, int port, HashMap<Integer,MovistarFile> files) {
		return updateFilesBySegmentId(address, port, files, 0);
	}

	/**
	 * Reads the sections of the requested keys until every file is complete or the time limit
	 * passes. transportMode 0 (DVBSTP) gives text files, 1 (DVBBINSTP) binary ones. Each requested
	 * value becomes its complete file, or an empty one (no bytes); returns how many are complete.
	 */
	public int updateFilesBySegmentId(String address, int port, HashMap<Integer,MovistarFile> files, int transportMode) {
		MulticastDataSource source;
		try {
			source = new MulticastDataSource(address, port);
			source.attach();
		} catch (IOException | IllegalArgumentException e) {
			Log.e(TAG, "Unable to read " + address + ":" + port, e);
			return PeldeZo.DATA_ERROR;
		}

		for (Map.Entry<Integer,MovistarFile> entry : files.entrySet())
			entry.setValue(null);
		HashMap<Integer,MovistarFile> partialFiles = new HashMap<Integer,MovistarFile>();
		HashMap<Integer,Integer> partialVersions = new HashMap<Integer,Integer>();
		int fileType = (transportMode == 1) ? 1 : 0;
		int completeFiles = 0;
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;

		while (completeFiles < files.size() && System.currentTimeMillis() < deadline) {
			DatagramPacket packet = source.readPacket();
			if (packet == null || packet.getLength() < HEADER_LENGTH) continue;

			byte[] data = packet.getData();
			int offset = packet.getOffset();
			boolean crc = (data[offset] & 0x01) != 0;
			int payloadId = data[offset+4] & 0xFF;
			int segmentId = (data[offset+5] & 0xFF) << 8 | (data[offset+6] & 0xFF);
			int segmentVersion = data[offset+7] & 0xFF;
			int sectionNumber = (data[offset+8] & 0xFF) << 4 | (data[offset+9] & 0xF0) >> 4;
			int lastSectionNumber = (data[offset+9] & 0x0F) << 8 | (data[offset+10] & 0xFF);
			boolean providerId = (data[offset+11] & 0x10) != 0;
			int privateHeaderLength = (data[offset+11] & 0x0F) * 4;

			int headerLength = HEADER_LENGTH + (providerId ? PROVIDER_ID_LENGTH : 0) + privateHeaderLength;
			int payloadLength = packet.getLength() - headerLength - (crc ? CRC_LENGTH : 0);
			int name = assembleName(payloadId, segmentId);
			if (payloadLength < 0 || sectionNumber > lastSectionNumber
					|| !files.containsKey(name) || files.get(name) != null) continue;

			MovistarFile file = partialFiles.get(name);
			// A new segment version starts the file anew.
			if (file == null || partialVersions.get(name) != segmentVersion) {
				file = new MovistarFile(Integer.toString(name), lastSectionNumber + 1, fileType, System.currentTimeMillis());
				partialFiles.put(name, file);
				partialVersions.put(name, segmentVersion);
			}
			if (file.addFragment(data, offset, headerLength, payloadLength, sectionNumber) == 0) {
				files.put(name, file);
				fileList.put(name, file);
				completeFiles++;
			}
		}
		source.detach();
		for (Map.Entry<Integer,MovistarFile> entry : files.entrySet())
			if (entry.getValue() == null) entry.setValue(new MovistarFile(Integer.toString(entry.getKey()), 1, fileType, System.currentTimeMillis()));

		return completeFiles;
	}

	/**
	 * The last complete file of that key, or null.
	 */
	public MovistarFile getFile(int name) {
		return fileList.get(name);
	}
}
