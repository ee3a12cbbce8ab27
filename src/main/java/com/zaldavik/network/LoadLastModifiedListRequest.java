/*
 * Asks the backend which reference lists have changed, queues a reload task for each stale list,
 * and then tells the splash screen that the startup sync is finished. run optionally posts a
 * status message, POSTs the selected market code, and streams the XML reply into
 * parseLastModifedList. That parser compares each list's stamp with ApplicationState and hands
 * loaders to pendingWorkTask. Every call back into the activity goes through pendingPostAction.
 * Any failure is only printed, so the completion action is always posted, and the reload tasks are
 * queued before it.
 */
package com.zaldavik.network;

import android.content.Context;

import com.zaldavik.R;
import com.zaldavik.SplashActivity;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoadLastModifiedListRequest implements Runnable {

	private static final String URL = "http://www.marketplace.example/mobile/requestLastModifiedList.php";
 	
	/**
	 * Name of the element whose attributes carry a list name and its modification stamp.
	 */
	private static final String TAG_MOD_LIST = "list";
	 
	private SplashActivity mSplashActivity;
	private Context mContext;
	private ApplicationState mAppState = ApplicationState.getInstance();
	/**
	 * When false, no loading text is shown on the splash screen; the sync itself runs the same
	 * way.
	 */
	private boolean mGiveStatusCallback = false;
	
	public LoadLastModifiedListRequest(SplashActivity activity, Context context, boolean giveStatusCallback) {
		mSplashActivity = activity;
		mContext = context;	
		mGiveStatusCallback = giveStatusCallback;	 
	}

	@Override
	public void run() {

		InputStream in = null;	    
        HttpClient httpclient = null;

		try {
			// The activity is reached only through a Runnable handed to pendingPostAction, never
			// called directly from run.
			if (mGiveStatusCallback) {
				Runnable statusUpdate = new Runnable () {
					@Override
					public void run() {
						String msg = mContext.getString(R.string.txt_splash_loading_synch_data);
						mSplashActivity.updateLoadingStatus(msg);
					}
				};
				mAppState.pendingPostAction(statusUpdate);  
			}
		        
			httpclient = new DefaultHttpClient();
            HttpPost post = new HttpPost(URL);  
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList <BasicNameValuePair>();    
            // The "l" field is sent only when a market is selected; otherwise the POST carries an
            // empty form body.
            if (mAppState.getSelectedMarket() !=null) {
            	nameValuePairs.add(new BasicNameValuePair("l", mAppState.getSelectedMarket().getCode()));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));    
            HttpResponse response = httpclient.execute(post);
	        HttpEntity entry = response.getEntity();       	 
 	        
 	        // With no entity nothing is parsed and no reloads are queued, yet startup still
 	        // completes below.
 	        if (entry != null) {
 	        	 in = entry.getContent();
 	        	 parseLastModifedList(in);
 	        }

		} catch (Exception e) {
			e.printStackTrace();
		} finally {	  
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				
			// Each run creates its own client, so shutting down its connection manager releases
			// only this request's connections.
			if (httpclient != null) {
				try {
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}				
		}

		// the start goes on with the lists at hand, whether or not the check reached the backend
		Runnable synchDone = new Runnable() {
			@Override
			public void run() {
				mSplashActivity.startupSynchDone();
			}
		};
		// The catch above swallows every Exception, so this action is posted after a success, a
		// network error or a parse error alike.
		mAppState.pendingPostAction(synchDone);
	}

	
    /**
     * Walks pull events to END_DOCUMENT and acts on every list start tag. It reads the name and
     * the stamp by attribute position, so the server must send them in that order. Names it does
     * not know are ignored. An exception ends the walk, but tasks queued before it stay queued.
     */
    private void parseLastModifedList(InputStream in) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, "UTF-8");
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(TAG_MOD_LIST)) {
						String name = xpp.getAttributeValue(0);
						String modifiedStamp = xpp.getAttributeValue(1);

						 // Queue a reload for every list that is out of date
						 if (name.equals("category_list")) {
							 if (!ApplicationState.isCategoryListUpToDate(modifiedStamp)) {
						    	    LoadCategoryListRequest req = new  LoadCategoryListRequest (mSplashActivity, mContext, true);
								    mAppState.pendingWorkTask(req);
							 }		 
						 } else if (name.equals("place_list")) {
							 if (!ApplicationState.isLocationListUpToDate(modifiedStamp)) {
						    	    // The true argument is resetData, which makes the loader
						    	    // delete the cached "location" file and download again; this
						    	    // constructor leaves the status callback off.
						    	    LoadLocationListRequest req = new  LoadLocationListRequest (mSplashActivity, mContext, true);
								    mAppState.pendingWorkTask(req);
							 }
						 } else if (name.equals("condition_list")) {						 
							 if (!ApplicationState.isConditionListUpToDate(modifiedStamp)) {
						    	    LoadConditionListRequest req = new  LoadConditionListRequest (mSplashActivity, mContext, true);
								    mAppState.pendingWorkTask(req);
							 }
						 } else if (name.equals("currency_list")) {
							 if (!ApplicationState.isCurrencyListUpToDate(modifiedStamp)) {
						    	    LoadCurrencyListRequest req = new  LoadCurrencyListRequest (mSplashActivity, mContext, true);
								    mAppState.pendingWorkTask(req);
							 }
						 }
					}	
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
