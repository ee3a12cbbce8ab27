/*
 * Stand-in for the Facebook sign-in service, which is not rebuilt here. authorize signs in one
 * local stand-in account at once, and request("me") answers that account's profile.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public static final String STAND_IN_EMAIL = "stand-in.user@facebook.example";

    private final String mAppId;
    private boolean mSignedIn = false;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, DialogListener listener) {
        mSignedIn = true;
        Bundle values = new Bundle();
        // Only app_id goes to onComplete here; the Facebook SDK passes an access token.
        values.putString("app_id", mAppId);
        listener.onComplete(values);
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        if (!mSignedIn) {
            throw new IOException("not signed in");
        }
        // The SDK sends any path to the Graph API; here only me works.
        if (!graphPath.equals("me")) {
            throw new MalformedURLException("unknown graph path " + graphPath);
        }
        try {
            return new JSONObject()
                    .put("first_name", "Stand")
                    .put("last_name", "In")
                    .put("locale", "sv_SE")
                    .put("link", "http://www.facebook.example/stand.in")
                    .put("email", STAND_IN_EMAIL)
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
