/*
 * Loads the place list and publishes the parsed places and their names to ApplicationState. It
 * prefers the stream ApplicationState already offers and downloads only when there is none. run
 * optionally posts a status message and deletes the cached "location" file when resetData is set.
 * It then takes a stream, falling back to fetchLocationListFromServer, parses it with XmlWrapper,
 * and posts one Runnable that stores both arrays. The download is written to that same private
 * file and reopened, so parsing always reads from disk. Errors are printed and nothing is
 * published.
 */
package com.zaldavik.network;

import android.content.Context;

import com.zaldavik.R;
import com.zaldavik.SplashActivity;
import com.zaldavik.data.PlaceItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoadLocationListRequest implements Runnable {

	private static final String URL = "http://www.marketplace.example/mobile/requestLocationList.php";
	
	private SplashActivity mSplashActivity;
	private Context mContext;
	private ApplicationState mAppState = ApplicationState.getInstance();
	private boolean mResetData = false;
	private boolean mGiveStatusCallback = false;
	
	/**
	 * Leaves the status callback off, so no loading text is posted.
	 */
	public LoadLocationListRequest(SplashActivity activity, Context context, boolean resetData) {
		mSplashActivity = activity;
		mContext = context;
		mResetData = resetData;
	}
	
	public LoadLocationListRequest(SplashActivity activity, Context context, boolean resetData, boolean giveStatusCallback) {
		mSplashActivity = activity;
		mContext = context;
		mResetData = resetData;
		mGiveStatusCallback = giveStatusCallback;
	}
	
	/**
	 * mSplashActivity stays null here. Because mGiveStatusCallback also stays false, the status
	 * Runnable that would use the activity is never built.
	 */
	public LoadLocationListRequest(Context context, boolean resetData) {
		
		mContext = context;
		mResetData = resetData;
	}

	@Override
	public void run() {
		InputStream in = null;	
		
		try {
			if (mGiveStatusCallback) {
				Runnable statusUpdate = new Runnable () {
					@Override
					public void run() {
						String msg = mContext.getString(R.string.txt_splash_loading_loc_list);
						mSplashActivity.updateLoadingStatus(msg);
					}
				};
				mAppState.pendingPostAction(statusUpdate);  
			}
			
			if (mResetData) {
				// Removes the file that fetchLocationListFromServer writes, so a reset forces a
				// fresh download.
				mContext.deleteFile("location");
			}
			
			in = mAppState.getLocationListInputStream();
			
			// Without a stream from ApplicationState, the list is downloaded and read back from
			// the file it was saved to.
			if (in == null) {
				in = fetchLocationListFromServer();
			}
						
			final PlaceItem[] placeItems  = XmlWrapper.parsePlaceList(in);
			// Holds the names in the same order as placeItems, index for index; three places give
			// three names.
			final String[] loc_list = new String[placeItems.length];
			
			int cnt = 0;
			for (PlaceItem item: placeItems) {
				loc_list[cnt++] = item.mPlaceName;
			}
			
			// Both arrays are set in one posted action, so they are replaced together.
			Runnable listUpdate = new Runnable () {
				@Override
				public void run() {
					mAppState.setPlaceList(placeItems);
					mAppState.setLocationList(loc_list);
				}
			};

			mAppState.pendingPostAction(listUpdate);
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes whichever stream was used, the one from ApplicationState or the file stream
			// returned by the download.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Downloads the list into the local "location" file and returns a stream on that file
	private InputStream fetchLocationListFromServer() {
		InputStream in = null;	    
		FileInputStream input = null;
        HttpClient httpclient = null;
		FileOutputStream fos = null;
		try {
			httpclient = new DefaultHttpClient();
            HttpPost post = new HttpPost(URL);   
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList <BasicNameValuePair>();    
            if (mAppState.getSelectedMarket() !=null) {
            	nameValuePairs.add(new BasicNameValuePair("l", mAppState.getSelectedMarket().getCode()));
            }
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));   
            HttpResponse response = httpclient.execute(post);
	        HttpEntity entry = response.getEntity();       	 
 	        
 	        if (entry != null) {
 	        	in = entry.getContent();
 	        	// Reads the body line by line and writes each line followed by "\n", so line
 	        	// endings become "\n" and a final newline is always added; "a\r\nb" is stored as
 	        	// "a\nb\n".
 	        	BufferedReader r = new BufferedReader(new InputStreamReader(in));
 	        	String out_Str = null;
 	        	// MODE_PRIVATE truncates any earlier copy of the file.
 	        	fos = mContext.openFileOutput ("location", Context.MODE_PRIVATE);
 	        	while ((out_Str = r.readLine()) !=null){	 		      
 	        		fos.write(out_Str.getBytes());
 		            fos.write("\n".getBytes());
 	        	}
 	        	// The file is closed before it is reopened for reading, so the returned stream
 	        	// sees every written byte.
 	        	fos.close();
 	        	// Stays null when the response has no entity, and the caller then parses with no
 	        	// stream.
 	        	input = mContext.openFileInput ("location");
 	        }

		} catch (Exception e) {
			System.out.println("LoadCategoryListRequest.run() e= " + e);
			e.printStackTrace();
			// a failed copy leaves no partial list behind
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
				// Only runs once the file has been opened, and input is still null here, so the
				// method returns null.
				mContext.deleteFile("location");
			}
		} finally {
			// Closes only the network stream; the returned file stream belongs to the caller.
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
		
		return input;
	}

}
