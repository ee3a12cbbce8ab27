/*
 * Fetches one page of the signed-in user's ads and delivers the parsed result to a MyAdsView. The
 * constructor fixes the page window from the start index. run() posts the credentials, the window
 * and, when a market is selected, its code, then parses the reply with
 * XmlWrapper.parseSearchResultList. The resulting Dictionary is handed to the view through
 * ApplicationState.pendingPostAction; on an exception nothing is delivered.
 */
package com.zaldavik.network;

import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.views.MyAdsView;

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

public class ListMyAdsRequest implements Runnable {
	
	/**
	 * Page size: each request asks for a window this many entries wide.
	 */
	private static final int MAX_NBR_ADS = 50;
	
	/**
	 * The URL for requesting the user's ads
	 */
	private final static String URL = "https://www.marketplace.example/mobile/requestMyAds.php";
	/**
	 * Reference to the view that needs to be updated with result
	 */
	private MyAdsView mSearchResultView;
	/**
	 * Range of the results included in the response.
	 */
	 private int mStartIdx;
	 private int mEndIdx;

	private ApplicationState mAppState = ApplicationState.getInstance();

	
	private String mEmail;
	private String mPassMD5;
  public ListMyAdsRequest(MyAdsView searchResultView, String email, String passMD5, int startIdx) {
	  this.mSearchResultView = searchResultView;
	  this.mEmail = email;
	  this.mPassMD5 = passMD5;
	  this.mStartIdx = startIdx;
	  // The end index is the start plus the page size, so start 0 asks for from=0, to=50 and start
	  // 50 asks for from=50, to=100.
	  this.mEndIdx = mStartIdx + MAX_NBR_ADS;
  }
  public void run() {
	  InputStream content = null;
	  HttpClient httpclient = null;
	  try {
			// create the http client
		    httpclient = new DefaultHttpClient();
		    // post the request
		    HttpPost req = new HttpPost(URL);
		    ArrayList<BasicNameValuePair> nameValuePairs =
				new ArrayList<BasicNameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("email", mEmail));
			nameValuePairs.add(new BasicNameValuePair("pass", mPassMD5));
			nameValuePairs.add(new BasicNameValuePair("from", Integer.toString(mStartIdx)));

			nameValuePairs.add(new BasicNameValuePair("to", Integer.toString(mEndIdx)));
			
            // The market code is sent as l only when a market is selected; otherwise the parameter
            // is absent.
            if (mAppState.getSelectedMarket() != null) {
            	nameValuePairs.add(new  BasicNameValuePair("l",
            			mAppState.getSelectedMarket().getCode()));
            }
            
			req.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    // obtain the response
		    
			
		    HttpResponse rsp = httpclient.execute(req);
		    // access the response content
		    HttpEntity ent = rsp.getEntity();
		    // A response without an entity produces no call to the view at all.
		    if (ent != null) {
		    	content = ent.getContent();
		    	// dictionary is final so the queued Runnable can capture it, and parsing finishes
		    	// before the stream is closed in finally.
		    	final Dictionary dictionary = XmlWrapper.parseSearchResultList(content);
		    	Runnable r = new Runnable() {
					public void run() {
						mSearchResultView.setSearchResult(dictionary);					
					}
				};
				mAppState.pendingPostAction(r);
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
