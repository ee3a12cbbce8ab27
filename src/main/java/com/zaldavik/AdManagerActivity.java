/*
 * Runs the ad-manager screens inside a view flipper, starting from the controller's home view and
 * pushing the favourites, my-ads or watchlist view on top. If the user is not logged in, a login
 * form is pushed first, and the login or signup callback later swaps that form for the chosen
 * view. Network callbacks are posted through mHandler so that view and dialog work runs on the
 * thread that created the activity. Dialogs are built once per id in onCreateDialog and refilled
 * in onPrepareDialog from the title and text stored by setDialogTitle. Picked images are read into
 * bytes, stored in ApplicationState by slot and queued for decoding.
 */
package com.zaldavik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaldavik.network.DecodeBitmapTask;
import com.zaldavik.network.ImageDecodeListener;
import com.zaldavik.network.ListMyAdsRequest;
import com.zaldavik.network.UploadAdRequest;
import com.zaldavik.network.WatchListRequest;
import com.zaldavik.providers.FavoriteAdsDbManager;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.viewcontroller.AdManagerController;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.CreateAdMainTab;
import com.zaldavik.views.LoginView;
import com.zaldavik.views.MyAdsView;
import com.zaldavik.views.WatchlistView;
import com.twitter.android.Share;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as the click listener for the three home buttons and as the login and signup listener
 * passed to LoginView, so the results of those requests come back here.
 */
