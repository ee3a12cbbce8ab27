/*
 * Shows one ad image at a time in a single inflated view that is reused for every position.
 * getView resets that view to its loading state and queues a download for the image at the given
 * position. The callbacks then either reveal the bitmap or turn the loading text into a red
 * failure message. flingEvent moves one position back or forward and reloads through getView.
 */
package com.zaldavik.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavik.R;
import com.zaldavik.data.AdImageObject;
import com.zaldavik.data.AdItem;
import com.zaldavik.listener.RequestImageListener;
import com.zaldavik.network.RequestImageRequest;
import com.zaldavik.utils.ApplicationState;

import java.util.ArrayList;

public class ShowAdImageView implements RequestImageListener {
	
	private View mAdImageView;
	private ArrayList<AdImageObject> mAdImages;
	private int mCurrentArrayPosition;  
	private Context mContext;
	
	public ShowAdImageView(Context context, ArrayList<AdImageObject> adImages) {
		// Setup the xml from file 
		mContext = context;
		mAdImages = adImages;
		mAdImageView = View.inflate(context, R.layout.buy_ad_detail_show_image, null);
	}
	
	public View getView(int position) {
		// Clears the imageView and requests the image at the given position
		String imageUrl = mAdImages.get(position).mAdImage;
		ImageView imgView = (ImageView) mAdImageView.findViewById(R.id.ImageViewShowImage);
		imgView.setImageBitmap(null);
		imgView.setVisibility(View.GONE);
		// The loading text shows again until this image arrives or fails.
		mAdImageView.findViewById(R.id.LoadingImageLayout).setVisibility(View.VISIBLE);
		((TextView) mAdImageView.findViewById(R.id.LoadingImageTextMsg)).setText(R.string.txt_loading_image);
		
		// A null or empty URL leaves the loading text showing and mCurrentArrayPosition unchanged,
		// so flings keep counting from the last image that was requested.
		if (imageUrl != null && !imageUrl.equals("")) {
			mCurrentArrayPosition = position;
			RequestImageRequest req = new RequestImageRequest(null, this, imageUrl);
			ApplicationState.getInstance().pendingWorkTask(req);
		}
		return mAdImageView; 
	}
	
	@Override
	public void imageRequestDone(AdItem item, Bitmap bitmap) {
		// Removes the loading animation
		LinearLayout l = (LinearLayout) mAdImageView.findViewById(R.id.LoadingImageLayout);
		l.setVisibility(View.GONE);
		// Send the loaded image to the imageView
		ImageView imgView = (ImageView) mAdImageView.findViewById(R.id.ImageViewShowImage);
		imgView.setVisibility(View.VISIBLE);
		imgView.setImageBitmap(bitmap);
	}

	@Override
	public void imageRequestFailed(int status) {
		LinearLayout l = (LinearLayout) mAdImageView.findViewById(R.id.LoadingImageLayout);
		// Sets the text in the loading animation 
		TextView msg = (TextView) l.findViewById(R.id.LoadingImageTextMsg);
		String txt_message = mContext.getResources().getString(R.string.txt_loading_image_failed);
		msg.setText(txt_message);
		msg.setTextColor(mContext.getResources().getColor(R.color.color_red));
	}
	
	public void flingEvent(float vx) {
		// A positive velocity steps back, while zero or a negative velocity steps forward, and the
		// ends do not wrap: with three images at position 2, a negative fling does nothing.
		if (vx > 0) {
			if (mCurrentArrayPosition > 0) {
				mCurrentArrayPosition--;
				getView(mCurrentArrayPosition);
			}
		} else {
			if (mCurrentArrayPosition < (mAdImages.size()-1)) {
				mCurrentArrayPosition++;
				getView(mCurrentArrayPosition);
			}
		}
	}
	
}
