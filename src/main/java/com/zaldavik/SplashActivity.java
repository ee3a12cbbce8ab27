package com.zaldavik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zaldavik.network.LoadCategoryListRequest;
import com.zaldavik.network.LoadConditionListRequest;
import com.zaldavik.network.LoadCurrencyListRequest;
import com.zaldavik.network.LoadLastModifiedListRequest;
import com.zaldavik.network.LoadLocationListRequest;
import com.zaldavik.network.RequestMarketList;
import com.zaldavik.preferences.SharedPreferencesWrapper;
import com.zaldavik.utils.ApplicationState;

/**
 * Startup screen. It queues data loads, then startupSynchDone opens the main tabs.
 */
public class SplashActivity extends Activity 
{
    TextView mLoadingMessage;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_view_layout);

        mLoadingMessage = (TextView) findViewById(R.id.txtStartupLoadingText);
        
        // Get reference to applicationState singleton
        ApplicationState appState = ApplicationState.getInstance();
        // Set before any work task is queued below.
        appState.mAppContext = getApplicationContext();
        
		appState.setupID();
		appState.mLocale = getResources().getConfiguration().locale;
        
        //Check if market code is already stored locally
        final String marketCode = SharedPreferencesWrapper.loadString(this.getApplicationContext(), "market_code");
        // A stored market code means a market was chosen earlier, so all lists are loaded for it.
        // Without one, only the market list is fetched.
        if(!marketCode.equals(""))
        {
	        // --- CREATE WORK TASK ---
	        //    1. Get list of supported markets
	        //    2. Get list of locations according to selected market
	        //    3. Get list of categories according to selected market
	        //    4. Get list of currencies and conditions
	        //    5. Get list of modified ads and category items
	        // --- END WORK TASK ---
	        RequestMarketList marketReq = new RequestMarketList(this, this, false, true);
	        // Tasks are queued in the order listed. Locations and categories follow the selected
	        // market.
	        appState.pendingWorkTask(marketReq);
	        
	        LoadLocationListRequest locList = new LoadLocationListRequest(this, this, false, true);
	        appState.pendingWorkTask(locList);
	        
	        LoadCategoryListRequest catList = new LoadCategoryListRequest(this, this, false, true);
	        appState.pendingWorkTask(catList);

	        LoadCurrencyListRequest currencyReq = new LoadCurrencyListRequest(this, this, false, true);
	        appState.pendingWorkTask(currencyReq);
	        
	        LoadConditionListRequest conditionReq = new LoadConditionListRequest(this, this, false, true);
	        appState.pendingWorkTask(conditionReq);
	        
	        LoadLastModifiedListRequest lastModList = new LoadLastModifiedListRequest(this, this, true);
	        appState.pendingWorkTask(lastModList);
        }
        else  //If not send network request to fetch list of supported markets 
        {
            RequestMarketList marketReq = new RequestMarketList(this, this, true, true);
            appState.pendingWorkTask(marketReq);
        }
    }
    
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	

	
	@Override
	protected void onPause() 
	{
		super.onPause();

	}
	
	/**
	 * Loads user information before the main screen starts. finish() keeps Back from returning to
	 * the splash.
	 */
	public void startupSynchDone()
	{
        ApplicationState appState = ApplicationState.getInstance();
        appState.loadUserInformation(this.getApplicationContext());
        
        final Intent intent = new Intent(SplashActivity.this, IBuyweSellActivity.class);
        startActivity(intent);
        finish();
	}
	
	public void updateLoadingStatus(String string)
	{
		// mLoadingMessage is set in onCreate. Like any view update, this must run on the UI
		// thread.
		mLoadingMessage.setText(string);
	}
	
}
