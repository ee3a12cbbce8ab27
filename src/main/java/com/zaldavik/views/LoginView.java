/*
 * Wires the login form inside a view flipper for an activity that handles both login and sign-up
 * results. The constructor checks the activity's interfaces and logs a show event, then attaches
 * four handlers: plain login, cancel, switch to the sign-up form, and Facebook login. Both login
 * paths first show the login dialog, then queue a request through ApplicationState whose result
 * goes back to the activity as a LogInRequestListener. The object keeps no state of its own once
 * the handlers are attached.
 */
package com.zaldavik.views;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zaldavik.LogInRequestListener;
import com.zaldavik.R;
import com.zaldavik.SearchActivity;
import com.zaldavik.SignUpRequestListener;
import com.zaldavik.network.LoginRequest;
import com.zaldavik.network.LoginRequestFacebook;
import com.zaldavik.utils.ApplicationState;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView {

	public LoginView(View loginView, final BetterViewFlipper viewFlipper, final Activity activity) {
		// if it's not LogInRequestListener and SignUpRequestListener,
		// IllegalArgumentException
		if ( !( (activity instanceof LogInRequestListener) && (activity instanceof SignUpRequestListener) ) ) {
			throw new IllegalArgumentException("Need an activity that " +
					"implements LogInRequestListener and SignUpRequestListener!");
		}
		
		// Logged every time a LoginView is built, including after a switch back from sign-up.
		ApplicationState.getInstance().mIBuyweSellActivity.getLocalyticsSession().tagEvent("Login.Show");
		
		// Basic
		final EditText username = (EditText)loginView.findViewById(R.id.username_edit); 
		final EditText password = (EditText)loginView.findViewById(R.id.password_edit);
		
		Button btnLogin = (Button) loginView.findViewById(R.id.btn_login_ok);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fields are read when the button is tapped, so the latest text is sent,
				// exactly as typed and without any check.
				String uname		= username.getText().toString();
				String pw			= password.getText().toString();
				
				// create the request, and execute it
				activity.showDialog(ApplicationState.DIALOG_LOGIN);
				
				LoginRequest loginReq = new LoginRequest( (LogInRequestListener) activity, uname, pw );
				ApplicationState.getInstance().pendingWorkTask(loginReq);
			}
		});
		
		Button cancel = (Button) loginView.findViewById(R.id.btn_login_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// A SearchActivity handles cancel itself through loginRequestDone with
				// STATE_CANCEL_LOGIN and no data; any other activity just pops this page from the
				// flipper.
				if( activity instanceof SearchActivity){
					SearchActivity sa = (SearchActivity)activity;
					sa.loginRequestDone(ApplicationState.STATE_CANCEL_LOGIN, null);
				} else {
					viewFlipper.showPrevious();
					viewFlipper.removeViewAt( viewFlipper.getChildCount()-1 );
				}
			}
		});
		
		Button btnSignUp = (Button) loginView.findViewById(R.id.btn_signup);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The login page is removed before the fresh sign-up form is added, so sign-up
				// takes its place rather than stacking on top of it.
				viewFlipper.showPrevious();
				viewFlipper.removeViewAt( viewFlipper.getChildCount()-1 );
		
				//reload signup view (even if it's loaded already)
				View signup = View.inflate(activity, R.layout.form_signup, null);
				viewFlipper.addView(signup);
				viewFlipper.showNext();
				new SignupView(signup, viewFlipper, activity);
			}
		});
		
		ImageButton fbL = (ImageButton) loginView.findViewById(R.id.btn_login_facebook);
		fbL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Both error callbacks only show a toast and cancel does nothing, so none of them
				// leaves the login dialog open.
				Facebook.DialogListener dl = new Facebook.DialogListener() {
					public void onFacebookError(FacebookError e) {
						Toast.makeText(activity, "Facebook error",
								Toast.LENGTH_SHORT).show();
					}
					
					public void onError(DialogError e) {
						Toast.makeText(activity, "Facebook error",
								Toast.LENGTH_SHORT).show();
					}
					
					public void onComplete(Bundle values) {
						try {
							// On success the "me" profile is fetched, and getString throws
							// JSONException if any of the five fields is absent, for example
							// email. The exception is only logged, and no dialog or request
							// follows.
							JSONObject jsonObject = new JSONObject(ApplicationState.facebook.request("me") );
							String firstName = jsonObject.getString("first_name");
							String lastName = jsonObject.getString("last_name");
							String locale = jsonObject.getString("locale");
							String link = jsonObject.getString("link");							
							String email = jsonObject.getString("email");
							
							// The dialog is shown only after every field has parsed, so a parse
							// failure never leaves a login dialog hanging.
							activity.showDialog(ApplicationState.DIALOG_LOGIN);							
							LoginRequestFacebook lrf = 
								new LoginRequestFacebook( 
									(LogInRequestListener) activity, locale, email, firstName, lastName, link);
							ApplicationState.getInstance().pendingWorkTask(lrf);
							
						} catch (MalformedURLException e) {
							Log.e("Facebook error", e.getMessage());
						} catch (JSONException e) {
							Log.e("Facebook error", e.getMessage());
						} catch (IOException e) {
							Log.e("Facebook error", e.getMessage());
						}					
					}
					
					public void onCancel() {
						
					}
					
				};
				
				// Starts the Facebook authorization flow with this activity; its outcome comes
				// back through the listener dl above.
				ApplicationState.facebook.authorize(activity, dl);				
			}
		});
		
	}
}
