/*
 * Loads the list of markets into the shared ApplicationState and, on a reset, tells the splash
 * screen when the sync is finished. run() takes its input from ApplicationState when that has a
 * stream, and otherwise from fetchMarketListFromServer(), which downloads the list, writes it to
 * the private file "markets" and hands back a stream over that file. All work on the UI side, the
 * status message and the installed list, is queued through pendingPostAction rather than done on
 * this thread.
 */
package com.zaldavik.network;

import android.content.Context;

import com.zaldavik.R;
import com.zaldavik.SplashActivity;
import com.zaldavik.data.MarketListItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runnable meant for a worker thread; one instance does one load and keeps no result of its own.
 */
public class RequestMarketList implements Runnable {

	private ApplicationState mAppState = ApplicationState.getInstance();
	private SplashActivity mSplashActivity;
	/**
	 * When true, the cached "markets" file is deleted first and startupSynchDone is called after
	 * the list is installed.
	 */
	private boolean mResetData = false;
	private Context mContext;
	/**
	 * When true, a loading message is queued for the splash screen before any I/O starts.
	 */
	private boolean mGiveStatusCallback = false;
	
	private final static String URL = "http://www.classifieds.example/mobile/requestMarketList.php";
	
	public RequestMarketList(SplashActivity activity, Context context, boolean reset) {
		mSplashActivity = activity;
		mContext = context;
		mResetData = reset;
	}

	public RequestMarketList(SplashActivity activity, Context context, boolean reset, boolean giveStatusCallback) {
		this(activity, context, reset);
		mGiveStatusCallback = giveStatusCallback;
	}

	public void run() {
		InputStream in = null;
		try {
			if (mGiveStatusCallback) {
				Runnable r = new Runnable() {
					public void run() {
						String msg = mContext.getString(R.string.txt_splash_loading_synch_data);
						mSplashActivity.updateLoadingStatus(msg);
					}
				};
				mAppState.pendingPostAction(r);
			}
			// Deleting the file before asking ApplicationState for a stream makes a reset go to
			// the server.
			if (mResetData) {
				mContext.deleteFile("markets");
			}
			in = mAppState.getMarketListInputStream();
			if (in == null) {
				in = fetchMarketListFromServer();
			}
			// Parsing happens here on the worker thread; only the finished list crosses to the
			// posted Runnable, hence the final local.
			final ArrayList<MarketListItem> marketList = XmlWrapper.parseMarketList(in);
			Runnable r = new Runnable() {
				public void run() {
					mAppState.setMarketList(marketList);
					if (mResetData) {
						if (mSplashActivity != null) {
							mSplashActivity.startupSynchDone();
						}
					}
				}
			};
			mAppState.pendingPostAction(r);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null when the response has no entity or anything fails; the stream it returns reads
	 * the file, not the network.
	 */
	private InputStream fetchMarketListFromServer() {
		InputStream in = null;

		HttpClient httpclient = null;
		FileOutputStream fos = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				in = entity.getContent();
				// Cache the response in a private file and read it back from there
				fos = mContext.openFileOutput("markets", Context.MODE_PRIVATE);
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String line;
				// Each line is written followed by "\n", so the file ends with a newline even when
				// the response did not, and any "\r\n" line endings come out as "\n".
				while ((line = r.readLine()) != null) {
					fos.write(line.getBytes());
					fos.write("\n".getBytes());
				}
				// Closing before openFileInput makes every written byte visible to the reader.
				fos.close();
				return mContext.openFileInput("markets");
			}
			return null;
		}
		catch (Exception e) {
			System.out.println("RequestMarketList.fetchMarketListFromServer() e= " + e);
			e.printStackTrace();
			// a failed copy leaves no partial list behind
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
				mContext.deleteFile("markets");
			}
			return null;
		}
		finally {
			// Closing the network stream here leaves the returned file stream untouched, since the
			// two are separate streams.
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
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
