/*
 * Fetches a URL's body with a blocking HTTP GET. The URI is given at construction, and httpGet
 * returns the response bytes on status 200, or null on any other status or any exception.
 */
package com.brivelio.photo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MyHttpGet {

	private String uri;

	public MyHttpGet(String uri) {
		this.uri = uri;
	}

	public byte[] httpGet() {

		byte[] des = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Both the read and the connect timeout are 20 * 1000 = 20000 ms, so an unresponsive host
		// can block the calling thread for about 20 seconds in each phase.
		HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.setParams(httpParameters);

		try {
			HttpGet httpRequest = new HttpGet(uri);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				des = EntityUtils.toByteArray(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception e) {
		}
		// This runs on every path because all exceptions are caught above, so the client's
		// connections are released before returning.
		httpclient.getConnectionManager().shutdown();

		return des;
	}
}
