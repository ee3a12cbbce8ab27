/*
 * Builds the main three-tab screen, runs an analytics session, and asks the system for a single
 * location fix that it stores in the shared ApplicationState singleton. onCreate stores this
 * activity in ApplicationState, adds the tabs, reads the app version and collects the activities
 * that can share plain text. It then requests updates from the network provider, falls back to
 * GPS, or shows a dialog leading to the location settings when neither is on. The first fix sets
 * mHasValidPosition and stops updates. onPause always unregisters and closes the session; onResume
 * reopens it and requests updates again while no fix has arrived, as does the return from the
 * settings screen.
 */
package com.zaldavik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.Localytics.android.LocalyticsSession;
import com.zaldavik.providers.FavoriteAdsDbManager;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.widget.MyTabActivity;
import com.zaldavik.widget.MyTabHost;

import java.util.List;

public class IBuyweSellActivity extends MyTabActivity implements LocationListener
{
	/**
	 * The menu item id and the dialog id are both 0, but they live in separate id spaces: menu
	 * item ids and the activity's managed dialog ids.
	 */
	private static final int OPTION_MENU_ABOUT = 0;
	public static final int DIALOG_ABOUT = 0;

	/**
	 * These indices follow the order of the addTab calls in onCreate: create ad 0, search 1, ad
	 * manager 2. Reordering those calls changes which tab each constant selects.
	 */
	public static final int TAB_CREATE_AD  = 0;
	public static final int TAB_SEARCH = 1;
	public static final int TAB_WATCHLIST = 2;


	/**
	 * Shown in the About dialog; it stays "unknown" when the package lookup fails.
	 */
	private String mAppVersionNumber = "unknown";

    // Request code used when returning from the location source settings
    private static final int ENABLE_LOCATION_SOURCES_SETTING = 0;

    // GPS positioning status
    private boolean mGpsIsEnabled;
    /**
     * Set in onCreate and used by every later method that registers or removes this listener, so
     * those methods rely on onCreate having run first.
     */
    private LocationManager mLocationManager;
    private boolean mNetworkPositioningIsEnabled;
    /**
     * Cleared in onCreate and set by the first fix; onResume reads it to decide whether to ask for
     * a position again.
     */
    private boolean mHasValidPosition; // true when a valid position is stored

    //Localytics
    private LocalyticsSession localyticsSession;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        Log.i("IBuyweSellActivity.onCreate()", "CALLED");
        setContentView(R.layout.tab_main);

        // The session is opened and uploaded here; onPause closes it and onResume opens it again,
        // so the activity lifecycle decides when it is open.
        localyticsSession = new LocalyticsSession(getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY");  // Context used to access device resources
        localyticsSession.open();                // open the session
        localyticsSession.upload();

        ApplicationState appState = ApplicationState.getInstance();
        // Stores this activity in the shared singleton, where other classes can reach it.
        appState.mIBuyweSellActivity = this;

        // Given the application context, which lives as long as the process rather than as long as
        // this activity.
        FavoriteAdsDbManager.createOnlyInstance(getApplicationContext());

        Resources res = getResources();
        MyTabHost tabHost = getTabHost();  // The activity TabHost
        Intent intent;  // Reusable Intent for each tab

        // Tab icons
        Drawable icon = res.getDrawable(R.drawable.tab_create_ad);
        Drawable icon2 = res.getDrawable(R.drawable.tab_search);
        Drawable icon3 = res.getDrawable(R.drawable.managead2);

        // Initialize a TabSpec for each tab and add it to the TabHost
        intent = new Intent(this, CreateAdActivity.class);
        // Each tab's content is an Intent, so the tab host runs that activity inside the tab. The
        // tags only label the specs and do not follow the index order.
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(getString(R.string.title_create_ad), icon).setContent(intent));

