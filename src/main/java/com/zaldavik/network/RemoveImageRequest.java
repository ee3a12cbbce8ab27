/*
 * Sends a form-encoded POST asking the server to delete one image from one ad, using the email and
 * password digest, and reports success through the ImageRemovedListener. run does the network call
 * on whatever thread executes it. When the XML reply parses as success, the listener call is
 * wrapped in a Runnable and handed to the shared ApplicationState through pendingPostAction rather
 * than made directly. Failures of any kind are only printed, so the listener hears nothing unless
 * the delete succeeded.
 */
package com.zaldavik.network;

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

public class RemoveImageRequest implements Runnable {
	private ApplicationState mAppState;
	
	private static final String URL = "https://www.market.example/mobile/removeImage.php";

	private String mEmail;
	private String mPassMD5;
	private int mAdId;
	private int mImageId;
	private ImageRemovedListener mListener;

	public RemoveImageRequest(String email, String pass_md5, int ad_id, int image_id, ImageRemovedListener imageListener) {
		mAppState = ApplicationState.getInstance();
		mEmail = email;
		mPassMD5 = pass_md5;
		mAdId = ad_id;
		mImageId = image_id;
		mListener = imageListener;
	}

	@Override
	public void run() {
		// Declared outside the try so the finally block can close the stream and shut down the
		// client even when execute or parsing throws.
		InputStream in = null;
		HttpClient httpclient = null;
		
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);

	        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(5);
	        nameValuePairs.add(new BasicNameValuePair("email", mEmail));
	        nameValuePairs.add(new BasicNameValuePair("pass", mPassMD5));
	        nameValuePairs.add(new BasicNameValuePair("ad", Integer.toString(mAdId)));
	        nameValuePairs.add(new BasicNameValuePair("image", Integer.toString(mImageId)));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entry = response.getEntity();
	        if (entry != null) {
	        	in = entry.getContent();
	        }
	        // The listener fires only when a body was present and parseEditAdResult returned true;
	        // a missing entity or a false result ends silently.
	        if (in != null && XmlWrapper.parseEditAdResult(in)) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						mListener.imageDeleted();
					}
				};
				mAppState.pendingPostAction(r);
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
