/*
 * Fetches the user's watch list on a worker thread by posting email and pass to the server and
 * parsing the XML reply into WatchListItem objects. The list is not given to the view directly; it
 * is wrapped in a Runnable and handed to ApplicationState.pendingPostAction. On any exception the
 * view receives an empty list instead, so it stops waiting. No result is posted when the reply has
 * no entity.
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

public class WatchListRequest implements Runnable {

	private static final String URL = "https://www.classifieds.example/mobile/watchList.php";
	
    private WatchlistView mResultsView;
    
    private ApplicationState mAppState;
    
    private static final int MAX_NBR_ADS = 50;
    
    private String mEmail;
    private String mPassMD5;
    
	public WatchListRequest(WatchlistView resultsView, String email, String passMD5) {
		this.mAppState = ApplicationState.getInstance();
        this.mResultsView = resultsView;
        this.mEmail = email;
        this.mPassMD5 = passMD5;
    }
	
	@Override
	public void run() {
        InputStream is = null;
        HttpClient httpclient = null;
        try {
            // The inner try turns every failure into an empty result; the outer finally releases
            // the stream and client on every path.
            try {
                httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(URL);

                ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email",mEmail));
                nameValuePairs.add(new BasicNameValuePair("pass",mPassMD5));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                	is = entity.getContent();
                	// Declared final so the posted Runnable can capture it.
                	final ArrayList<WatchListItem> result = XmlWrapper.parseWatchList(is);
                	Runnable r = new Runnable() {
						@Override
						public void run() {
							mResultsView.setResult(result);
						}
                	};
                	// Delivery is deferred through pendingPostAction instead of calling setResult
                	// from this worker thread.
                	mAppState.pendingPostAction(r);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	// the view stops waiting, with an empty list
            	mAppState.pendingPostAction(new Runnable() {
            		public void run() {
            			mResultsView.setResult(new ArrayList<WatchListItem>());
            		}
            	});
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpclient != null) {
                try {
                    // A new client is built on every run, so it is always shut down here rather
                    // than reused.
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}
}
