/*
 * Logs a user in to the marketplace backend using profile fields from a Facebook sign-in, and runs
 * as a Runnable off the calling thread. run() posts the five fields as a form and parses the reply
 * into an IbwsUser with XmlWrapper. On success it copies the name, email, phone, id and password
 * hash into the shared ApplicationState singleton and saves them. It then calls the listener
 * directly on the thread running run(), with STATE_SUCSESS_LOGIN or STATE_FAILED and the email
 * that was passed in. Every failure path, exceptions included, ends in a STATE_FAILED call.
 */
package com.zaldavik.network;

import com.zaldavik.LogInRequestListener;
import com.zaldavik.data.IbwsUser;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequestFacebook implements Runnable {
	private LogInRequestListener mCreateAdActivity;
	public static final String URL ="https://www.marketplace.example/mobile/openID.php";

	private ApplicationState mAppState = ApplicationState.getInstance();
	private String mLocale;
	private String mEmail;
	private String mFirstName;
	private String mLastName;
	private String mLink;

	/**
	 * This is the network request to log in the user with Facebook data. The
	 * constructor takes the listener and then all the parameters for the
	 * network request.
	 *
	 * @param logInRequestListener
	 * @param locale
	 * @param email
	 * @param firstName
	 * @param lastName
	 * @param link
	 */
	public LoginRequestFacebook(LogInRequestListener logInRequestListener, String locale, 
			String email, String firstName, String lastName, String link) {
		mCreateAdActivity = logInRequestListener;
		mLocale = locale;
		mEmail = email;
		mFirstName = firstName;
		mLastName = lastName;
		mLink = link;
	}

	public void run() {
		InputStream in = null;
		HttpClient httpclient = null;
		
		try {
			// The analytics event is tagged before the request is sent, so it is recorded even
			// when the login then fails.
			mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("Login.Complete");
			
			httpclient = new DefaultHttpClient();
			
			HttpPost post = new HttpPost(URL);

			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(5);
			nameValuePairs.add( new BasicNameValuePair("link", mLink) );
			nameValuePairs.add( new BasicNameValuePair("l", mLocale) );
			nameValuePairs.add( new BasicNameValuePair("email", mEmail) );
			nameValuePairs.add( new BasicNameValuePair("first_name", mFirstName) );
			nameValuePairs.add( new BasicNameValuePair("last_name", mLastName) );
			// No charset argument is given, so the form is encoded with UrlEncodedFormEntity's
			// default charset.
			post.setEntity(new UrlEncodedFormEntity( nameValuePairs) );

			HttpResponse response = httpclient.execute(post);
			HttpEntity entry = response.getEntity();
			// This stays null when the response has no entity, which sends control to the failed
			// branch below.
			IbwsUser loginResult = null;
			if (  entry != null ) {
				in = entry.getContent();
				loginResult = XmlWrapper.parseLoginInfo( in );
			}
			if ( loginResult != null ) {
				// the decoded user id holds the password hash after the comma
				String[] userIfo = new String[2];
				userIfo[0] = URLDecoder.decode(loginResult.mUserId); 
				// Example: a decoded id of "123,abc" splits into ["123","abc"], giving user id
				// "123" and hash "abc". An id with no comma leaves one element, so reading index 1
				// throws and the generic catch reports STATE_FAILED.
				userIfo = userIfo[0].split(","); 

				mAppState.setIsLoggedIn( true );
				mAppState.mUserName = loginResult.mFirstName + " " + loginResult.mLastName;
				mAppState.mUserPasswordMD5 = userIfo[1];
				mAppState.mUserEmail = loginResult.mEmail;
				mAppState.mUserPhone = loginResult.mPhoneNr;
				mAppState.mUserID = userIfo[0];
				// saveUserInformation() runs after every field is assigned, so it sees the
				// complete new login.
				mAppState.saveUserInformation();
				
				mCreateAdActivity.loginRequestDone(ApplicationState.STATE_SUCSESS_LOGIN, mEmail);
			} else {
				// A missing entity or a null parse result clears the logged-in flag rather than
				// leaving an earlier login in place.
				mAppState.setIsLoggedIn( false );
				mCreateAdActivity.loginRequestDone(ApplicationState.STATE_FAILED, mEmail);
			}
		} catch (IOException e) {
			e.printStackTrace();
			mCreateAdActivity.loginRequestDone(ApplicationState.STATE_FAILED, mEmail);
		} catch(Exception ex) {
			ex.printStackTrace();
			mCreateAdActivity.loginRequestDone(ApplicationState.STATE_FAILED, mEmail);
		} finally {
			// The stream is closed before the client shuts down, and each cleanup failure is only
			// printed, so the second cleanup still runs.
			if( in!= null ) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( httpclient != null ) {
				try {
					httpclient.getConnectionManager().shutdown();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
}
