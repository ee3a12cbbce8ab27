/*
 * Sends a contact request for an ad to the server, carrying the sender's name, email, phone number
 * and an optional message, and reports a status code back to the RequestBuyInterface caller. run
 * tags an analytics event, posts the form, and reads the status with parseContactSellerReplyCode.
 * The callback is invoked directly on the thread running run, with no posting through
 * ApplicationState.
 */
package com.zaldavik.network;

import com.zaldavik.listener.RequestBuyInterface;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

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

public class RequestBuyRequest implements Runnable {
    public static final String URL = "http://www.market.example/mobile/requestContact.php";

    private RequestBuyInterface mRequestBuyInterface;

    private int mAdId;
    private String mName;
    private String mEmail;
    private String mPhone;
    private String mMessage;

    public RequestBuyRequest(RequestBuyInterface caller, int ad_id, String name,
            String email, String phone_number, String message) {
        mRequestBuyInterface = caller;

        mAdId = ad_id;
        mName = name;
        mEmail = email;
        mPhone = phone_number;
        mMessage = message;
    }

    @Override
    public void run() {
        try {
            InputStream in = null;
            // This default is what gets reported when no reply is parsed: an IOException during
            // the request, or a response without a body, leaves status at 400, and the caller
            // still receives it.
            int status = 400;
            HttpClient httpclient = null;

            ApplicationState.getInstance().mIBuyweSellActivity.getLocalyticsSession().tagEvent("Contact");
            try {
                httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(URL);

                ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(5);
                nameValuePairs.add(new BasicNameValuePair("ad", mAdId + ""));
                nameValuePairs.add(new BasicNameValuePair("name", mName));
                nameValuePairs.add(new BasicNameValuePair("email", mEmail));
                nameValuePairs.add(new BasicNameValuePair("phone_number", mPhone));
                // The message field is left out entirely when null, while the other fields are
                // always added, even when their values are null.
                if(mMessage != null){
                    nameValuePairs.add(new BasicNameValuePair("message", mMessage));
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entry = response.getEntity();
                if (entry != null) {
                    in = entry.getContent();
                    status = XmlWrapper.parseContactSellerReplyCode(in);
                }
            } catch (IOException e) {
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
            // Called after the stream and client are released, so the caller gets the status once
            // the connection is closed.
            mRequestBuyInterface.handleRequstBuyDone(status);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
