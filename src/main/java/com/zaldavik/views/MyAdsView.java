/*
 * Shows the user's own ads as a list, built from a Dictionary whose children each wrap an AdItem.
 * The owner passes the data in through setSearchResult, which installs the adapter and dismisses
 * the search dialog. A tap stores the ad as the one to edit and opens the editor. A long press
 * stores it as the one to remove and shows the delete dialog. removeAd and updateView later change
 * or refresh the same adapter's data in place, and thumbnails load in the background and redraw
 * the list as they arrive.
 */
package com.zaldavik.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavik.AdManagerActivity;
import com.zaldavik.R;
import com.zaldavik.data.AdItem;
import com.zaldavik.listener.RequestImageListener;
import com.zaldavik.network.RequestImageRequest;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.utils.UIUtils;

public class MyAdsView extends LinearLayout implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Context mContext;
	private ListView mListAds;
	private ApplicationState mAppState = ApplicationState.getInstance();
	private Activity mParent;
	private Dictionary mDictionary;
	private BetterViewFlipper mViewFlipper;
	
	/**
	 * The parent must be the activity that owns the dialogs used here, and onItemClick casts it to
	 * AdManagerActivity.
	 */
	public MyAdsView(Context context, Activity parent, BetterViewFlipper viewFlipper) {
		super(context);
		mContext = context;
		View view = View.inflate(context, R.layout.my_ads_list, null);
		this.addView(view);
		
		mListAds = (ListView) this.findViewById(R.id.ListViewMyAds);
		mParent = parent;
		mViewFlipper = viewFlipper;
	}
	
	public void deletedAd() {}
		
	/**
	 * The adapter and click listeners are installed only when the dictionary has at least one
	 * child; with zero children the list keeps whatever adapter it had, but the search dialog is
	 * dismissed in either case.
	 */
	public void setSearchResult(Dictionary dictionary) {
		mDictionary = dictionary;	
		if (mDictionary.getNbrOfChildren() > 0) {
			mListAds.setAdapter(new ListAdapter(mDictionary, mContext));	
			mListAds.setOnItemClickListener(this);
			mListAds.setOnItemLongClickListener(this);
		}
		mParent.dismissDialog(ApplicationState.DIALOG_SEARCH);
	}
	
	/**
	 * Maps the Dictionary's children to rows and also receives image callbacks, so each finished
	 * thumbnail is written back onto its AdItem before the list redraws.
	 */
	private static class ListAdapter extends BaseAdapter implements RequestImageListener {

		private Dictionary mData;
		private Context mContext;
		private ApplicationState mAppState;
		private Bitmap mDefaultIcon;
		
		public ListAdapter(Dictionary data, Context context) {
			mData = data;
			mContext = context;		
			mAppState = ApplicationState.getInstance();
			BitmapDrawable d = (BitmapDrawable) context.getResources().getDrawable(R.drawable.img_no_image);
			mDefaultIcon = d.getBitmap();
		}
		
		@Override
		public int getCount() {
			return mData.getNbrOfChildren();
		}
		
		@Override
		public Object getItem(int position) {
			return mData.getChild(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so an id changes when an earlier row is removed.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			// A row is inflated only when the ListView has none to recycle; recycled rows carry
			// their ViewHolder in the tag, so the five child views are not looked up again.
			if (convertView == null) {				
				convertView = View.inflate(mContext, R.layout.buy_list_item2, null);
				viewHolder = new ViewHolder();				
				viewHolder.titel = (TextView) convertView.findViewById(R.id.resTitle);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.resImage);
				viewHolder.price = (TextView) convertView.findViewById(R.id.resPrice);
				viewHolder.location = (TextView) convertView.findViewById(R.id.resLoc);
				viewHolder.date = (TextView) convertView.findViewById(R.id.resDate);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
				
			convertView.setMinimumHeight(70);
			
			Dictionary d = mData.getChild(position);
			AdItem item = (AdItem) d.getDictionaryItem();

			viewHolder.titel.setText(item.mTitle);
			
			viewHolder.price.setText(item.mPrice + item.getCurrencySymbol());

			viewHolder.date.setText(item.mDate);
			
			// The place name is resolved from the location id once and cached on the item, so
			// later binds of the same row skip the lookup.
			if (item.mPlace == null) {
				item.mPlace = ApplicationState.getLocationNameFromId(item.mLoc_id);
			}
			
			viewHolder.location.setText(item.mPlace);
			
			if (item.getBitmapIcon() != null) {
				viewHolder.image.setImageBitmap(item.getBitmapIcon());
			} else {
				viewHolder.image.setImageBitmap(mDefaultIcon);
				// The flag is cleared before the request is queued, so rebinding the row while the
				// download is pending does not queue it again; because imageRequestFailed does
				// nothing, a failed thumbnail stays on the default icon and is not requested
				// again.
				if (item.shoudlRequestImage()) {
					item.setShouldRequestImage(false);
					RequestImageRequest req = new RequestImageRequest(
							item, this, item.getThumbImageUrl());
					mAppState.pendingWorkTask(req);
				}
			}
			return convertView;
		}
		
		
		@Override
		public void imageRequestDone(AdItem adItem, Bitmap bitmap) {
			Bitmap bm = UIUtils.getRoundedCornerBitmap(bitmap);			
			adItem.setBitmapIcon(bm);			
			// Rebinding the visible rows picks up the new icon, since getView prefers the item's
			// bitmap over the default.
			notifyDataSetChanged();
		}
	
		@Override
		public void imageRequestFailed(int status) {
		}
	}
	
	private static class ViewHolder {
		TextView titel;
		ImageView image;
		TextView price;
		TextView location;
		TextView date;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		Adapter adapter = parent.getAdapter();
		Dictionary d = (Dictionary) adapter.getItem(position);
		AdItem adItem = (AdItem) d.getDictionaryItem();
		
		mAppState.setAdToEdit(adItem);
		((AdManagerActivity)mParent).showAdEditor();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {		
		Adapter adapter = parent.getAdapter();
		Dictionary d = (Dictionary) adapter.getItem(position);
		AdItem adItem = (AdItem) d.getDictionaryItem();
		
		// The ad is stored in shared state before the dialog opens, so the delete dialog can tell
		// which ad to remove.
		mAppState.setAdToRemove(adItem);
		mParent.showDialog(ApplicationState.DIALOG_DELETE_MYADS_ITEM);
		// Returning true consumes the long press, so the plain click handler does not also fire.
		return true;
	}
	
	public void updateView() {
		if (mDictionary.getNbrOfChildren() > 0) {
			Log.d("MyAdsView.updateView()", "list ad: " + mListAds.getAdapter());
			((ListAdapter)mListAds.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Matches on ad id rather than object identity and removes only the first match, and the break
	 * stops the loop before shifted indices are read. For children with ids 5, 8 and 9 and an item
	 * with id 8, index 1 is removed and the list then holds 5 and 9.
	 */
	public void removeAd(AdItem item) {
		Dictionary data = ((ListAdapter)mListAds.getAdapter()).mData;
		for (int i = 0; i < data.getNbrOfChildren(); i++) {
			AdItem adItem = (AdItem) data.getChild(i).getDictionaryItem();
			if (adItem.getAdId() == item.getAdId()) {
				data.removeChild(i);
				break;
			}
		}
		((ListAdapter)mListAds.getAdapter()).notifyDataSetChanged();
	}
}
