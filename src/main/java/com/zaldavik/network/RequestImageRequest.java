/*
 * Downloads one image by HTTP GET, decodes it into a Bitmap and reports it to a
 * RequestImageListener together with the AdItem it belongs to. A decoded bitmap is delivered
 * through a Runnable handed to ApplicationState.pendingPostAction. Failures call
 * imageRequestFailed directly from the thread running run: code 1 when the bytes do not decode,
 * code 0 when an exception is thrown.
 */
package com.zaldavik.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaldavik.data.AdItem;
import com.zaldavik.listener.RequestImageListener;
import com.zaldavik.utils.ApplicationState;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestImageRequest implements Runnable {
	private String mUrl;
	private AdItem mAdItem;
	private ApplicationState mAppState;
	private RequestImageListener mCaller;

	public RequestImageRequest(AdItem ad_item, RequestImageListener caller,
			String url) {
		mUrl = url;
		mAdItem = ad_item;
		mCaller = caller;
		mAppState = ApplicationState.getInstance();
	}

	@Override
	public void run() {
		// A null or empty URL makes run return without any callback at all.
		if (mUrl != null && !mUrl.equals("")) {
			InputStream in = null;
			HttpClient httpclient = null;
			try {
				httpclient = new DefaultHttpClient();
				HttpGet get = new HttpGet(mUrl);

				HttpResponse response = httpclient.execute(get);
				HttpEntity entry = response.getEntity();
				if (entry != null) {
					in = entry.getContent();
					// decodeStream reads the body itself; the bitmap is final so the posted
					// Runnable can capture it.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);

					if (bitmap != null) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								mCaller.imageRequestDone(mAdItem, bitmap);
							}
						};
						mAppState.pendingPostAction(r);
					} else {
						mCaller.imageRequestFailed(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mCaller.imageRequestFailed(0);
			} finally {
				if (in != null) {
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
}
