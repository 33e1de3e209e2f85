/*
 * Holds one shared store of channel and EPG data fetched through DvbIpi, plus a clock kept in step
 * with a given UTC time. The expected order is updateServiceProviders and getServiceProvider, then
 * updateServicesData to fetch three discovery files, parseServicesData to turn them into service,
 * package and BCG maps, and assembleChannelList to mark subscribed channels. updateEPG then
 * downloads each BCG transport's segment files into slots of binEpgList and maps relative days to
 * slots. checkUpdatesEPG later compares segment versions with segmentListPrev to reuse, patch or
 * refetch slots. packDataForDay reads one day's segment bytes back out.
 */
package com.RenmeNo;

import android.os.SystemClock;
import android.util.Log;

import com.RenmeNo.dvbipi.BCGDiscoveryXmlParser;
import com.RenmeNo.dvbipi.BroadcastDiscoveryXmlParser;
import com.RenmeNo.dvbipi.DvbIpi;
import com.RenmeNo.dvbipi.PackageDiscoveryXmlParser;
import com.RenmeNo.dvbipi.ServiceProviderDiscoveryXmlParser;
import com.peldezo.androidtv.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

public class PeldeZo {

	/**
	 * Negative codes are errors; some methods return a positive count in place of OK.
	 */
	public static final int ARGUMENTS_ERROR = -1;
	public static final int DATA_ERROR = -2;
	public static final int DATA_NOT_FOUND_ERROR = -3;
	public static final int OK = 0;
	
	public static final String LOG_TAG = "PeldeZo";
	/**
	 * Number of EPG slots, matching the eight relative days -3..4 that are tracked.
	 */
	public static final int EPG_DAYS = 8;

	/**
	 * Size of the service header before the name; getEpgDay reads the name length from byte 6 and
	 * skips past this header and the name.
	 */
	final static int SERVICE_HEAD_PACKET_SIZE = 7;

	/**
	 * Created on first use by getInstance and shared afterwards.
	 */
	static private PeldeZo instance = null;

	DvbIpi dvbIpi = null;
	
	/**
	 * One map of segment files per slot, filled from slot 0 on. binEpgListOld holds the slots as
	 * they were when checkUpdatesEPG started, so unchanged or patched slots can be taken from it.
	 */
	HashMap<Integer,MovistarFile> []binEpgList = new HashMap[EPG_DAYS];
	HashMap<Integer,MovistarFile> []binEpgListOld = new HashMap[EPG_DAYS];
	/**
	 * Relative day (-3..4) to its slot index in binEpgList.
	 */
	HashMap<Integer,Integer> dayIndex = new HashMap<Integer,Integer>();
	/**
	 * Per slot, the segment id to version map seen last time, which the next checkUpdatesEPG
	 * compares against.
	 */
	HashMap<Integer,Integer> []segmentListPrev = new HashMap[EPG_DAYS];

	/**
	 * Relative day to whether EPG data is held for it.
	 */
	HashMap<Integer,Boolean> availableDays = new HashMap<Integer,Boolean>();

	ServiceProviderDiscoveryXmlParser.Entry serviceProvider = null;
	/**
	 * Channels keyed by numeric service id, kept sorted by the TreeMap and rebuilt by
	 * assembleChannelList.
	 */
	TreeMap<Integer, BroadcastDiscoveryXmlParser.Entry> channelList = new TreeMap();

	HashMap<String, BCGDiscoveryXmlParser.Entry> bcgList, bcgEntryNew;
	HashMap<String, ServiceProviderDiscoveryXmlParser.Entry> serviceProviderList;
	HashMap<String, PackageDiscoveryXmlParser.Entry> packageList;
	HashMap<String, BroadcastDiscoveryXmlParser.Entry> serviceList;

	/**
	 * utcTime is a UTC second count set from outside, and firstElapsedTime is the device's
	 * elapsed-seconds reading taken at that moment; getTime adds the difference since then.
	 */
	private long utcTime = 0;
	private long firstElapsedTime = 0;
	/**
	 * thereAreChanges is set when checkUpdatesEPG fetches or patches data and is cleared by
	 * changesApplied; alreadyDownloadedEpgBin carries one transport's reuse decision within
	 * checkUpdatesEPG.
	 */
	boolean thereAreChanges, alreadyDownloadedEpgBin;
	
	
	ClientProfile clientProfile;
	
	
	/**
	 * Subscriber settings filled through the setClientProfile methods; each field is null until
	 * set.
	 */
	public class ClientProfile {
		String adminCode = null; 
		String tvPackages = null; 
		String miViewTvWS = null;
		
