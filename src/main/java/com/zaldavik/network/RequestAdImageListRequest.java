/*
 * Fetches the list of pictures for one ad and then schedules a download of each picture's
 * thumbnail. run posts the ad id as UTF-8 form data, and parseAdPicturesList is given the reply
 * stream and the AdItem and returns a count. For every image object the AdItem then holds, a
 * RequestImageRequest is built with that object's thumbnail URL and the same RequestImageListener,
 * and it is queued through pendingWorkTask. Each thumbnail therefore reaches the listener
 * separately, through imageRequestDone or imageRequestFailed.
 */
package com.zaldavik.network;

import com.zaldavik.data.AdImageObject;
import com.zaldavik.data.AdItem;
import com.zaldavik.listener.RequestImageListener;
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

public class RequestAdImageListRequest implements Runnable {
	private static final String URL = "http://www.market.example/mobile/requestAdPicturesList.php";
	
	private RequestImageListener mImageListener;
	private AdItem mAdItem;
	private ApplicationState mAppState;
	
	public RequestAdImageListRequest(RequestImageListener image_listener,
			AdItem ad_item) {
		mImageListener = image_listener;
		mAdItem = ad_item;
		mAppState = ApplicationState.getInstance();
	}
	
	@Override
	public void run() {
        InputStream in = null;
        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL);
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("ad", Integer.toString(mAdItem.getAdId())));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entry = response.getEntity();
            if (entry != null) {
            	in = entry.getContent();
            	int size = XmlWrapper.parseAdPicturesList(in, mAdItem);
            	System.out.println("RequestAdImageListRequest.run() size= "+size);
            	// A count of zero or less skips the loop. With a count of 3 the loop still runs
            	// once per entry in getAdImagesObjects, because that list is what gets iterated,
            	// not the count itself.
            	if (size > 0) {
            		ArrayList<AdImageObject> imageObjects = mAdItem.getAdImagesObjects();

            		// request thumbnail for each image
            		for (AdImageObject aio : imageObjects) {
                		RequestImageRequest irr = new RequestImageRequest(mAdItem, 
                				mImageListener, aio.mAdThumbImage);
                		// Tasks are only queued here; this run returns and releases its own
                		// connection without waiting for any thumbnail.
                		mAppState.pendingWorkTask(irr);
            		}
            	} 
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {in.close();}
                catch (IOException e) {e.printStackTrace();}
            }
            if (httpclient != null)
            {
                try {httpclient.getConnectionManager().shutdown();} 
                catch (Exception e) {e.printStackTrace();}
            }
        }
	}
}
