package com.RenmeNo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file assembled from numbered fragments: Infocast packets or DVBSTP sections.
 */
public class MovistarFile {
	private static final int TEXT_FILE = 0;

	public int totalFragments;
	public int completedFragments = 0;
	/**
	 * Bytes of the whole file once it is complete; 0 until then.
	 */
	public int bufferLength = 0;
	/**
	 * The text of a complete text file (fileType 0); null for binary files (1 and 255).
	 */
	public String string = null;

	private final int fileType;
	private byte[][] fragments;
	private byte[] buffer = new byte[0];

	public MovistarFile(String name, int totalFragments, int fileType, long time) {
		this.totalFragments = totalFragments;
		this.fileType = fileType;
		this.fragments = new byte[totalFragments][];
	}

	/**
	 * Keeps data[offset+headerLength .. +dataLength) as fragment index (0-based). A fragment that is
	 * already held is not counted again. Returns how many fragments are still missing, so 0 means
	 * complete.
	 */
	public int addFragment(byte[] data, int offset, int headerLength, int dataLength, int index) {
		if (index >= 0 && index < totalFragments && fragments[index] == null) {
			fragments[index] = new byte[dataLength];
			System.arraycopy(data, offset + headerLength, fragments[index], 0, dataLength);
			completedFragments++;
			if (completedFragments == totalFragments) {
				join();
			}
		}
		return totalFragments - completedFragments;
	}

	private void join() {
		int length = 0;
		for (byte[] fragment : fragments) {
			length += fragment.length;
		}
		buffer = new byte[length];
		int position = 0;
		for (byte[] fragment : fragments) {
			System.arraycopy(fragment, 0, buffer, position, fragment.length);
			position += fragment.length;
		}
		fragments = null;
		bufferLength = length;
		if (fileType == TEXT_FILE) {
			string = new String(buffer, StandardCharsets.UTF_8);
		}
	}

	public byte[] getBytes() {
		return buffer;
	}

	public ByteArrayInputStream getByteArrayInputStream() {
		return new ByteArrayInputStream(buffer);
	}
}