		ClientProfile(){
			this.adminCode=null;
			this.tvPackages=null;
			this.miViewTvWS=null;
		}
		
		public String getAdminCode(){
			return adminCode;
		}
		public String getTvPackages(){
			return tvPackages;
		}
		public String getMiViewTvWS(){
			return miViewTvWS;
		}		
	}

	protected PeldeZo(){
		dvbIpi = new DvbIpi();
		thereAreChanges = false;
		alreadyDownloadedEpgBin = false;
		// Seeds every relative day from -3 to 4 as unavailable.
		for(int i=-3; i<5 ; i++){
			availableDays.put(i, false);
		}
		clientProfile=new ClientProfile();
	}

	public static PeldeZo getInstance(){
		if(instance == null){
			instance = new PeldeZo();
		}
		return instance;
	}

	public void setUtcTime(long currentTime){
		this.utcTime = currentTime;
		this.firstElapsedTime = SystemClock.elapsedRealtime() / 1000L;
	}

	/**
	 * Example: set to 1000 when the elapsed reading is 50 s and read when it is 80 s, this gives
	 * 1030. elapsedRealtime does not move with wall-clock changes.
	 */
	public long getTime(){

		long currentElapsedTime = SystemClock.elapsedRealtime() / 1000L;
		long diffElapsedTime = currentElapsedTime - this.firstElapsedTime;
		
		return (this.utcTime + diffElapsedTime);
	}
	
	public ClientProfile getClientProfile(){
		return clientProfile;
	}

	public void setClientProfileAdmin(String admin){
		clientProfile.adminCode=admin;
	}
	
	public void setClientProfilePackage(String tvpack){
		clientProfile.tvPackages=tvpack;
	}
	
	public void setClientProfileMiViewTv(String mitv){
		clientProfile.miViewTvWS=mitv;
	}

	public HashMap<String,BroadcastDiscoveryXmlParser.Entry> getServiceList(){
		return serviceList;
	}
	
	public TreeMap<Integer, BroadcastDiscoveryXmlParser.Entry> getChannelList(){
		return channelList;
	}

	/**
	 * Returns the provider count, or DATA_ERROR when the stream yields nothing or the XML fails to
	 * parse; the parsed map is what getServiceProvider searches.
	 */
	public int updateServiceProviders(String address, int port){
		int retCode = DATA_ERROR;

		Log.d(LOG_TAG, "updateServiceProvider: accessing SD&S entry point and retrieving the service providers list.");
		// Keys name the files wanted; a result of zero or less means the stream produced nothing.
		int processedServiceUnits = dvbIpi.updateFilesBySegmentId(address, port, new HashMap<Integer,MovistarFile>(){{put(DvbIpi.assembleName(1,0), null);}});
		if(processedServiceUnits <= 0) {
			Log.d(LOG_TAG, "updateServiceProvider: Error processing DVBSTP stream. No service provider info available.");
		} else {
			ServiceProviderDiscoveryXmlParser serviceProvidersParser = new ServiceProviderDiscoveryXmlParser();
			try {
				serviceProviderList = serviceProvidersParser.parse(dvbIpi.getFile(DvbIpi.assembleName(1,0)).getByteArrayInputStream());
			} catch (XmlPullParserException | IOException e) {
				Log.d(LOG_TAG, "updateServiceProvider: Error processing the service providers XML file.");
				return DATA_ERROR;
			}
			retCode = serviceProviderList.size();
		}

		return retCode;

	}

	/**
	 * Builds the key as DEM_ + demarcation + "." + FQDN, e.g. demarcation 3 and FQDN a.b give
	 * DEM_3.a.b, and also keeps the match in serviceProvider. Requires updateServiceProviders to
	 * have filled serviceProviderList.
	 */
	public ServiceProviderDiscoveryXmlParser.Entry getServiceProvider(String serviceProviderFQDN, String demarcation){
		serviceProvider = serviceProviderList.get("DEM_" + demarcation + "." + serviceProviderFQDN);
		if(serviceProvider == null){
			Log.d(LOG_TAG, "getServiceProvider: Error. No service provider for our demarcation(" + demarcation + ").");
		}
		return serviceProvider;
	}

