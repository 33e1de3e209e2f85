/*
 * Collects files sent over a multicast group, each split into numbered packets that begin with a
 * header of 44 or more bytes. update joins the group, reads packets until its stop condition
 * holds, decodes each Header, trims trailing check bytes according to the precoding, and adds each
 * payload to a MovistarFile keyed by type, precoding and name. Complete files are then copied into
 * fileList, which persists between calls. cleanup runs at the start of update to drop earlier
 * results, and getFiles only sees what earlier update calls stored.
 */
package com.RenmeNo.opch;

import android.os.SystemClock;
import android.util.Log;

import com.RenmeNo.MovistarFile;
import com.RenmeNo.MulticastDataSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class Infocast {
	private static final int HEADER_LENGTH = 44;
	private static final int TYPE_INFO = 0x0000;
	private static final int TYPE_GENERIC = 0x0001;
	private static final int TYPE_FILE_INFO = 0x0002;
	private static final int TYPE_FILE = 0x0003;
	private static final int TYPE_SW_INFO = 0x0004;
	private static final int TYPE_SW = 0x0005;
	private static final int TYPE_TIME = 0x0006;	
	private static final int TYPE_UTCTIME = 0x0007;
	private static final int PRECODING_NONE = 0x0001;
	private static final int PRECODING_CRC16 = 0x0002;
	private static final int PRECODING_SHA1 = 0x0003;
	private static final int PRECODING_CRC32 = 0x0004;
	private static final int PRECODING_NONE_OIS = 0x0000;
	private static final int PRECODING_CRC32_OIS = 0x4000;
	
	public static final int IO_ERROR = -1;
	public static final int PARSE_ERROR = -2;
	public static final int EMPTY_FILELIST_ERROR = -3;
	
	/**
	 * Compared against SystemClock.elapsedRealtime differences, which are milliseconds, so this
	 * allows 500 seconds.
	 */
	private static final int TIMEOUT = 500000;
	
	private HashMap<String,MovistarFile> fileList=new HashMap<String,MovistarFile>();
	private String serviceAddress;
	private int servicePort;
	private MulticastDataSource multicastSource = null;

	public Infocast(String address, int port) throws IllegalArgumentException, UnknownHostException {
			serviceAddress = address;
			servicePort = port;
			
			// The source is created once here; update attaches and detaches it on each call.
			multicastSource = new MulticastDataSource(serviceAddress, servicePort);
	}
	
	public int update() {
		return update(null);
	}
	
	
	public int update(HashMap<String,MovistarFile> filter) {
		cleanup(filter);
		try{
			multicastSource.attach();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			return IO_ERROR;
		}
		// -1 marks "no filter"; with a filter, this counts down as filtered files complete. Filter
		// keys must use the same "%04X_%04X_%s" form as fileName to match.
		int missingFiles = (filter==null)?-1:filter.size();
		int scannedFiles = 0;
		int completeFiles = 0;
		int activeFiles = 0;
		long timeRead = SystemClock.elapsedRealtime();
		// Without a filter, activeFiles counts every packet numbered 1, repeats included, so it
		// measures carousel passes: with 4 complete files, 13 such packets stop the loop because
		// 12 < 13.
		long startTime = timeRead;
		
		HashMap<String,MovistarFile> newFileList = new HashMap<String,MovistarFile>();
		
		// With a filter, read until all filtered files are complete; without one, until every
		// seen file is complete and the carousel has cycled enough; either way until the timeout
		// elapses.
		while ((missingFiles>0 && (timeRead - startTime)<TIMEOUT) || (missingFiles<0 && !(((scannedFiles==completeFiles) && (completeFiles*3<activeFiles)) || ((timeRead - startTime)>=TIMEOUT)))) {
						
			DatagramPacket packet = multicastSource.readPacket();
			timeRead = SystemClock.elapsedRealtime();
			// timeRead is refreshed before the skip, so the timeout keeps advancing while nothing
			// arrives.
			if (packet==null) continue;
			
			Header header;
			try{
				header = new Header(packet.getData(),packet.getOffset(),packet.getLength());
			} 
			catch(Header.BufferLengthTooSmall bh) {
				bh.printStackTrace();
				multicastSource.detach();
				cleanup(filter);
				// Only a packet shorter than 44 bytes gets here; the whole update is abandoned and
				// cleanup discards stored files as it does at the start.
				return PARSE_ERROR;
			}
			
			// Example: a 1316-byte packet with a 44-byte header and CRC32 precoding leaves
			// 1316-44-4 = 1268 payload bytes.
			int packetDataLength = packet.getLength()-header.length;
			switch(header.precoding) {
				case PRECODING_CRC16:
					packetDataLength -= 2;
					break;
				case PRECODING_CRC32:
				case PRECODING_CRC32_OIS:
					packetDataLength -= 4;
					break;
				case PRECODING_SHA1:
					/* TODO: calculate hashing */
				case PRECODING_NONE:
				case PRECODING_NONE_OIS:
				default:
					/* TODO: deal properly with unexpected values while parsing */
					break;
			}
			
			// Drops packets whose header claims more bytes than were received, with no payload
			// left, or with a packet number outside 1..totalPackets.
			if (header.length>packet.getLength() || packetDataLength<0
					|| header.totalPackets<=0 || header.packetNumber<1
					|| header.packetNumber>header.totalPackets) continue;
			
			int fileType = -1;
			switch(header.type) {
				case TYPE_INFO:
				case TYPE_GENERIC:
				case TYPE_FILE_INFO:
				case TYPE_SW_INFO:
				case TYPE_TIME:
				case TYPE_UTCTIME:
					fileType = 0;
					break;
				case TYPE_FILE:
				case TYPE_SW:
					fileType = 1;
					break;
				default:
					fileType = 255;
					/* TODO: deal properly with unexpected values while parsing */
					break;
			}
			
			// Type 3, precoding 4 and name "abc" give "0003_0004_abc", so equal names with
			// different types stay separate files.
			String fileName = String.format("%04X_%04X_%s",header.type,header.precoding,header.name);
			
			MovistarFile file = newFileList.get(fileName);
			if (file==null)
			{
				// The first packet seen fixes totalPackets for the file; fragment indexes are
				// zero-based, hence packetNumber-1, and a return of 0 from addFragment is counted
				// as the file becoming complete.
				file = new MovistarFile(fileName,header.totalPackets,fileType,timeRead);
				if (0==file.addFragment(packet.getData(), packet.getOffset(), header.length,packetDataLength, header.packetNumber-1))
				{
					if (filter!=null && filter.containsKey(fileName)) missingFiles--;
					completeFiles++;
				}
				newFileList.put(fileName, file);
				scannedFiles++;
			}
			else if (file!=null && file.completedFragments!=file.totalFragments) {
				// Guards against later packets announcing more packets than the first one did.
				if (header.packetNumber>file.totalFragments) continue;
				if (0==file.addFragment(packet.getData(), packet.getOffset(), header.length,packetDataLength, header.packetNumber-1))
				{
					if (filter!=null && filter.containsKey(fileName)) missingFiles--;
					completeFiles++;
				}
			}
			if (1==header.packetNumber) activeFiles++;
		}
		multicastSource.detach();
		// Only complete files, and with a filter only filtered ones, reach fileList; partial files
		// are discarded.
		for(Map.Entry<String,MovistarFile> entry : newFileList.entrySet()) {
			String currentFileName = entry.getKey();
			MovistarFile currentFile = entry.getValue();
			if ((((filter==null) || (filter!=null && filter.containsKey(currentFileName)))) 
								&& currentFile.completedFragments==currentFile.totalFragments)
				fileList.put(currentFileName,currentFile);
		}
		Log.d("Infocast.java","finished Infocast processing.");
		
		// Counts every completion, including files outside the filter.
		return completeFiles;
	}
	
	
	public int getFilesNumber() {
		return fileList.size();
	}
	
	/**
	 * A null map gives EMPTY_FILELIST_ERROR; an empty map is filled with every stored file;
	 * otherwise each key's value is replaced by the stored file or null, and only non-null matches
	 * are counted.
	 */
	public int getFiles(HashMap<String,MovistarFile> filtro) {
		int count=0;
		if (filtro==null) return EMPTY_FILELIST_ERROR;
		else if (filtro.size()==0) {
			filtro.putAll(fileList);
			count = getFilesNumber();
		}
		else {
			for(Map.Entry<String, MovistarFile> entry : filtro.entrySet()) {
				MovistarFile mf =fileList.get(entry.getKey());
				entry.setValue(mf);
				if (mf!=null) count++;
			}
		}
		return count;
	}
	
	private void cleanup() {
		cleanup(null);
	}
	
	/**
	 * No filter or an empty one discards everything; otherwise only the filtered names are
	 * removed, so other files from earlier updates survive.
	 */
	private void cleanup(HashMap<String,MovistarFile> filter) {
		if (null==filter || null==fileList || filter.size()==0)
			fileList = new HashMap<String,MovistarFile>();
		else for(Map.Entry<String, MovistarFile> entry : filter.entrySet())
			fileList.remove(entry.getKey());
	}
	
	/**
	 * Decodes the big-endian header: bytes 0-1 type, 2-3 precoding, 4-7 packet number, 8-11 total
	 * packets, 12-41 name, 42-43 dynamicHeadInfo.
	 */
	public static class Header
	{
		int type;
		int precoding;
		int packetNumber;
		int totalPackets;
		String name;
		int dynamicHeadInfo;
		int length;
		
		public Header(byte[] buffer, int offset, int length) throws BufferLengthTooSmall {
			if (length<HEADER_LENGTH) throw new BufferLengthTooSmall(String.valueOf(length));
			
			// Each byte is masked after shifting so a negative byte's sign extension cannot spill
			// into the other bits.
			this.type = (buffer[offset]<<8)&0xFF00 | (buffer[offset+1])&0x00FF;
			this.precoding = (buffer[offset+2]<<8)&0xFF00 | (buffer[offset+3])&0x00FF;
			
			this.packetNumber = (buffer[offset+4]<<24)&0xFF000000 | 
								(buffer[offset+5]<<16)&0x00FF0000 |
								(buffer[offset+6]<<8)&0x0000FF00 |
								(buffer[offset+7])&0x000000FF;
			
			this.totalPackets = (buffer[offset+8]<<24)&0xFF000000 | 
								(buffer[offset+9]<<16)&0x00FF0000 |
								(buffer[offset+10]<<8)&0x0000FF00 |
								(buffer[offset+11])&0x000000FF;
			
			// name: up to 30 bytes, NUL-terminated
			int i=0;
			for(i=0;i<30 && buffer[offset+12+i]!=0;i++);
			// Uses the platform default charset; the length check above keeps the scan within the
			// 44 bytes.
			this.name = new String(buffer,offset+12,i);
			
			this.dynamicHeadInfo = (buffer[offset+42]<<8)&0xFF00 |
								(buffer[offset+43])&0x00FF;
			
			// Bits 13 and 14 of dynamicHeadInfo add 0, 16, 32 or 48 bytes: 0x4000 >> 9 is 0x20,
			// giving a 76-byte header.
			this.length = HEADER_LENGTH+((dynamicHeadInfo>>9)&0x30);
		}
		
		public class BufferLengthTooSmall extends Exception {
			private static final long serialVersionUID = 1L;
			
			public BufferLengthTooSmall(String message) {
				super(message);
			}
		}
	}
}
