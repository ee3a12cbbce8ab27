/*
 * Hosts the search tab: a depth-0 menu of four search modes plus a free-text box, all driven
 * through one BetterViewFlipper used as a stack of screens. Each menu button pushes a controller's
 * view with addChild and showNext, raises mAppState.mMainSearchTabViewDepth, and makes that
 * controller the key listener; handleKeyPress pops one screen when that listener has nothing left
 * to go back through. Searches push the result controller's view, show the search dialog and queue
 * a SearchForAdsRequest built from the shared SearchItem. init must run after inflation and before
 * the other methods, since it looks up the views they use.
 */
package com.zaldavik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldavik.R;
import com.zaldavik.SearchActivity;
import com.zaldavik.data.MarketListItem;
import com.zaldavik.data.SearchItem;
import com.zaldavik.listener.IbwsKeyListener;
import com.zaldavik.network.SearchForAdsRequest;
import com.zaldavik.providers.RecentSearchDbManager;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.viewcontroller.SearchAroundMeController;
import com.zaldavik.viewcontroller.SearchByCategoryController;
import com.zaldavik.viewcontroller.SearchPopularSearchController;
import com.zaldavik.viewcontroller.SearchResultController;

import java.util.HashMap;

public class SearchMainTab extends LinearLayout implements TextView.OnEditorActionListener {
	
	private SearchActivity mSearchActivity;
	private ApplicationState mAppState = ApplicationState.getInstance();
	private InputMethodManager mInputMethodManager;
	private RecentSearchDbManager mRecentSearchDbManager;
	private IbwsKeyListener mKeyListener;
	private SearchAroundMeController mSearchAroundMeController;
	private SearchPopularSearchController mSearchPopularSearchController;
	private SearchPopularSearchController mSearchRecentSearchController;
	private SearchByCategoryController mSearchByCategoryController;
	private SearchResultController mSearchResultView;
	private Button mMarketListButton;
	private BetterViewFlipper mViewFlipper;
	/**
	 * Starts as an empty dictionary and is replaced by init or setCategoryList;
	 * mDictionaryHasBeenLoaded, not this field, decides whether the category screen can open at
	 * once.
	 */
	private Dictionary mDictionary = new Dictionary(null, null);
	private boolean mDictionaryHasBeenLoaded = false;
	/**
	 * Set when the category button was tapped before the list arrived, so setCategoryList knows to
	 * finish that navigation.
	 */
	private boolean mCategoryListDialogVisible = false;
	private boolean mIsShowingAroundMeSearch = false;
	private boolean mIsShowingSearchResultView = false;
	private TextView mTitle;
	private RelativeLayout mMainSearchLayout;
	private EditText mSearchEditText;
	private ImageButton mBtnSearch;
	