	public int updateServicesData(final String address, final int port){

		int retCode = ARGUMENTS_ERROR; 

		Log.d(LOG_TAG, "updateServicesData: getting subscriptions, channels and programs info");

		int processedServiceUnits = dvbIpi.updateFilesBySegmentId(address, port, new HashMap<Integer,MovistarFile>(){{
			put(DvbIpi.assembleName(2,0), null); 			// Broadcast Discovery file
			put(DvbIpi.assembleName(5,0), null);			// Package Discovery file
			put(DvbIpi.assembleName(6,0), null);			// BCG Discovery file
		}});

		retCode = DATA_ERROR; 

		// OK only when all three files were processed; some but not all gives
		// DATA_NOT_FOUND_ERROR, none gives DATA_ERROR.
		if(processedServiceUnits <= 0) {
			Log.d(LOG_TAG, "updateServiceProvider: Error processing DVBSTP stream. No service provider info available.");
		} else if(processedServiceUnits != 3) {
			retCode = DATA_NOT_FOUND_ERROR;
		} else {
			retCode = OK;
		}

		return retCode;
	}

	/**
	 * Parses the three files fetched by updateServicesData into serviceList, packageList and
	 * bcgList in that order. The first failure returns DATA_ERROR and leaves that map null, while
	 * maps parsed before it keep their new values.
	 */
	public int parseServicesData(){

		Log.d(LOG_TAG, "parseServicesData: Parsing Broadcast Discovery info.");
		BroadcastDiscoveryXmlParser broadcastDiscoveryXmlParser = new BroadcastDiscoveryXmlParser();
		try {
			serviceList = null;
			serviceList = broadcastDiscoveryXmlParser.parse(dvbIpi.getFile(DvbIpi.assembleName(2,0)).getByteArrayInputStream());
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			return DATA_ERROR;
		}

		PackageDiscoveryXmlParser packageDiscoveryXmlParser = new PackageDiscoveryXmlParser();
		try {
			packageList = null;
			packageList = packageDiscoveryXmlParser.parse(dvbIpi.getFile(DvbIpi.assembleName(5,0)).getByteArrayInputStream());
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			return DATA_ERROR;
		}

		BCGDiscoveryXmlParser bcgDiscoveryXmlParser = new BCGDiscoveryXmlParser();
		try {
			bcgList = null;
			bcgList = bcgDiscoveryXmlParser.parse(dvbIpi.getFile(DvbIpi.assembleName(6,0)).getByteArrayInputStream());
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			return DATA_ERROR;
		}

		return OK;
	}

	public int assembleChannelList(String[] assignedPackages){

		// Each service key is parsed as an integer id, so a non-numeric key throws
		// NumberFormatException.
		Iterator itService = serviceList.keySet().iterator();
		channelList.clear();

		while(itService.hasNext()){
			String key = (String) itService.next();
			Integer channelID = Integer.parseInt(key);
			Integer channelPosition=null;
			boolean channelSubscribed=false;

			// The first assigned package that lists the service decides, and position -1 means
			// listed but not subscribed. Example: packages {A, B}, A lacks the service and B maps
			// it to 7, so it is subscribed with logical channel 7; if no package lists it,
			// logicalChannel is -1 and subscribed false.
			for(String userPackage : assignedPackages){
				if(packageList.get(userPackage) != null){
					channelPosition = packageList.get(userPackage).serviceList.get(key);
					if(channelPosition != null){
						if(channelPosition != -1){
							channelSubscribed=true;
						}
						break;
					}
				}
			}

			// The stored entry is the same object as in serviceList, so the two lines below also
			// change serviceList's entry.
			channelList.put(channelID, serviceList.get(key));
			channelList.get(channelID).subscribed=channelSubscribed;
			channelList.get(channelID).logicalChannel=(channelPosition==null?-1:channelPosition);

		}

		// Returns the channel count, or DATA_ERROR when serviceList was empty.
		return channelList.size()>0?channelList.size():DATA_ERROR;
	}


