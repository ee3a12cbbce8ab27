/*
 * Runs the screen for creating an ad: a view flipper whose first page is the main form tab, plus
 * the pictures, dialogs and network callbacks that go with it. Picked images come back in
 * onActivityResult, are read into bytes, stored in ApplicationState under the slot picIdx and
 * queued for decoding. Text, price and list input use managed dialogs: setDialogTitle stores a
 * title and start text that onCreateDialog and onPrepareDialog read, and each OK button hands the
 * value back to the main tab. Login, signup and upload results are posted to mHandler so that
 * dialogs and flipper pages change on the main thread.
 */
package com.zaldavik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldavik.network.DecodeBitmapTask;
import com.zaldavik.network.UploadAdRequest;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.CreateAdMainTab;
import com.zaldavik.views.CreateAdSummaryView;
import com.twitter.android.Share;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CreateAdActivity extends AdEditorActivity implements TextView.OnEditorActionListener, LogInRequestListener, SignUpRequestListener
{
	/**
	 * The first page of the flipper. It receives every dialog result and gets the first chance at
	 * key presses.
	 */
	private CreateAdMainTab createAdMainTab;
	private MenuItem      mListMyAds;
	/**
	 * Holds the editor pages. Index 0 is always createAdMainTab, and later pages are added and
	 * removed as the flow goes on.
	 */
	private BetterViewFlipper mViewFlipper;
	private InputMethodManager mInputMethodManager;
	/**
	 * Slot for the next picked picture. It grows by one per accepted image and goes back to 0 when
	 * the form is reset by Back or after a successful upload.
	 */
	private int picIdx = 0;
	/**
	 * Made when the activity object is constructed on the main thread, so it is bound to the main
	 * looper and every Runnable posted to it runs there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Username from the last failed login or signup. It is shown in the failure message.
	 */
	private String mLoginUsername = "";
	/**
	 * Ad id from the last upload failure, used by the retry in DIALOG_UPLOAD_IMAGE_FAILED. It
	 * stays -1 until a failure reports one.
	 */
	private int mUploadAdId = -1;
    /**
     * Title and start text for the next edit dialog, set through setDialogTitle before showDialog.
     * The title is applied when the dialog is created and again in onPrepareDialog. The text is
     * applied only in onPrepareDialog.
     */
    private String mDialogTitle = "Title!";
    private String mDialogEditText_Text = "";
    
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.create_ad_main_layout); 
        
        mViewFlipper = (BetterViewFlipper)findViewById(R.id.CreateAdViewFlipper);
		createAdMainTab = (CreateAdMainTab)View.inflate(this, R.layout.create_ad_layout3, null);
        						
        // Clears any ad chosen for editing, so this screen always starts a new ad.
        ApplicationState.getInstance().setAdToEdit(null);
		
		// The tab is given the flipper before it becomes its first child, so it can push its own
		// pages onto it.
		createAdMainTab.init(this, mViewFlipper);
		mViewFlipper.addView(createAdMainTab);
		
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
    {
        // requestCode and resultCode are not checked. Any returned intent is treated as an image
        // pick.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

            // A null intent carries no data, so nothing is stored and picIdx is left as it is.
            if (imageReturnedIntent == null)
            {
                return;
            }
            else 
            {
            	try 
            	{
            		Uri selectedImageUri =imageReturnedIntent.getData();
            		String selectedImage=selectedImageUri.toString();
		            
            		// Only URIs whose text contains "media" or ends in jpg or png are read. For
            		// example, a gallery content URI passes, and a file ending in .gif gets the
            		// toast.
            		if(selectedImage.contains("media") || selectedImage.endsWith("jpg") || selectedImage.endsWith("png"))
            		{
		            BufferedInputStream buf = new BufferedInputStream(getContentResolver().openInputStream(selectedImageUri));
		            ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            // Copies the stream one byte at a time until read returns -1. The buffered
		            // stream keeps this from hitting the provider for each byte.
		            int next=buf.read();
		            while (next>-1 ) {
		            bos.write(next);   
		            next=buf.read();
		            }
		            buf.close();
		            bos.flush();
		            byte[] imageAsByte = bos.toByteArray();
		            ApplicationState appState = ApplicationState.getInstance();
		            // The raw bytes and the decode task use the same slot. For example, the first
		            // pick is stored at 0 and decoded for 0, then picIdx becomes 1 for the next
		            // picture.
		            appState.setPicData(imageAsByte, picIdx);
            		
		            DecodeBitmapTask task = new DecodeBitmapTask(imageAsByte, createAdMainTab, picIdx);
		            picIdx++;
		            // Decoding is queued as pending work, not done here. The main tab is passed to
		            // the task as its target.
		            ApplicationState.getInstance().pendingWorkTask(task);
            		}
            		else
            		{
            			Toast.makeText(this, "Not a picture", Toast.LENGTH_LONG).show();
            		}
				} catch (FileNotFoundException e) {
					// Both a missing file and a read error are reported only as a toast with the
					// exception message. The slot counter is not advanced.
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
            }
    }

    /**
     * Resolves a content URI to the file path in the MediaStore DATA column, reading the first row
     * of the query. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean handled = true;
    	// The main tab sees the key first. Only keys it does not consume reach the Back handling
    	// or the base class.
    	if(!createAdMainTab.handleKeyPress(keyCode, event))
    	{
    		if (keyCode == KeyEvent.KEYCODE_BACK) 
    		{
    			// Back from the form sets the search view to be reset, clears the form and picture
    			// counter, and switches the host to the search tab. It returns true, so the
    			// activity itself is not closed.
    			ApplicationState appState = ApplicationState.getInstance();
    			appState.setResetSearchView(true);
    			createAdMainTab.resetForm();
    			picIdx = 0;
    			appState.mIBuyweSellActivity.getTabHost().setCurrentTab(IBuyweSellActivity.TAB_SEARCH);
            } 
    		else
            {
            	handled = super.onKeyDown(keyCode, event);
            }
    	}
    	return handled;    	
    }
    
    
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// DIALOG_EDIT_TEXT_2 is the three-line text dialog. Finishing input from the keyboard closes it and
		// delivers the text, just as its OK button does.
		dismissDialog(ApplicationState.DIALOG_EDIT_TEXT_2);
		
		// The text is read after the dialog is dismissed. The EditText still holds it, so the
		// order does not matter.
		String str = v.getText().toString();
		createAdMainTab.handleDialogResult(str);
		
		// Returning false leaves the editor action unconsumed, so the system's default handling
		// for it still runs.
		return false;
	}


	@Override
	public void loginRequestDone(final int loginSucsess, final String username) 
	{
		// The result is posted to mHandler, so dialog and view work happens on the main thread
		// whatever thread calls this method.
		Runnable task = new Runnable()
		{
			public void run()
			{
				// STATE_SUCSESS_LOGIN means success. Every other value is reported as a failed login
				// naming the username.
				if(loginSucsess == ApplicationState.STATE_SUCSESS_LOGIN)
				{
					// dismissDialog throws if DIALOG_LOGIN was never shown through showDialog, so the
					// login progress dialog must be showing before this callback arrives.
					dismissDialog(ApplicationState.DIALOG_LOGIN);
					
					// Replace the last page with the summary view
					CreateAdSummaryView createAdSummaryView = (CreateAdSummaryView)View.inflate(CreateAdActivity.this, R.layout.create_ad_summary, null);						
					createAdSummaryView.init(mViewFlipper, CreateAdActivity.this);
					
					// Steps back first so the last page is not the one on screen when it is
					// removed. For example, with pages [main, login] showing index 1: showPrevious
					// shows 0, the removal leaves [main], the add gives [main, summary], and
					// showNext shows the summary.
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
					
					mViewFlipper.addView(createAdSummaryView);
					
					mViewFlipper.showNext();
				}
				else
				{
					// The alert is built fresh on each failure, so its message always carries this
					// username. A managed DIALOG_LOGIN_FAILED would keep the text from its first
					// creation.
					mLoginUsername = username;
					dismissDialog(ApplicationState.DIALOG_LOGIN);
					String msg = getResources().getString(R.string.dialog_login_failed_message);
					AlertDialog alertDialog = new AlertDialog.Builder(CreateAdActivity.this)
			        .setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_login_failed_title)
					.setMessage(msg + " " + mLoginUsername)
			        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            }
			        })
			        .create();
			        alertDialog.show();
				}
			}
		};
		mHandler.post(task);
	}
	
	@Override
	public void signupRequestDone(final int loginSucsess, final String username) 
	{
		// Same flow as loginRequestDone, but it closes DIALOG_SIGNUP. The failure message uses the
		// login-failed strings.
		Runnable task = new Runnable()
		{
			public void run()
			{
				if(loginSucsess == ApplicationState.STATE_SUCSESS_LOGIN)
				{
					// DIALOG_SIGNUP is the signup notice built in onCreateDialog. It must have been
					// shown through showDialog before this callback arrives, or dismissDialog
					// throws.
					dismissDialog(ApplicationState.DIALOG_SIGNUP);
					
					// Go to summary
					CreateAdSummaryView createAdSummaryView = (CreateAdSummaryView)View.inflate(CreateAdActivity.this, R.layout.create_ad_summary, null);						
					createAdSummaryView.init(mViewFlipper, CreateAdActivity.this);
					
					// As after login, the last page is left before being removed and replaced by
					// the summary page, which is then shown.
					mViewFlipper.showPrevious();
					mViewFlipper.removeViewAt(mViewFlipper.getChildCount() - 1);
					
					mViewFlipper.addView(createAdSummaryView);
					
					mViewFlipper.showNext();
				}
				else
				{
					// The username is kept for the failure message, the signup notice is closed,
					// and an alert is built for this failure alone.
					mLoginUsername = username;
					dismissDialog(ApplicationState.DIALOG_SIGNUP);
					String msg = getResources().getString(R.string.dialog_login_failed_message);
					AlertDialog alertDialog = new AlertDialog.Builder(CreateAdActivity.this)
			        .setIcon(R.drawable.star_big_on)
					.setTitle(R.string.dialog_login_failed_title)
					.setMessage(msg + " " + mLoginUsername)
			        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            }
			        })
			        .create();
			        alertDialog.show();
				}
			}
		};
		mHandler.post(task);
	}
	
	/**
	 * Gives code inside the anonymous Runnable the activity itself, since this there refers to the
	 * Runnable.
	 */
	public CreateAdActivity getThis()
	{
		return this;
	}
	

	@Override
	public void uploadAdRequestDone(final int state)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// Only STATE_SUCSESS_AD is handled. For any other state the upload progress dialog stays
				// open.
				if(state == ApplicationState.STATE_SUCSESS_AD)
				{
					dismissDialog(ApplicationState.DIALOG_UPLOAD_AD);
										
					// Hands the activity to the share step before the form is cleared.
					Share.share(getThis());
					
					// Clears the shared ad being built, then drops every flipper page except index
					// 0.
					ApplicationState.getInstance().mCreateAdItem.reset();
					int size = mViewFlipper.getChildCount();
					// Removal goes from the last index down to 1, so each index is still valid
					// when it is used. For example, with 3 pages, index 2 and then index 1 are
					// removed, leaving only the main tab.
					for(int i = size - 1; i > 0; i--)					
					{
						mViewFlipper.removeViewAt(i);
					}
					// Shows the main tab again after the removals and clears the form and picture
					// slots. This is ready for a new ad.
					mViewFlipper.setDisplayedChild(0);
					createAdMainTab.resetForm();
					picIdx = 0;
					showDialog(ApplicationState.DIALOG_UPLOAD_AD_SUCCESS);
				}
			}
		};
		mHandler.post(task);
	}

	@Override
	public void uploadAdRequestFailed(final int error, final int ad_id)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				// The ad id is kept so that the retry in DIALOG_UPLOAD_IMAGE_FAILED can resend the same ad.
				mUploadAdId = ad_id;
				// The progress dialog is closed before a follow-up dialog is shown.
				dismissDialog(ApplicationState.DIALOG_UPLOAD_AD);
				// ERROR_PLACE_AD shows the plain failure dialog and ERROR_PLACE_IMAGE offers a retry. Any other code
				// only closes the progress dialog.
				if(error == ApplicationState.ERROR_PLACE_AD)
				{
					showDialog(ApplicationState.DIALOG_UPLOAD_AD_FAILED);	
				}
				else if(error == ApplicationState.ERROR_PLACE_IMAGE)
				{
					showDialog(ApplicationState.DIALOG_UPLOAD_IMAGE_FAILED); //Prompt for retry!
				}
			}
		};
		mHandler.post(task);
	}

	/**
	 * Stores the title and start text for the next edit dialog. The caller must call this before
	 * showDialog for an edit id to take effect.
	 */
	@Override
	public void setDialogTitle(String title, String text)
	{
	    mDialogTitle = title;
	    mDialogEditText_Text = text;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    // Called by showDialog only the first time an id is shown, or again after removeDialog. An
	    // unknown id returns null.
	    Dialog dlg = null;
	    switch(id) 
	    {
	    case ApplicationState.DIALOG_CATEGORY_LIST:
	        dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.txt_select_category)
            .setItems(ApplicationState.getStringCategoryList(), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// which is the row tapped in the string list. It is used as an index into
                	// getCategoryList, so the two lists must have the same order and length.
                	CreateAdActivity.this.createAdMainTab.setCategoryItem(ApplicationState.getCategoryList()[which]);
                }
            }).create();
	    	break;                      
	    case ApplicationState.DIALOG_CONDITION_LIST:
	    	dlg = new AlertDialog.Builder(this)
	            .setTitle(R.string.txt_condition)
            	.setItems(ApplicationState.getStrConditionList(), new DialogInterface.OnClickListener() 
            	{
	                public void onClick(DialogInterface dialog, int which) 
	                {
	                	CreateAdActivity.this.createAdMainTab.setConditionItem(which);
	                	// The condition list is removed on a choice and on cancel, so showDialog
	                	// builds it anew next time.
	                	removeDialog(ApplicationState.DIALOG_CONDITION_LIST);
	                }
            	})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
					    removeDialog(ApplicationState.DIALOG_CONDITION_LIST);
					}
				})
	            .create();
	    	break;  
	    case ApplicationState.DIALOG_LOCATION_LIST:
	    	dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.txt_select_location)
            .setItems(ApplicationState.getStrLocatioList(), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// The chosen location is passed as the string from the same list that filled
                	// the dialog.
                	CreateAdActivity.this.createAdMainTab.setLocationItem(ApplicationState.getStrLocatioList()[which]);
                }
            }).create();
	    	// The dismiss listener covers both a choice and a cancel, so the location dialog is
	    	// always rebuilt on its next show.
	    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
	    	{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(ApplicationState.DIALOG_LOCATION_LIST);
				}
	    	});
	    	break;                      
	    case ApplicationState.DIALOG_LOGIN:
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	    	dlg = progressDialog;                        
	    	progressDialog.setTitle(R.string.dialog_login_title);
	    	progressDialog.setMessage(getResources().getString(R.string.dialog_login_message));		    	
	    	progressDialog.setIndeterminate(true);
	    	// Both progress dialogs can be cancelled with Back. The network callbacks still call
	    	// dismissDialog on them later.
	    	progressDialog.setCancelable(true);
	    	break;
	    case ApplicationState.DIALOG_UPLOAD_AD:
	    	ProgressDialog progressDialog2 = new ProgressDialog(this);
	    	dlg = progressDialog2;                        
	    	progressDialog2.setTitle(R.string.dialog_upload_ad_title);
	    	progressDialog2.setMessage(getResources().getString(R.string.dialog_upload_ad_message));		    	
	    	progressDialog2.setIndeterminate(true);
	    	progressDialog2.setCancelable(true);
    	break;
	    case ApplicationState.DIALOG_LOGIN_FAILED:
	    	String msg = getResources().getString(R.string.dialog_login_failed_message);
	    	// The message uses mLoginUsername as it is when this dialog is first created. Later
	    	// shows reuse that text.
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_login_failed_title)
			.setMessage(msg + " " + mLoginUsername)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
    	break;                      
	    case ApplicationState.DIALOG_NOT_COMPLETE:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_not_complete_title)
			.setMessage(R.string.dialog_not_complete_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
    	break;
	    case ApplicationState.DIALOG_UPLOAD_AD_SUCCESS:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_upload_done_title)
			.setMessage(R.string.dialog_upload_done_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Confirming the upload-done message moves the app to the search tab.
					ApplicationState.getInstance().setCurrentTab(IBuyweSellActivity.TAB_SEARCH);							
				}
            })
            .create();
	    	break;                    
	    case ApplicationState.DIALOG_EXIT_APP:
	    	dlg = new AlertDialog.Builder(this)
            	.setTitle(R.string.dialog_exit_app_title)
				.setMessage(R.string.dialog_exit_app_message)
				.setIcon(R.drawable.star_big_on)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
			        	// Yes on the exit dialog closes this activity.
			        	finish();
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					}
				})				
            	.create();
	    	break;
	    case ApplicationState.DIALOG_UPLOAD_AD_FAILED:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_upload_failed_title)
			.setMessage(R.string.dialog_upload_failed_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
	    	break;     
	    case ApplicationState.DIALOG_UPLOAD_IMAGE_FAILED:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_upload_failed_title)
			.setMessage(R.string.dialog_upload_image_failed_message)
            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	// Retry queues a new upload request for the stored ad id as pending work. If
                	// no failure was reported yet, the id is -1.
                	UploadAdRequest run = new UploadAdRequest(CreateAdActivity.this, null, 1, mUploadAdId);
                	ApplicationState.getInstance().pendingWorkTask(run);
                }
            })
            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
	    	break;     
	    case ApplicationState.DIALOG_SIGNUP:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_signup_title)
			.setMessage(R.string.dialog_signup_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
	    	break;
	    case ApplicationState.DIALOG_SIGNUP_FAILED:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_signup_failed_title)
			.setMessage(R.string.dialog_signup_failed_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
	    	break;
	    case ApplicationState.DIALOG_NOT_ACCEPTED_TERMS:
	    	dlg = new AlertDialog.Builder(this)
            .setIcon(R.drawable.star_big_on)
			.setTitle(R.string.dialog_signup_title)
			.setMessage(R.string.dialog_not_accept_terms_message)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                }
            })
            .create();
	    	break;
	    case ApplicationState.DIALOG_EDIT_TEXT_1:
	    case ApplicationState.DIALOG_EDIT_TEXT_NUMBER:
			// DIALOG_EDIT_TEXT_1 and DIALOG_EDIT_TEXT_NUMBER share the single-field layout. Only
			// the line count and input type set below differ.
			EditText editText = (EditText)LayoutInflater.from(this).inflate(R.layout.dialog_text_1,	null);
			dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.star_big_on)
	            .setTitle(mDialogTitle)			   
				.setView(editText)
            	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
            	{
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	// OK reads the typed text, passes it to the main tab and hides the soft
	                	// keyboard for the field's window.
	                	String str = editText.getText().toString();
	                	createAdMainTab.handleDialogResult(str);
	                	mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                }
            	})
	            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                }
	            }).create();
			
			// DIALOG_EDIT_TEXT_1 takes a single line of plain text and DIALOG_EDIT_TEXT_NUMBER a single line of digits.
			if(id == ApplicationState.DIALOG_EDIT_TEXT_1)
			{
				editText.setLines(1);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
			}
			else if(id == ApplicationState.DIALOG_EDIT_TEXT_2)
			{
				editText.setLines(3);
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			else if(id == ApplicationState.DIALOG_EDIT_TEXT_NUMBER)
			{
				editText.setLines(1);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
	    	break;
	    case ApplicationState.DIALOG_EDIT_TEXT_2:
	    	// DIALOG_EDIT_TEXT_2 uses the second text layout. Its line count and input type come from that
	    	// layout, not from code.
	    	EditText editText2 = (EditText)LayoutInflater.from(this).inflate(R.layout.dialog_text_2,	null);
			dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.star_big_on)
	            .setTitle(mDialogTitle)			   
				.setView(editText2)
            	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            	{
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	String str = editText2.getText().toString();
	                	createAdMainTab.handleDialogResult(str);
	                	mInputMethodManager.hideSoftInputFromWindow(editText2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                }
            	})
	            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                }
	            }).create();
	    	break;
	    case ApplicationState.DIALOG_EDIT_TEXT_POSTCODE:
	    	// The postcode dialog reuses the single-field layout, with its own OK handler.
	    	EditText editText3 = (EditText)LayoutInflater.from(this).inflate(R.layout.dialog_text_1,	null);
			dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.star_big_on)
	            .setTitle(mDialogTitle)			   
				.setView(editText3)
            	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            	{
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	String str = editText3.getText().toString();
	                	createAdMainTab.handleDialogResult(str);
	                	mInputMethodManager.hideSoftInputFromWindow(editText3.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                }
            	})
	            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                }
	            }).create();
			
			// DIALOG_EDIT_TEXT_POSTCODE takes a single line of digits.
			if(id == ApplicationState.DIALOG_EDIT_TEXT_POSTCODE)
			{
				editText3.setLines(1);
				editText3.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
	    	break;
	    case ApplicationState.DIALOG_EDIT_PRICE:
	    	View priceDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_price,	null);
	    	// The price field and negotiable checkbox are final, so the OK handler can read them
	    	// when it is clicked.
	    	final EditText priceText = (EditText)priceDialogView.findViewById(R.id.EditTextPrice);
	    	final CheckBox priceNegChk = (CheckBox)priceDialogView.findViewById(R.id.CheckBoxPriceNegotiable);
	    	priceText.setLines(1);
			priceText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The currency spinner gets its adapter in onPrepareDialog, not here, so the OK
			// handler reads the position from the list set before each show.
			Spinner spinner2 = (Spinner) priceDialogView.findViewById(R.id.SpinnerCurrency);

			dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.star_big_on)
	            .setTitle(mDialogTitle)
				.setView(priceDialogView)
            	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
            	{
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	String str = priceText.getText().toString();
	                	// The main tab receives the price text, the negotiable flag and the
	                	// selected currency index together.
	                	createAdMainTab.handlePriceDialogResult(str, priceNegChk.isChecked(), spinner2.getSelectedItemPosition());
	                	mInputMethodManager.hideSoftInputFromWindow(priceText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                }
            	})
	            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                }
	            }).create();						
	    	break;
	    }
	  return dlg;          
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    // Runs before every show of a managed dialog, including reuse of a cached one. The stored
	    // title and start text are applied here each time.
	    switch (id) {
	    case ApplicationState.DIALOG_EDIT_TEXT_1:
	    case ApplicationState.DIALOG_EDIT_TEXT_2:
	    case ApplicationState.DIALOG_EDIT_TEXT_NUMBER:
	    case ApplicationState.DIALOG_EDIT_TEXT_POSTCODE:
	    {
	    	// All four edit ids look up R.id.dialog_1_edit, so both text layouts must give their
	    	// EditText that id. Otherwise findViewById returns null and setText throws.
	    	EditText editText = (EditText)dialog.findViewById(R.id.dialog_1_edit);
	    	editText.setText(mDialogEditText_Text);
	    	dialog.setTitle(mDialogTitle);
	    }
	    break;
	    case ApplicationState.DIALOG_EDIT_PRICE:
	    {
	    	EditText priceText = (EditText)dialog.findViewById(R.id.EditTextPrice);
	    	priceText.setText(mDialogEditText_Text);
	    	dialog.setTitle(mDialogTitle);
	    	
	    	Spinner spinner2 = (Spinner) dialog.findViewById(R.id.SpinnerCurrency);
	    	// A new adapter is built on each show from the current currency symbols list.
	    	ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ApplicationState.getInstance().getCurrencySymbolsList());
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spinner2.setAdapter(adapter);	    	
	    }
	    break;
	    }
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false means no options menu is shown for this activity.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only mListMyAds is handled here. Other items go to the base class.
		boolean handled = false;
	
		if (item == mListMyAds) 
		{
			ApplicationState.getInstance().isLoggedIn();
			handled = true;
		} 
		else 
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
