/*
 * Builds and switches the ad-manager screens inside a view flipper that works as a stack of pages:
 * the main menu, a favorites list read from a local database, the user's own ads and a watchlist.
 * getView records the mode and returns a cached or newly built screen, and updateView later
 * refreshes the screen for that same mode, so getView must run first. Network work (removing ads,
 * placing or editing watches, buy requests, image fetches) is queued on ApplicationState's work
 * queue, and results come back through the listener objects handed to each request. Detail and
 * form pages are pushed with addChild plus showNext and popped by handleKeyPress or by a
 * successful buy request.
 */
package com.zaldavik.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zaldavik.AdManagerActivity;
import com.zaldavik.R;
import com.zaldavik.data.AdImageObject;
import com.zaldavik.data.AdItem;
import com.zaldavik.data.ConditionItem;
import com.zaldavik.data.WatchListItem;
import com.zaldavik.listener.RequestBuyInterface;
import com.zaldavik.listener.RequestImageListener;
import com.zaldavik.network.EditWatchRequest;
import com.zaldavik.network.PlaceWatchRequest;
import com.zaldavik.network.RemoveAdRequest;
import com.zaldavik.network.RemoveWatchRequest;
import com.zaldavik.network.RequestBuyRequest;
import com.zaldavik.network.RequestImageRequest;
import com.zaldavik.parsers.XmlWrapper;
import com.zaldavik.providers.FavoriteAdsDbManager;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.UIUtils;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.EditPicturesView;
import com.zaldavik.views.MyAdsView;
import com.zaldavik.views.ShowAdImageView;
import com.zaldavik.views.WatchlistView;

import java.util.ArrayList;

/*
 * Controls Ad manager views
 */
public class AdManagerController implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RequestBuyInterface {
	
	/**
	 * The mode picks which screen getView, createView and updateView handle, and getMode reports
	 * the one last passed to getView.
	 */
	public static final int MODE_AD_MANAGER = 0;
	public static final int MODE_FAVORITE_ADS = 1;
	public static final int MODE_MYADS = 2;
	public static final int MODE_WATCHLIST = 3;
	
	/**
	 * mAdManagerActivity and mContext hold the same object: one is typed for activity calls
	 * (dialogs, click routing, starting activities), the other is used as a plain Context for
	 * inflating.
	 */
	private AdManagerActivity mAdManagerActivity;
	private Context mContext;
	private int mMode;
	
	/**
	 * The placeholder shown when there are no favorites. updateView sets it back to null once
	 * favorites exist, so a later empty result pushes a fresh placeholder instead of assuming one
	 * is on screen.
	 */
	private View mNoWatchlistItemsView = null;
	private View mFavoriteAdDetailView = null;
	private View mFavoriteAdsView = null;
	private View mManageAdsMainView = null;
	private MyAdsView mMyAdsView = null;
	/**
	 * updateView treats null here as the sign that no favorites list is on screen and a new one
	 * must be built.
	 */
	private SimpleCursorAdapter mFavoriteAdsListAdapter = null;
	private WatchlistView mWatchlistView = null;
	private BetterViewFlipper mViewFlipper = null;
	private FavoriteAdsDbManager mFavoriteAdsDbManager = null;
	private ApplicationState mAppState = null;
	

	/**
	 * Only stores references. No view exists until getView is called.
	 */
	public AdManagerController(AdManagerActivity context, BetterViewFlipper viewFlipper) {
		mAdManagerActivity = context;
		mContext = context;
		mViewFlipper = viewFlipper;
		mFavoriteAdsDbManager = FavoriteAdsDbManager.get();
		mAppState = ApplicationState.getInstance();
	}
	
	@Override
	public void handleRequstBuyDone(final int status) {
		// Dialogs and flipper changes are wrapped in a Runnable and given to pendingPostAction
		// instead of being run inline. The progress dialog is dismissed in both outcomes. On
		// CODE_DONE it steps back and then removes the last child, which is the request form
		// pushed by the contact button. On failure the form stays open, so the user can send
		// again.
		Runnable r = new Runnable() {
			public void run() {
				mAdManagerActivity.dismissDialog(ApplicationState.DIALOG_REQUEST_BUY);
				if (status == XmlWrapper.CODE_DONE) {
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
					mAdManagerActivity.showDialog(ApplicationState.DIALOG_REQUEST_BUY_DONE);
				}
				else {
					mAdManagerActivity.showDialog(ApplicationState.DIALOG_REQUEST_BUY_DONE_FAILED);
				}
			}
		};
		mAppState.pendingPostAction(r);
	}
	
