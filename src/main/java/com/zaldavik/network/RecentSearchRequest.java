/*
 * Fetches the recent search words for a SearchPopularSearchController, and differs from the
 * popular-search request only in the query flag on the endpoint. run() posts an empty UTF-8 form
 * and parses the reply with the same XmlWrapper.paserPopularSearchRequest. It hands the list to
 * networkRequestDone through ApplicationState.pendingPostAction. A missing entity or any exception
 * leaves the controller without a callback.
 */
package com.zaldavik.network;

import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.viewcontroller.SearchPopularSearchController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RecentSearchRequest implements Runnable {

	private SearchPopularSearchController mPopularSearchController;
	private static final String URL ="http://www.marketplace.example/mobile/requestSearchList.php?recent=1";

	public RecentSearchRequest(SearchPopularSearchController caller) {
		mPopularSearchController = caller;
	}

	@Override
	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;

		try {
			httpclient = new DefaultHttpClient();
			HttpPost post = new HttpPost(URL);

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			// The request carries its only parameter in the URL query string, so the posted form
			// stays empty.
			post.setEntity(new UrlEncodedFormEntity( nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(post);
			HttpEntity entry = response.getEntity();
			if (  entry != null ) {
				in = entry.getContent();
				final ArrayList<String> searchWord = XmlWrapper.paserPopularSearchRequest(in);
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// This reuses networkRequestDone, the same callback the popular list uses.
						mPopularSearchController.networkRequestDone(searchWord);
					}
				};
				ApplicationState.getInstance().pendingPostAction(r);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed first, and each cleanup failure is only printed, so the client
			// shutdown below always gets its turn.
			if( in!= null ) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if( httpclient != null ) {
				try {
					httpclient.getConnectionManager().shutdown();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

}
