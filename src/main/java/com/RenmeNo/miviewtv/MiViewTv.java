/*
 * Fetches two profile documents over HTTP and keeps the parsed maps. The constructor resolves the
 * service host through a chosen DNS server with dnsjava, so later URLs are built on the IPv4 text,
 * and it throws UnknownHostException if no address comes back. executeWebService picks a path from
 * wsFile by ID, parses the stream with the matching parser and caches the map in jsonFiles.
 * updateProfile runs both requests and reports DATA_NOT_FOUND_ERROR if either map is null.
 */
package com.RenmeNo.miviewtv;

import com.RenmeNo.HttpDataSource;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class MiViewTv {
	private static final String defaultMvtvAddress = "www.svc.imagenio.telefonica.net";
	private static final int defaultMvtvPort = 2001;
	private static final String defaultDnsAddress = "172.26.23.3";
	/**
	 * Indexed by the profile IDs below, so CLIENT_PROFILE and PLATFOM_PROFILE must stay equal to
	 * their positions here.
	 */
	private static final String[] wsFile={
		"/appserver/mvtv.do?action=getClientProfile",
		"/appserver/mvtv.do?action=getPlatformProfile"
	};
	public static final int CLIENT_PROFILE = 0;
	public static final int PLATFOM_PROFILE = 1;
	public static final int OK = 0;
	public static final int ARGUMENTS_ERROR = -1;
	public static final int DATA_ERROR = -2;
	public static final int DATA_NOT_FOUND_ERROR = -3;
	public static final int CONNECTION_ERROR = -4;
	
	private String serviceAddress;
	private int servicePort = 0;
	private String serviceDnsAddress;
	/**
	 * Keyed by profile ID; a value may be null after a failed request.
	 */
	public HashMap<Integer,HashMap<String,String>> jsonFiles  = new HashMap<Integer,HashMap<String,String>>();
	
	public MiViewTv(String address, int port, String dnsAddress) throws UnknownHostException
	{
		serviceDnsAddress = dnsAddress;
		// resolveDomain reads serviceDnsAddress, so that field has to be set first.
		serviceAddress = resolveDomain(address);
		if (serviceAddress == null) throw new UnknownHostException(address);
		servicePort = port;
	}
	
	public MiViewTv() throws UnknownHostException
	{
		this(defaultMvtvAddress,defaultMvtvPort,defaultDnsAddress);
	}
	
	
	
	/**
	 * Returns null without caching when getURL gives no source; otherwise a null parse result is
	 * still stored, replacing any earlier map for that ID.
	 */
	public HashMap executeWebService(int wsID)
	{
		HashMap jsonResponse=null;
		HttpDataSource ws = getURL(wsID);
		if (ws==null) return null;
		
		switch(wsID)
			{
				case CLIENT_PROFILE:
					jsonResponse = new ClientProfileJsonParser().parse(ws.getInputStream());
					break;
				case PLATFOM_PROFILE:
					jsonResponse = new PlatformProfileJsonParser().parse(ws.getInputStream());
					break;
				default:
					break;
			}
		// Called only after parsing, because the parser reads the stream to its end first.
		ws.detach();
		jsonFiles.put(wsID,jsonResponse);
		return jsonResponse;
	}
	
	public HashMap<String,String> getFile(int wsID)
	{
		return jsonFiles.get(wsID);
	}
	
	private String resolveDomain(String domain) {
			Lookup dnsLookup;
			String ip=null;
			try{
				dnsLookup = new Lookup(domain);
				Resolver r = new SimpleResolver(serviceDnsAddress);
				dnsLookup.setResolver(r);
				Record[] rec = dnsLookup.run();
				
				// run gives null when the lookup fails, which makes the constructor throw.
				if (rec==null) return null;
				
				// only the first record is used
				for(int i=0;i<rec.length && i<1 ;i++)
				{
					ip = ((ARecord)rec[0]).getAddress().getHostAddress();
				}
			}
			catch(TextParseException tpe) {}
				catch(NullPointerException npe1){}
				catch(UnknownHostException uhe) {
					uhe.printStackTrace();	
				}
			
			return ip;
		}
	
	private HttpDataSource getURL(int wsID) {
			HttpDataSource inputStream = null;
			// Rejects IDs past the end of wsFile (for example 2: 2+1 > 2), and a port of 0 counts
			// as unset.
			if ((wsID+1)>wsFile.length || serviceAddress==null || servicePort==0) return null;
			try{
				inputStream = new HttpDataSource("http://"+serviceAddress+":"+servicePort+wsFile[wsID]);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				
			}
			// Null when the source could not be opened, which executeWebService treats as failure.
			return inputStream;
		}
		
	public int updateProfile()
	{
		HashMap cp = executeWebService(CLIENT_PROFILE);
		HashMap pp = executeWebService(PLATFOM_PROFILE);
		
		jsonFiles.put(CLIENT_PROFILE,cp);
		jsonFiles.put(PLATFOM_PROFILE,pp);
		
		// Either map being null is enough for the error code; both are cached regardless.
		return ((cp==null) || (pp==null))?DATA_NOT_FOUND_ERROR:OK;
	}
}
