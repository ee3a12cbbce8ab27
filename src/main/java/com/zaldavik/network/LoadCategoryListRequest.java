package com.zaldavik.network;

import android.content.Context;

import com.zaldavik.R;
import com.zaldavik.SplashActivity;
import com.zaldavik.data.CategoryItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;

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
 * Worker-thread job that parses the category list from a local copy or from the server, then hands
 * the results to mAppState.pendingPostAction so they are applied there rather than on this thread.
 */
public class LoadCategoryListRequest implements Runnable {

	private final static String URL = "http://www.listings.example/mobile/requestCategoryList.php";
	private ApplicationState mAppState = ApplicationState.getInstance();
	private SplashActivity mSplashActivity;
	private Context mContext;
	private boolean mResetData = false; 
	private boolean mGiveStatusCallback = false;
	
	public LoadCategoryListRequest(SplashActivity activity, Context context, boolean resetData) {
		mSplashActivity = activity;
		mContext = context;
		mResetData = resetData;
	}
	
	public LoadCategoryListRequest(SplashActivity activity, Context context, boolean resetData, boolean giveStatusCallback) {
		this(activity, context, resetData);
		mGiveStatusCallback = giveStatusCallback;
	}
	
	/**
	 * Passes a null activity with the status callback off. mSplashActivity is dereferenced only
	 * when mGiveStatusCallback is true, so a true flag needs a non-null activity.
	 */
	public LoadCategoryListRequest(Context context, boolean resetData) {
		this(null, context, resetData, false);
	}
	
	public void run() {
		InputStream stream = null;

		// first let's check the local saver to see if we have the category list loccally
		// if we do then set the stream variable, otherwise pull from the server
		try {
			if(mGiveStatusCallback) {
				// run on the UI thread so we can do UI manipulation
				Runnable runnable = new Runnable() { public void run() {
					String status = mContext.getString(R.string.txt_splash_loading_cat_list);
					mSplashActivity.updateLoadingStatus(status);
				}};
				mAppState.pendingPostAction(runnable);
			}		
			
			// This must come before the lookup below. "category" is also the file name that
			// fetchCategoryListFromServer writes and reopens.
			if(mResetData) {
				mContext.deleteFile("category");
			}
			
			stream = mAppState.getCategoryListInputStream();
			// The fetch returns null on any failure or when the response has no entity, and that
			// null is what reaches the parser.
			if(stream == null) {
				stream = fetchCategoryListFromServer();
			}
			
			// parse on this worker thread
			final Dictionary dictionary = XmlWrapper.parseCategoryList(stream);
			// run on the UI thread so we can do UI manipulation... in this case set pointer to new dictionary
			Runnable runnable = new Runnable() { public void run() {
				// get a copy of the catlist
				ArrayList<CategoryItem> list = XmlWrapper.getCatList();
				
				// update the static vars for catlist				
				int size = list.size();
				// These are two parallel arrays: strCat[i] is always the name of cat[i]. An empty
				// list gives two empty arrays.
				CategoryItem[] cat = new CategoryItem[size];
				String[] strCat = new String[size];
				
				for(int i=0; i<size; i++) {
					CategoryItem catItem = list.get(i);
					cat[i] = catItem;
					strCat[i] = catItem.mName;
				}
				
				ApplicationState.setCategoryList(cat);
				ApplicationState.setStrCategoryList(strCat);
				ApplicationState.setCategoryDictionary(dictionary);
			}};
			mAppState.pendingPostAction(runnable);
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
	 * Fetches the category list from the server, writes it to a local file and loads the file into an input stream.
	 * @return InputStream The stream fetched from the server.
	 */
	private InputStream fetchCategoryListFromServer() {
		InputStream stream = null;
		HttpClient httpclient = null;
		FileOutputStream outputStream = null;
		
		// we'll take our chances going straight to server for category list data
	    try {	    	
	    	httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(URL);
	    	
	    	// Add all the parameters
	    	List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
	    	// Without a selected market the form is posted with no parameters.
	    	if(mAppState.getSelectedMarket() != null) {
	    		nameValuePairs.add(new BasicNameValuePair("l", mAppState.getSelectedMarket().getCode()));
	    	}
	 
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	    	HttpResponse response = httpclient.execute(httppost);
	 
	    	HttpEntity ht = response.getEntity();
	    	if(ht != null) {
	    		stream = ht.getContent();
	    				
	    		// push to file for saving
	    		outputStream = mContext.openFileOutput("category", Context.MODE_PRIVATE);
	    		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    		
	    		// write the list to the file
	    		String readLine;
	    	    // readLine drops line terminators, so each line is rewritten with "\n". CRLF input
	    	    // ends up as LF, and a last line without a terminator gains one.
	    	    while((readLine = br.readLine()) != null) {
	    	    	outputStream.write(readLine.getBytes());
	    	        outputStream.write("\n".getBytes());
	    	     }
	    	    outputStream.close();
	    	    
	    	    // now read from the file into the inputstream
		    	FileInputStream inputStream = mContext.openFileInput("category");
		    	// The network stream is closed and the client shut down in finally, so the caller
		    	// gets a file stream that outlives both.
		    	return inputStream;
	    	}
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// a failed copy leaves no partial list behind
	    	if (outputStream != null) {
	    		try {
	    			outputStream.close();
	    		} catch (IOException ce) {
	    			ce.printStackTrace();
	    		}
	    		mContext.deleteFile("category");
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
