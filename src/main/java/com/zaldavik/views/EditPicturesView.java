/*
 * Edits the pictures of an existing ad, taken from getAdToEdit, in two grids. GalleryAdapter
 * fetches the ad's stored images in the background and lets the user view or delete them.
 * NewPicturesAdapter holds pictures the user has just picked. The picker is started with
 * startActivityForResult, the activity decodes the result, and it reports the bitmap back through
 * the ImageDecodeListener registered here. Upload queues an UploadAdRequest for the ad's id. The
 * back key empties the three shared picture slots in ApplicationState.
 */
package com.zaldavik.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldavik.AdEditorActivity;
import com.zaldavik.AdManagerActivity;
import com.zaldavik.R;
import com.zaldavik.data.AdImageObject;
import com.zaldavik.data.AdItem;
import com.zaldavik.listener.RequestImageListener;
import com.zaldavik.network.ImageDecodeListener;
import com.zaldavik.network.ImageRemovedListener;
import com.zaldavik.network.RemoveImageRequest;
import com.zaldavik.network.RequestAdImageListRequest;
import com.zaldavik.network.UploadAdRequest;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.UIUtils;

import java.util.ArrayList;

public class EditPicturesView extends LinearLayout {

	/** Application state */
	private ApplicationState mAppState = ApplicationState.getInstance();
	/** Parent activity */
	private AdEditorActivity mParent;
	/** Context */
	private Context mContext;
	private BetterViewFlipper mViewFlipper;
	
