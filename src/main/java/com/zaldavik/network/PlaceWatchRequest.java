/*
 * Registers a watch for a user on a WatchListItem's value, price range, duration and currency, and
 * runs as a Runnable off the calling thread. When XmlWrapper.parseModifyWatchResult returns true,
 * it hands the view update to ApplicationState.pendingPostAction instead of touching the view from
 * this thread. A false result, a missing entity or any exception produces no callback at all, so
 * the view only ever hears of success.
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

public class PlaceWatchRequest implements Runnable {
	private static final String URL ="http://www.marketplace.example/mobile/placeWatch.php";

	private ApplicationState mAppState = ApplicationState.getInstance();
	private WatchlistView mResultsView;
	private String mUserId;
	private WatchListItem mItem;

	/**
	 * This is the network request to place a watch for the user. The
	 * constructor takes the view to update and then all the parameters for
	 * the network request.
	 *
	 * @param resultsView
	 * @param userId
	 * @param watchItem
	 */
	public PlaceWatchRequest(WatchlistView resultsView, String userId, WatchListItem watchItem) {
		mResultsView = resultsView;
		mUserId = userId;
		mItem = watchItem;
	}

	public void run() {
		// This is tagged before the try block, so the event is recorded even if the request then
		// fails.
		mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("PlaceWatch");
		InputStream in = null;
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpPost post = new HttpPost(URL);

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add( new BasicNameValuePair("user", mUserId) );
			nameValuePairs.add( new BasicNameValuePair("watch", mItem.getValue()) );
			nameValuePairs.add( new BasicNameValuePair("price_from", mItem.getPriceFrom()) );
			nameValuePairs.add( new BasicNameValuePair("price_to", mItem.getPriceTo()) );
			// String.valueOf turns duration and currency into form text, whatever their types.
			nameValuePairs.add( new BasicNameValuePair("duration", String.valueOf( mItem.getDuration())) );
			nameValuePairs.add( new BasicNameValuePair("currency", String.valueOf( mItem.getCurrency())) );

			post.setEntity(new UrlEncodedFormEntity( nameValuePairs) );

			HttpResponse response = httpclient.execute(post);
			HttpEntity entry = response.getEntity();
			if (  entry != null ) {
				in = entry.getContent();

				final boolean placedWatch = XmlWrapper.parseModifyWatchResult( in );
				
				// A null view is allowed: the watch is still placed, and only the update is
				// skipped.
				if ( placedWatch && mResultsView != null) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// This passes the same item object that was sent, not data read back
							// from the reply.
							mResultsView.updateItem(mItem);
						}
					};
					mAppState.pendingPostAction(r);
				}
			} 

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( in!= null ) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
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