	public int checkUpdatesEPG(String epgPath) {
		
		// Snapshot of the slot references before any is replaced, so reuse and patching read the
		// old maps even after earlier transports overwrite binEpgList.
		System.arraycopy( binEpgList, 0, binEpgListOld, 0, EPG_DAYS );
		HashMap<Integer,Integer> []segmentListDiff = new HashMap[EPG_DAYS];
		// The versions of this check, kept as segmentListPrev once every transport is compared.
		HashMap<Integer,Integer> []segmentListNew = segmentListPrev.clone();

		Iterator itProvider = bcgList.keySet().iterator();
		while(itProvider.hasNext()) {
			// Slots are numbered per provider, counting only the transports that are processed.
			int numDay=0;
			String bcgName = (String)itProvider.next();
			BCGDiscoveryXmlParser.Entry bcgEntry = bcgList.get(bcgName);
			Iterator itBcg = bcgEntry.bcgList.keySet().iterator();
			while(itBcg.hasNext()){
				String transportName = (String) itBcg.next();
				BCGDiscoveryXmlParser.BcgTransport bcgTransport = bcgEntry.bcgList.get(transportName);
				
				HashMap<Integer, MovistarFile> segmentList = new HashMap<Integer, MovistarFile>();	
				// Skipped before numDay advances, so p_f transports take no slot.
				if(bcgName.equals("p_f")){continue;}
				// Diff maps are rebuilt for every transport, so differences from the previous
				// transport are not carried over.
				for(int day=0; day<EPG_DAYS; day++){
					segmentListDiff[day] = new HashMap<Integer,Integer>();
				}
				//si el elemento de indice del arreglo segmentListPrev existe, encuentra que segmentos difieren con el arreglo segmentListDiff, sino (else) se dicarga 
				//toda la data y se almacena en el nuevo segmentList, que se guarda en el arreglo binEpgList

				int diffNumSegment = bcgTransport.segmentList.size();
				int dbId=0;
				boolean downloadAllSegments=true;

				// Compares this transport's segment versions with each previous slot. The first
				// slot with no differences is reused as is, and the first with only some
				// differences is patched through updateBinEpg; otherwise every segment is fetched.
				// segmentListPrev slots are filled from slot 0 on, by updateEPG and by this check.
				for(int i=0; i<EPG_DAYS && segmentListPrev[i] != null; i++){
					Iterator itSegment = bcgTransport.segmentList.keySet().iterator();
					while(itSegment.hasNext()){
						Integer keySegment = (Integer) itSegment.next();
						if(segmentListPrev[i].containsKey(keySegment)){
							Integer SegmentVNew = bcgTransport.segmentList.get(keySegment);
							Integer SegmentVPrev = segmentListPrev[i].get(keySegment);
							if(SegmentVNew.equals(SegmentVPrev)){continue;}
							segmentListDiff[i].put(keySegment, bcgTransport.segmentList.get(keySegment));
						}else{
							Log.d(LOG_TAG,"segmento nuevo");
							segmentListDiff[i].put(keySegment, bcgTransport.segmentList.get(keySegment));
						}
					}
					// Example: with 10 segments, 0 differing reuses slot i whole and 3 differing
					// patch slot i; if all 10 differ, the next slot is tried.
					if(segmentListDiff[i].size()==0){
						dbId=i;	
						alreadyDownloadedEpgBin = true;
						break;
					}else if(segmentListDiff[i].size()<diffNumSegment){
						dbId=i;	
						downloadAllSegments=false;
						break;
					}
				}


				if(downloadAllSegments==false){

					updateBinEpg(bcgTransport.address, bcgTransport.port, numDay, dbId, segmentListDiff[dbId]);

					thereAreChanges = true;
				}else if(alreadyDownloadedEpgBin){
					// Takes the old slot's map by reference and clears the flag so the next
					// transport starts without it.
					binEpgList[numDay] = binEpgListOld[dbId];
					alreadyDownloadedEpgBin = false;
				}else{
					Iterator itMFile = bcgTransport.segmentList.keySet().iterator();
					while (itMFile.hasNext()) {
						Integer segmentID = (Integer) itMFile.next();
						segmentList.put(DvbIpi.assembleName(241, segmentID), null);
					}	

					if(!(numDay >= EPG_DAYS)){
						// Fetches every segment of this transport into a fresh map that becomes
						// the slot.
						dvbIpi.updateFilesBySegmentId(bcgTransport.address, bcgTransport.port, segmentList, 1);  
						binEpgList[numDay] = segmentList;
					}
					thereAreChanges = true;
				}

				// clone copied only the array, so this write leaves segmentListPrev unchanged
				// while later transports are compared.
				if(numDay < EPG_DAYS) segmentListNew[numDay] = bcgTransport.segmentList;
				numDay++;
			}
		}
		segmentListPrev = segmentListNew;
		// Rereads every filled slot to rebuild dayIndex and availableDays.
		setDaysIndexes();
		return OK;
	}


