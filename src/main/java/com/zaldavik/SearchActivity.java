/*
 * Hosts the search screen: it inflates a SearchMainTab as the content view and passes touch
 * gestures, key presses and resume to it. It also builds every numbered dialog the screen uses,
 * through onCreateDialog and onPrepareDialog. Dialog ids and shared data live in the
 * ApplicationState singleton, including the selected ad, the watch item being edited, the user id
 * and the market list. When a search finds nothing the user can create a watch: a logged-in user
 * gets the edit form at once, otherwise a login view is pushed onto the tab's view flipper, and
 * loginRequestDone or signupRequestDone unwinds it later. Picking a market starts a background
 * task that reloads location, category, currency and condition lists behind a progress dialog.
 */
package com.zaldavik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.zaldavik.data.WatchListItem;
import com.zaldavik.network.LoadCategoryListRequest;
import com.zaldavik.network.LoadConditionListRequest;
import com.zaldavik.network.LoadCurrencyListRequest;
import com.zaldavik.network.LoadLocationListRequest;
import com.zaldavik.network.PlaceWatchRequest;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.viewcontroller.SearchAroundMeController;
import com.zaldavik.views.LoginView;
import com.zaldavik.views.SearchMainTab;

/**
 * Implements the gesture listener so the detector built in onCreate reports to this activity, and
 * the login and signup listener interfaces so the LoginView created in createWatchListItemOrLogin
 * can be handed this activity.
 */