        intent = new Intent(this, SearchActivity.class);
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.title_search), icon2).setContent(intent));

        intent = new Intent(this, AdManagerActivity.class);
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.title_manage_ads), icon3).setContent(intent));


        // Opens on the search tab, which is index 1 because of the order of the addTab calls
        // above.
        tabHost.setCurrentTab(TAB_SEARCH);

        //--- Getting the version name from the manifest file ---

        try
        {
            // Looks up this app's own package to read versionName; on NameNotFoundException the
            // empty catch below keeps the "unknown" default.
            PackageInfo  pInfo = getPackageManager().getPackageInfo("com.zaldavik", PackageManager.GET_META_DATA);
            if (pInfo != null)
            {
            	// Concatenating with "" turns a null versionName into the text "null" rather than
            	// a null field.
            	mAppVersionNumber = pInfo.versionName+ "";
            }
        }
        catch (PackageManager.NameNotFoundException e1)
        {
        }

		//--- END Getting the version name from the manifest file ---


		Intent     sendIntent         = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("text/plain");
		PackageManager pm = getPackageManager();
		// Asks which installed activities accept a plain-text ACTION_SEND; the list is stored in
		// ApplicationState even when it is empty.
		final List<ResolveInfo> appsList = pm.queryIntentActivities(sendIntent, 0);
		
		ApplicationState.setShareProvidersList(appsList);
        
     // --- Getting hold of the location manager ---
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Both provider states are read once here; the empty onProvider callbacks below never
        // refresh them.
        mGpsIsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetworkPositioningIsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // invalidate any previously saved position
        mHasValidPosition = false;

        // Only one provider is registered, so network positioning wins when both are on and GPS is
        // used only when network positioning is off. The 500 ms and 0 m settings ask for updates
        // as soon as possible, although onLocationChanged unregisters after the first fix.
        if (mNetworkPositioningIsEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
                                                    500,     // 500-millisecond intervals
                                                    0,       // 0-meters changes
                                                    this);
        } else if (mGpsIsEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                    500,     // 500-millisecond intervals
                                                    0,       // 0-meters changes
                                                    this);
        } else {
            // Neither provider is on, so the user is offered the location settings; the return
            // from that screen arrives in onActivityResult.
            buildAndShowAlertMessageNoGps();
        }
     // --- END Getting hold of the location manager ---
    }
	@Override
	public void onDestroy() 
	{
		// Uploads what the session recorded before teardown; the session itself is closed in
		// onPause.
		localyticsSession.upload();
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Only logs to standard output and leaves all key handling to the parent tab activity.
    	System.out.println("IBuyweSellActivity.onKeyDown()");
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		   // Clearing first keeps the menu at a single About entry even if this method runs more
		   // than once.
		   menu.clear();
		   menu.add(0, OPTION_MENU_ABOUT, 0, "About");
		   return true;
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
			// Every item returns true, including ids other than About, which do nothing.
			switch (item.getItemId()) 
			{
				case OPTION_MENU_ABOUT:
				{
					// showDialog calls onCreateDialog only on the first request for an id and then
					// reuses that dialog, so the version text is fixed when About is first shown.
					showDialog(DIALOG_ABOUT);
				}
			}
			return true;
	 }

		@Override
		protected Dialog onCreateDialog(final int id) 
		{
			// Any id other than DIALOG_ABOUT returns null.
			Dialog dialog = null;
			switch (id) 
			{
				case DIALOG_ABOUT:
				{
					dialog = new AlertDialog.Builder(this)
									.setIcon(R.drawable.star_big_on)
									.setTitle("About")
									.setMessage("iBuyweSell Android application \n\nVersion number: "+mAppVersionNumber+" \n\n"+getString(R.string.txt_about_us_full_text))
									.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
										// The OK button does nothing beyond closing the dialog,
										// which AlertDialog does by itself.
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
									.create();
				}
			}
			return dialog;
		}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// Stores the fix in the shared singleton.
		ApplicationState.getInstance().setCurrentPosition(location);
		// Marking the position valid stops onResume from requesting updates again; because updates
		// are removed right after, only the first fix to reach this listener is kept.
		mHasValidPosition = true;

        // Stop requesting position updates
        mLocationManager.removeUpdates(this);
	}

	/**
	 * Provider changes are not tracked while the activity runs; the enabled flags are refreshed
	 * only on return from settings, or on resume while no fix has arrived.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}

	public void buildAndShowAlertMessageNoGps()
	{
	    // The dialog cannot be dismissed with Back, so the user must choose yes or no. Choosing no
	    // leaves location off, and nothing is requested.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.dialog_message_no_gps_title)
	    	   .setMessage(R.string.dialog_message_no_gps_message)
	           .setCancelable(false)
	           .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
	           {
	        	   public void onClick(final DialogInterface dialog, final int id)
	        	   {
	        		   // Jump to location settings, if it's not already enabled
	        		   Intent settingsIntent = 
	        			   new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        		   // This request code links the return from the settings screen to
	        		   // onActivityResult, which reads both providers again.
	        		   startActivityForResult(settingsIntent, ENABLE_LOCATION_SOURCES_SETTING);
	        	   }
	           })
	           .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
	           {
	        	   public void onClick(final DialogInterface dialog, final int id)
	        	   {
	        		   // Don't do anything.
	        	   }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	   
	/**
	 * Records the given provider states and registers with the same preference as onCreate,
	 * network first and then GPS. Unlike onCreate, it shows no dialog when both providers are off.
	 */
	public void setGpsStatusFromSettings(boolean gpsEnabled, boolean networkPosEnabled)
	{
		 //Request location update as soon we know which provider is enabled (in order to get a rough position)
		 mGpsIsEnabled = gpsEnabled;
	     mNetworkPositioningIsEnabled = networkPosEnabled;

	     if (mNetworkPositioningIsEnabled) {
	         mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
	                                                 500,     // 500-millisecond intervals
	                                                 0,       // 0-meters changes
	                                                 this);
	     } else if (mGpsIsEnabled) {
	         mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
	                                                 500,     // 500-millisecond intervals
	                                                 0,       // 0-meters changes
	                                                 this);
	     }

	}
	   
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
	   // resultCode and data are ignored; the provider states are read fresh from LocationManager
	   // because the settings screen may or may not have changed them.
	   if (requestCode == ENABLE_LOCATION_SOURCES_SETTING) {
		   setGpsStatusFromSettings(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
				                    mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	   }
			  
   }

	@Override
	protected void onPause()
	{
	    // Unregistering on every pause stops fixes from arriving while the activity is in the
	    // background; onResume registers again only if no fix was kept.
	    mLocationManager.removeUpdates(this); // always!

	    localyticsSession.close();
	    
		super.onPause();
	}

	/**
	 * Opens the session again after a pause, and asks again for the first fix while none came.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		localyticsSession.open();
		// onResume also runs right after onCreate, so on first start this asks again, with the
		// same listener, for the provider already registered there.
		if (!mHasValidPosition) {
			setGpsStatusFromSettings(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
					mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		}
	}
	
	/**
	 * Returns the session created in onCreate; the field is null before onCreate runs.
	 */
	public LocalyticsSession getLocalyticsSession()
	{
		return localyticsSession;
	}

}
