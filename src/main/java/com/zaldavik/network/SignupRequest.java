/*
 * Registers a new user with a form POST and reports the outcome to a SignUpRequestListener. The
 * password is hashed in the constructor, so only the hash is held and sent. On a parsed user in
 * the reply, run() fills the login fields of the shared ApplicationState and persists them before
 * calling signupRequestDone with success; otherwise it reports failure with the email. Unlike the
 * other requests, the listener is called directly on the thread that runs this Runnable.
 */
package com.zaldavik.network;

import com.zaldavik.SignUpRequestListener;
import com.zaldavik.data.IbwsUser;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.GPUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Meant to run once on a worker thread; the listener must be able to take its callback off the UI
 * thread.
 */
public class SignupRequest implements Runnable {

	private ApplicationState mAppState = ApplicationState.getInstance();
	
	private SignUpRequestListener mCreateAdActivity;
	private String mFirstName;
	private String mLastName;
	private String mPasswordMD5;
	private String mEmail;
	private String mPhone;
	
	public final static String URL = "https://www.classifieds.example/mobile/registerUser.php";
	
	public SignupRequest(SignUpRequestListener activity, String firstname, String lastname, String password, String email, String phone) {
		mCreateAdActivity = activity;
		mFirstName = firstname;
		mLastName = lastname;
		// computeMD5Hash runs at construction, so the plain password is never kept in a field.
		mPasswordMD5 = GPUtils.computeMD5Hash(password);
		mEmail = email;
		mPhone = phone;
	}

	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;
		try {
			// The analytics tag is sent before the request; if this throws, the generic catch
			// below only prints and the listener is never called.
			mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("Signup.Complete");
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			
			nameValuePairs.add(new BasicNameValuePair("first_name", mFirstName));
			nameValuePairs.add(new BasicNameValuePair("last_name", mLastName));
			nameValuePairs.add(new BasicNameValuePair("pass", mPasswordMD5));
			nameValuePairs.add(new BasicNameValuePair("email", mEmail));
			nameValuePairs.add(new BasicNameValuePair("phone_number", mPhone));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			
			HttpEntity entity = response.getEntity();
			IbwsUser ibwsUser = null;
			if (entity != null) {
		    	in = entity.getContent();
		    	// A null ibwsUser, whether from no entity or from the parser, is treated as a
		    	// failed signup.
		    	ibwsUser = XmlWrapper.parseSignupInfo(in);
			}
			
			if (ibwsUser != null) {
				// Every user field is set before saveUserInformation so the saved record is
				// complete, and before the callback so the listener sees the new login.
				mAppState.setIsLoggedIn(true);
				mAppState.mUserName = mFirstName + " " + mLastName;
				mAppState.mUserPasswordMD5 = mPasswordMD5;
				mAppState.mUserEmail = mEmail;
				mAppState.mUserPhone = mPhone;
				mAppState.mUserID = ibwsUser.mUserId;
				mAppState.saveUserInformation();
				// On success the listener gets the full name, "first last"; on failure it gets the
				// email instead.
				mCreateAdActivity.signupRequestDone(ApplicationState.STATE_SUCSESS_LOGIN, mAppState.mUserName);
			}
			else {
				mAppState.setIsLoggedIn(false);
				mCreateAdActivity.signupRequestDone(ApplicationState.STATE_FAILED, mEmail);
			}
			
		}
		catch (IOException e) {
			e.printStackTrace();
			mCreateAdActivity.signupRequestDone(ApplicationState.STATE_FAILED, mEmail);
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
