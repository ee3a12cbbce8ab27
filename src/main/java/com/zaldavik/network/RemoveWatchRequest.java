/*
 * Removes one item from the user's watch list on the server and, on success, from the
 * WatchlistView that started the request. run tags an analytics event and posts the email, the
 * password digest and the item id. It parses the XML reply with parseModifyWatchResult, and only
 * when that is true queues a Runnable through ApplicationState.pendingPostAction that calls
 * removeItem on the view. Errors are printed and leave the view unchanged.
 */
package com.zaldavik.network;

import com.zaldavik.data.WatchListItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.views.WatchlistView;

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

public class RemoveWatchRequest implements Runnable {
	private ApplicationState mAppState;
	private WatchlistView mResultsView;
	private static final String URL = "https://www.market.example/mobile/removeWatch.php";

	private String mEmail;
	private String mPassMD5;
	private WatchListItem mItem;

	public RemoveWatchRequest(WatchlistView results_view, String email, String pass_md5, WatchListItem item) {
		mAppState = ApplicationState.getInstance();
		mResultsView = results_view;
		mEmail = email;
		mPassMD5 = pass_md5;
		mItem = item;
	}

	@Override
	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;
		
		// This runs before the try, so an exception from the activity or its analytics session
		// escapes run without any request being sent.
		mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("RemoveWatch");
		
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);

	        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("email", mEmail));
	        nameValuePairs.add(new BasicNameValuePair("pass", mPassMD5));
	        nameValuePairs.add(new BasicNameValuePair("id", mItem.getItemId()));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entry = response.getEntity();
	        if (entry != null) {
	        	in = entry.getContent();
	        	// The stream is parsed only inside the entity check, so a response without a body
	        	// leaves the view untouched; in is still closed in finally.
	        	boolean result = XmlWrapper.parseModifyWatchResult(in);
	        	if(result){
	        		Runnable r = new Runnable() {
						
						@Override
						public void run() {
							mResultsView.removeItem(mItem);
						}
					};
					mAppState.pendingPostAction(r);
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {in.close();}
				catch (IOException e) {e.printStackTrace();}
			}
			if (httpclient != null) {
				try {
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