public class SearchActivity extends MapActivity implements 
		GestureDetector.OnGestureListener, LogInRequestListener, SignUpRequestListener  {
	
	/**
	 * Passed to startActivityForResult when opening location settings; onActivityResult matches on
	 * it to pick that result out from any others.
	 */
	private static final int NETWORK_REQUEST_CODE  = 10000; 
	
	private SearchMainTab mSearchMainTab;

	/**
	 * Every touch the activity receives is sent to this detector, and of its callbacks only
	 * onFling has an effect.
	 */
	private GestureDetector mGestureDetector;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, which is
	 * the UI thread, so Runnables posted here by the login and signup callbacks touch views on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	
	private ApplicationState mAppState;
	
	/**
	 * Holds the username from the last failed login or signup; it is appended to the failure
	 * message.
	 */
	private String mLoginUsername;
	/**
	 * Both search-bar views are looked up and hidden only in the logged-out branch of
	 * createWatchListItemOrLogin, and shown again in the login and signup callbacks, so those
	 * callbacks rely on that branch having run first.
	 */
	private EditText mSearchEditText;
	private ImageButton mSearchButton;
    
	/**
	 * Saved by buildAndShowAlertMessageNoGps so that onActivityResult can report the provider
	 * state back to the same controller.
	 */
	private SearchAroundMeController mSearchAroundMe;

	private DialogInterface.OnCancelListener mCancelListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab is inflated with no parent and then becomes the whole content view; init runs
        // only after setContentView has attached it.
        mSearchMainTab = (SearchMainTab) View.inflate(this, R.layout.search_main_layout, null);
        mAppState = ApplicationState.getInstance();
        setContentView(mSearchMainTab);
        mSearchMainTab.init();
        mGestureDetector = new GestureDetector(this);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The detector's return value is passed straight back; because onDown returns true, each
    	// gesture start counts as handled.
    	return mGestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Starts as true so that a back press is consumed: the exit dialog opens instead of the
    	// default back handling.
    	boolean result = true;
    	// The tab gets the first chance at every key, so the exit dialog appears only when the tab
    	// does not take the back key itself.
    	if(mSearchMainTab.handleKeyPress(keyCode, event))
    		return true;
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// ask before leaving the app
    		showDialog(ApplicationState.DIALOG_EXIT_APP);
    	}
    	else
    		result = super.onKeyDown(keyCode, event);
    	return result;
    }

	@Override
	protected boolean isRouteDisplayed() {
		// A MapActivity must declare whether it shows a route; this screen never does.
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resume is passed on to the tab after the platform's own resume has run.
		mSearchMainTab.onResume();
	}
	
	/**
	 * Builds and shows the dialog directly instead of through showDialog, so a new dialog is
	 * created on each call. Yes opens the system location settings for a result, and No shows
	 * DIALOG_UNABLE_TO_LOCATE. The controller is stored first because the settings result comes
	 * back to onActivityResult, which calls it.
	 */
	public void buildAndShowAlertMessageNoGps(SearchAroundMeController searchAroundMe) {
		mSearchAroundMe = searchAroundMe;
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so the back key cannot close it and the user has to answer yes or no.
	    builder.setTitle(R.string.dialog_message_no_gps_title)
	    	   .setMessage(R.string.dialog_message_no_gps_message)
	           .setCancelable(false)
	           .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            	   startActivityForResult(intent, SearchActivity.NETWORK_REQUEST_CODE);
	               }
	           })
	           .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	   // unable to locate
	            	   showDialog(ApplicationState.DIALOG_UNABLE_TO_LOCATE);
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings request is handled, and only a canceled result code; any other code
		// leaves the controller untouched.
		if (requestCode==SearchActivity.NETWORK_REQUEST_CODE) {
			if (resultCode==RESULT_CANCELED) {
				// This setting holds the enabled provider names as a comma-separated string. For
				// example, "gps,network" gives (true, true), "network" gives (false, true), and
				// null gives (false, false).
				String provider = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			
				if (provider!=null) {
					boolean gps = false;
					boolean network = false;
					if (provider.contains("gps")) { //if gps is enabled
						gps = true;
					}
					if (provider.contains("network")) { //if network location is enabled
						network = true;
					}
					// mSearchAroundMe is set only in buildAndShowAlertMessageNoGps, so this result
					// must come from the settings screen opened there.
					mSearchAroundMe.setGpsStatusFromSettings(gps, network);
				} else {
					mSearchAroundMe.setGpsStatusFromSettings(false, false);
				}
			}
		}
	}

	/**
	 * Must be called before the first showDialog(DIALOG_LOCATE_USER) to take effect; see onCreateDialog.
	 */
	public void setDialogOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		mCancelListener = cancelListener;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// An id with no case below leaves dlg null, so no dialog is built for it.
		Dialog dlg = null;
	
		switch(id) {
			case ApplicationState.DIALOG_LOGIN:
				// The progress dialogs here are indeterminate and cancelable. Other code closes
				// them with dismissDialog using the same id, as loginRequestDone does for
				// DIALOG_LOGIN.
				ProgressDialog loginProgress = new ProgressDialog(SearchActivity.this);
				loginProgress.setTitle(R.string.dialog_login_title);
				loginProgress.setMessage(getResources().getString(R.string.dialog_login_message));
				loginProgress.setIndeterminate(true);
				loginProgress.setCancelable(true);
				dlg = loginProgress;
				
				break;
			case ApplicationState.DIALOG_EXIT_APP:
				dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_exit_app_title)
				.setMessage(R.string.dialog_exit_app_message)
				.setIcon(R.drawable.star_big_on)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Yes finishes the activity. No has an empty listener, so clicking it only
						// closes the dialog.
						finish();
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.create();
				
				break;
			case ApplicationState.DIALOG_LOADING_CATEGORY_LIST:
				ProgressDialog progress = new ProgressDialog(SearchActivity.this);
				progress.setTitle(getResources().getString(R.string.dialog_load_category_list_title));
				progress.setMessage(getResources().getString(R.string.dialog_load_category_list_message)); 
				progress.setIndeterminate(true);
				progress.setCancelable(true);
				dlg = progress;
				
				break;
				
			case ApplicationState.DIALOG_SEARCH:
				// The progress variable declared in the category-list case is in scope for the
				// whole switch body, so later cases assign it again without redeclaring it.
				progress = new ProgressDialog(SearchActivity.this);
				progress.setTitle(getResources().getString(R.string.dialog_seaching_title));
				progress.setMessage(getResources().getString(R.string.dialog_searching_message));
				progress.setIndeterminate(true);
				progress.setCancelable(true);
				dlg = progress;
				
				break;

			case ApplicationState.DIALOG_NO_SEARCH_RESULTS:
				// Yes offers to create a watch for the failed search, or to log in first; No steps
				// the tab's flipper back one view.
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
			        .setTitle(R.string.dialog_no_search_result_found_title)
			        .setMessage(R.string.dialog_no_search_result_found_message)
			        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			    			createWatchListItemOrLogin();
			            }
			        })
			        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	mSearchMainTab.goBackInViewFlipper();
			            }
			        })
			        .create();
				break;

			case ApplicationState.DIALOG_REQUEST_BUY:
				progress = new ProgressDialog(SearchActivity.this);
				progress.setTitle(getResources().getString(R.string.dialog_request_buy_title));
				progress.setMessage(getResources().getString(R.string.dialog_request_buy_message)); 
				progress.setIndeterminate(true);
				progress.setCancelable(true);
				dlg = progress;
				break;
				
			case ApplicationState.DIALOG_REQUEST_BUY_DONE:
				// The two buy-done dialogs share a title and an OK-only button and differ only in
				// their message.
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
		        .setTitle(R.string.dialog_request_buy_done_title)
		        .setMessage(R.string.dialog_request_buy_done_message)
		        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        })
		        .create();
				break;
				
			case ApplicationState.DIALOG_REQUEST_BUY_DONE_FAILED:
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
		        .setTitle(R.string.dialog_request_buy_done_title)
		        .setMessage(R.string.dialog_request_buy_done_failed_message)
		        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        })
		        .create();
				break;
				
			case ApplicationState.DIALOG_UNABLE_TO_LOCATE:
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
				.setTitle(R.string.dialog_unable_to_location_title)
		        .setMessage(R.string.dialog_unable_to_location_message)
		        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        })
		        .create();
				break;
			case ApplicationState.DIALOG_LOCATE_USER:
				ProgressDialog progressDialog = new ProgressDialog(SearchActivity.this);
				progressDialog.setTitle(R.string.dialog_locate_user_title);
				progressDialog.setMessage(getString(R.string.dialog_locate_user_message)); 
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				// The listener is read only when DIALOG_LOCATE_USER is first built. showDialog reuses that
				// dialog afterwards, so a later setDialogOnCancelListener does not reach an
				// already created dialog.
				progressDialog.setOnCancelListener(mCancelListener);
				dlg = progressDialog;
				break;
			case ApplicationState.DIALOG_LOCATE_USER_FAILD:
				// Both buttons have empty listeners, so either one only closes the dialog.
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
				.setTitle(R.string.dialog_locate_user_error_title)
		        .setMessage(R.string.dialog_locate_user_error_message)
		        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        })
		        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        })
		        .create();
				break;
				
			case ApplicationState.DIALOG_SHARE_PROVIDERS:
				// The adapter's rows come from ApplicationState.getShareProvidersList when this
				// dialog is first built.
				final ShareProviderAdapter adapter = new ShareProviderAdapter();
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.title_tip_friend)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							final ResolveInfo selected = adapter.getItem(which);
							final ActivityInfo activity = selected.activityInfo;
							// Builds an explicit component from the chosen activity's package and
							// class, so the send intent goes straight to that app and no chooser
							// is shown.
							final ComponentName name = new ComponentName(activity.applicationInfo.packageName,
									activity.name);
							final Intent i = new Intent(Intent.ACTION_SEND);

							// NEW_TASK starts the target app in its own task rather than on top of
							// this activity's stack.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							i.setComponent(name);
							i.setType("text/plain");
							
							// The text is a fixed tip line, the ad heading, and the price with the
							// currency symbol appended directly, with no space; a price of 100 and
							// a symbol X give "100X".
							final StringBuilder builder = new StringBuilder();
							
							builder.append("Tip\nhttp://www.marketplace.example\n");
							// mSelectedAdItem is read when a provider is clicked, not when the
							// dialog is built, so the reused dialog always shares the ad selected
							// at that moment.
							builder.append(mAppState.mSelectedAdItem.getHeading()).append("\n");
							builder.append(mAppState.mSelectedAdItem.mPrice).append(mAppState.mSelectedAdItem.getCurrencySymbol());
							
							i.putExtra(Intent.EXTRA_TEXT, builder.toString());
							i.putExtra(Intent.EXTRA_SUBJECT, "marketplace.example tip");

							startActivity(i);
						}
					})
					.create();

				break;
				
			case ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM:
				// The form's views are found once and captured by the OK listener. This holds
				// because showDialog reuses the same dialog and view, and onPrepareDialog refills
				// those same fields.
				View v = View.inflate(this, R.layout.watchlist_item_dialog, null);
				final EditText watch = (EditText)v.findViewById(R.id.EditTextWatchTerm);
				final EditText priceFrom = (EditText)v.findViewById(R.id.EditTextWatchPriceFrom);
				final EditText priceTo = (EditText)v.findViewById(R.id.EditTextWatchPriceTo);
				final EditText duration = (EditText)v.findViewById(R.id.EditTextWatchDuration);
				final Spinner priceCurrency = (Spinner)v.findViewById(R.id.SpinnerCurrency);
				
				// The currency choices are loaded when the dialog is first built, so later changes
				// to the symbol list do not reach the spinner.
				ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, 
						ApplicationState.getInstance().getCurrencySymbolsList());
				currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				priceCurrency.setAdapter(currencyAdapter);
				
				dlg = new AlertDialog.Builder(this).setTitle(R.string.txt_watchlist)
					.setView(v)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// All edits go into the item held by ApplicationState. Price fields
							// are stored as the raw text typed, and only the duration is parsed.
							mAppState.getWatchlistItemToEdit().setValue(watch.getText().toString());
							mAppState.getWatchlistItemToEdit().setPriceFrom(priceFrom.getText().toString());
							mAppState.getWatchlistItemToEdit().setPriceTo(priceTo.getText().toString());
							// Empty or non-numeric duration text keeps the watch's duration.
							try {
								// Long.parseLong also rejects text such as "7.5" or " 7", so those
								// keep the old duration too.
								mAppState.getWatchlistItemToEdit().setDuration(Long.parseLong(duration.getText().toString()));
							} catch (NumberFormatException e) {
							}
							// mUserID is read when OK is pressed, so a user who logged in after
							// the dialog was first built still gets their own id.
							Runnable run = new PlaceWatchRequest(null, mAppState.mUserID, mAppState.getWatchlistItemToEdit());
							mAppState.pendingWorkTask(run);
							mSearchMainTab.goBackInViewFlipper();
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mSearchMainTab.goBackInViewFlipper();
						}
				  	}).create();
				break;
				
			case ApplicationState.DIALOG_SIGNUP:
				ProgressDialog signupProgress = new ProgressDialog(SearchActivity.this);
				signupProgress.setTitle(R.string.dialog_signup_title);
				signupProgress.setMessage(getResources().getString(R.string.dialog_signup_message));
				signupProgress.setIndeterminate(true);
				signupProgress.setCancelable(true);
				dlg = signupProgress;
				break;
			case ApplicationState.DIALOG_NOT_ACCEPTED_TERMS:
				// DIALOG_NOT_ACCEPTED_TERMS and DIALOG_NOT_COMPLETE_CONTACT are notices only;
				// their OK listeners are empty and just close the dialog.
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
				.setTitle(R.string.dialog_signup_title)
		        .setMessage(R.string.dialog_not_accept_terms_message)
		        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        }).create();
				break;
			case ApplicationState.DIALOG_NOT_COMPLETE_CONTACT:
				dlg = new AlertDialog.Builder(this).setIcon(R.drawable.star_big_on)
				.setTitle(R.string.dialog_not_complete_title)
		        .setMessage(R.string.dialog_not_complete_contact_message)
		        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            }
		        }).create();
				break;
				
			case ApplicationState.DIALOG_LOCATION_LIST:
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_select_location)
					.setItems(ApplicationState.getStrLocatioList(), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// The name is looked up by index in the list fetched again at click
							// time, then its id by name. For example, which = 2 picks the third
							// name and that name's id. The list's order must therefore match the
							// order it had when the dialog was built.
							String loc_name = ApplicationState.getStrLocatioList()[which];
				        	int loc_id = ApplicationState.getLocationIdFromName(loc_name);
				        	mSearchMainTab.setNewLocation(loc_id, loc_name);
							
						}
					})
					.create();
				
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						// rebuild next time so the location list is current
						removeDialog(ApplicationState.DIALOG_LOCATION_LIST);
					}
				});
				break;
			// This dialog is never removed, so its items are the market strings from the first
			// time it is built.
			case ApplicationState.DIALOG_SELECT_MARKET_OPTONS:
				Log.i("market list strings: ", ""+mAppState.getMarketListStrings());
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_select_location)
					.setItems(mAppState.getMarketListStrings(), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// The market is picked by index in getMarketList, so that list must be
							// in the same order as getMarketListStrings. The selection is set
							// before the task starts because the task checks getSelectedMarket.
							mSearchMainTab.setSelectedMarket(mAppState.getMarketList().get(which));
							new UpdateMarketRelatedDataTask().execute();
						}
					})
					.setCancelable(false).create();
				break;
		}
		return dlg;
	}
	
	/**
	 * DIALOG_EDIT_WATCHLIST_ITEM is created once and then reused by showDialog, so its fields are refilled from the
	 * item being edited each time it opens. Without this, the previous entry's text would remain.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM:
				((EditText)dialog.findViewById(R.id.EditTextWatchTerm)).setText(mAppState.getWatchlistItemToEdit().getValue());
				((EditText)dialog.findViewById(R.id.EditTextWatchPriceFrom)).setText(mAppState.getWatchlistItemToEdit().getPriceFrom());
				((EditText)dialog.findViewById(R.id.EditTextWatchPriceTo)).setText(mAppState.getWatchlistItemToEdit().getPriceTo());
				((EditText)dialog.findViewById(R.id.EditTextWatchDuration)).setText(
						String.valueOf(mAppState.getWatchlistItemToEdit().getDuration()));
				break;
		}
	}

	/**
	 * Called from the Yes button of the no-results dialog.
	 */
	private void createWatchListItemOrLogin(){
		if(mAppState.isLoggedIn())
		{
			// A blank watch item is set before showDialog(DIALOG_EDIT_WATCHLIST_ITEM), so onPrepareDialog fills the form
			// from the new item.
			mAppState.setWatchlistItemToEdit(new WatchListItem("", "", "", "", 1, 5L, ""));
			showDialog(ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM);
		}
		else
		{
			// hide the search bar and show the login form
			mSearchEditText = (EditText)(mSearchMainTab.findViewById(R.id.searchEditText));
			mSearchEditText.setVisibility(View.GONE);
	        mSearchButton =  (ImageButton) mSearchMainTab.findViewById(R.id.ImageButtonSearch);
	        mSearchButton.setVisibility(View.GONE);

			View signin = View.inflate(this, R.layout.form_login, null);
			// The login form becomes the flipper's last child and is shown. The login and signup
			// callbacks later step back and remove that last child.
			mSearchMainTab.getViewFlipper().addChild(signin);
			mSearchMainTab.getViewFlipper().showNext();
			// The depth counter grows by one for the pushed login view.
			mAppState.mSearchResultViewDepth++;
			// Passes this activity, which implements the login and signup listener interfaces, to
			// the new LoginView.
			new LoginView(signin, mSearchMainTab.getViewFlipper(), this);
		}
	}
		



	/**
	 * Returning true marks each gesture start as handled; onTouchEvent returns that value.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}



	/**
	 * Only the horizontal velocity reaches the tab, and the vertical one is ignored. The fling is
	 * reported as handled whether or not the tab exists.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(mSearchMainTab != null) {
			Log.i("SearchActivity.onFling()","vx: " + velocityX);
			mSearchMainTab.flingEvent(velocityX);
		}
		return true;
	}


	public void onLongPress(MotionEvent e) {
		
	}


	/**
	 * Scrolls and single taps return false, so they are reported as not handled.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}


	public void onShowPress(MotionEvent e) {
		
	}


	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	


	/**
	 * All the work is posted to mHandler so it runs on the UI thread. It first restores the search
	 * bar hidden by createWatchListItemOrLogin. dismissDialog throws if DIALOG_LOGIN was never
	 * shown, so success and failure results expect the login progress dialog to be open; a cancel
	 * result does not touch it.
	 */
	public void loginRequestDone(final int loginSucsess, final String username) {
		Runnable r = new Runnable() {

			public void run() {
				mSearchEditText.setVisibility(View.VISIBLE);
				mSearchButton.setVisibility(View.VISIBLE);
				
				// 2 = login ok, 3 = login failed, 4 = login view closed
				if(loginSucsess == ApplicationState.STATE_SUCSESS_LOGIN)
				{
					SearchActivity.this.dismissDialog(ApplicationState.DIALOG_LOGIN);
					mSearchMainTab.getViewFlipper().showPrevious();
					// Stepping back first means the flipper is not showing the child that is then
					// removed. With children [results, login], the count is 2, so index 1, the
					// login form, is removed.
					mSearchMainTab.getViewFlipper().removeViewAt(mSearchMainTab.getViewFlipper().getChildCount()-1);
					// A blank watch item is set before the edit dialog opens, so onPrepareDialog
					// fills the form from it, as in createWatchListItemOrLogin.
					mAppState.setWatchlistItemToEdit(new WatchListItem("", "", "", "", 1, 5L, ""));
					SearchActivity.this.showDialog(ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM);
				} else if(loginSucsess == ApplicationState.STATE_FAILED)
				{
					mLoginUsername = username;
					mSearchMainTab.getViewFlipper().showPrevious();
					mSearchMainTab.getViewFlipper().removeViewAt(mSearchMainTab.getViewFlipper().getChildCount()-1);
					// After the login form is removed, failure and cancel also step the tab back
					// one more view, while success stays put and opens the watch editor.
					mSearchMainTab.goBackInViewFlipper();
					SearchActivity.this.dismissDialog(ApplicationState.DIALOG_LOGIN);
					
					final String msg = getResources().getString(R.string.dialog_login_failed_message);
					// Built and shown directly rather than through onCreateDialog, so each failure
					// gets a new dialog whose message includes the current username.
					final AlertDialog d = new AlertDialog.Builder(SearchActivity.this).setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_login_failed_title)
			        .setMessage(msg + " " + mLoginUsername)
			        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            }
			        }).create();
					
					d.show();
				} else if(loginSucsess == ApplicationState.STATE_CANCEL_LOGIN)
				{
					mSearchMainTab.getViewFlipper().showPrevious();
					mSearchMainTab.getViewFlipper().removeViewAt(mSearchMainTab.getViewFlipper().getChildCount()-1);
					mSearchMainTab.goBackInViewFlipper();
				}
			}
			
		};
		
		mHandler.post(r);
	}



	/**
	 * Follows the same steps as loginRequestDone, but uses DIALOG_SIGNUP for the progress dialog.
	 * Its failure alert uses the login-failed title and message strings.
	 */
	public void signupRequestDone(final int loginSuccess, final String username) {
		Runnable r = new Runnable() {

			public void run() {
				mSearchEditText.setVisibility(View.VISIBLE);
				mSearchButton.setVisibility(View.VISIBLE);
				
				// 2 = signup ok, 3 = signup failed, 4 = view closed
				if(loginSuccess == ApplicationState.STATE_SUCSESS_LOGIN)
				{
					SearchActivity.this.dismissDialog(ApplicationState.DIALOG_SIGNUP);
					mSearchMainTab.getViewFlipper().showPrevious();
					mSearchMainTab.getViewFlipper().removeViewAt(mSearchMainTab.getViewFlipper().getChildCount()-1);
					mAppState.setWatchlistItemToEdit(new WatchListItem("", "", "", "", 1, 5L, ""));
					SearchActivity.this.showDialog(ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM);
				} else if(loginSuccess == ApplicationState.STATE_FAILED)
				{
					mLoginUsername = username;
					mSearchMainTab.getViewFlipper().showPrevious();
					mSearchMainTab.getViewFlipper().removeViewAt(mSearchMainTab.getViewFlipper().getChildCount()-1);
					mSearchMainTab.goBackInViewFlipper();
					SearchActivity.this.dismissDialog(ApplicationState.DIALOG_SIGNUP);
					
					final String msg = getResources().getString(R.string.dialog_login_failed_message);
					final AlertDialog d = new AlertDialog.Builder(SearchActivity.this).setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_login_failed_title)
			        .setMessage(msg + " " + mLoginUsername)
			        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            }
			        }).create();
					
					d.show();
				} else if(loginSuccess == ApplicationState.STATE_CANCEL_LOGIN)
				{
					mSearchMainTab.getViewFlipper().showPrevious();
					mSearchMainTab.getViewFlipper().removeViewAt(mSearchMainTab.getViewFlipper().getChildCount()-1);
					mSearchMainTab.goBackInViewFlipper();
				}
			}
			
		};
		
		mHandler.post(r);
	}
	
	
	/**
	 * Lists share targets. Each row's label and icon are loaded from PackageManager, and a
	 * recycled row view is reused when one is given.
	 */
	private class ShareProviderAdapter extends ArrayAdapter<ResolveInfo> {

		private PackageManager pman = getPackageManager();
		
		public ShareProviderAdapter() {
			super(SearchActivity.this, R.layout.search_list_item, ApplicationState.getShareProvidersList());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.search_list_item, null);
			}
			
			final TextView label = (TextView)convertView.findViewById(R.id.search_item_text);
			label.setText(getItem(position).loadLabel(pman));
			
			Drawable icon = getItem(position).loadIcon(pman);
			// setCompoundDrawables uses the drawable's own bounds, so without these bounds the
			// icon would not be drawn; the icon is fixed at 40 by 40.
			icon.setBounds(0, 0, 40, 40);
			label.setCompoundDrawables(icon, null, null, null);
			label.setCompoundDrawablePadding(10);
			
			return convertView;
		}
		
	}
	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground then
	 * runs the four list requests one after another on a worker thread, publishing a message
	 * before each, and onProgressUpdate puts that message into the dialog. onPostExecute passes
	 * the category dictionary to the tab and closes the dialog.
	 */
	private class UpdateMarketRelatedDataTask extends AsyncTask<Void, String, Void>
	{
		private ProgressDialog mProgressDlg;
		@Override
		protected Void doInBackground(Void... params) {
			// With no market selected, nothing is loaded, but onPostExecute still runs and sets
			// the category list from whatever ApplicationState already holds.
			if(mAppState.getSelectedMarket() != null)
			{
				LoadLocationListRequest locList = new LoadLocationListRequest(SearchActivity.this, true);
				publishProgress(getString(R.string.txt_splash_loading_loc_list));
				// run is called directly, so each request finishes before the next begins, in the
				// order location, category, currency, condition.
				locList.run();
				
				LoadCategoryListRequest catList = new LoadCategoryListRequest(SearchActivity.this, true);
				publishProgress(getString(R.string.txt_splash_loading_cat_list));
				catList.run();
				
				LoadCurrencyListRequest currencyReq = new LoadCurrencyListRequest(SearchActivity.this, true);
				publishProgress(getString(R.string.txt_splash_view_loading_text));
				currencyReq.run();
				
				
			    LoadConditionListRequest conditionReq = new LoadConditionListRequest(SearchActivity.this, true);
			    publishProgress(getString(R.string.txt_splash_view_loading_text));
			    conditionReq.run();
			}
		    
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			mSearchMainTab.setCategoryList(ApplicationState.getCategoryDictionary());
			mProgressDlg.dismiss();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The arguments ask for an indeterminate dialog that the user cannot cancel, so it
			// stays up until onPostExecute dismisses it.
			mProgressDlg = ProgressDialog.show(SearchActivity.this, "Updating",
					getString(R.string.txt_splash_view_loading_text), true, false);
			mProgressDlg.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first published string is used; each publishProgress call passes exactly
			// one.
			mProgressDlg.setMessage(values[0]);
		}
	}
	
}
