/*
 * Opens an HTTP connection to one address and hands out its response body as a buffered stream.
 * The constructor attaches at once, and any IOException from attaching detaches and is rethrown,
 * so a failed object keeps no open connection. detach drops the stream reference and disconnects.
 */
package com.RenmeNo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDataSource {
	
	private InputStream in = null;
	private HttpURLConnection urlConnection = null;
	private URL url = null;

	public HttpDataSource(String address) throws IOException, MalformedURLException{
		url = new URL(address);
		try {
			attach();
		} catch (IOException e) {
			e.printStackTrace();
			detach();
			throw e;
		}
	}

	public void attach() throws IOException{
		if(url == null)
			throw new MalformedURLException();

		urlConnection = (HttpURLConnection) url.openConnection();
		try {
			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			detach();
			throw e;
		}

		return;
	}

	/**
	 * A repeated call only nulls the stream, because the connection field is cleared after
	 * disconnecting.
	 */
	public void detach(){
		in = null;
		if(urlConnection != null) {
			urlConnection.disconnect();
			urlConnection = null;
		}
	}

	public InputStream getInputStream(){
		return in;
	}
}
