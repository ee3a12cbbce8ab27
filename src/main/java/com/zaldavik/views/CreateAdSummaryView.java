/*
 * Shows a read-only summary of the ad being created and wires its actions. init fills the summary
 * from the shared ApplicationState: the ad fields come from mCreateAdItem, the user fields from
 * the user name, email and phone, and the images from the thumbnail slots. Upload copies the two
 * share checkboxes into mCreateAdItem and then queues either an edit or an upload request. Edit
 * steps the flipper back and drops this page. A tappable label switches the phone number's colour
 * between shown and hidden.
 */
package com.zaldavik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavik.AdEditorActivity;
import com.zaldavik.R;
import com.zaldavik.data.AdItem;
import com.zaldavik.network.EditAdRequest;
import com.zaldavik.network.UploadAdRequest;
import com.zaldavik.utils.ApplicationState;

public class CreateAdSummaryView extends LinearLayout {

	/** Application state */
	private ApplicationState mAppState = ApplicationState.getInstance();
	/** Is the user's phone number currently shown? */
	private boolean mShowPhoneNumber = true;
	
	/**
	 * Used when the view is inflated from XML; nothing is wired here, so init must be called after
	 * inflation before any button works.
	 */
	public CreateAdSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * All lookups go through findViewById on this layout, so its children must already exist when
	 * this runs.
	 */
	public void init(final BetterViewFlipper viewFlipper, final AdEditorActivity activity){
		
		Button btnUpload = (Button) findViewById(R.id.btn_ad_sum_upload);
		btnUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				//show the progress dialog
				activity.showDialog(ApplicationState.DIALOG_UPLOAD_AD);
				
				//get the FB and TW buttons states
				CheckBox cbFb = (CheckBox)CreateAdSummaryView.this.findViewById(R.id.FCb);
				// The checkbox states are written into the shared item before either request is
				// built, so the queued request sees the user's latest choice.
				mAppState.mCreateAdItem.setShareFb(cbFb.isChecked());
				
				CheckBox cbTw = (CheckBox)CreateAdSummaryView.this.findViewById(R.id.TCb);
				mAppState.mCreateAdItem.setShareTw(cbTw.isChecked());
				
				// An id of -1 marks an ad that has not been stored yet and gets uploaded; any
				// other id, for example 42, sends an edit of that existing ad instead.
				if(mAppState.mCreateAdItem.getAdId() != -1){
					EditAdRequest request = new EditAdRequest(activity, mAppState.mCreateAdItem);
					mAppState.pendingWorkTask(request); //run the request in the background
				} else {
					UploadAdRequest request = new UploadAdRequest(activity, mAppState.mCreateAdItem);
					mAppState.pendingWorkTask(request); //run the request in the background
				}
			}
		});
		
		Button btnEdit = (Button) findViewById(R.id.btn_ad_sum_edit);
		btnEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This page is assumed to be the flipper's last child: showPrevious goes back
				// first, then the last child is removed, so the next summary is built fresh.
				viewFlipper.showPrevious();
				viewFlipper.removeViewAt( viewFlipper.getChildCount()-1 );
			}
		});
		
		//display the AD data
		AdItem item = mAppState.mCreateAdItem;
		
		TextView ad_title = (TextView)findViewById(R.id.ad_sum_title);
		ad_title.setText(item.mTitle);
		
		TextView ad_price = (TextView)findViewById(R.id.ad_sum_price);
		// Price and currency symbol are joined with no separator, so a price of 20 with symbol €
		// reads "20€".
		ad_price.setText(item.mPrice + item.getCurrencySymbol());
		
		TextView ad_place = (TextView)findViewById(R.id.ad_sum_place);
		ad_place.setText(item.mPlace);
		
		TextView ad_postcode = (TextView)findViewById(R.id.ad_sum_postcode);
		ad_postcode.setText(item.mPostcode);
		
		TextView ad_freetext = (TextView)findViewById(R.id.ad_sum_free_text);
		ad_freetext.setText(item.mInfo);
		
		//display the user data
		ApplicationState appState = ApplicationState.getInstance();
		
		TextView username = (TextView)findViewById(R.id.ad_sum_name);
		username.setText(appState.mUserName);
		
		TextView useremail = (TextView)findViewById(R.id.ad_sum_email);
		useremail.setText(appState.mUserEmail);
		
		final TextView userphone = (TextView)findViewById(R.id.ad_sum_phone);
		userphone.setText(appState.mUserPhone);
		
		int [] imgIds = {R.id.img_ad_preview_big0, R.id.img_ad_preview_big1, R.id.img_ad_preview_big2};
		// Only the three preview slots exist; a slot whose thumbnail is null keeps whatever image
		// the layout already gives it.
		for(int i=0; i<3; ++i){
			if(appState.getThumbAdImage(i) != null){
				ImageView thumb = (ImageView)findViewById(imgIds[i]);
				thumb.setImageBitmap(appState.getThumbAdImage(i));
			}
		}
		
		// The first thumbnail is also shown in the single small preview, so that preview stays as
		// laid out when slot 0 is empty.
		if(appState.getThumbAdImage(0) != null){
			ImageView thumb = (ImageView)findViewById(R.id.img_ad_preview);
			thumb.setImageBitmap(appState.getThumbAdImage(0));
		}
		
		// Reset on every init so that the first tap always hides the number, whatever state a
		// previous summary was left in.
		mShowPhoneNumber = true;
		final TextView btnShowHidePhone = (TextView)findViewById(R.id.ad_sum_hide_show_phone);
		btnShowHidePhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The number is never removed, only recoloured light grey or dark blue, and the
				// label switches to offer the opposite action.
				if(mShowPhoneNumber){
					mShowPhoneNumber = false;
					btnShowHidePhone.setText(R.string.txt_show_phone);
					userphone.setTextColor(getResources().getColor(R.color.color_gray_light));
				} else {
					mShowPhoneNumber = true;
					btnShowHidePhone.setText(R.string.txt_hide_phone);
					userphone.setTextColor(getResources().getColor(R.color.color_blue_dark));
				}
			}
		});
		
	}
	
}
