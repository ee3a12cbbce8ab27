package com.zaldavik.network;

import android.content.Context;

import com.zaldavik.R;
import com.zaldavik.SplashActivity;
import com.zaldavik.data.CurrencyItem;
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
 * Loads the currency list from a local copy or the server on the calling thread and passes the
 * parsed array to mAppState.pendingPostAction.
 */
public class LoadCurrencyListRequest implements Runnable {

	private final static String URL = "http://www.listings.example/mobile/requestCurrencyList.php";
	private ApplicationState mAppState = ApplicationState.getInstance();
	private SplashActivity mSplashActivity;
	private Context mContext;
	private boolean mResetData = false;
	private boolean mGiveStatusCallback = false;
	
	public LoadCurrencyListRequest(SplashActivity activity, Context context, boolean resetData) {
		mSplashActivity = activity;
		mContext = context;
		mResetData = resetData;
	}
	
	public LoadCurrencyListRequest(SplashActivity activity, Context context, boolean resetData, boolean giveStatusCallback) {
		this(activity, context, resetData);
		mGiveStatusCallback = giveStatusCallback;
	}
	
	/**
	 * Leaves mSplashActivity null and the status callback off. A status callback would dereference
	 * the activity.
	 */
	public LoadCurrencyListRequest(Context context, boolean resetData) {
		this(null, context, resetData, false);
	}
	
	public void run() {
		InputStream stream = null;

		// first let's check the local saver to see if we have the currency list locally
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
						
			// The delete happens before the lookup. fetchCurrencyListFromServer writes and reopens
			// a file of that name.
			if(mResetData) {
				mContext.deleteFile("currency");
			}
			
			stream = mAppState.getCurrencyListInputStream();
			// The fetch returns null when the request fails or has no entity, and that null goes
			// straight to the parser.
			if(stream == null) {
				stream = fetchCurrencyListFromServer();
			}
			
			// parse on this worker thread
			final CurrencyItem[] list = XmlWrapper.parseCurrencyList(stream);
			// run on the UI thread so we can do UI manipulation... in this case set the new currency list
			Runnable r = new Runnable() { public void run() {
				// update the currency list
				mAppState.setCurrencyList(list);
			}};
			mAppState.pendingPostAction(r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
	 * Fetches the currency list from the server, writes it to a local file and loads the file into an input stream.
	 * @return InputStream The stream fetched from the server.
	 */
	private InputStream fetchCurrencyListFromServer() {
		InputStream stream = null;
		HttpClient httpclient = null;
		FileOutputStream outputStream = null;
		
		// we'll take our chances going straight to server for currency list data
	    try {	    	
	    	httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(URL);
	    	
	    	// Add all the parameters
	    	List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
	    	// Without a selected market the posted form body is empty.
	    	if(mAppState.getSelectedMarket() != null) {
	    		nameValuePairs.add(new BasicNameValuePair("l", mAppState.getSelectedMarket().getCode()));
	    	}
	 
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	    	HttpResponse response = httpclient.execute(httppost);
	 
	    	HttpEntity ht = response.getEntity();
	    	if(ht != null) {
	    		stream = ht.getContent();
	    				
	    		// push to file for saving
	    		outputStream = mContext.openFileOutput("currency", Context.MODE_PRIVATE);
	    		// The file opened just above with MODE_PRIVATE replaces any earlier copy of
	    		// "currency".
	    		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    		
	    		// write the list to the file
	    		String readLine;
	    	    while((readLine = br.readLine()) != null) {
	    	    	outputStream.write(readLine.getBytes());
	    	        outputStream.write("\n".getBytes());
	    	     }
	    	    // Closed before reopening, so the reader sees the complete copy.
	    	    outputStream.close();
	    	    
	    	    // now read from the file into the inputstream
		    	FileInputStream inputStream = mContext.openFileInput("currency");
		    	// The returned file stream stays valid after finally closes the network stream and
		    	// shuts down the client's connection manager.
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
	    		mContext.deleteFile("currency");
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