	public EditPicturesView(Context context, BetterViewFlipper parentView){
		super(context);
		mContext = context;
		// The context is cast to AdEditorActivity here and to AdManagerActivity when the decode
		// listener is registered, so a context that is not both throws ClassCastException.
		mParent = (AdEditorActivity) mContext;
		mViewFlipper = parentView;
		
		addView(View.inflate(context, R.layout.edit_pictures, null));
		GridView gallery = (GridView) findViewById(R.id.GridViewAdPictures);
		// Cleared before the adapter is built, because the adapter's constructor immediately
		// queues the image-list request for this same item.
		mAppState.getAdToEdit().clearAdImageObjectList();
		gallery.setAdapter(new GalleryAdapter(context, gallery, mAppState.getAdToEdit(), parentView));
		
		GridView newPictures = (GridView) findViewById(R.id.GridViewNewPictures);
		NewPicturesAdapter newPicturesAdapter = new NewPicturesAdapter(context, newPictures, mAppState.getAdToEdit(), parentView);
		newPictures.setAdapter(newPicturesAdapter);
		((AdManagerActivity)mParent).setImageDecodeListener(newPicturesAdapter);
		
		Button btnAddPicture = (Button) findViewById(R.id.btnAddPicture);
		btnAddPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
	            Intent intent = new Intent();
	            intent.setType("image/*");
	            intent.setAction(Intent.ACTION_GET_CONTENT);
	            // The activity's result handler must match this request code for the picked image
	            // to be decoded and reach NewPicturesAdapter.
	            mParent.startActivityForResult(intent, 80000);
			}
		});
		
		Button btnUpload = (Button) findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mParent.showDialog(ApplicationState.DIALOG_UPLOAD_IMAGES);
				
				// No AdItem is passed; the edited ad's id is what ties the upload to the existing
				// ad, and the dialog shown above belongs to image upload.
				UploadAdRequest run = new UploadAdRequest(mParent, null, 1, mAppState.getAdToEdit().getAdId() );
				mAppState.pendingWorkTask(run); //run the request in the background
			}
		});
		
		setOnKeyListener(new OnKeyListener() {
			// onKey fires for both the down and the up event of the back key, so the slots are
			// cleared twice; the end state is the same.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// clear the selected pictures when going back
				if(keyCode == KeyEvent.KEYCODE_BACK){
					// Slots 0 to 2 lose their picture data, full image and thumbnail, so later
					// screens start without the discarded picks.
					for(int i = 0; i < 3; ++i){
						mAppState.setPicData(null, i);
						mAppState.setAdImage(null, i);
						mAppState.setThumbImage(null, i);							
					}
				}
				
				// Returning false lets the back key continue to its normal handling after the
				// slots are cleared.
				return false;
			}
		});
	}

	
	/**
	 * Holds the bitmaps of the ad's stored images. A grid position indexes both mBitmapArray and
	 * the item's AdImageObject list, so the two lists must stay in step.
	 */
	static class GalleryAdapter extends BaseAdapter implements RequestImageListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ImageRemovedListener {
		private Context mContext;
		ArrayList<Bitmap> mBitmapArray = new ArrayList<Bitmap>();
		ApplicationState mAppState = ApplicationState.getInstance();
		AdItem mAdItem;
		private BetterViewFlipper mViewFlipper;
		

		public GalleryAdapter(Context context, GridView grid, AdItem adItem, BetterViewFlipper parentView) {
			mContext = context;
			mAdItem = adItem;
			mViewFlipper = parentView;
			// Building the adapter starts the fetch; bitmaps then arrive one at a time through
			// imageRequestDone, and the grid starts empty.
			RequestAdImageListRequest adImageListReq = 
				new RequestAdImageListRequest( this, adItem);
			mAppState.pendingWorkTask(adImageListReq); //run the request in the background
			grid.setOnItemClickListener(this);
			grid.setOnItemLongClickListener(this);
		}

		public int getCount() {
			return mBitmapArray.size();
		}

		/**
		 * Always null; the grid only ever asks getView for a position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imView;
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				imView = (ImageView) View.inflate(mContext,
						R.layout.galery_image_item, null);
			} else {
				imView = (ImageView) convertView;
			}
			// A rounded-corner copy is made from the stored bitmap on every call, including when a
			// recycled view is reused.
			imView.setImageBitmap(UIUtils.getRoundedCornerBitmap(mBitmapArray
					.get(position)));
			return imView;
		}

		public void imageRequestDone(AdItem adItem, Bitmap bitmap) {
			// Grid positions follow the order in which bitmaps arrive.
			mBitmapArray.add(bitmap);
			int sz = mBitmapArray.size();
			notifyDataSetChanged();
			
		}
		
		/**
		 * A failed image leaves the grid as it is, with no retry.
		 */
		public void imageRequestFailed(int statusCode){
			// do nothing
		}

		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			/** Open the Image Viewer View */
			ArrayList<AdImageObject> list = mAdItem.getAdImagesObjects();
			AdImageObject item = list.get(position);
			// A missing object or an empty image name means there is nothing to open, so the click
			// is ignored.
			if(item == null || item.mAdImage == null || item.mAdImage.equals("")){
				// no image
			}else{
				// The viewer gets the whole image list; getView(position) builds the page for the
				// tapped image, which is pushed onto the flipper and shown.
				ShowAdImageView v2 = new ShowAdImageView(mContext,
						mAdItem.getAdImagesObjects());
				mViewFlipper.addChild(v2.getView(position));
				mViewFlipper.showNext();
			}
		}

		public boolean onItemLongClick(AdapterView<?> l, View v, final int position,
				long id) {
			// pop-up dialog to confirm image deletion
			final ArrayList<AdImageObject> list = mAdItem.getAdImagesObjects();
			final AdImageObject item = list.get(position);
			// Same empty-image rule as a plain click: no dialog is shown for an entry without an
			// image name.
			if(item == null || item.mAdImage == null || item.mAdImage.equals("")){
				// no image
			}else{
								
				// create new AlertDialog
				new AlertDialog.Builder(mContext)
				    .setTitle(R.string.title_remove)
				    .setMessage(R.string.txt_remove_image)
				    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            //remove the image locally and on the server
				        	mBitmapArray.remove(position);							
							list.remove(position);
							notifyDataSetChanged();
							// The request gets the user's email and password hash from
							// ApplicationState, the ad id, the image's mID, and this adapter as
							// the listener for completion.
							RemoveImageRequest r = new RemoveImageRequest( 
								mAppState.mUserEmail, mAppState.mUserPasswordMD5, 
								mAdItem.getAdId(), item.mID, GalleryAdapter.this);
							mAppState.pendingWorkTask(r); //run the request in the background
				        }
				    })
				    .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            //do nothing
				        }
				    })
				    .create().show();
				
			}
			// Returning true consumes the long press, so no click follows it.
			return true;
		}

		public void imageDeleted() {
			// Local data was already removed on confirmation, so completion only refreshes the
			// grid.
			notifyDataSetChanged();			
		}
	}
	
	/**
	 * Holds up to three bitmaps of newly picked pictures, filled through notifyImageDecoded.
	 */
	static class NewPicturesAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ImageDecodeListener{
		
		private Context mContext;
		private AdItem mAdItem;
		private BetterViewFlipper mViewFlipper;
		ArrayList<Bitmap> mBitmapArray = new ArrayList<Bitmap>();
		int mPictureIdx = 0;
		private ApplicationState mAppState;
		
		public NewPicturesAdapter(Context context, GridView grid,
				AdItem adItem, BetterViewFlipper parentView) {
			mContext = context;
			mAdItem = adItem;
			mViewFlipper = parentView;
			mAppState = ApplicationState.getInstance();
			grid.setOnItemClickListener(this);
			grid.setOnItemLongClickListener(this);
		}
		
		public int getCount() {
			return mBitmapArray.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imView;
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				imView = (ImageView) View.inflate(mContext,
						R.layout.galery_image_item, null);
			} else {
				imView = (ImageView) convertView;
			}
			imView.setImageBitmap(UIUtils.getRoundedCornerBitmap(mBitmapArray
					.get(position)));
			return imView;
		}

		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		}

		public boolean onItemLongClick(AdapterView<?> l, View v,
				final int position, long id) {
			// pop-up dialog to confirm removal of a new picture
			if( 0 < mBitmapArray.size() ) {

				// create new AlertDialog
				new AlertDialog.Builder(mContext)
				    .setTitle(R.string.title_remove)
				    .setMessage(R.string.txt_remove_image)
				    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            //remove the selected picture
				        	mBitmapArray.remove(position);							
							mPictureIdx = position;
							notifyDataSetChanged();				        	
				        }
				    })
				    .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            //do nothing
				        }
				    })
				    .create().show();
				
			}
			return true; 
		}

		public void notifyImageDecoded(int idx, Bitmap img) {
			// Below three bitmaps, idx is ignored and the bitmap is appended; with three present
			// it replaces the entry at idx. If decodes for idx 2 and then 0 come first, they sit
			// at positions 0 and 1, and once full, a decode for idx 1 overwrites position 1.
			if( mBitmapArray.size() < 3) {
				mBitmapArray.add(img);
			}else{
				mBitmapArray.set(idx, img);
			}
			notifyDataSetChanged();			
		}
		
	}

}