public class AdManagerActivity extends AdEditorActivity implements
		View.OnClickListener, LogInRequestListener, SignUpRequestListener {

	/**
	 * Stack of screens: child 0 is always the ad-manager home view added in onCreate, and later
	 * views are pushed above it and popped off again.
	 */
	private BetterViewFlipper mViewFlipper;
	private AdManagerController mAdManagerController;
	private ApplicationState mAppState = ApplicationState.getInstance();
	private InputMethodManager mInputMethodManager;
	/**
	 * Mode chosen by the last button press; the login and signup callbacks read it to decide which
	 * view to build and which request to queue.
	 */
	private int mNextMode;
	/**
	 * Inflated once and reused; the dialog OK handlers send their results to it, and showAdEditor
	 * pushes it onto the flipper.
	 */
	private CreateAdMainTab createAdMainTab;
	/**
	 * Slot index for the next picked image; it goes up by one per accepted picture and returns to
	 * 0 when a new decode listener is set.
	 */
	private int picIdx = 0;
	private ImageDecodeListener mDecodeListener;
	/**
	 * Id removed from the favourites database when the favourite-delete dialog is confirmed; it
	 * must be set before that dialog is shown.
	 */
	private int mWatchlistItemToRemove = 0;
	/**
	 * Username appended to the login-failed message, kept from the most recent failed login or
	 * signup.
	 */
	private String mLoginUsername = "";
	/**
	 * Created together with the activity, so runnables posted to it run on the activity's thread,
	 * whichever thread the network callback arrives on.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Title and prefill text for the text and price dialogs; onPrepareDialog copies them in each
	 * time one of those dialogs is shown.
	 */
	private String mDialogTitle = "";
	private String mDialogEditText_Text = "";
	/**
	 * Ad id from the last failed upload; the image-retry dialog resends using it, and it stays -1
	 * until a failure is reported.
	 */
	private int mUploadAdId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.manage_ads_basic_layout);

		mViewFlipper = (BetterViewFlipper) findViewById(R.id.WatchlistViewFlipper);
		mViewFlipper.setAnimation(BetterViewFlipper.TYPE_ANIMATION_TRANSLATE, 500);

		// The home view is added before anything else, so it sits at index 0, the index that
		// uploadAdRequestDone goes back to.
		mAdManagerController = new AdManagerController(this, mViewFlipper);
		mViewFlipper.addChild(mAdManagerController.getView(AdManagerController.MODE_AD_MANAGER));

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Inflated with no parent; it joins the flipper only when showAdEditor is called.
		createAdMainTab = (CreateAdMainTab) View.inflate(this, R.layout.create_ad_layout3, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Nothing happens when the picker returns no Intent; resultCode is not checked, so any
		// returned Intent is processed.
		if (data != null) {
			try {
				Uri selectedImageUri = data.getData();
				String selectedImage = selectedImageUri.toString();
				if (selectedImage.contains("media")
						|| selectedImage.endsWith("jpg")
						|| selectedImage.endsWith("png")) {

					BufferedInputStream buf = new BufferedInputStream(
							getContentResolver().openInputStream(selectedImageUri));

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Copies the stream one byte at a time until read returns -1 at end of stream;
					// the BufferedInputStream keeps most of those reads in memory.
					for (int next = buf.read(); next > -1; next = buf.read()) {
						bos.write(next);
					}
					buf.close();

					bos.flush();
					byte[] rawdata = bos.toByteArray();

					ApplicationState appState = ApplicationState.getInstance();
					// The raw bytes are stored in the slot before decoding starts, so
					// ApplicationState holds them even while the decode is still pending.
					appState.setPicData(rawdata, picIdx);

					// The task captures picIdx before the increment, so the listener learns which
					// slot was decoded. After setImageDecodeListener, the first picture goes to
					// slot 0 and the next to slot 1.
					DecodeBitmapTask task = new DecodeBitmapTask(rawdata,
							mDecodeListener, picIdx);
					picIdx++;

					// Decoding is queued on ApplicationState's work queue and does not run during
					// this callback.
					ApplicationState.getInstance().pendingWorkTask(task);

				} else {
					Toast.makeText(this, "Not a picture", Toast.LENGTH_LONG)
							.show();
				}
			} catch (FileNotFoundException e) {
				// An open or read failure shows the exception message, and nothing is stored
				// because setPicData runs only after a complete read.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void setImageDecodeListener(ImageDecodeListener listener) {
		mDecodeListener = listener;
		// A new listener starts slot numbering again, so its first picture overwrites slot 0.
		picIdx = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the controller's view on every resume, so changes made while another tab was
		// showing appear here.
		mAdManagerController.updateView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// The controller sees the key first; if it reports the key as handled, result stays true
		// and nothing else happens.
		if (!mAdManagerController.handleKeyPress(keyCode, event)) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back switches to the search tab
				ApplicationState appState = ApplicationState.getInstance();
				// The reset flag is set before the tab switch, so the search view reads it when it
				// becomes current.
				appState.setResetSearchView(true);
				appState.mIBuyweSellActivity.getTabHost().setCurrentTab(IBuyweSellActivity.TAB_SEARCH);

			} else {
				// Any key other than Back that the controller did not handle gets default
				// handling, and that result is returned.
				result = super.onKeyDown(keyCode, event);
			}

		}

		return result;
	}

	public void setWatchlistItemIdToRemove(int itemId) {

		mWatchlistItemToRemove = itemId;

	}

	@Override
	public void loginRequestDone(final int loginSucsess, final String username) {

		Runnable task = new Runnable() {
			public void run() {

				// Any code other than STATE_SUCSESS_LOGIN is treated as a failure.
				if (loginSucsess == ApplicationState.STATE_SUCSESS_LOGIN) {

					dismissDialog(ApplicationState.DIALOG_LOGIN);
					View view = mAdManagerController.getView(mNextMode);
					// The flipper steps back before removing the last child so that the view being
					// removed is not the one on display. For example, [home, login] becomes
					// [home], then [home, myads], and showNext shows myads.
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
					mViewFlipper.addView(view);
					mViewFlipper.showNext();

					// Only my-ads and watchlist load data here; for any other mode the view is
					// shown with no request queued. The cast below must match the mode, or it
					// throws ClassCastException.
					if (mNextMode == AdManagerController.MODE_MYADS) {
						Log.i("AdManagerActivity.loginRequestDone(...).new Runnable() {...}.run()", "mode:MYADS ");

						// Uses the stored email and password hash from ApplicationState; the view
						// is handed to the request, which fills it.
						ListMyAdsRequest req = new ListMyAdsRequest(
								(com.zaldavik.views.MyAdsView) view, // Need to cast to the right type MyAdsView or WatchlistView.
								mAppState.mUserEmail, mAppState.mUserPasswordMD5,
								1);

						mAppState.pendingWorkTask(req);

					} else if (mNextMode == AdManagerController.MODE_WATCHLIST) {
						Log.i("AdManagerActivity.loginRequestDone(...).new Runnable() {...}.run()", "mode: WATCHLIST");
						WatchListRequest req = new WatchListRequest(
								(com.zaldavik.views.WatchlistView) view, // Need to cast to the right type MyAdsView or WatchlistView.
								mAppState.mUserEmail, mAppState.mUserPasswordMD5);
						mAppState.pendingWorkTask(req);
					}

					// The search progress dialog is shown after the request has been queued.
					showDialog(ApplicationState.DIALOG_SEARCH);

				} else {

					// Stored before the dialog is built, so the message names the user who failed.
					mLoginUsername = username;

					dismissDialog(ApplicationState.DIALOG_LOGIN);

					String msg = getResources().getString(
							R.string.dialog_login_failed_message);

					// The alert is built fresh on every failure. The managed DIALOG_LOGIN_FAILED
					// dialog sets its message only when it is created, and onPrepareDialog does
					// not update it, so it would keep the first username.
					AlertDialog alert = new AlertDialog.Builder(AdManagerActivity.this)
							.setIcon(R.drawable.star_big_on)
							.setTitle(R.string.dialog_login_failed_title)
							.setMessage(msg + " " + mLoginUsername)
							.setPositiveButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					alert.show();
				}
			}
		};

		mHandler.post(task);
	}

	@Override
	public void signupRequestDone(final int loginSucsess, final String username) {

		Runnable task = new Runnable() {
			public void run() {

				// Same flow as loginRequestDone, except that DIALOG_SIGNUP is dismissed and the
				// request is queued before the views are swapped.
				if (loginSucsess == ApplicationState.STATE_SUCSESS_LOGIN) {

					dismissDialog(ApplicationState.DIALOG_SIGNUP);
					View view = mAdManagerController.getView(mNextMode);

					if (mNextMode == AdManagerController.MODE_MYADS) {
						ListMyAdsRequest req = new ListMyAdsRequest(
								(com.zaldavik.views.MyAdsView) view, // Need to cast to the right type MyAdsView or WatchlistView.
								mAppState.mUserEmail, mAppState.mUserPasswordMD5,
								1);

						mAppState.pendingWorkTask(req);

					} else if (mNextMode == AdManagerController.MODE_WATCHLIST) {
						WatchListRequest req = new WatchListRequest(
								(com.zaldavik.views.WatchlistView) view, // Need to cast to the right type MyAdsView or WatchlistView.
								mAppState.mUserEmail, mAppState.mUserPasswordMD5);
						mAppState.pendingWorkTask(req);
					}

					// Same view swap as in the login path: step back, drop the login form on top,
					// push the target view and show it.
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
					mViewFlipper.addView(view);
					mViewFlipper.showNext();

					showDialog(ApplicationState.DIALOG_SEARCH);

				} else {

					mLoginUsername = username;

					dismissDialog(ApplicationState.DIALOG_SIGNUP);

					String msg = getResources().getString(
							R.string.dialog_login_failed_message);

					AlertDialog alert = new AlertDialog.Builder(
							AdManagerActivity.this)
							.setIcon(R.drawable.star_big_on)
							.setTitle(R.string.dialog_login_failed_title)
							.setMessage(msg + " " + mLoginUsername)
							.setPositiveButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					alert.show();
				}
			}
		};

		mHandler.post(task);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Called once per id until removeDialog; a built dialog is reused, and onPrepareDialog
		// refreshes it before each showing.
		Dialog dlg = null;

		switch (id) {

		// These two ids share the single-line layout; the id checks below set the line count and
		// input type.
		case ApplicationState.DIALOG_EDIT_TEXT_1:
		case ApplicationState.DIALOG_EDIT_TEXT_NUMBER: {
			LayoutInflater inflater = LayoutInflater.from(this);
			final EditText editText = (EditText) inflater.inflate(
					R.layout.dialog_text_1, null);

			// mDialogTitle is read only when the dialog is built, so onPrepareDialog sets the
			// title again before each showing.
			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on).setTitle(mDialogTitle)
					.setView(editText)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK so do some stuff */
									String str = editText.getText().toString();
									// The typed text goes to the ad form, which decides which
									// field it fills; then the soft keyboard is hidden.
									createAdMainTab.handleDialogResult(str);
									mInputMethodManager
											.hideSoftInputFromWindow(
													editText.getWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			// TEXT_1 becomes single-line free text, and NUMBER becomes single-line numeric input.
			if (id == ApplicationState.DIALOG_EDIT_TEXT_1) {

				editText.setLines(1);
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
			} else if (id == ApplicationState.DIALOG_EDIT_TEXT_2) {
				editText.setLines(3);
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
			} else if (id == ApplicationState.DIALOG_EDIT_TEXT_NUMBER) {
				editText.setLines(1);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			break;
		}
		// Uses the dialog_text_2 layout and keeps that layout's own line count and input type.
		case ApplicationState.DIALOG_EDIT_TEXT_2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			final EditText editText = (EditText) inflater.inflate(
					R.layout.dialog_text_2, null);

			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on).setTitle(mDialogTitle)
					.setView(editText)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK so do some stuff */
									String str = editText.getText().toString();
									createAdMainTab.handleDialogResult(str);
									mInputMethodManager
											.hideSoftInputFromWindow(
													editText.getWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			break;
		}
		// The position tapped in the string list picks the entry at the same index in
		// getCategoryList(), so both lists must share order and length.
		case ApplicationState.DIALOG_CATEGORY_LIST: {
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_select_category)
					.setItems(ApplicationState.getStringCategoryList(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									/* User clicked so do some stuff */
									createAdMainTab
											.setCategoryItem(ApplicationState
													.getCategoryList()[which]);
								}
							}).create();

			break;
		}
		// Indeterminate and cancellable; it is dismissed by uploadAdRequestDone on success or by
		// uploadAdRequestFailed for ERROR_PLACE_AD.
		case ApplicationState.DIALOG_UPLOAD_AD: {
			ProgressDialog pd = new ProgressDialog(this);
			dlg = pd;

			pd.setTitle(R.string.dialog_upload_ad_title);
			pd.setMessage(getResources().getString(
					R.string.dialog_upload_ad_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);

			break;
		}
		// Dismissed by loginRequestDone on both success and failure.
		case ApplicationState.DIALOG_LOGIN: {
			ProgressDialog pd = new ProgressDialog(this);
			dlg = pd;

			pd.setTitle(R.string.dialog_login_title);
			pd.setMessage(getResources().getString(
					R.string.dialog_login_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);

			break;
		}
		// The message is fixed when the dialog is built, using whatever mLoginUsername holds at
		// that moment.
		case ApplicationState.DIALOG_LOGIN_FAILED:

			String msg = getResources().getString(
					R.string.dialog_login_failed_message);

			AlertDialog alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_login_failed_title)
					.setMessage(msg + " " + mLoginUsername)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert;

			break;
		case ApplicationState.DIALOG_NOT_COMPLETE:

			String msg2 = getResources()
					.getString(R.string.dialog_not_complete_message);

			AlertDialog alert2 = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_not_complete_title)
					.setMessage(msg2)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert2;

			break;
		case ApplicationState.DIALOG_UPLOAD_AD_SUCCESS:
			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_upload_done_title)
					.setMessage(R.string.dialog_upload_done_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/*
									 * User clicked OK so do some stuff
									 */
									ApplicationState appState = ApplicationState
											.getInstance();
									// Confirming a successful upload switches the app to the
									// search tab.
									appState.setCurrentTab(IBuyweSellActivity.TAB_SEARCH);
								}
							}).create();
			dlg = alert;

			break;

		case ApplicationState.DIALOG_EXIT_APP:
			alert = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_exit_app_title)
					.setMessage(R.string.dialog_exit_app_message)
					.setIcon(R.drawable.star_big_on)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Confirming exit finishes only this activity.
									finish();
								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert;

			break;

		// The same location string list supplies both the display labels and the value passed to
		// the form.
		case ApplicationState.DIALOG_LOCATION_LIST:
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_select_location)
					.setItems(ApplicationState.getStrLocatioList(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									/* User clicked so do some stuff */
									createAdMainTab
											.setLocationItem(ApplicationState
													.getStrLocatioList()[which]);
								}
							}).create();

			// Removed on dismiss, so the next showing builds the list again from current data.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					removeDialog(ApplicationState.DIALOG_LOCATION_LIST);
				}
			});

			break;
		case ApplicationState.DIALOG_UPLOAD_AD_FAILED:
			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_upload_failed_title)
					.setMessage(R.string.dialog_upload_failed_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dlg = alert;

			break;
		// Offers to retry after an image upload failure.
		case ApplicationState.DIALOG_UPLOAD_IMAGE_FAILED:
			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_upload_failed_title)
					.setMessage(R.string.dialog_upload_image_failed_message)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The retry request uses the ad id recorded by
									// uploadAdRequestFailed and is queued on the work queue.
									UploadAdRequest request = new UploadAdRequest(
											AdManagerActivity.this,
											null,
											1, mUploadAdId);

									ApplicationState.getInstance().pendingWorkTask(
											request);

								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dlg = alert;

			break;
		// Plain notice with an OK button; signupRequestDone dismisses it when the signup result
		// arrives.
		case ApplicationState.DIALOG_SIGNUP:

			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_signup_title)
					.setMessage(R.string.dialog_signup_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert;
			break;

		// Shown when the terms were not accepted; it has the signup title and only an OK button.
		case ApplicationState.DIALOG_NOT_ACCEPTED_TERMS:
			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_signup_title)
					.setMessage(R.string.dialog_not_accept_terms_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dlg = alert;
			break;
		case ApplicationState.DIALOG_SIGNUP_FAILED:

			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_signup_failed_title)
					.setMessage(R.string.dialog_signup_failed_message)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert;
			break;

		// Reuses the single-line layout and handler from DIALOG_EDIT_TEXT_1, but with numeric
		// input.
		case ApplicationState.DIALOG_EDIT_TEXT_POSTCODE: {
			LayoutInflater inflater = LayoutInflater.from(this);
			final EditText editText = (EditText) inflater.inflate(
					R.layout.dialog_text_1, null);

			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on).setTitle(mDialogTitle)
					.setView(editText)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK so do some stuff */
									String str = editText.getText().toString();
									createAdMainTab.handleDialogResult(str);
									mInputMethodManager
											.hideSoftInputFromWindow(
													editText.getWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			// Always true inside this case.
			if (id == ApplicationState.DIALOG_EDIT_TEXT_POSTCODE) {

				editText.setLines(1);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			break;
		}
		// Dismissed on STATE_SUCSESS_IMAGE or ERROR_PLACE_IMAGE.
		case ApplicationState.DIALOG_UPLOAD_IMAGES: {
			ProgressDialog pd = new ProgressDialog(this);
			dlg = pd;

			pd.setTitle(R.string.title_upload_images);
			pd.setMessage(getResources().getString(
					R.string.txt_uploading_new_images));
			pd.setIndeterminate(true);
			pd.setCancelable(true);

			break;
		}
		// Watch editor with term, price range, duration and a currency spinner; onPrepareDialog
		// fills it from the item being edited.
		case ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM: {
			final View PrdView = View.inflate(this,
					R.layout.watchlist_item_dialog, null);

			final EditText watch = (EditText) PrdView
					.findViewById(R.id.EditTextWatchTerm);

			final EditText priceFrom = (EditText) PrdView
					.findViewById(R.id.EditTextWatchPriceFrom);

			final EditText priceTo = (EditText) PrdView
					.findViewById(R.id.EditTextWatchPriceTo);

			final EditText duration = (EditText) PrdView
					.findViewById(R.id.EditTextWatchDuration);

			final Spinner currencyWatch = (Spinner) PrdView
					.findViewById(R.id.SpinnerCurrency);

			// The spinner shows currency symbols, and its position later indexes
			// getCurrencyList(), so both lists must share order and length.
			ArrayAdapter<String> curencyAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, ApplicationState
							.getInstance().getCurrencySymbolsList());

			curencyAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			currencyWatch.setAdapter(curencyAdapter);

			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_watchlist)
					.setView(PrdView)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// OK writes every field into ApplicationState's item being
									// edited and then passes that item to the controller.
									mAppState
											.getWatchlistItemToEdit()
											.setValue(
													watch.getText()
															.toString());
									mAppState.getWatchlistItemToEdit()
											.setPriceFrom(
													priceFrom.getText()
															.toString());
									mAppState.getWatchlistItemToEdit()
											.setPriceTo(
													priceTo.getText()
															.toString());
									// The edit time is stamped as year-month-day and 24-hour time
									// with seconds.
									SimpleDateFormat dateFormat = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									mAppState.getWatchlistItemToEdit().setDate(
											dateFormat.format(new Date()));

									// Empty or non-numeric text keeps the watch's duration.
									try {
										// Long.parseLong throws on blank or non-numeric text, so
										// the old duration is kept in that case.
										mAppState.getWatchlistItemToEdit()
												.setDuration(
														Long.parseLong(duration
																.getText()
																.toString()));
									} catch (NumberFormatException e) {
									}

									// The spinner position maps to a currency entry, and that
									// entry's code is what gets stored.
									mAppState
											.getWatchlistItemToEdit()
											.setCurrencyId(
													mAppState
															.getCurrencyList()[currencyWatch
															.getSelectedItemPosition()]
															.getCode());

									// The controller receives the updated item after every field
									// has been written.
									mAdManagerController
											.editWatch(mAppState
													.getWatchlistItemToEdit());
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		}

		// Price editor with an amount, a negotiable flag and a currency spinner.
		case ApplicationState.DIALOG_EDIT_PRICE: {
			final View PrdView = View.inflate(this, R.layout.dialog_price, null);

			final EditText priceText = (EditText) PrdView
					.findViewById(R.id.EditTextPrice);
			final CheckBox priceNegChk = (CheckBox) PrdView
					.findViewById(R.id.CheckBoxPriceNegotiable);
			// Set in code to a single numeric line.
			priceText.setLines(1);
			priceText.setInputType(InputType.TYPE_CLASS_NUMBER);

			final Spinner currencyAd = (Spinner) PrdView
					.findViewById(R.id.SpinnerCurrency);

			// The symbols list fills this spinner, and its position is passed on as is to the ad
			// form.
			ArrayAdapter<String> curencyAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, ApplicationState
							.getInstance().getCurrencySymbolsList());
			
			curencyAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			currencyAd.setAdapter(curencyAdapter);

			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on).setTitle(mDialogTitle)
					.setView(PrdView)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK so do some stuff */
									String str = priceText.getText().toString();
									// Passes the raw text, the checkbox state and the spinner
									// position (not a currency code) to the ad form.
									createAdMainTab.handlePriceDialogResult(str,
											priceNegChk.isChecked(), currencyAd
													.getSelectedItemPosition());
									mInputMethodManager
											.hideSoftInputFromWindow(
													priceText.getWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		// The condition list is removed after a pick or a cancel, so each showing builds a new
		// dialog.
		case ApplicationState.DIALOG_CONDITION_LIST: {

			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.txt_condition)
					.setItems(ApplicationState.getStrConditionList(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									/* User clicked so do some stuff */
									createAdMainTab
											.setConditionItem(which);
									// The form receives only the tapped position.
									removeDialog(ApplicationState.DIALOG_CONDITION_LIST);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							removeDialog(ApplicationState.DIALOG_CONDITION_LIST);
						}
					}).create();

			break;
		}
		// Shown after a my-ads or watchlist request has been queued.
		case ApplicationState.DIALOG_SEARCH: {
			ProgressDialog pd = new ProgressDialog(this);
			dlg = pd;

			pd.setTitle(R.string.dialog_seaching_title);
			pd.setMessage(getResources().getString(
					R.string.dialog_searching_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);

			break;
		}

		// Progress dialog for a buy request.
		case ApplicationState.DIALOG_REQUEST_BUY: {
			ProgressDialog pd = new ProgressDialog(this);
			dlg = pd;

			pd.setTitle(R.string.dialog_request_buy_title);
			pd.setMessage(getResources().getString(
					R.string.dialog_request_buy_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);

			break;
		}

		// Buy-request confirmation with a single neutral OK button.
		case ApplicationState.DIALOG_REQUEST_BUY_DONE:
			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_request_buy_done_title)
					.setMessage(R.string.dialog_request_buy_done_message)
					.setNeutralButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert;

			break;

		// Same title as the buy-done dialog, but with the failure message.
		case ApplicationState.DIALOG_REQUEST_BUY_DONE_FAILED:
			alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_request_buy_done_title)
					.setMessage(
							R.string.dialog_request_buy_done_failed_message)
					.setNeutralButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert;

			break;

		// Incomplete-contact notice with a fixed message.
		case ApplicationState.DIALOG_NOT_COMPLETE_CONTACT:

			String msg3 = getResources().getString(
					R.string.dialog_not_complete_contact_message);

			AlertDialog alert3 = new AlertDialog.Builder(this)
					.setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_not_complete_title)
					.setMessage(msg3)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			dlg = alert3;

			break;

		// Deletes a favourite from the local database and then refreshes the controller's view.
		case ApplicationState.DIALOG_DELETE_FAVORITE_AD_ITEM:
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.title_remove)
					.setMessage(R.string.dialog_remove_favorite_item_message)
					.setIcon(R.drawable.star_big_on)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Uses the id stored through setWatchlistItemIdToRemove before
									// this dialog was shown.
									FavoriteAdsDbManager.get()
											.removeWatchlistItem(
													mWatchlistItemToRemove);
									mAdManagerController.updateView();

								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		// Deletes one of the user's ads on confirmation.
		case ApplicationState.DIALOG_DELETE_MYADS_ITEM:
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.title_remove)
					.setMessage(R.string.txt_remove_ad)

					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The ad is read from ApplicationState when Yes is pressed,
									// not when the dialog is built.
									mAdManagerController.removeAd(mAppState
											.getAdToRemove());
								}

							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			break;

		// Deletes a watchlist entry on confirmation.
		case ApplicationState.DIALOG_DELETE_WATCHLIST_ITEM:
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.title_remove)
					.setMessage(R.string.dialog_remove_watchlist_item_message)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The entry is read from ApplicationState when Yes is pressed.
									mAdManagerController
											.removeWatch(mAppState
													.getWatchListItemToRemove());
								}
							})
					.setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		// Unknown ids return null.
		default:
			dlg = null;
			break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing of a dialog that already exists, so the values changed since
		// creation are refreshed here.
		switch (id) {

		case ApplicationState.DIALOG_EDIT_TEXT_1:
		case ApplicationState.DIALOG_EDIT_TEXT_2:
		case ApplicationState.DIALOG_EDIT_TEXT_NUMBER:
		case ApplicationState.DIALOG_EDIT_TEXT_POSTCODE: {

			// All four text layouts must contain R.id.dialog_1_edit. The text comes from
			// setDialogTitle, and an empty string clears the field.
			final EditText editText = (EditText) dialog.findViewById(R.id.dialog_1_edit);
			editText.setText(mDialogEditText_Text);

			dialog.setTitle(mDialogTitle);
			break;
		}
		case ApplicationState.DIALOG_EDIT_PRICE: {

			// The amount field is always refilled from the stored text.
			final EditText priceText = (EditText) dialog.findViewById(R.id.EditTextPrice);
			priceText.setText(mDialogEditText_Text);

			CheckBox Negotiable = (CheckBox) dialog.findViewById(R.id.CheckBoxPriceNegotiable);
			Spinner currencyAd = (Spinner) dialog.findViewById(R.id.SpinnerCurrency);

			// Without an ad being edited, the checkbox and spinner keep whatever they showed last
			// time.
			if (mAppState.getAdToEdit() != null) {
				Negotiable.setChecked(mAppState.getAdToEdit().mPriceNegotiable);
				// The stored currency id is turned back into a spinner position.
				currencyAd.setSelection(mAppState.getCurencyIndexById(mAppState.getAdToEdit().mCurencyId));
			}
			
			dialog.setTitle(mDialogTitle);

			break;
		}
		case ApplicationState.DIALOG_EDIT_WATCHLIST_ITEM: {

			// With no item, or an item with an empty id, the fields keep their previous values.
			if (mAppState.getWatchlistItemToEdit() == null
					|| mAppState.getWatchlistItemToEdit().getItemId().equals(""))
				break;

			EditText watch = (EditText) dialog
					.findViewById(R.id.EditTextWatchTerm);

			watch.setText(mAppState.getWatchlistItemToEdit().getValue());

			EditText priceFrom = (EditText) dialog
					.findViewById(R.id.EditTextWatchPriceFrom);

			priceFrom.setText(mAppState.getWatchlistItemToEdit().getPriceFrom());

			EditText priceTo = (EditText) dialog
					.findViewById(R.id.EditTextWatchPriceTo);

			priceTo.setText(mAppState.getWatchlistItemToEdit().getPriceTo());

			EditText duration = (EditText) dialog
					.findViewById(R.id.EditTextWatchDuration);

			// The duration is shown as decimal text, and the OK handler parses it back.
			duration.setText(String.valueOf(mAppState
					.getWatchlistItemToEdit().getDuration()));

			Spinner currencyWatch = (Spinner) dialog.findViewById(R.id.SpinnerCurrency);

			// Turns the watch's currency into a spinner position, matching the index used on OK.
			currencyWatch.setSelection(mAppState.getCurencyIndexById(mAppState
					.getWatchlistItemToEdit().getCurrency()));

			break;
		}
		}
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		// Favourites need no login and send no request.
		case R.id.BtnFavoriteAdsList:

			mNextMode = AdManagerController.MODE_FAVORITE_ADS;
			mViewFlipper.addChild(mAdManagerController.getView(mNextMode));
			mViewFlipper.showNext();

			break;
		case R.id.BtnMyAds:

			mNextMode = AdManagerController.MODE_MYADS;
			// When logged in, the view is pushed, its list request is queued and the progress
			// dialog is shown. Otherwise the login form is pushed, and loginRequestDone later
			// replaces it.
			if (mAppState.isLoggedIn()) {
				MyAdsView view = (MyAdsView) mAdManagerController.getView(mNextMode);
				mViewFlipper.addChild(view);
				mViewFlipper.showNext();
				ListMyAdsRequest req = new ListMyAdsRequest(view,
						mAppState.mUserEmail, mAppState.mUserPasswordMD5,
						1);
				mAppState.pendingWorkTask(req);
				showDialog(ApplicationState.DIALOG_SEARCH);
			} else {
				// Not logged in yet: show the login form first
				View signin = View.inflate(this, R.layout.form_login, null);
				// The login form becomes the top child, which the login and signup callbacks
				// remove on success.
				mViewFlipper.addChild(signin);
				mViewFlipper.showNext();
				// LoginView gets this activity as its listener, which is how loginRequestDone is
				// reached.
				new LoginView(signin, mViewFlipper, this);
			}

			break;
		case R.id.BtnWatchlist:

			mNextMode = AdManagerController.MODE_WATCHLIST;
			if (mAppState.isLoggedIn()) {
				WatchlistView view = (WatchlistView) mAdManagerController
						.getView(mNextMode);
				mViewFlipper.addChild(view);
				mViewFlipper.showNext();
				WatchListRequest req = new WatchListRequest(view,
						mAppState.mUserEmail, mAppState.mUserPasswordMD5);
				mAppState.pendingWorkTask(req);
				showDialog(ApplicationState.DIALOG_SEARCH);
			} else {
				// Same login path as for my ads; mNextMode makes the callback build the watchlist
				// instead.
				View signin = View.inflate(this, R.layout.form_login, null);
				mViewFlipper.addChild(signin);
				mViewFlipper.showNext();
				new LoginView(signin, mViewFlipper, this);
			}

			break;
		}
	}

	@Override
	public void setDialogTitle(String title, String editText) {

		// Must be called before showDialog for the text or price dialogs, since onPrepareDialog
		// reads these two fields.
		mDialogTitle = title;
		mDialogEditText_Text = editText;

	}

	/**
	 * Gives the anonymous Runnable below a reference to the activity, since this inside the
	 * Runnable means the Runnable.
	 */
	public AdManagerActivity getThis() {
		return this;
	}

	@Override
	public void uploadAdRequestDone(final int state) {

		Runnable task = new Runnable() {
			public void run() {
				// An ad success clears the draft and returns to home. An image success clears the
				// picture slots and pops one view. Other states do nothing.
				if (state == ApplicationState.STATE_SUCSESS_AD) {

					dismissDialog(ApplicationState.DIALOG_UPLOAD_AD);

					// Sharing is started before the ad draft is reset.
					Share.share(getThis());

					// Reset new ad values
					ApplicationState.getInstance().mCreateAdItem.reset();

					// Remove ad editor view and show home view
					int size = mViewFlipper.getChildCount();

					// Removes from the top down to index 1 and leaves home at index 0; with 3
					// children, index 2 is removed and then index 1.
					for (int i = size - 1; i > 0; i--) {

						mViewFlipper.removeViewAt(i);

					}

					// Home is shown explicitly, since removing children does not choose the
					// displayed one.
					mViewFlipper.setDisplayedChild(0);
					// Clears the reused form so that the next showAdEditor starts empty.
					createAdMainTab.resetForm();

					showDialog(ApplicationState.DIALOG_UPLOAD_AD_SUCCESS);
				} else if (state == ApplicationState.STATE_SUCSESS_IMAGE) {

					dismissDialog(ApplicationState.DIALOG_UPLOAD_IMAGES);
					// Clears picture slots 0 to 2.
					for (int i = 0; i < 3; i++) {
						mAppState.setPicData(null, i);
					}

					// Pops only the top view, which goes back one screen.
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
					mViewFlipper.showPrevious();

				}
			}
		};

		mHandler.post(task);
	}

	@Override
	public void uploadAdRequestFailed(final int error, final int ad_id) {

		Runnable task = new Runnable() {
			public void run() {

				// The ad id is kept for the image-retry dialog. ERROR_PLACE_IMAGE closes the
				// images progress, and any other code closes the ad-upload progress.
				mUploadAdId = ad_id;

				// ERROR_PLACE_IMAGE comes from a picture upload, ERROR_PLACE_AD from an ad update
				dismissDialog(error == ApplicationState.ERROR_PLACE_IMAGE ? ApplicationState.DIALOG_UPLOAD_IMAGES : ApplicationState.DIALOG_UPLOAD_AD);

				// Codes other than these two close the progress dialog without showing any failure
				// message.
				if (error == ApplicationState.ERROR_PLACE_AD) {

					showDialog(ApplicationState.DIALOG_UPLOAD_AD_FAILED);

				} else if (error == ApplicationState.ERROR_PLACE_IMAGE) {

					showDialog(ApplicationState.DIALOG_UPLOAD_IMAGE_FAILED);

				}
			}
		};

		mHandler.post(task);
	}

	public void showAdEditor() {
		// init gets this activity and the flipper before the reused form is pushed and shown.
		createAdMainTab.init(this, mViewFlipper);
		mViewFlipper.addChild(createAdMainTab);
		mViewFlipper.showNext();
	}

}
