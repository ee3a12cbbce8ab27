package com.zaldavik.network;

import android.content.Context;

import com.zaldavik.R;
import com.zaldavik.SplashActivity;
import com.zaldavik.data.ConditionItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Same flow as the category request, for the condition list: parse on this thread, then hand the
 * items to mAppState.pendingPostAction.
 */
public class LoadConditionListRequest implements Runnable {

	private final static String URL = "http://www.listings.example/mobile/requestConditionList.php";
	private ApplicationState mAppState = ApplicationState.getInstance();
	private SplashActivity mSplashActivity;
	private Context mContext;
	private boolean mResetData = false;
	private boolean mGiveStatusCallback = false;
	
	public LoadConditionListRequest(SplashActivity activity, Context context, boolean resetData) {
		mSplashActivity = activity;
		mContext = context;
		mResetData = resetData;
	}
	
	public LoadConditionListRequest(SplashActivity activity, Context context, boolean resetData, boolean giveStatusCallback) {
		this(activity, context, resetData);
		mGiveStatusCallback = giveStatusCallback;
	}
	
	/**
	 * Null activity with the status callback off. Passing true for giveStatusCallback needs a
	 * non-null activity, since the callback dereferences it.
	 */
	public LoadConditionListRequest(Context context, boolean resetData) {
		this(null, context, resetData, false);
	}
	
	public void run() {
		InputStream stream = null;

		// first let's check the local saver to see if we have the condition list loccally
		// if we do then set the stream variable, otherwise pull from the server
		try {
			if(mGiveStatusCallback) {
				// run on the UI thread so we can do UI manipulation
				Runnable r = new Runnable() { public void run() {
					String status = mContext.getString(R.string.txt_splash_loading_loc_list);
					mSplashActivity.updateLoadingStatus(status);
				}};
				mAppState.pendingPostAction(r);
			}
			
			// This runs before the local lookup. "condition" is the same file name the fetch
			// writes and reopens.
			if(mResetData) {
				mContext.deleteFile("condition");
			}
			
			stream = mAppState.getConditionListInputstream();
			// The fetch returns null on any failure or when the response has no entity, and that
			// null is passed on to the parser.
			if(stream == null) {
				stream = fetchConditionListFromServer();
			}
			
			// parse on this worker thread
			final ConditionItem[] items = XmlWrapper.parseConditionList(stream);
			// run on the UI thread so we can do UI manipulation... in this case set the new condition list
			Runnable r = new Runnable() { public void run() {
				// update the condition list
				mAppState.setConditionList(items);
			}};
			mAppState.pendingPostAction(r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This closes whichever stream was obtained, including the file stream returned by the
			// fetch.
			if(stream != null) {
				try {
					stream.close();			
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fetches the condition list from the server, writes it to a local file and loads the file into an input stream.
	 * @return InputStream The stream fetched from the server.
	 */
	private InputStream fetchConditionListFromServer() {
		InputStream stream = null;
		HttpClient httpclient = null;
		FileOutputStream outputStream = null;
		
		// we'll take our chances going straight to server for condition list data
	    try {	    	
	    	httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(URL);
	    	
	    	// Add all the parameters
	    	List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
	    	// The "l" parameter is sent only when a market is selected.
	    	if(mAppState.getSelectedMarket() != null) {
	    		nameValuePairs.add(new BasicNameValuePair("l", mAppState.getSelectedMarket().getCode()));
	    	}
	 
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	    	HttpResponse response = httpclient.execute(httppost);
	 
	    	HttpEntity ht = response.getEntity();
	    	if(ht != null) {
	    		stream = ht.getContent();
	    				
	    		// push to file for saving
	    		outputStream = mContext.openFileOutput("condition", Context.MODE_PRIVATE);
	    		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    		
	    		// write the list to the file
	    		String readLine;
	    	    // Lines are rewritten with "\n" because readLine strips terminators. Bytes use the
	    	    // platform default charset both when decoding and when re-encoding.
	    	    while((readLine = br.readLine()) != null) {
	    	    	outputStream.write(readLine.getBytes());
	    	        outputStream.write("\n".getBytes());
	    	     }
	    	    outputStream.close();
	    	    
	    	    // now read from the file into the inputstream
		    	FileInputStream inputStream = mContext.openFileInput("condition");
		    	// Copying to disk first lets the caller keep reading after finally has closed the
		    	// network stream and shut down the client.
		    	return inputStream;
	    	}
	    	
	    } catch (Exception e) {
	    	System.out.println("LoadCurrencyListReq.run() e= " + e);
	    	e.printStackTrace();
	    	// a failed copy leaves no partial list behind
	    	if (outputStream != null) {
	    		try {
	    			outputStream.close();
	    		} catch (IOException ce) {
	    			ce.printStackTrace();
	    		}
	    		mContext.deleteFile("condition");
	    	}
	    } finally {
	    	if(stream != null) {
	    		try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(httpclient != null) {
	    		try {
	    			httpclient.getConnectionManager().shutdown();	    			
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    return null;
	}
	
}
