/*
 * Runs on a worker thread to post a classified ad, then up to three JPEG pictures, and reports the
 * outcome to the editor activity. run() picks the path from mType. For an ad upload it first posts
 * the ad's form fields and takes the ad id parsed from the reply. It then sends each non-null
 * picture from ApplicationState slots 0 to 2 as a multipart request keyed by that id. For an
 * image-only upload it skips the ad post and uses the id given to the constructor. The request
 * methods return -1 on failure instead of throwing, and run() turns their codes into one done or
 * failed callback.
 */
package com.zaldavik.network;

import android.util.Log;

import com.zaldavik.AdEditorActivity;
import com.zaldavik.data.AdItem;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.utils.ApplicationState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadAdRequest implements Runnable {
    
    private static final String URL = "http://www.classifieds.example/mobile/placeAd.php";
    private static final String URL_IMAGE = "https://www.classifieds.example/mobile/placeImage.php";
    
    /**
     * Public so callers can ask for an image-only upload; the same value is passed back to
     * uploadAdRequestDone so the activity can tell which kind finished.
     */
    public static final int TYPE_UPLOAD_IMAGE = 1;
    
    private static final int TYPE_UPLOAD_AD = 0;
    
    /**
     * Used only by the hand-built multipart body in doPlacingImageRequest; the boundary text in
     * these strings must match the boundary declared in its Content-Type header.
     */
    private static final String RNRN = "\r\n\r\n";
    
    private static final String endBoundry = "\r\n--*****--\r\n";
    
    private static final String startBoundry = "--*****\r\n";
    
    private AdItem mAdItem;
    
    private ApplicationState appState;
    
    private AdEditorActivity mCreateAdActivity;
    
    private int mType = TYPE_UPLOAD_AD;
    
    /**
     * -1 means no ad exists; for TYPE_UPLOAD_AD it is overwritten by the id the server returns.
     */
    private int mAdId = -1;
    
    /**
     * ad_id is only read on the TYPE_UPLOAD_IMAGE path; on the TYPE_UPLOAD_AD path run() replaces
     * it before use.
     */
    public UploadAdRequest(AdEditorActivity activity, AdItem adItem, int type, int ad_id) {
        this.mCreateAdActivity = activity;
        this.mAdItem = adItem;
        appState = ApplicationState.getInstance();
        this.mType = type;
        this.mAdId = ad_id;
    }
    
    /**
     * Just upload an ad
     */
    public UploadAdRequest(AdEditorActivity activity, AdItem adItem) {
        // Placing a new ad has no id yet, so -1 is passed and run() fills it in from the server
        // reply.
        this(activity, adItem, TYPE_UPLOAD_AD, -1);
    }

        
    @Override
    public void run() {
    	System.out.println("UploadAdRequest.run() TYPE= " + mType);
        if (mType == TYPE_UPLOAD_AD) {
        	// -1 is the only value treated as failure; doPlacingAdRequest returns it on any
        	// exception or when the reply has no entity.
        	mAdId = doPlacingAdRequest();
        	System.out.println("UploadAdRequest.run() ad_id= " + mAdId);
        	if (mAdId != -1) {
        		// Starting at CODE_DONE means an ad with all three picture slots empty still
        		// counts as fully successful.
        		int status = XmlWrapper.CODE_DONE;
        		boolean imageFailed = false;
        		for (int i=0; i<3; ++i) {
        			//send up to 3 images
                    byte[] img_data = appState.getPicData(i);
                    System.out.println("UploadAdRequest.run() img_data= " +img_data);
                    // A null slot means no picture was taken for it and is skipped without
                    // changing status.
                    if (img_data != null) {
                    	System.out.println("UploadAdRequest.run() WRITE IMAGE REQ START status= " + status);
                    	status = doPlacingImageRequest2(img_data, mAdId, appState.mUserEmail, appState.mUserPasswordMD5);
                    	System.out.println("UploadAdRequest.run() WRITE IMAGE REQ END staus= " + status);
                    	// status keeps only the last picture's code, so this flag is needed: if
                    	// picture 0 fails and picture 2 succeeds, status ends as CODE_DONE but
                    	// imageFailed is true and failure is reported.
                    	imageFailed |= status != XmlWrapper.CODE_DONE;
                    }
        		}
        		if (status == XmlWrapper.CODE_DONE && !imageFailed) {
        			//All OK
        			appState.mCreateAdItem.setAdId(mAdId);
        			mCreateAdActivity.uploadAdRequestDone(TYPE_UPLOAD_AD);
        		} else {
        			//Report that image loading failed
        			mCreateAdActivity.uploadAdRequestFailed(ApplicationState.ERROR_PLACE_IMAGE, mAdId);
        		}
        	} else {
        		//Report that ad placement failed
        		mCreateAdActivity.uploadAdRequestFailed(ApplicationState.ERROR_PLACE_AD, -1);
        	}
        } else if (mType == TYPE_UPLOAD_IMAGE) {
        	// Unlike the ad path, status starts at -1, so an image-only upload with all three
        	// slots empty reports ERROR_PLACE_IMAGE.
        	int status = -1;
        	boolean imageFailed = false;
        	for (int i=0; i<3; ++i) {
        		//send up to 3 images
                byte[] img_data = appState.getPicData(i);
                if (img_data != null) {
                	System.out.println("UploadAdRequest.run() WRITE IMAGE REQ START status= " + status);
                	status = doPlacingImageRequest2(img_data, mAdId, appState.mUserEmail, appState.mUserPasswordMD5);
                	System.out.println("UploadAdRequest.run() WRITE IMAGE REQ END staus= " + status);
                	imageFailed |= status != XmlWrapper.CODE_DONE;
                }
    		}
    		if (status == XmlWrapper.CODE_DONE && !imageFailed) {
    			//Place image request done
    			mCreateAdActivity.uploadAdRequestDone(TYPE_UPLOAD_IMAGE);
    		} else {
    			//Report that image loading failed
    			mCreateAdActivity.uploadAdRequestFailed(ApplicationState.ERROR_PLACE_IMAGE, mAdId);
    		}
        }
    }
    
    
    /**
     * Builds a URL-encoded form from mAdItem and appState, posts it with a fresh client, and
     * returns the value parseAdPlaceResult gives for the reply body as the new ad id. Any
     * exception is printed and -1 is returned; the finally block always closes the reply stream
     * and shuts down the client.
     */
    private int doPlacingAdRequest() {
        InputStream is = null;

        // The event is tagged before any network work, so it is recorded even when the post later
        // fails.
        ApplicationState.getInstance().mIBuyweSellActivity.getLocalyticsSession().tagEvent("CreateAd.Done");

        HttpClient httpclient = null;
        try {
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL);
            
            ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("category","" + mAdItem.mCat_id));
            nameValuePairs.add(new BasicNameValuePair("title",mAdItem.mTitle));
            nameValuePairs.add(new BasicNameValuePair("text",mAdItem.mInfo));
            nameValuePairs.add(new BasicNameValuePair("location","" + mAdItem.mLoc_id));
            nameValuePairs.add(new BasicNameValuePair("price",mAdItem.mPrice));
            // The quantity is always sent as 1; AdItem supplies no quantity.
            nameValuePairs.add(new BasicNameValuePair("qty", "1"));
            nameValuePairs.add(new BasicNameValuePair("currency","" + mAdItem.mCurencyId));
            nameValuePairs.add(new BasicNameValuePair("cond","" + mAdItem.mCondId));
            nameValuePairs.add(new BasicNameValuePair("user",appState.mUserID));
            // Coordinates are sent only when a position is known; otherwise both fields are left
            // out of the form.
            if (appState.getCurrentPosition() != null) {
            	nameValuePairs.add(new BasicNameValuePair("latitude", "" + appState.getCurrentPosition().getLatitude()));
            	nameValuePairs.add(new BasicNameValuePair("longitude", "" + appState.getCurrentPosition().getLongitude()));
            }
            if (mAdItem.mPriceNegotiable) {
            	nameValuePairs.add(new BasicNameValuePair("price_negotiable","1"));
            }
        	nameValuePairs.add(new BasicNameValuePair("client_id","ibws"));
        	// The market code is sent under the key "l" only when a market is selected.
        	if (appState.getSelectedMarket() != null) {
        		nameValuePairs.add(new BasicNameValuePair("l",appState.getSelectedMarket().getCode()));
        	}
            Log.w("UploadAdRequest.doPlacingAdRequest()", ""+nameValuePairs);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                is = entity.getContent();
                int res = XmlWrapper.parsePlaceAdResult(is);
                System.out.println("UploadAdRequest.doPlacingAdRequest() ad_id= " + res);
                // Returning here still runs the finally block, so the stream and client are
                // released on success too.
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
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
        // Reached when an exception was caught or the reply had no entity.
        return -1;
    }
    
    /**
     * Sends one picture as a multipart form with the parts ad, email, pass and image; the image
     * part is typed image/jpeg and named ibws_image. It returns the reply code parsed from the
     * response, or -1 when one of the four caught exceptions occurs. Any other exception
     * propagates out of run(). A new client is created and shut down on every call, so each
     * picture uses its own connection.
     */
    private int doPlacingImageRequest2(byte[] img_data, int ad_id, String userEmail, String userPw) {
    	int status = -1;
    	
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(URL_IMAGE);
        
        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            StringBody adId = new StringBody(String.valueOf(ad_id));
            mpEntity.addPart(new FormBodyPart("ad", adId));
            StringBody emailId = new StringBody(userEmail);
            mpEntity.addPart(new FormBodyPart("email", emailId));
            StringBody passId = new StringBody(userPw);
            mpEntity.addPart(new FormBodyPart("pass", passId));

            ByteArrayBody bb = new ByteArrayBody(img_data, "image/jpeg", "ibws_image");
            mpEntity.addPart("image", bb);
            
            httppost.setEntity(mpEntity);
            
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            // run() compares this code with XmlWrapper.CODE_DONE to decide whether this picture
            // succeeded.
            status = XmlWrapper.parsePlaceImageReplyCode(resEntity.getContent());
            Log.i("UploadAdRequest.doPlacingImageRequest2()", "Status upload image: " + status);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether or not the request succeeded, releasing the connection before the
                // next picture's call.
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    	return status;
    }
    
    /**
     * Builds the multipart body by hand in a ByteArrayOutputStream, so the whole request, picture
     * included, is in memory before the connection's output stream is opened. Unlike
     * doPlacingImageRequest2, it takes the email and password from appState rather than from
     * parameters. It returns the parsed reply code, or -1 on any exception.
     */
    @SuppressWarnings("unused")
	@Deprecated
    private int doPlacingImageRequest(byte[] img_data, int ad_id) {
        int r = -1;
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection connection = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            URL url = new URL(URL_IMAGE);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary named here must equal the one written by startBoundry and endBoundry,
            // or the server cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

            // write image
            bos.write(startBoundry.getBytes());
            bos.write("Content-Disposition: form-data; ".getBytes());
            bos.write("name=\"image\";filename=\"ibws_image\";".getBytes());
            bos.write(RNRN.getBytes());
            bos.write(img_data);
            bos.write(endBoundry.getBytes());

            // write ad
            bos.write(startBoundry.getBytes());
            bos.write("Content-Disposition: form-data; ".getBytes());
            bos.write("name=\"ad\"".getBytes());
            bos.write(RNRN.getBytes());
            bos.write(Integer.toString(ad_id).getBytes());
            bos.write(RNRN.getBytes());
            
            // write email
            bos.write("name=\"email\"".getBytes());
            bos.write(RNRN.getBytes());
            bos.write(appState.mUserEmail.getBytes());
            bos.write(RNRN.getBytes());
            
            // write password
            bos.write("name=\"pass\"".getBytes());
            bos.write(RNRN.getBytes());
            bos.write(appState.mUserPasswordMD5.getBytes());
            bos.write(endBoundry.getBytes());

            // The buffered body is written in a single call; reading the input stream afterwards
            // completes the request and yields the reply.
            os = connection.getOutputStream();
            os.write(bos.toByteArray());
            os.flush();
            is = connection.getInputStream();
            r = XmlWrapper.parsePlaceImageReplyCode(is);
            System.out.println("UploadAdRequest.writeImageRequest() STATUS= " + r);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each resource is closed in its own try, so a failure closing one does not skip the
            // others.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return r;
    }
}
