/*
 * A form view collects an ad's category, title, price, condition, description, pictures, place and
 * postcode. It prefills the fields when ApplicationState holds an ad to edit. init must run first:
 * it finds the child views, fills them and wires each row's click handler. Those handlers open
 * activity dialogs, whose results come back through handleDialogResult, handlePriceDialogResult,
 * setConditionItem and setLocationItem, or they push views onto the shared BetterViewFlipper,
 * which handleKeyPress pops again. The continue button checks the form, copies it into the shared
 * mCreateAdItem and pushes either a summary view or a login form.
 */
package com.zaldavik.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavik.AdEditorActivity;
import com.zaldavik.R;
import com.zaldavik.data.AdItem;
import com.zaldavik.data.CategoryItem;
import com.zaldavik.data.ConditionItem;
import com.zaldavik.data.CurrencyItem;
import com.zaldavik.listener.IbwsKeyListener;
import com.zaldavik.listener.IbwsLocationListener;
import com.zaldavik.network.ImageDecodeListener;
import com.zaldavik.preferences.SharedPreferencesWrapper;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.UIUtils;
import com.zaldavik.viewcontroller.SelectCategoryController;

import java.util.HashMap;

public class CreateAdMainTab extends LinearLayout implements
		IbwsLocationListener, LocationListener, ImageDecodeListener {

	/**
	 * Non-null only when editing: it decides prefilling, the picture button's behaviour, the
	 * analytics event and whether the ad id is carried over.
	 */
	private AdItem						mAdToEdit;
	private AdEditorActivity			mParentActivity;
	private BetterViewFlipper			mViewFlipper;
	/**
	 * Bound to the looper of the thread that builds this view, so setLocationInfo can hand view
	 * updates back to that thread.
	 */
	private Handler						mHandler					= new Handler();

	private TextView					mCategoryTextView;
	/**
	 * The field the next plain text dialog result is written into; each text button sets it before
	 * showing its dialog, and the price button uses it as the check in handlePriceDialogResult.
	 */
	private TextView					mCurrentTextView;
	private TextView					mCategoryTitle;
	private TextView					mHeadingTitle;
	private TextView					mPriceTitle;
	private TextView					mFreeTextTitle;
	private TextView					mPlaceTitle;
	private TextView					mTitle;
	private TextView					mPrice;
	private TextView					mFreeText;
	private TextView					mPostCode;
	private TextView					mPlace;
	private TextView					mConditionTitle;
	private TextView					mCondition;
	private TextView					mAdType;

	private boolean						mPriceNegotiable;
	/**
	 * The price as entered, without the currency symbol that mPrice displays, so it can be fed
	 * back to the price dialog and into the ad unchanged.
	 */
	private String						mPriceValue;

	private GalleryAdapter				mGalleryAdapter;

	private CategoryItem				mCategoryItem				= null;
	private SelectCategoryController	mSelectCategoryController;
	/**
	 * Gets the first chance at key presses in handleKeyPress; set to the category controller while
	 * that screen is shown.
	 */
	private IbwsKeyListener				mKeyListener;
	private CurrencyItem				mSelCurrency;
	private ConditionItem				mSelCondition;

	private ApplicationState			mAppState					= ApplicationState.getInstance();

	public CreateAdMainTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final AdEditorActivity createAdActivity,
			final BetterViewFlipper viewFlipper) {
		mAdToEdit = mAppState.getAdToEdit();
		Log.w("CreateAdMainTab.init()", "CALLED");
		mParentActivity = createAdActivity;

		// Clears all three picture, image and thumbnail slots so pictures left from an earlier
		// form do not show in the gallery or go into this ad.
		for (int i = 0; i < 3; i++) {
			mAppState.setPicData(null, i);
			mAppState.setAdImage(null, i);
			mAppState.setThumbImage(null, i);
		}

		if (mAdToEdit != null) {
			((TextView) findViewById(R.id.txtSearchTabTitle))
					.setText(R.string.title_my_ads);
		}

		mCategoryTitle = (TextView) findViewById(R.id.create_ad_cat_title);
		mCategoryTextView = (TextView) findViewById(R.id.create_ad_cat_text);
		mHeadingTitle = (TextView) findViewById(R.id.create_ad_title_title);
		mTitle = (TextView) findViewById(R.id.create_ad_title_text);
		mPriceTitle = (TextView) findViewById(R.id.create_ad_price_title);
		mPrice = (TextView) findViewById(R.id.create_ad_price_text);
		mFreeTextTitle = (TextView) findViewById(R.id.create_ad_freetext_title);
		mFreeText = (TextView) findViewById(R.id.create_ad_free_text);
		mPlaceTitle = (TextView) findViewById(R.id.create_ad_place_title);
		mPlace = (TextView) findViewById(R.id.create_ad_place_text);
		mConditionTitle = (TextView) findViewById(R.id.create_ad_condition_title);
		mCondition = (TextView) findViewById(R.id.create_ad_condition_text);
		mPostCode = (TextView) findViewById(R.id.create_ad_postcode_text);

		// The category is looked up by the edited ad's id so isFormComplete sees it as chosen; a
		// new ad starts with none.
		if (mAdToEdit != null) {
			setCategoryItem(ApplicationState
					.findCategoryById(mAdToEdit.mCat_id));
		} else {
			mCategoryItem = null;
		}

		mViewFlipper = viewFlipper;
		// set category
		LinearLayout btnCategory = (LinearLayout) findViewById(R.id.create_ad_cat_button);
		btnCategory.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The controller is created on first tap and reused, and it is made the key
				// listener so back presses reach it before the flipper is popped.
				if (mSelectCategoryController == null) mSelectCategoryController = new SelectCategoryController(
						getContext(), CreateAdMainTab.this,
						ApplicationState.getCategoryDictionary(), mViewFlipper);
				setKeyListener(mSelectCategoryController);
				mViewFlipper.addView(mSelectCategoryController
						.getView(ApplicationState.getCategoryDictionary()));
				mViewFlipper.showNext();
			}
		});

		// title
		if (mAdToEdit != null) mTitle.setText(mAdToEdit.mTitle);
		LinearLayout btnTitle = (LinearLayout) findViewById(R.id.create_ad_title_button);
		btnTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentTextView = mTitle;
				mCurrentTextView.setText(mTitle.getText());
				createAdActivity.setDialogTitle(getResources().getString(
						R.string.txt_title)
						+ "!", mTitle.getText().toString());
				createAdActivity.showDialog(ApplicationState.DIALOG_EDIT_TEXT_1);
			}
		});

		// price btnTitle
		if (mAdToEdit != null) {
			// Keeps the ad's currency and raw price apart from the displayed text, which is the
			// price followed by the currency symbol.
			mSelCurrency = mAppState.getCurrencyById(mAdToEdit.mCurencyId);
			mPrice.setText(mAdToEdit.mPrice + mSelCurrency.getSymbol());
			mPriceNegotiable = mAdToEdit.mPriceNegotiable;
			mPriceValue = mAdToEdit.mPrice;
		}
		LinearLayout btnPrice = (LinearLayout) findViewById(R.id.create_ad_price_button);
		btnPrice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentTextView = mPrice;
				mCurrentTextView.setText(mPrice.getText());
				createAdActivity.setDialogTitle(getResources().getString(
						R.string.txt_price)
						+ "!", mPriceValue);
				createAdActivity.showDialog(ApplicationState.DIALOG_EDIT_PRICE);
			}
		});

		// condition btnTitle
		if (mAdToEdit != null) {
			mSelCondition = mAppState.getConditionById(mAdToEdit.mCondId);
			mCondition.setText(mSelCondition.getName());
		}
		LinearLayout btnCondition = (LinearLayout) findViewById(R.id.create_ad_condition_button);
		btnCondition.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				createAdActivity.showDialog(ApplicationState.DIALOG_CONDITION_LIST);
			}
		});

		// free text btnTitle
		if (mAdToEdit != null) {
			mFreeText.setText(mAdToEdit.mInfo);
		}
		LinearLayout btnFreeText = (LinearLayout) findViewById(R.id.create_ad_free_text_button);
		btnFreeText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentTextView = mFreeText;
				mCurrentTextView.setText(mFreeText.getText());
				createAdActivity.setDialogTitle(getResources().getString(
						R.string.txt_free_text)
						+ "!", mFreeText.getText().toString());
				createAdActivity.showDialog(ApplicationState.DIALOG_EDIT_TEXT_2);
			}
		});

		// add picture btnTitle
		final Gallery pictureGallery = (Gallery) findViewById(R.id.create_ad_gallery);
		mGalleryAdapter = new GalleryAdapter(createAdActivity);
		pictureGallery.setAdapter(mGalleryAdapter);
		LinearLayout btnPicture = (LinearLayout) findViewById(R.id.create_ad_picture_button);
		TextView btnPictureText = (TextView) findViewById(R.id.TextViewAddPictureBtnText);
		if (mAdToEdit != null) {
			btnPictureText.setText(R.string.title_manage_images);
		} else {
			btnPictureText.setText(R.string.txt_add_picture);
		}
		btnPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// For a new ad the system content picker is opened for any image type; its result
				// reaches the activity's onActivityResult with this request code. Editing instead
				// pushes a picture management view onto the flipper.
				if (mAdToEdit == null) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					createAdActivity.startActivityForResult(intent,
							80000);
				} else {
					mViewFlipper.addChild(new EditPicturesView(createAdActivity, mViewFlipper));
					mViewFlipper.showNext();
				}
			}
		});
		
		// set place & postcode
		if (mAdToEdit != null) {
			mPlace.setText(ApplicationState.getLocationNameFromId(mAdToEdit.mLoc_id));
		}
		LinearLayout btnPlace = (LinearLayout) findViewById(R.id.create_ad_place_button);
		btnPlace.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				createAdActivity.showDialog(ApplicationState.DIALOG_LOCATION_LIST);
			}
		});
		// Postcode source, first match wins: the edited ad, then the logged-in user's stored
		// postcode, then the postcode kept for users who are not logged in.
		if(mAdToEdit != null){
			mPostCode.setText(mAdToEdit.mPostcode);
		} else if(mAppState.isLoggedIn()){
			mPostCode.setText(mAppState.mUserPostcode);
		} else {
			mPostCode.setText(mAppState.mNotLoggedInUserPostcode);
		}
		LinearLayout btnPostcode = (LinearLayout) findViewById(R.id.create_ad_postcode_button);
		btnPostcode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentTextView = mPostCode;
				mCurrentTextView.setText(mPostCode.getText());
				createAdActivity.setDialogTitle(getResources().getString(
						R.string.txt_postcode)
						+ "!", mPostCode.getText().toString());
				createAdActivity.showDialog(ApplicationState.DIALOG_EDIT_TEXT_POSTCODE);
			}
		});

		// finish editing
		LinearLayout btnContinue = (LinearLayout) findViewById(R.id.create_ad_continue_button);
		btnContinue.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// isFormComplete colours every missing field's title red before the dialog
				// appears, so the user sees all gaps at once.
				if (!isFormComplete()) {
					createAdActivity.showDialog(ApplicationState.DIALOG_NOT_COMPLETE);
					return;
				}
				// reset text color to dark grey
				mCategoryTitle.setTextColor(0xFF3D3D3D);
				mHeadingTitle.setTextColor(0xFF3D3D3D);
				mPriceTitle.setTextColor(0xFF3D3D3D);
				mFreeTextTitle.setTextColor(0xFF3D3D3D);
				mPlaceTitle.setTextColor(0xFF3D3D3D);
				mConditionTitle.setTextColor(0xFF3D3D3D);

				AdItem adItem = mAppState.mCreateAdItem;
				// The shared create-ad item is reset and refilled on each press, so nothing from a
				// previous submission stays in it.
				adItem.reset();
				adItem.mCat_id = mCategoryItem.mId;
				adItem.setCategoryName(mCategoryItem.mName);
				adItem.mTitle = mTitle.getText().toString();
				adItem.mPrice = mPriceValue;
				adItem.mPriceNegotiable = mPriceNegotiable;
				adItem.mInfo = mFreeText.getText().toString();
				adItem.mPlace = mPlace.getText().toString();
				adItem.mPostcode = mPostCode.getText().toString();
				// The postcode is saved under a different preference key for logged-in and
				// anonymous users, matching the two sources used when the form is filled.
				if(mAppState.isLoggedIn()) {
					SharedPreferencesWrapper.saveString(getContext(), "postcode", adItem.mPostcode);
				} else {
					SharedPreferencesWrapper.saveString(getContext(), "nliuserpostcode", adItem.mPostcode);
				}
				// The location id is found again from the displayed place name, so the place text
				// must match a known location name.
				adItem.mLoc_id = ApplicationState.getLocationIdFromName(adItem.mPlace);
				adItem.mCurencyId = mSelCurrency.getCode();
				adItem.mCondId = mSelCondition.getId();
				adItem.setCurrencySymbol(mSelCurrency.getSymbol());
				if(mAdToEdit != null) adItem.setAdId(mAdToEdit.getAdId());
				if (mAdToEdit != null) { // only if we edit ad
					mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("EditAd.Start");
				} else {
					HashMap<String, String> locAttrs = new HashMap<String, String>();
					locAttrs.put("LoggedIn", String.valueOf(mAppState.isLoggedIn()));
					mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("CreateAd.Start", locAttrs);
				}
				// Logged-in users go straight to the summary; others get a login form pushed onto
				// the flipper, driven by a LoginView.
				if (mAppState.isLoggedIn()) {
					CreateAdSummaryView summary = (CreateAdSummaryView) View.inflate(createAdActivity, R.layout.create_ad_summary, null);
					summary.init(mViewFlipper, createAdActivity);
					mViewFlipper.addView(summary);
					mViewFlipper.showNext();
				} else { // not logged in
					View signin = View.inflate(createAdActivity, R.layout.form_login, null);
					mViewFlipper.addView(signin);
					mViewFlipper.showNext();
					new LoginView(signin, mViewFlipper, createAdActivity);
				}
			}
		});
	}

	/**
	 * Checks every required field instead of stopping at the first gap, so each missing one gets
	 * its title coloured red. Pictures and postcode are not checked. Returns true only if all six
	 * pass.
	 */
	boolean isFormComplete() {
		boolean ret = true;
		if (mCategoryItem == null) {
			mCategoryTitle.setTextColor(Color.RED);
			ret = false;
		}
		if (mTitle.getText().equals("")) {
			mHeadingTitle.setTextColor(Color.RED);
			ret = false;
		}
		if (mPrice.getText().equals("")) {
			mPriceTitle.setTextColor(Color.RED);
			ret = false;
		}
		if (mFreeText.getText().equals("")) {
			mFreeTextTitle.setTextColor(Color.RED);
			ret = false;
		}
		if (mPlace.getText().equals("")) {
			mPlaceTitle.setTextColor(Color.RED);
			ret = false;
		}
		if (mCondition.getText().equals("")) {
			mConditionTitle.setTextColor(Color.RED);
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Empties the text fields, price, category and the three picture slots, then refreshes the
	 * gallery so its count drops to zero; the postcode field keeps its text.
	 */
	public void resetForm() {
		mTitle.setText("");
		mFreeText.setText("");
		mPrice.setText("");
		mPriceValue = "";
		mPlace.setText("");
		mCondition.setText("");
		mCategoryItem = null;
		if(mCategoryTextView != null) mCategoryTextView.setText(R.string.txt_no_category);
		for (int i = 0; i < 3; i++) {
			mAppState.setPicData(null, i);
			mAppState.setAdImage(null, i);
			mAppState.setThumbImage(null, i);
		}
		mGalleryAdapter.notifyDataSetChanged();
		mParentActivity.setDialogTitle("", "");
	}

	/**
	 * May be called off the view's thread; posting the Runnable makes the place and postcode
	 * updates run on the Handler's thread. The Location argument is not used.
	 */
	public void setLocationInfo(Location loc, final String place, final String postcode) {
		Runnable r = new Runnable() {
			public void run() {
				mPlace.setText(place);
				mPostCode.setText(postcode);
			}
		};
		mHandler.post(r);
	}

	public void locationError(int status) {
		System.out.println("CreateAdMainTab.locationError() status= " + status);
	}

	public void notifyThumbChanged() {
	}

	public void setKeyListener(IbwsKeyListener listener) {
		mKeyListener = listener;
	}

	/**
	 * Back handling for a stack of views in the flipper: if the key listener is absent or does not
	 * consume the key, the top view is popped. Example: with the form and a summary view (two
	 * children), showPrevious shows the form and the child at index 1 is removed. With only the
	 * form left, false is returned so the caller handles the key itself.
	 */
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
				
		boolean result = true;
		if (mKeyListener == null
				|| !mKeyListener.handleKeyPress(keyCode, event)) {

			if (mViewFlipper.getChildCount() > 1) {
				mViewFlipper.showPrevious();
				mViewFlipper
						.removeViewAt(mViewFlipper.getChildCount() - 1);
			} else {
				result = false;
			}
		}

		return result;
	}


	public void listMyAds() {
	}

	/**
	 * Applies only when the price button opened the dialog and the price is not empty; an empty
	 * entry keeps the old price. The currency index picks both the displayed symbol and
	 * mSelCurrency. Example: price "50" with index 1 shows "50" followed by the symbol at index 1
	 * and stores "50" as mPriceValue.
	 */
	public void handlePriceDialogResult(String price, boolean isNeg,
			int selectedCurrencyIdx) {
		if (mCurrentTextView == mPrice && !price.equals("")) {
			mCurrentTextView.setText(price
					+ mAppState
							.getCurrencySymbolsList()[selectedCurrencyIdx]);
			mPriceValue = price;
			mPriceNegotiable = isNeg;
			mSelCurrency = mAppState.getCurrencyList()[selectedCurrencyIdx];
		}
	}

	/**
	 * Writes into whichever field the last text button pointed mCurrentTextView at: title, free
	 * text or postcode.
	 */
	public void handleDialogResult(String text) {
		mCurrentTextView.setText(text);
	}

	/**
	 * Shows the thumbnails held in ApplicationState's three slots, each with rounded corners.
	 */
	private static class GalleryAdapter extends BaseAdapter {
		ApplicationState appState = ApplicationState.getInstance();
		private Context mContext;

		public GalleryAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Counts the non-null thumbnail slots. Example: thumbnails in slots 0 and 1 give 2, and
		 * positions 0 and 1 then read those same slots.
		 */
		public int getCount() {
			int count = 0;
			for (int i = 0; i < 3; i++) {
				if (appState.getThumbAdImage(i) != null) {
					count++;
				}
			}
			return count;
		}

		public Object getItem(int position) {
			return appState.getThumbAdImage(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imView;
			// A recycled view is reused as it is; a new one gets the selector background only
			// once.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imView = new ImageView(mContext);
				imView
						.setBackgroundResource(R.drawable.list_selector_background2);
			} else {
				imView = (ImageView) convertView;
			}
			if (appState.getThumbAdImage(position) != null) {
				imView
						.setImageBitmap(UIUtils
								.getRoundedCornerBitmap(appState
										.getThumbAdImage(position)));
			}
			return imView;
		}
	}

	/**
	 * Also called from init for an edited ad. The category must be non-null, because its name is
	 * read straight away.
	 */
	public void setCategoryItem(CategoryItem categoryItem) {
		mCategoryItem = categoryItem;
		mCategoryTextView.setText(mCategoryItem.mName);
	}

	/**
	 * Choosing a place from the list clears the postcode, so the user enters one that fits the new
	 * place.
	 */
	public void setLocationItem(String loc_item) {
		mPlace.setText(loc_item);
		mPostCode.setText("");
	}

	/**
	 * idx is a position in the condition list; the display name and the selected condition come
	 * from the same entry.
	 */
	public void setConditionItem(int idx) {
		mCondition.setText(mAppState.getConditionList()[idx].getName());
		mSelCondition = mAppState.getConditionList()[idx];
	}

	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Stores the decoded thumbnail in its slot and refreshes the gallery so getCount and getView
	 * pick it up.
	 */
	public void notifyImageDecoded(int idx, Bitmap img) {
		mAppState.setThumbImage(img, idx);
		mGalleryAdapter.notifyDataSetChanged();
	}
}
