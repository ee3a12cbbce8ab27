/*
 * Asks the backend to delete one of the user's ads, authenticating with the email and password
 * hash passed in and naming the ad by its numeric id. run() posts the form and reads the reply
 * with XmlWrapper.parseEditAdResult. Only when that returns true does it post
 * MyAdsView.deletedAd() through ApplicationState.pendingPostAction. Any other outcome, including
 * an exception, produces no callback, so the view gets no failure notice.
 */
package com.zaldavik.network;

import com.zaldavik.data.AdItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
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

public class RemoveAdRequest implements Runnable {
	private static final String URL ="https://www.marketplace.example/mobile/removeAd.php";

	private ApplicationState mAppState = ApplicationState.getInstance();
	
	private String mEmail;
	private String mPassMD5;
	private AdItem mAdItem;	
	private MyAdsView mSearchResultView; 

	/**
	 * This is the network request to remove an ad of the user. The
	 * constructor takes the view to notify and then all the parameters for
	 * the network request.
	 *
	 * @param searchResultView
	 * @param email
	 * @param passwordMD5
	 * @param adItem
	 */
	public RemoveAdRequest(MyAdsView searchResultView, String email, String passwordMD5, AdItem adItem) {
		mSearchResultView = searchResultView;
		mEmail = email;
		mPassMD5 = passwordMD5;
		mAdItem	 = adItem;
	}

	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;
		// The event is recorded before any network work, whether or not the removal then succeeds.
		mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("RemoveAd");
		try {
			httpclient = new DefaultHttpClient();
			HttpPost post = new HttpPost(URL);

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(5);
			nameValuePairs.add( new BasicNameValuePair("email", mEmail) );
			nameValuePairs.add( new BasicNameValuePair("pass", mPassMD5) );
			// The int ad id is sent as decimal text, so 42 becomes "42".
			nameValuePairs.add( new BasicNameValuePair("ad", Integer.toString(mAdItem.getAdId())) );
			post.setEntity(new UrlEncodedFormEntity( nameValuePairs) );

			HttpResponse response = httpclient.execute(post);
			HttpEntity entry = response.getEntity();
			// Without an entity, in stays null, which the check below uses to skip parsing.
			if (  entry != null ) {
				in = entry.getContent();
			}
			// the view hears of the removal only when the backend did remove the ad
			if (in != null && XmlWrapper.parseEditAdResult(in)) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// deletedAd carries no ad id, so only the fact of the removal reaches the
						// view.
						mSearchResultView.deletedAd();
					}
				};
				mAppState.pendingPostAction(r);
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