	/**
	 * Full download: for each transport not under p_f, fetches all its segments into the next slot
	 * and records its versions in segmentListPrev. It reads the relative day from a segment
	 * header, marks that day available, maps it to the slot and notifies MainActivity.
	 */
	public int updateEPG(String epgPath){

		int day=255;	
		
		bcgEntryNew = bcgList;

		Iterator itProvider = bcgList.keySet().iterator();
		while(itProvider.hasNext()){ //for each bcg - do
			String bcgName = (String)itProvider.next();
			int numDay=0;
			BCGDiscoveryXmlParser.Entry bcgEntry = bcgList.get(bcgName);
			Iterator itBcg = bcgEntry.bcgList.keySet().iterator();
			while(itBcg.hasNext()){ //for each bcg.bcgTransport
				String transportName = (String) itBcg.next();
				BCGDiscoveryXmlParser.BcgTransport bcgTransport = bcgEntry.bcgList.get(transportName);
				HashMap<Integer, MovistarFile> segmentList = new HashMap<Integer, MovistarFile>();
				if(bcgName.equals("p_f")){continue;}
				Iterator itMFile = bcgTransport.segmentList.keySet().iterator();
				while (itMFile.hasNext()) {
					Integer segmentID = (Integer) itMFile.next();	
					segmentList.put(DvbIpi.assembleName(241, segmentID), null);
				}
	
				if(!(numDay >= EPG_DAYS)){
				segmentListPrev[numDay] = bcgTransport.segmentList;
				dvbIpi.updateFilesBySegmentId(bcgTransport.address, bcgTransport.port, segmentList, 1);  

				ArrayList<MovistarFile> mfiles = new ArrayList<MovistarFile>(segmentList.values());
				// The first segment whose header yields a day decides it; which segment comes
				// first follows HashMap order.
				for(final MovistarFile file : mfiles){
					int currentDay = getEpgDay(file.getBytes(), file.bufferLength);
					if(currentDay != 255){
						day = currentDay;	
						break;
					}
				}	
				Log.e(LOG_TAG,"Epg for day "+day+" is available on "+bcgTransport.source);	
				

				dayIndex.put(day, numDay);
				availableDays.put(day, true);


				// numDay advances only here, so a provider's slots fill from 0 with no gaps.
				binEpgList[numDay++] = segmentList;
				Log.d("DVBIPI","cargados "+numDay+" dias");					
				MainActivity.fireEpgEvent(day);
				}
			}
		}

		return OK;
	}


	/**
	 * Fetches only the changed segments, then reuses a copy of the old slot's map. Only keys
	 * already present in that map are overwritten; new keys are not added.
	 */
	void updateBinEpg(String address, int port, int numDay, int dbId, HashMap<Integer,Integer> segmentListDiff){

		HashMap<Integer,MovistarFile> segmentList = new HashMap<Integer,MovistarFile>();


		Iterator itMFile = segmentListDiff.keySet().iterator();
		while (itMFile.hasNext()) {
			Integer segmentID = (Integer) itMFile.next();
			// Changed ids become file names through assembleName(241, id), the same naming used by
			// full fetches.
			segmentList.put(DvbIpi.assembleName(241, segmentID), null);
		}
		dvbIpi.updateFilesBySegmentId(address, port, segmentList, 1);  

		// Works on a copy so the old snapshot in binEpgListOld stays as it was.
		binEpgList[numDay] = new HashMap<Integer,MovistarFile>(binEpgListOld[dbId]);

		itMFile = segmentList.keySet().iterator();
		while (itMFile.hasNext()) {
			Integer segmentID = (Integer)itMFile.next();

			if(binEpgList[numDay].containsKey(segmentID)){
				binEpgList[numDay].put(segmentID,segmentList.get(segmentID));
			}
		}

	}	


