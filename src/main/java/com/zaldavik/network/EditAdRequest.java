/*
 * Posts an edited ad to the server as a URL-encoded form and reports the parsed outcome to an
 * AdEditorActivity. The constructor captures the activity, the AdItem and the ApplicationState
 * singleton. That singleton also supplies the user's email, password hash and user id when the
 * task runs. run() tags an analytics event, builds the form from the AdItem fields, executes the
 * POST and passes the response stream to XmlWrapper.parseEditAdResult. Both activity callbacks are
 * called directly on the thread running this task.
 */
package com.zaldavik.network;

import com.zaldavik.AdEditorActivity;
import com.zaldavik.data.AdItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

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

public class EditAdRequest implements Runnable {

	/**
	 * The URL for editing an ad
	 */
	private static final String URL = "https://www.marketplace.example/mobile/editAd.php";
	
	/**
	 * Reference to the activity that needs to be updated with result
	 */
	private AdEditorActivity mCreateAdActivity;

	/**
	 *  AdItem class containing details about the edited ad
	 */
	private AdItem mAdItem;
	
	/**
	 * application state
	 */
	private ApplicationState mAppState;
	
	
	public EditAdRequest( AdEditorActivity resultsView, 
			                    AdItem adItem) {
		  this.mCreateAdActivity = resultsView;
		  this.mAdItem = adItem;
		  this.mAppState = ApplicationState.getInstance();
		  
		  
	}
	
	   /**
     * Sends the edited ad to the server
     */
    public void run() {
    	InputStream content = null;
    	HttpClient httpclient = null;

    	// The event is tagged before any network work, so it is recorded even when the request
    	// later fails.
    	mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("EditAd.Complete");

    	try {

    		httpclient = new DefaultHttpClient();
    		HttpPost req = new HttpPost(URL);
    		ArrayList<BasicNameValuePair> nameValuePairs =
    			new ArrayList<BasicNameValuePair>(5);
    		nameValuePairs.add(new BasicNameValuePair("email", this.mAppState.mUserEmail));
    		nameValuePairs.add(new BasicNameValuePair("pass", this.mAppState.mUserPasswordMD5));
    		
    		
    		
    		nameValuePairs.add(new BasicNameValuePair("ad", ""+mAdItem.getAdId()));
    		// TODO: do a lookup on app state for cat for string/id
    		nameValuePairs.add(new BasicNameValuePair("category", ""+mAdItem.mCat_id));
    		nameValuePairs.add(new BasicNameValuePair("title", mAdItem.mTitle));
    		nameValuePairs.add(new BasicNameValuePair("text", mAdItem.mInfo));

    		// TODO: do  a lookup on app state for loc for string/id
    		
    		nameValuePairs.add(new BasicNameValuePair("location", ""+mAdItem.mLoc_id));
    		
    		nameValuePairs.add(new BasicNameValuePair("price", mAdItem.mPrice));
    		
    		nameValuePairs.add(new BasicNameValuePair("currency", ""+mAdItem.mCurencyId));
    		nameValuePairs.add(new BasicNameValuePair("cond", ""+mAdItem.mCondId));
    		
    		
    		nameValuePairs.add(new BasicNameValuePair("user", mAppState.mUserID));
    		
        	// The price_negotiable field is sent only when the flag is set; for a non-negotiable
        	// ad the field is simply left out.
        	if (mAdItem.mPriceNegotiable) {
        		nameValuePairs.add(new BasicNameValuePair("price_negotiable", "1"));
        	}
    		
    		req.setEntity(new UrlEncodedFormEntity(nameValuePairs));

    		HttpResponse rsp = httpclient.execute(req);
    		HttpEntity ent = rsp.getEntity();

    		// If the response has no entity, neither callback fires. A thrown exception is only
    		// printed, so in that case the activity also hears nothing.
    		if (ent != null) {
    			content = ent.getContent();
    			boolean success = XmlWrapper.parseEditAdResult(content);

    			if (success) {
    				mCreateAdActivity.uploadAdRequestDone(ApplicationState.STATE_SUCSESS_AD);  	
    			}
    			else {
    				// Failure passes ERROR_PLACE_AD together with the ad's id, while success
    				// passes only STATE_SUCSESS_AD.
    				mCreateAdActivity.uploadAdRequestFailed(ApplicationState.ERROR_PLACE_AD, mAdItem.getAdId());
    	    		
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// Cleanup runs on every path. The response stream is closed first, then the client's
    		// connection manager is shut down, and each step is guarded so that a failure in one
    		// does not skip the other.
    		if (content != null) {
    			try {
    				content.close();
    			} catch (IOException ie) { 
    				ie.printStackTrace();
    			}
    		}
    		if (httpclient != null) {
    			try {
    				httpclient.getConnectionManager().shutdown();
    			} catch (Exception ne) {
    				ne.printStackTrace();
    			}
    		}
    	}
    }
}