	/**
	 * The context is cast to SearchActivity, so this view can only be inflated inside that
	 * activity.
	 */
	public SearchMainTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSearchActivity = (SearchActivity) context;
		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mRecentSearchDbManager = RecentSearchDbManager.createOnlyInstance(context);
	}
	
	public BetterViewFlipper getViewFlipper() {
		return mViewFlipper;
	}
	
	public SearchActivity getActivity() {
		return mSearchActivity;
	}
	
	/**
	 * Completes a category tap made while the list was loading: the loading dialog is closed and
	 * the category screen is pushed exactly as the button would have done. With no tap pending,
	 * the dictionary is only stored for the next tap.
	 */
	public void setCategoryList(Dictionary dictionary) {
		mDictionary = dictionary;
		mDictionaryHasBeenLoaded = true;
		if (mCategoryListDialogVisible) {
			mCategoryListDialogVisible = false;
			mSearchActivity.dismissDialog(ApplicationState.DIALOG_LOADING_CATEGORY_LIST);			
			mViewFlipper.addChild(mSearchByCategoryController.getView(mDictionary));
			mViewFlipper.showNext();
			mAppState.mMainSearchTabViewDepth++;
		}
	}
	
	public void init() {
		mDictionary = ApplicationState.getCategoryDictionary();
		// A null cached dictionary means the category list has not arrived, and the category
		// button then waits for setCategoryList.
		mDictionaryHasBeenLoaded = mDictionary != null;
		
		mSearchEditText = (EditText) findViewById(R.id.searchEditText);
		mSearchEditText.setOnEditorActionListener(this);
		
		mTitle = (TextView) findViewById(R.id.txtSearchTabTitle);
		
		mBtnSearch = (ImageButton) findViewById(R.id.ImageButtonSearch);
		mBtnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> attrs = new HashMap<String, String>();
				// The event records whether around-me mode was active when the free-text search
				// was started.
				attrs.put("around_me", String.valueOf(mIsShowingAroundMeSearch));
				mAppState.mIBuyweSellActivity.getLocalyticsSession().tagEvent("Search.FreeText", attrs);
				doSearch(1, ApplicationState.ADS_PER_PAGE);
			}
		});
		
		mMarketListButton = (Button) findViewById(R.id.btnSetLocation);
		// With no market chosen yet, the market dialog opens straight away during init.
		if (mAppState.getSelectedMarket() != null) {
			mMarketListButton.setText(mAppState.getSelectedMarket().getMarket());
		} else {
			mMarketListButton.setText(R.string.txt_select_location);
			mSearchActivity.showDialog(ApplicationState.DIALOG_SELECT_MARKET_OPTONS);
		}
		
		mMarketListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchActivity.showDialog(ApplicationState.DIALOG_SELECT_MARKET_OPTONS);
			}
		});
		
		mMainSearchLayout = (RelativeLayout) findViewById(R.id.mainSearchLayout);
		
		mViewFlipper = (BetterViewFlipper) findViewById(R.id.search_main_view_flipper);
		mViewFlipper.setAnimation(BetterViewFlipper.TYPE_ANIMATION_TRANSLATE, 500);
		
		View v = View.inflate(getContext(), R.layout.search_depth0_layout, null);			
		// This menu is child 0 of the flipper, and onResume relies on that when it rebuilds the
		// flipper.
		mViewFlipper.addView(v);
		// Search by category button
		Button btnCat = (Button) v.findViewById(R.id.btnsearch_category);
		String label = getResources().getString(R.string.by_category);
		btnCat.setText("  " + label);
		btnCat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Each controller is created on its first tap and reused afterwards, so its state
				// survives leaving and reopening the screen.
				if (mSearchByCategoryController == null) {
					mSearchByCategoryController = new SearchByCategoryController(getContext(), SearchMainTab.this, mDictionary);
				}
				setKeyListener(mSearchByCategoryController);
				if (!mDictionaryHasBeenLoaded) {
					mSearchActivity.showDialog(ApplicationState.DIALOG_LOADING_CATEGORY_LIST);
					mCategoryListDialogVisible = true;
				} else {					
					mViewFlipper.addChild(mSearchByCategoryController.getView(mDictionary));
					mViewFlipper.showNext();
					mAppState.mMainSearchTabViewDepth++;
				}
			}
		});

		// Search around me button
		Button btnAround = (Button) v.findViewById(R.id.btnsearch_around);
		label = getResources().getString(R.string.around_me);
		btnAround.setText("  " + label);
		btnAround.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearchAroundMeController == null) {
					mSearchAroundMeController = new SearchAroundMeController(getContext(), SearchMainTab.this);				
				}
				// Around-me mode stays on until back pops this screen or the tab is reset, and
				// while it is on every doSearch(start, end) uses the stored coordinates.
				mIsShowingAroundMeSearch = true;
				// The controller is also registered with the activity as its dialog cancel
				// listener.
				mSearchActivity.setDialogOnCancelListener(mSearchAroundMeController);
				setKeyListener(mSearchAroundMeController);
				mViewFlipper.addChild(mSearchAroundMeController.getView());
				mViewFlipper.showNext();
				mAppState.mMainSearchTabViewDepth++;
			}
		});

		// Search popular button
		Button btnPopular = (Button) v.findViewById(R.id.btnsearch_popular);
		label = getResources().getString(R.string.popular_searches);
		btnPopular.setText("  " + label);
		btnPopular.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearchPopularSearchController == null) {
					mSearchPopularSearchController = new SearchPopularSearchController(getContext(),
							SearchMainTab.this, false);
				}
				setKeyListener(mSearchPopularSearchController);
				mViewFlipper.addChild(mSearchPopularSearchController.getView());
				mViewFlipper.showNext();
				mAppState.mMainSearchTabViewDepth++;
			}
		});

		// Search recent button
		Button btnRecent = (Button) v.findViewById(R.id.btnsearch_recent);
		label = getResources().getString(R.string.recent_searches);
		btnRecent.setText("  " + label);
		btnRecent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearchRecentSearchController == null) {
					// The recent-searches screen uses the popular-searches controller class with
					// its flag set to true.
					mSearchRecentSearchController = new SearchPopularSearchController(getContext(),
							SearchMainTab.this, true);
				}
				setKeyListener(mSearchRecentSearchController);
				mViewFlipper.addChild(mSearchRecentSearchController.getView());
				mViewFlipper.showNext();
				mAppState.mMainSearchTabViewDepth++;
			}
		});
	}
	
	public void onResume() {
		// Only when shared state asks for a reset and a screen has been pushed does the tab fall
		// back to the menu: all depth counters, the key listener, around-me mode and the category
		// id are cleared, and every child except the menu is dropped.
		if (mAppState.shouldResetSearchViewData()) {
			mMainSearchLayout.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.title_search);
			if (mViewFlipper.getChildCount() > 1) {				
				mViewFlipper.setDisplayedChild(0);				
				mAppState.mSearchResultViewDepth = 0;
				mAppState.mSearchByCategoryViewDepth = 0;
				mAppState.mMainSearchTabViewDepth = 0;
				mKeyListener = null;
				mIsShowingAroundMeSearch = false;
				mAppState.mSearchItem.setCategoryId(0);
				mIsShowingSearchResultView = false;
				mViewFlipper.clearData();
				// Child 0 is saved before removeAllViews and added back, so the depth-0 menu
				// survives the reset.
				View v = mViewFlipper.getChildAt(0);
				mViewFlipper.removeAllViews();
				mViewFlipper.addChild(v);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action starts a search after hiding the keyboard; the text is also saved into
		// the shared SearchItem, though the search itself reads the edit box.
		mInputMethodManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		ApplicationState.getInstance().mSearchItem.setFreeText(v.getText().toString());
		doSearch(1, ApplicationState.ADS_PER_PAGE);
		
		return true;
	}
	
	public void setKeyListener(IbwsKeyListener keyListener) {
		mKeyListener = keyListener;	
	}
	
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		// Back is handled here only while the depth is non-negative; returning false lets the
		// caller handle the key itself.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mAppState.mMainSearchTabViewDepth >= 0)) {
			mSearchEditText.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.VISIBLE);		
			
			// The result view takes priority over the key listener; when it returns false it has
			// nothing left to go back to, so only the flag and title are reset, and the key is
			// still consumed.
			if (mIsShowingSearchResultView) {
				if (mSearchResultView.handleKeyPress(keyCode, event) == false) {
					mIsShowingSearchResultView = false;
					mTitle.setText(R.string.title_search);
				}
				return true;
			}
			
			else if (mKeyListener != null) {
				// A false return means the current controller is at its top screen, so one flipper
				// level is popped and the depth drops by one; around-me mode and the category id
				// are cleared with it.
				if (mKeyListener.handleKeyPress(keyCode, event) == false) {
					mKeyListener = null;
					mIsShowingAroundMeSearch = false;
					mAppState.mSearchItem.setCategoryId(0);
					// showPrevious runs first, so the last child being removed is no longer the
					// one on display.
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount()-1);
					mAppState.mMainSearchTabViewDepth--;
				}
				return true;
			}
		}
		return false;
	}
	
	public void setNewLocation(int locationId, String locationName) {
		mAppState.saveUserLocationInfo(locationId, locationName);
	}
	
	public void setSelectedMarket(MarketListItem item) {
		mMarketListButton.setText(item.getMarket());
		mAppState.setSelectedMarket(item);
	}
	
	/**
	 * Leaves the result view through its own goBackInSearch and restores the title; it does
	 * nothing when no result view is showing.
	 */
	public void goBackInViewFlipper() {
		if (mIsShowingSearchResultView) {
			mSearchResultView.goBackInSearch();
			mIsShowingSearchResultView = false;
			mTitle.setText(R.string.title_search);
		}		
	}
	
	public void doSearch(int startIndex, int endIndex) {		
		if (mIsShowingAroundMeSearch) {
			doSearch(startIndex, endIndex, mAppState.getAroundMeLat(),
					mAppState.getAroundMeLon(), mAppState.getAroundMeDistance());
			
		} else {
			// Outside around-me mode, Float.MAX_VALUE and Integer.MAX_VALUE are passed in place of
			// latitude, longitude and distance.
			doSearch(startIndex, endIndex, Float.MAX_VALUE, Float.MAX_VALUE, Integer.MAX_VALUE);
		}
	}
	
	/**
	 * The free text is read from the edit box, not from mSearchItem. Every call pushes the result
	 * view again and shows DIALOG_SEARCH before the request is queued.
	 */
	public void doSearch(int startIndex, int endIndex, float lat, float lon, int distance) {
		String free_text = mSearchEditText.getText().toString();
		// The result controller is created on the first search and reused afterwards; it receives
		// the flipper, title and main layout so that it can change them itself.
		if (mSearchResultView == null) {
			mSearchResultView = new SearchResultController(this, getContext(), mViewFlipper, 
						mTitle, mMainSearchLayout);
		}
		
		mIsShowingSearchResultView = true;
		
		mViewFlipper.addChild(mSearchResultView.getView());
		mViewFlipper.showNext();
		mSearchActivity.showDialog(ApplicationState.DIALOG_SEARCH);
		
		SearchItem searchItem = mAppState.mSearchItem;
		
		SearchForAdsRequest ads = new SearchForAdsRequest(startIndex, endIndex, mSearchResultView, 
				mAppState.mUserLocationId, searchItem.getCategoryId(), searchItem.getOrderBy(), 
				free_text, lat, lon, distance);
		// The request goes to the shared work queue and reports to the result controller.
		mAppState.pendingWorkTask(ads);
	}
	
	/**
	 * Follows the same steps as the coordinate overload, but the free text comes from the caller
	 * instead of the edit box and no location is applied.
	 */
	public void doSearch(int startIndex, int endIndex, String freeText) {

		if (mSearchResultView == null) {
			mSearchResultView = new SearchResultController(this, getContext(), mViewFlipper, 
						mTitle, mMainSearchLayout);
		}
		
		mIsShowingSearchResultView = true;
		
		mViewFlipper.addChild(mSearchResultView.getView());
		mViewFlipper.showNext();
		mSearchActivity.showDialog(ApplicationState.DIALOG_SEARCH);
		
		SearchItem searchItem = mAppState.mSearchItem;
		
		SearchForAdsRequest ads = new SearchForAdsRequest(startIndex, endIndex, mSearchResultView, 
				mAppState.mUserLocationId, searchItem.getCategoryId(), searchItem.getOrderBy(), 
				freeText, Float.MAX_VALUE, Float.MAX_VALUE, Integer.MAX_VALUE);
		mAppState.pendingWorkTask(ads);
	}
	
	public void flingEvent(float vx) {
		// Fling events reach the result controller only after a search has created it.
		if (mSearchResultView != null) {
			Log.i("SearchMainTab.flingEvent()", "vx: " + vx);
			mSearchResultView.flingEvent(vx);
		}
	} 
	
}
