/*
 * Sends one ad search to the server as a form POST and hands the parsed result page to a
 * SearchResultController. The constructor only stores the query; run() builds the form from
 * whichever criteria are set, parses the XML reply into a Dictionary and queues setSearchResult
 * through ApplicationState.pendingPostAction, passing the same from and to back so the view can
 * place the page. The selected market from ApplicationState is read at run time, not at
 * construction.
 */
package com.zaldavik.network;

import android.util.Log;

import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.viewcontroller.SearchResultController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each instance is meant for a single run() on a worker thread; its fields are never changed after
 * the constructor.
 */
public class SearchForAdsRequest implements Runnable {

	private ApplicationState mAppState = ApplicationState.getInstance();
	private int mLoc_id;
	private int mCat_id;
	private String mOrder_by;
	private String mFreeText;
	private int mFrom;
	private int mTo;
	/**
	 * mLat, mLon and mDistance use Float.MAX_VALUE and Integer.MAX_VALUE to mean "not set".
	 */
	private float mLat;
	private float mLon;
	private int mDistance;
	private SearchResultController mSearchResultView;
	
	private final static String URL = "http://www.classifieds.example/mobile/searchForAds.php";

	public SearchForAdsRequest(int from, int to, SearchResultController searchResultScreen, int loc_id,
			int cat_id, String order_by, String freeText, float lat, float lon, int distance) {
		mFrom = from;
		mTo = to;
		mSearchResultView = searchResultScreen;
		mLoc_id = loc_id;
		mCat_id = cat_id;
		mOrder_by = order_by;
		mFreeText = freeText;
		mLat = lat;
		mLon = lon;
		mDistance = distance;
	}

	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			
			// The 5 is only an initial capacity; up to ten fields may be added.
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

			// Ids of zero or below mean "any", so the field is left out of the form.
			if (mCat_id > 0) {
				nameValuePairs.add(new BasicNameValuePair("cat", ""+mCat_id));
			}
			if (mLoc_id > 0) {
				nameValuePairs.add(new BasicNameValuePair("loc", ""+mLoc_id));
			}
			nameValuePairs.add(new BasicNameValuePair("sort_by", mOrder_by));
			// A null mFreeText throws here; that ends in the catch below, which still posts an
			// empty result.
			if (!mFreeText.equals("")) {
				nameValuePairs.add(new BasicNameValuePair("q", mFreeText));
			}
			// All three values must be set for a location filter; lat 59.3 and lon 18.0 with
			// distance Integer.MAX_VALUE send no location fields at all.
			if (mLat != Float.MAX_VALUE  &&  mLon != Float.MAX_VALUE  &&  mDistance != Integer.MAX_VALUE) {
				Log.d("SearchForAdsRequest.run()", "lat: "+mLat+" lon: "+mLon+" dist: "+mDistance);
				nameValuePairs.add(new BasicNameValuePair("lat", ""+mLat));
				nameValuePairs.add(new BasicNameValuePair("lon", ""+mLon));
				nameValuePairs.add(new BasicNameValuePair("distance", ""+mDistance));
			}
			
			// The paging range is always sent, and the same values are echoed to the view with the
			// result.
			nameValuePairs.add(new BasicNameValuePair("from", String.valueOf(mFrom)));
			nameValuePairs.add(new BasicNameValuePair("to", String.valueOf(mTo)));
			if (mAppState.getSelectedMarket() != null) {
				nameValuePairs.add(new BasicNameValuePair("l", mAppState.getSelectedMarket().getCode()));
			}
			
			Log.d("SearchForAdsRequest.run()", ""+nameValuePairs);
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// A response without an entity posts nothing, so the view gets no result for this page
			// in that case.
			if (entity != null) {
		    	in = entity.getContent();
		    	// Parsing runs on this thread; only the finished Dictionary is captured by the
		    	// posted Runnable.
		    	final Dictionary dictionary = XmlWrapper.parseSearchResultList(in);
		    	Runnable r = new Runnable() {
		    		public void run() {
		    			mSearchResultView.setSearchResult(mFrom, mTo, dictionary);
		    		}
		    	};
		    	mAppState.pendingPostAction(r);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			// the result view stops waiting, with no ads
			mAppState.pendingPostAction(new Runnable() {
				public void run() {
					mSearchResultView.setSearchResult(mFrom, mTo, new Dictionary(null, null));
				}
			});
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Shutting down the connection manager releases this request's client, which is never
			// reused.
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
