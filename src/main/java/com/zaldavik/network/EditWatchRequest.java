/*
 * Sends changes to one watchlist item to the server and, when the server confirms, asks a
 * WatchlistView to refresh that item. Credentials come in through the constructor rather than from
 * ApplicationState. ApplicationState is used only for the analytics tag and for queuing the view
 * update through pendingPostAction. run() builds the form from the WatchListItem getters, posts
 * it, parses the reply with XmlWrapper.parseModifyWatchResult, and closes the stream and client in
 * finally.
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

/**
 * This class should run in separate thread and delegates the edit process to
 * the base server
 * 
 * 
 */
public class EditWatchRequest implements Runnable {

	/**
	 * The URL for editing a watchlist item
	 */
	private final static String URL = "https://www.marketplace.example/mobile/editWatch.php";
	/**
	 * Reference to the view that needs to be updated with result
	 */
	private WatchlistView mResultsView;
	
	/**
	 * the watchlist item reference to edit
	 */
	private WatchListItem mItem;
	
	/**
	 * Taken from the singleton when the request object is created, not when run() executes.
	 */
	private ApplicationState mAppState = ApplicationState.getInstance();

	
	private String mEmail;
	private String mPassMD5;
  public EditWatchRequest(WatchlistView resultsView, String email, String passMD5, WatchListItem item) {
	  this.mResultsView = resultsView;
	  this.mEmail = email;
	  this.mPassMD5 = passMD5;
	  
	  this.mItem = item;
  }
  public void run() {
	  InputStream content = null;
	  HttpClient httpclient = null;
	  mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("EditWatchlist");
	  try {
			// create the http client
		    httpclient = new DefaultHttpClient();
		    // post the request
		    HttpPost req = new HttpPost(URL);
		    ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("email", mEmail));
		    nameValuePairs.add(new BasicNameValuePair("pass", mPassMD5));
		    nameValuePairs.add(new BasicNameValuePair("id", mItem.getItemId()));
		    nameValuePairs.add(new BasicNameValuePair("watch", mItem.getValue()));
		    
		    nameValuePairs.add(new BasicNameValuePair("price_from", mItem.getPriceFrom()));
		    nameValuePairs.add(new BasicNameValuePair("price_to", mItem.getPriceTo()));
		    // Duration and currency go through String.valueOf, while the other item values are
		    // sent exactly as their getters return them.
		    nameValuePairs.add(new BasicNameValuePair("duration", String.valueOf(mItem.getDuration())));
		    nameValuePairs.add(new BasicNameValuePair("currency", String.valueOf(mItem.getCurrency())));
		    
		    req.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    // obtain the response
		    HttpResponse rsp = httpclient.execute(req);
		    // access the response content
		    HttpEntity ent = rsp.getEntity();
		    if (ent != null) {
		    	content = ent.getContent();
		    	// now parse the result
		    	final boolean result = XmlWrapper.parseModifyWatchResult(content);
		    	// Only a true parse result reaches the view. A false result, a missing entity or
		    	// an exception leaves the view untouched, and exceptions are only printed.
		    	if (result) {
		    		// The update is queued rather than called here, and it passes the same mItem
		    		// instance that was sent, so the view sees the submitted values.
		    		mAppState.pendingPostAction(new Runnable() {
						public void run() {
							mResultsView.updateItem(mItem);					
						}
					});
		    	}
		    }
	  } catch (Exception e) {
		  e.printStackTrace();
	  } finally {
		  if (content != null) {
			  try {
				  content.close();
			  } catch (IOException ie) { ie.printStackTrace(); }
		  }
		  if (httpclient != null) {
			  try {
				  httpclient.getConnectionManager().shutdown();
			  } catch (Exception e) { e.printStackTrace(); }
		  }
	  }

  }
}