	/**
	 * Locks the binEpgList array while collecting the raw bytes of each segment file in the slot
	 * of a relative day, keyed as in that slot.
	 */
	public HashMap<Integer, byte[]> packDataForDay(int day){
		synchronized (binEpgList) {
			final HashMap<Integer,byte[]> eventList = new HashMap<Integer,byte[]>();
			int numDay = getDayIndex(day);

			// Days outside -3..4, or never stored, give null. Files with no bytes are left out of
			// the result.
			if(numDay == -1){
				return null;
			}

			Iterator it = binEpgList[numDay].entrySet().iterator();	
			while(it.hasNext()){
				Map.Entry<Integer,MovistarFile> entry = (Map.Entry) it.next();
				MovistarFile file = entry.getValue();
				if(file.getBytes().length > 0){
					eventList.put(entry.getKey(), file.getBytes());
				}
			}

			return eventList;
		}

	}

	/**
	 * True after checkUpdatesEPG fetched or patched data, until changesApplied is called.
	 */
	public boolean changes(){
		return thereAreChanges;
	}

	public void changesApplied(){
		thereAreChanges = false;
	}

	/**
	 * Reads the EPG start time from a segment header and returns it as days relative to today, or
	 * 255 when the header is too short or a check fails.
	 */
	private int getEpgDay(byte[] data, int length){

		if(length > SERVICE_HEAD_PACKET_SIZE){
			// Bytes 3-4 hold a big-endian id that is only logged; bytes 1-2 hold a big-endian
			// contents length.
			int sUID = (data[3] & 0xff) << 8 | (data[4] & 0xff);
			int contentsLenth = (data[1] & 0xff) << 8 | (data[2] & 0xff);
			Log.d(LOG_TAG, "Decoding service info: " + sUID);
			if(contentsLenth > 0){
				// Read as a signed byte, so values above 127 count as negative and end in 255.
				int nameLength = data[6];
				if(nameLength > 0){
					if (data[7] != 0){
						// The start time sits 4 bytes past the end of the name; e.g. name length 5
						// gives offset 7 + 5 + 4 = 16, read as bytes 16..19 big-endian.
						int i = SERVICE_HEAD_PACKET_SIZE + nameLength + 4;
						if (i + 4 <= length && i + 4 <= data.length) {
							int epgStartDay = ((data[i] & 0xff) << 24) | ((data[i+1] & 0xff) << 16) | ((data[i+2] & 0xff) << 8) | (data[i+3] & 0xff);
							// Seconds become whole days by dividing by 86400, as with getTime, so
							// e.g. start day 19000 against present day 18998 returns 2.
							epgStartDay = epgStartDay / 86400;

							int presentDay = (int) (getTime() / 86400);
							return (epgStartDay - presentDay);
						}
					}
				}
			}

		}
		// 255 is the no-day marker that callers check for.
		return 255;
	}
	
	/**
	 * Resets days -3..4 to unavailable, then marks the day found in each filled slot and maps it
	 * to that slot.
	 */
	public void setDaysIndexes(){
		for(int i=-3; i<5 ; i++){
			availableDays.put(i, false);
		}
		int day = 255;

		// Slots are filled from slot 0 on, so the first empty one ends them.
		for(int numDay=0;  numDay < EPG_DAYS && binEpgList[numDay] != null; numDay++){	

			// the last segment with a readable day wins
			Iterator it = binEpgList[numDay].entrySet().iterator();	
			while(it.hasNext()){
				Map.Entry<Integer,MovistarFile> entry = (Map.Entry) it.next();
				MovistarFile file = entry.getValue();
				int currentDay = getEpgDay(file.getBytes(), file.bufferLength);
				if(currentDay != 255){
					day = currentDay;	
				}
			}
			dayIndex.put(day, numDay);
			availableDays.put(day, true);

		}

		return;
	}

	public int getDayIndex(int day){	
		// Accepts the same -3..4 range that is seeded in the constructor, for a day that was stored.
		if(day < -3 || day > 4 || !dayIndex.containsKey(day)){		
			// Returns -1 when no slot is known for the day.
			return -1;		
		}else{		
			return dayIndex.get(day);	
		}
	}

	/**
	 * Reads the flag set by updateEPG or setDaysIndexes under a lock on availableDays.
	 */
	public boolean isDayAvailable(int day){
		synchronized (availableDays) {
			return availableDays.get(day);
		}
	}

	/**
	 * True once assembleChannelList has stored at least one channel.
	 */
	public boolean isChannelsAvailable(){
		synchronized (channelList) {
			return channelList.size() > 0;
		}		
	}

}