	/**
	 * Back pops the top page only when more than one page is stacked, and returns true so the
	 * caller consumes the key. With a single page it returns false and the key is left to the
	 * activity.
	 */
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		boolean rc = false;
		if (mViewFlipper.getChildCount() > 1) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				rc = true;
				View v = mViewFlipper.getChildAt(mViewFlipper.getChildCount()-1);
				boolean createcategory = false;
				if (v instanceof EditPicturesView) {
					createcategory = true;
				}			
				
				mViewFlipper.removeViewAt(mViewFlipper.getChildCount()-1);
				mViewFlipper.showPrevious();
			}
		}
		return rc;
	}
	
	/**
	 * mMode must be set before createView, because createView branches on mMode and not on its
	 * argument. Favorites cache only the list view, so while the table is empty mFavoriteAdsView
	 * stays null and every call queries the database again. An unknown mode returns null.
	 */
	public View getView(int mode) {
		mMode = mode;
		View view = null;
		switch (mMode) {
		case MODE_AD_MANAGER:
			if (mManageAdsMainView != null) {
				view = mManageAdsMainView;
			} else {
				view = createView(mode);
			}
			break;
			
		case MODE_FAVORITE_ADS:
			if (mFavoriteAdsView != null) {
				view = mFavoriteAdsView;
			} else {
				view = createView(mode);
			}
			break;
			
		case MODE_MYADS:
			if (mMyAdsView != null) {
				view = mMyAdsView;
			} else {
				view = createView(mode);
			}
			break;
		
		case MODE_WATCHLIST:
			if (mWatchlistView != null) {
				view = mWatchlistView;
			} else {
				view = createView(mode);
			}
			break;
		}
		return view;
	}

	private View createView(int mode) {
		View view = null;
		if (mMode == MODE_AD_MANAGER) {
			mManageAdsMainView = View.inflate(mContext, R.layout.manage_ads, null);
			// All three buttons send their clicks to the activity, which chooses the next mode to
			// open.
			Button btnMyAds = (Button)mManageAdsMainView.findViewById(R.id.BtnMyAds);
			btnMyAds.setOnClickListener(mAdManagerActivity);
			Button btnFavoriteAdsList = (Button)mManageAdsMainView.findViewById(R.id.BtnFavoriteAdsList);
			btnFavoriteAdsList.setOnClickListener(mAdManagerActivity);
			Button btnWatchList = (Button)mManageAdsMainView.findViewById(R.id.BtnWatchlist);
			btnWatchList.setOnClickListener(mAdManagerActivity);
			mManageAdsMainView.setContentDescription("manage ads view");
			view = mManageAdsMainView;
		} else if (mMode == MODE_FAVORITE_ADS) {
			// The cursor stays open when it has rows, because the adapter reads from it. It is
			// closed only in the empty branch.
			Cursor c = mFavoriteAdsDbManager.fetchWatchlistItems();
			if (c.getCount() > 0) {
				mFavoriteAdsView = View.inflate(mContext, R.layout.favorite_ad_list_main_layout, null);
				ListView listView = (ListView)mFavoriteAdsView.findViewById(R.id.ListViewFavorites);
				// Maps the heading to recentCategoryText, the location name to recentLocationText
				// and the price to recentDateText in each row.
				mFavoriteAdsListAdapter = new SimpleCursorAdapter(mContext, R.layout.favorite_ad_list_list_item,
						 c, 
						 new String[] {"col_heading",
						 			   "col_loc_name",
						 			   "col_price"}, 
						new int[] {R.id.recentCategoryText,
								   R.id.recentLocationText,
								   R.id.recentDateText});
				listView.setAdapter(mFavoriteAdsListAdapter);
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);
				view = mFavoriteAdsView;
			} else {
				c.close();
				// The placeholder is inflated once and reused while it is non-null.
				if (mNoWatchlistItemsView == null) {
					mNoWatchlistItemsView = View.inflate(mContext, R.layout.watchlist_layout, null);
				}
				view = mNoWatchlistItemsView;
			}
		} else if (mMode == MODE_MYADS) {
			// Both views receive the flipper so they can push their own pages onto it.
			mMyAdsView = new MyAdsView(mContext, mAdManagerActivity, mViewFlipper);
			mMyAdsView.setContentDescription("my ads view");
			view = mMyAdsView;
		} else if (mMode == MODE_WATCHLIST) {
			mWatchlistView = new WatchlistView(mContext, mAdManagerActivity, mViewFlipper);
			view = mWatchlistView;
		}
		return view;
	}
	
	/**
	 * Refreshes whatever screen getView last produced. For favorites with rows, it builds a list
	 * if none exists and then swaps the new cursor into the adapter. With no rows, it shows the
	 * placeholder unless one is already tracked. My-ads and watchlist refreshes are delegated and
	 * need those views to have been created.
	 */
	public void updateView() {
		if (mMode == MODE_FAVORITE_ADS) {
			Cursor c = mFavoriteAdsDbManager.fetchWatchlistItems();
			if (c.getCount() > 0) {
				// No adapter means no list is shown, for example when the first favorite
				// arrives after the placeholder.
				if (mFavoriteAdsListAdapter == null) {
					ListView listView = new ListView(mContext);
					mFavoriteAdsListAdapter = new SimpleCursorAdapter(mContext, R.layout.favorite_ad_list_list_item,
							 c, 
							 new String[] {"col_heading",
							 			   "col_loc_name",
							 			   "col_price"}, 
							new int[] {R.id.recentCategoryText,
									   R.id.recentLocationText,
									   R.id.recentDateText});
					listView.setAdapter(mFavoriteAdsListAdapter);
					listView.setOnItemClickListener(this);
					listView.setOnItemLongClickListener(this);
					// removeAllViews drops every page, including any detail or form stacked above,
					// so the new list becomes the only page.
					mViewFlipper.removeAllViews();
					mViewFlipper.addView(listView);
					mViewFlipper.showNext();
				}
				mNoWatchlistItemsView = null;
				// changeCursor closes the adapter's previous cursor (standard CursorAdapter
				// behaviour), so each refresh does not leak the old query.
				mFavoriteAdsListAdapter.changeCursor(c);
			} else {
				c.close();
				if (mNoWatchlistItemsView == null) {
					mNoWatchlistItemsView = View.inflate(mContext, R.layout.watchlist_layout, null);
					mViewFlipper.removeAllViews();
					mViewFlipper.addView(mNoWatchlistItemsView);
					mViewFlipper.showNext();
					// the list is gone with the flipper's views, so the next favorite builds a new one
					mFavoriteAdsListAdapter = null;
				}
			}
		} else if (mMode == MODE_MYADS) {
			mMyAdsView.updateView();
		} else if (mMode == MODE_AD_MANAGER) {
			// nothing to update
		} else if (mMode == MODE_WATCHLIST) {
			mWatchlistView.updateView();
		} else {
			// Any mode value other than the four constants only advances the flipper.
			mViewFlipper.showNext();
		}
	}

	public int getMode() {
		return mMode;
	}
	
	/**
	 * Remove Ad from myads
	 */
	public void removeAd(AdItem ad) {
		// The removal is queued for the work thread, and the ad leaves the list right away without
		// waiting for the server reply. Requires mMyAdsView, which exists only after
		// getView(MODE_MYADS).
		mAppState.pendingWorkTask(new RemoveAdRequest(mMyAdsView, mAppState.mUserEmail, mAppState.mUserPasswordMD5, ad));
		mMyAdsView.removeAd(ad);
	}
	
	/*
	 * Remove watch list item from watchlist
	 */
	public void removeWatch(WatchListItem item) {
		// Same pattern as removeAd: the request is queued and the row is dropped at once. Requires
		// getView(MODE_WATCHLIST) to have run.
		mAppState.pendingWorkTask(new RemoveWatchRequest(mWatchlistView, mAppState.mUserEmail, mAppState.mUserPasswordMD5, item));
		mWatchlistView.removeItem(item);
	}
	
	/*
	 * Create or edit watch list item
	 */
	public void editWatch(WatchListItem item) {
		Runnable run;
		// The item sent comes from ApplicationState's watchlist item to edit. An empty item id
		// marks a new watch, which is placed with the user ID, while an existing id is edited
		// using email and password hash. The view is updated at once, before the server answers.
		if (mAppState.getWatchlistItemToEdit().getItemId().equals("")) {
			// create
			run = new PlaceWatchRequest(mWatchlistView, mAppState.mUserID, mAppState.getWatchlistItemToEdit());
		} else {
			// edit
			run = new EditWatchRequest(mWatchlistView, mAppState.mUserEmail, mAppState.mUserPasswordMD5, mAppState.getWatchlistItemToEdit());
		}
		mAppState.pendingWorkTask(run);
		mWatchlistView.updateItem(mAppState.getWatchlistItemToEdit());
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id is stored for DIALOG_DELETE_FAVORITE_AD_ITEM to act on. Returning true consumes the long click, so
		// no normal click follows.
		mAdManagerActivity.setWatchlistItemIdToRemove((int)id);
		mAdManagerActivity.showDialog(ApplicationState.DIALOG_DELETE_FAVORITE_AD_ITEM);
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// One detail view is inflated and reused, so each click must rewrite every field and reset
		// the thumbnail to the no-image background.
		if (mFavoriteAdDetailView == null) {
			mFavoriteAdDetailView = View.inflate(mContext, R.layout.watchlist_ad_detail, null);
		}
		
		final AdItem adItem = new AdItem();
		TextView title = (TextView)mFavoriteAdDetailView.findViewById(R.id.TextViewTitle);
		TextView price = (TextView)mFavoriteAdDetailView.findViewById(R.id.TextViewPrice);
		TextView cond = (TextView)mFavoriteAdDetailView.findViewById(R.id.TextViewCondition);
		TextView location = (TextView)mFavoriteAdDetailView.findViewById(R.id.TextViewLocation);
		TextView freetext = (TextView)mFavoriteAdDetailView.findViewById(R.id.TextViewAdInfo);
		ImageView ad_thumb = (ImageView)mFavoriteAdDetailView.findViewById(R.id.img_buy_preview);
		ad_thumb.setImageBitmap(null);
		ad_thumb.setBackgroundResource(R.drawable.img_no_image);
		final Gallery adImageGallery = (Gallery)mFavoriteAdDetailView.findViewById(R.id.buy_info_gallery);
		// For a cursor adapter the item is the shared cursor already moved to the clicked row, so
		// the getString calls below read that row.
		Cursor c = (Cursor)parent.getItemAtPosition(position);
		int idx = c.getColumnIndex("col_heading");
		adItem.mTitle = c.getString(idx);
		idx = c.getColumnIndex("col_price");
		adItem.mPrice = c.getString(idx);
		idx = c.getColumnIndex("col_cond_id");
		// col_cond_id is optional. A missing column yields -1, and a condition lookup that returns
		// null leaves the condition text empty. A non-numeric value in this column or in col_ad_id
		// makes parseInt throw NumberFormatException.
		if (idx >= 0) {
			adItem.mCondId = Integer.parseInt(c.getString(idx));
		} else {
			adItem.mCondId = -1;
		}
		idx = c.getColumnIndex("col_loc_name");
		String loc_name = c.getString(idx);
		idx = c.getColumnIndex("col_free_text");
		adItem.mInfo = c.getString(idx);
		idx = c.getColumnIndex("col_ad_id");
		adItem.setAdId(Integer.parseInt(c.getString(idx)));
		
		title.setText(adItem.mTitle);
		price.setText(adItem.mPrice);
		ConditionItem conditionItem = mAppState.getConditionById(adItem.mCondId);
		if (conditionItem != null) {
			cond.setText(conditionItem.getName());
		} else {
			cond.setText("");
		}
		price.setTextColor(Color.RED);
		location.setText(loc_name);
		freetext.setText(adItem.mInfo);
		// The tip button reads mSelectedAdItem when it is clicked rather than capturing adItem, so
		// it uses whatever ad was stored last.
		ApplicationState.getInstance().mSelectedAdItem = adItem;
		
		Button btnTipAFriend = (Button)mFavoriteAdDetailView.findViewById(R.id.btnTipAFriendWL);
		btnTipAFriend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    StringBuilder sb = new StringBuilder();
			    sb.append("Tip\nhttp://www.tradeplace.example\n");
			    sb.append(ApplicationState.getInstance().mSelectedAdItem.getHeading()).append("\n");
			    sb.append(ApplicationState.getInstance().mSelectedAdItem.mPrice);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "tradeplace.example tip");
			    mAdManagerActivity.startActivity(Intent.createChooser(sendIntent, "Tip"));
			}
		});
		
		Button btnContact = (Button)mFavoriteAdDetailView.findViewById(R.id.btnRequestBuy);
		// The contact form is prefilled from the logged-in profile, or else from the values last
		// entered while logged out.
		btnContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View reqBuy = View.inflate(mContext, R.layout.buy_ad_request_buy, null);
				final EditText name = (EditText)reqBuy.findViewById(R.id.req_buy_name);
				final EditText email = (EditText)reqBuy.findViewById(R.id.req_buy_email);
				final EditText phone = (EditText)reqBuy.findViewById(R.id.req_buy_phone);
				final EditText message = (EditText)reqBuy.findViewById(R.id.req_buy_message);
				if (mAppState.isLoggedIn()) {
					name.setText(mAppState.mUserName);
					email.setText(mAppState.mUserEmail);
					phone.setText(mAppState.mUserPhone);
				} else {
					name.setText(mAppState.mNotLoggedInUserName);
					email.setText(mAppState.mNotLoggedInUserEmail);
					phone.setText(mAppState.mNotLoggedInUserPhone);
				}
				Button send = (Button)reqBuy.findViewById(R.id.btnReqSend);
				send.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boolean entriesOK = true;
						// All four fields must be non-empty; text made only of spaces still
						// passes. On success the entered values are saved as the logged-out
						// defaults even when the user is logged in, the progress dialog opens and
						// the request is queued. Its result arrives in handleRequstBuyDone.
						if (name.getText().toString().equals("") ||
								email.getText().toString().equals("") ||
								phone.getText().toString().equals("") ||
								message.getText().toString().equals("")) {
							entriesOK = false;
						}
						
						if (entriesOK) {
							mAppState.mNotLoggedInUserName = name.getText().toString();
							mAppState.mNotLoggedInUserEmail = email.getText().toString();
							mAppState.mNotLoggedInUserPhone = phone.getText().toString();
							mAppState.saveNotLoggedInUserInformation();
							mAdManagerActivity.showDialog(ApplicationState.DIALOG_REQUEST_BUY);
							RequestBuyRequest requst = new RequestBuyRequest(
									AdManagerController.this,
									adItem.getAdId(), 
									name.getText().toString(),
									email.getText().toString(),
									phone.getText().toString(),
									message.getText().toString());
							mAppState.pendingWorkTask(requst);
						} else {
							// Every label is turned red whichever field is empty, and the labels
							// are looked up through the activity's view hierarchy.
							TextView label = (TextView)mAdManagerActivity.findViewById(R.id.req_buy_textview_email);
							label.setTextColor(Color.RED);
							label = (TextView)mAdManagerActivity.findViewById(R.id.req_buy_textview_msg);
							label.setTextColor(Color.RED);
							label = (TextView)mAdManagerActivity.findViewById(R.id.req_buy_textview_name);
							label.setTextColor(Color.RED);
							label = (TextView)mAdManagerActivity.findViewById(R.id.req_buy_textview_phone);
							label.setTextColor(Color.RED);
							mAdManagerActivity.showDialog(ApplicationState.DIALOG_NOT_COMPLETE_CONTACT);
						}
					}
				});
				// Pushed as a new page, which handleRequstBuyDone removes after a successful send.
				mViewFlipper.addChild(reqBuy);
				mViewFlipper.showNext();
			}
		});

		// create gallery with all images
		Cursor adImageCursor = mFavoriteAdsDbManager.fetchWatchlistItemImages(adItem.getAdId());
		System.out.println("AdManagerController.onItemClick() adImageCursor.getCount()= " + adImageCursor.getCount());
		if (adImageCursor.getCount() > 0) {
			// The do-while reads the current row before moving on, so it relies on the cursor
			// already being on its first row whenever the count is positive.
			do {
				AdImageObject object = new AdImageObject();
				idx = adImageCursor.getColumnIndex("col_image_name");
				object.mAdImage = adImageCursor.getString(idx);
				idx = adImageCursor.getColumnIndex("col_thumb_name");
				object.mAdThumbImage = adImageCursor.getString(idx);
				adItem.addAdImageObject(object);
			} while (adImageCursor.moveToNext());
		}
		// Constructing the adapter queues one thumbnail request per image, so the gallery fills in
		// as results arrive. The cursor can close afterwards because the image names have already
		// been copied into adItem.
		adImageGallery.setAdapter(new GalleryAdapter(mContext, adImageGallery, adItem, ad_thumb, mViewFlipper));
		adImageCursor.close();
		
		mViewFlipper.addChild(mFavoriteAdDetailView);
		mViewFlipper.showNext();
	}
	
	/*
	 * Adapter for gallery with ad images
	 */
	private static class GalleryAdapter extends BaseAdapter implements RequestImageListener, AdapterView.OnItemClickListener {
		private Context mContext;
		private Gallery mGallery;
		private ImageView mAdThumb;
		/**
		 * Bitmaps in the order their requests completed.
		 */
		private ArrayList<Bitmap> mBitmapArray = new ArrayList<Bitmap>();
		private AdItem mAdItem;
		private BetterViewFlipper mViewFlipper;
		
		public GalleryAdapter(Context context, Gallery gallery, AdItem adItem, ImageView ad_thumb,
				BetterViewFlipper viewFlipper) {
			mContext = context;
			mGallery = gallery;
			mAdThumb = ad_thumb;
			mAdItem = adItem;
			ApplicationState appState = ApplicationState.getInstance();
			mViewFlipper = viewFlipper;
			ArrayList<AdImageObject> adImageList = adItem.getAdImagesObjects();
			// The click listener is attached only when the ad has an image list.
			if (adImageList != null) {
				for (AdImageObject item : adImageList) {
					RequestImageRequest adImageListReq = new RequestImageRequest(adItem, this, item.mAdThumbImage);
					appState.pendingWorkTask(adImageListReq);
				}
				
				// set on click listener for gallery
				gallery.setOnItemClickListener(this);
			}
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

		/**
		 * Reuses convertView when one is given, but rounds the bitmap again on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imView;
			if (convertView == null) {
				imView  = new ImageView(mContext);
				imView.setBackgroundResource(R.drawable.list_selector_background2);
			} else {
				imView = (ImageView)convertView;
			}
			imView.setImageBitmap(UIUtils.getRoundedCornerBitmap(mBitmapArray.get(position)));
			return imView;
		}

		@Override
		public void imageRequestDone(AdItem adItem, Bitmap bitmap) {
			mBitmapArray.add(bitmap);
			if (mBitmapArray.size() == 1) {
				Bitmap b = UIUtils.getRoundedCornerBitmap(bitmap);
				mAdThumb.setImageBitmap(b);
			}
			if (mBitmapArray.size() == 2) {
				mGallery.setSelection(1);
			}
			notifyDataSetChanged();
		}

		@Override
		public void imageRequestFailed(int status) {
		}
		
		// view ad image
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println("AdManagerController.GalleryAdapter.onItemClick() position= " + position);
			ArrayList<AdImageObject> list = mAdItem.getAdImagesObjects();
			// A full-size page opens only when that entry has a non-empty full image name.
			// ShowAdImageView receives the whole list and starts at the clicked position.
			AdImageObject item = list.get(position);
			if (item != null && item.mAdImage != null && !item.mAdImage.equals("")) {
				ShowAdImageView v = new ShowAdImageView(mContext, mAdItem.getAdImagesObjects());
				mViewFlipper.addChild(v.getView(position));
				mViewFlipper.showNext();
			}
		}
	}
}
