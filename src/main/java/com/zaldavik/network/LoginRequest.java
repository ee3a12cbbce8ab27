/*
 * Logs a user in by posting the email and an MD5 hash of the password, then parsing the reply into
 * a user. On success it fills the user fields of ApplicationState, saves them, and reports success
 * with the email to the listener. A reply with no entity, or one that parses to no user, counts as
 * failure. An IOException also reports failure.
 */
package com.zaldavik.network;

import com.zaldavik.LogInRequestListener;
import com.zaldavik.data.IbwsUser;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.GPUtils;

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

public class LoginRequest implements Runnable {
	public static final String URL = "https://www.marketplace.example/mobile/login.php";
	private LogInRequestListener mCreateAdActivity;
	private String mEmail;
	private String mPasswordMD5;
	private ApplicationState mAppState = ApplicationState.getInstance();

	public LoginRequest(LogInRequestListener activity, String email, String password) {
		mCreateAdActivity = activity;
		mEmail = email;
		// The hash is computed once here, and that same value is sent and later stored in
		// ApplicationState.
		mPasswordMD5 = GPUtils.computeMD5Hash(password); 
	}

	@Override
	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;
		
		try {
			// The analytics event is tagged on every run, before the request is sent.
			mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("Login.Complete");
			
			httpclient = new DefaultHttpClient();
            HttpPost post = new HttpPost(URL);    
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList <BasicNameValuePair>(2);    
            nameValuePairs.add(new BasicNameValuePair("email", mEmail));
            nameValuePairs.add(new BasicNameValuePair("pass", mPasswordMD5));
            // No charset is passed, unlike the other requests, so the entity's default encoding
            // applies.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));    
            HttpResponse response = httpclient.execute(post);
	        HttpEntity entry = response.getEntity();       	 
	        IbwsUser user = null;
	        
	        if (entry != null) {
	        	in = entry.getContent();
	        	user = XmlWrapper.parseLoginInfo(in);
	        }
	        
	        // Result codes: 2 = logged in, 3 = login failed
            if (user != null) {
        		mAppState.setIsLoggedIn(true);
				// Builds the display name from first and last name, so "Ana" and "Ruiz" become
				// "Ana Ruiz".
				mAppState.mUserName = user.mFirstName + " " + user.mLastName;
				mAppState.mUserPasswordMD5 = mPasswordMD5;
				mAppState.mUserEmail = user.mEmail;
				mAppState.mUserPhone = user.mPhoneNr;
				mAppState.mUserID = user.mUserId;
				// Saved only after every field is set, so the stored record holds the full
				// profile.
				mAppState.saveUserInformation();
         		// The listener is called directly from run rather than through pendingPostAction.
         		mCreateAdActivity.loginRequestDone(ApplicationState.STATE_SUCSESS_LOGIN, mEmail);      		
        	} else {
        		mAppState.setIsLoggedIn(false);
        		mCreateAdActivity.loginRequestDone(ApplicationState.STATE_FAILED, mEmail);
       		
        	}
	        
		} catch (IOException e) {
			e.printStackTrace();
			mCreateAdActivity.loginRequestDone(ApplicationState.STATE_FAILED, mEmail);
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
