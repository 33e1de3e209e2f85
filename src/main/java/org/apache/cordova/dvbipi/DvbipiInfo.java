/*
 * Exposes data held by the com.RenmeNo.PeldeZo singleton to Cordova JavaScript through four
 * actions: getTime, getEpg, getAdmin and getChannels. execute runs on the bridge thread and checks
 * availability where needed. It then hands the work to Cordova's thread pool and answers later
 * through callbackContext. It returns true once a job is queued; unknown actions, unavailable EPG
 * days and unavailable channels get an error and false.
 */
package org.apache.cordova.dvbipi;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvbipiInfo extends CordovaPlugin {
	private final String TAG = DvbipiInfo.class.getSimpleName();

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Fetched once per call and captured by each background task.
		final com.RenmeNo.PeldeZo peldeZo = com.RenmeNo.PeldeZo.getInstance();
		if (action.equals("getTime")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonObj = new JSONObject();
					try {
						// Any failure while building the reply, including one from getTime, is
						// logged and reported as a plain "error".
						jsonObj.put("date", peldeZo.getTime());
						callbackContext.success(jsonObj);
					} catch (Exception e) {
						Log.e(TAG, "json exception", e);
						callbackContext.error("error");
					}
				}
			});
			return true;
		}
		else if (action.equals("getEpg")) {
			String dayString = args.getString(0);
			// The first argument arrives as a string; a non-numeric value throws
			// NumberFormatException out of execute.
			final int day = Integer.valueOf(dayString);
			Log.v(TAG, "getEpg " + day);
			// Checked on the bridge thread, so an unavailable day fails at once without queuing
			// any work.
			boolean epgAvailable = peldeZo.isDayAvailable(day);
			if (!epgAvailable) {
				callbackContext.error("EPG not available");
				callbackContext.error("error");
				return false;
			}
			
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					HashMap<Integer,byte[]> eventList = peldeZo.packDataForDay(day);
					ArrayList<byte[]> events = new ArrayList<byte[]>(eventList.size());
					// Only the values are kept, and HashMap iteration order is not key order, so
					// events are not sorted by key.
					for (Map.Entry<Integer, byte[]> entry : eventList.entrySet()) {
						events.add(entry.getValue());
					}
					// Each event's bytes become one element of the reply array.
					JSONArray callbackData = new JSONArray(events);
					
					callbackContext.success(callbackData);
					Log.v(TAG, "getEpg " + day + " callback successfully");
				}
			});
			return true;
		}
		else if (action.equals("getAdmin")){
			Log.v(TAG, "getAdmin");
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonObj = new JSONObject();
					try {
						com.RenmeNo.PeldeZo.ClientProfile profile = peldeZo.getClientProfile();
						jsonObj.put("adminCode", profile.getAdminCode());
						jsonObj.put("tvPackages", profile.getTvPackages());
						jsonObj.put("miViewTvWS", profile.getMiViewTvWS());
						callbackContext.success(jsonObj);
					} catch (Exception e) {
						Log.e(TAG, "json exception", e);
						callbackContext.error("error");
					}
				}
			});
			return true;
		}
		else if (action.equals("getChannels")){
			Log.v(TAG, "getChannels");
			
			boolean channelsAvailable = peldeZo.isChannelsAvailable();
			if (channelsAvailable) {
			
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
				
						// TreeMap iterates keys in ascending order, and each key becomes the
						// channel's name in the JSON object.
						TreeMap<Integer,com.RenmeNo.dvbipi.BroadcastDiscoveryXmlParser.Entry> _channelsList = peldeZo.getChannelList();
						if (_channelsList != null){
							JSONObject channelList = new JSONObject();
							for (Map.Entry<Integer,com.RenmeNo.dvbipi.BroadcastDiscoveryXmlParser.Entry> entry : _channelsList.entrySet()) {
								try {
									JSONObject channelJson = new JSONObject();
									com.RenmeNo.dvbipi.BroadcastDiscoveryXmlParser.Entry data = entry.getValue();
									
									channelJson.put("service", data.serviceName);
									channelJson.put("name", data.name);
									// Joins address and port with a colon.
									channelJson.put("group", data.address + ":" + data.port);
									// The channel number is sent only for subscribed channels.
									if (data.subscribed)
										channelJson.put("channel", data.logicalChannel);
									channelJson.put("logo", data.uriLogoServiceName);
									channelJson.put("HD", data.HD);
									channelJson.put("dolby", data.dolby);
									channelJson.put("desc", data.description);
									JSONObject genre = new JSONObject();
									genre.put("genre", data.genre);
									genre.put("subgenre", data.subgenre);
									channelJson.put("genre", genre);
									channelJson.put("flags", data.flags);
									channelJson.put("pg", data.parentalRating);
									if (data.replacementService != null)
										channelJson.put("replacement", data.replacementService);
									channelList.put(entry.getKey().toString(), channelJson);
								}
								catch (Exception e){
									// A channel whose fields fail to serialise is logged and left
									// out, and the remaining channels still go into the reply.
									Log.e(TAG, "Error creating channels json");
								}
							}
							
							Log.v(TAG, "channel list callback successfully");
							callbackContext.success(channelList);
						}
						else{
							Log.v(TAG, "Error: channel list not available");
							callbackContext.error("error");
						}
						
					
					}
					});
				return true;
			
			}
			
		}
		
		// Reached for unknown actions and when channels are not available.
		callbackContext.error("error");
		return false;
	}
}
