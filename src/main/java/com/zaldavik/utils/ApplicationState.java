/*
 * Holds process-wide app state in one eagerly created singleton reached through getInstance:
 * search screen depths, login and guest contact details, ad images, and lookup lists for places,
 * categories, currencies, conditions and markets. Lists are pushed in by setters and read back by
 * lookups that scan them linearly, and several are static, so they are shared class-wide.
 * loadUserInformation must run before any save method, because it records the Context the saves
 * write through, and setMarketList must run before it for a stored market code to be restored.
 * Background work goes to a WorkThread, UI work to a Handler, and cached list files are opened
 * from app-private storage through mAppContext.
 */
package com.zaldavik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.zaldavik.IBuyweSellActivity;
import com.zaldavik.R;
import com.zaldavik.data.AdItem;
import com.zaldavik.data.CategoryItem;
import com.zaldavik.data.ConditionItem;
import com.zaldavik.data.CurrencyItem;
import com.zaldavik.data.MarketListItem;
import com.zaldavik.data.PlaceItem;
import com.zaldavik.data.SearchItem;
import com.zaldavik.data.WatchListItem;
import com.zaldavik.preferences.SharedPreferencesWrapper;
import com.twitter.android.TwitterApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ApplicationState {
    /**
     * Raw around-me values exactly as passed to setAroundMeData; the latitude and longitude
     * getters divide by 1E6 on read, the distance getter returns its value unchanged.
     */
    private float mAroundMeLat;
    private float mAroundMeLon;
    private int mAroundMeDistance;
    public SearchItem mSearchItem;
    public Context mAppContext;
    private WorkThread mWorkThread;
    /**
     * One-shot flag: set by setResetSearchView and cleared by the first shouldResetSearchViewData
     * call that reads it.
     */
    private boolean mResetSearchViewData;
    public int mSearchResultViewDepth;
    public int mSearchByCategoryViewDepth;
    public int mMainSearchTabViewDepth;
    public int mSelectCategoryViewDepth;
    public AdItem mCreateAdItem;
    public AdItem mSelectedAdItem;
    public String mUserName;
    public String mUserPasswordMD5;
    public String mUserEmail;
    public String mUserPhone;
    public String mUserID;
    public String mUserPostcode;
    /**
     * Guest contact details, persisted under the nli* keys by saveNotLoggedInUserInformation and
     * kept apart from the logged-in profile fields above.
     */
    public String mNotLoggedInUserName;
    public String mNotLoggedInUserEmail;
    public String mNotLoggedInUserPhone;
    public String mNotLoggedInUserPostcode;
    /**
     * Forced to 0 by loadUserInformation when no location name is stored, paired with the default
     * location name.
     */
    public int mUserLocationId;
    public Locale mLocale;
    public IBuyweSellActivity mIBuyweSellActivity;

    /**
     * Captured by loadUserInformation; every save method writes preferences through it, so those
     * methods need that call to have run first.
     */
    private Context mSharedPrefContext;

    private boolean mIsLoggedIn = false;
    /**
     * Built during class initialization, which also runs the field initializers below, including
     * the Handler.
     */
    private static final ApplicationState INSTANCE = new ApplicationState();
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * initialized this class; on a thread without a Looper that constructor throws.
     */
    private Handler mHandler = new Handler();
    /**
     * Three slots each, indexed directly by the image and picture setters and getters, so an idx
     * outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private byte[][] mPicData;
    private Bitmap[] mThumbImage;
    private Bitmap[] mAdImage;

    public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    public static final String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String twitter_secret_key = "YOUR_TWITTER_SECRET_KEY";
    /**
     * Starts null; nothing in this class assigns it.
     */
    public static TwitterApp mTwitter = null;

    /**
     * Not final, so a write here changes the page size for every caller.
     */
    public static int ADS_PER_PAGE = 25;

    public static int SEARCH_RESULT_TOTAL = 0;

    /*
     * Implementation of last modified list support
     */
    private static String mCategory_last_modified = "";
    /**
     * These markers are compared with String.equals by the is...UpToDate checks, so passing null
     * to a check returns false, while storing null through a setter makes later checks throw
     * NullPointerException.
     */
    private static String mLocation_last_modified = "";
    private static String mCurrencyListLastModified = "";
    private static String mConditionListLastModified = "";

    /* Place list */
    private static String[] str_loc_list = null;

    /**
     * Scanned by both location lookups; before setPlaceList they throw NullPointerException,
     * except for ids below 1 and null or empty names, which return before reaching the loop.
     */
    private static PlaceItem[] mPlaceList;

    /* Category list */
    private static CategoryItem[] Category_List = null;
    private static String[] String_Category_List = null;
    /**
     * Root of the tree searched by findCategoryById; it is set separately from the flat
     * Category_List, and nothing here keeps the two in step.
     */
    private static Dictionary mCategoryDictionary = null;
    
    /* Currency list */
    private CurrencyItem[] mCurrencyList;
    /**
     * Parallel to mCurrencyList: setCurrencyList rebuilds it so index i holds the symbol of
     * currency i, which lets the index lookups below select an entry here.
     */
    private String[] mCurrencySymbols;
    
    /* Condition list */
    private static ConditionItem[] mConditionList;
    /**
     * Condition names in the same order as mConditionList, rebuilt on each setConditionList.
     */
    private static String[] mConditionListStr;
    
    private static List<ResolveInfo> mShareProviders;
    
    /**
     * Filled from a string resource by loadUserInformation and null until then, so
     * getLocationNameFromId returns null before that call for ids below 1 or unmatched ids.
     */
    private static String mDefaultLocation;

    /**
     * Private, so INSTANCE is the only object; the selected ad, currency list and symbols start
     * null and all depth counters at zero.
     */
    private ApplicationState() {
        mAroundMeLat = 0.0f;
        mAroundMeLon = 0.0f;
        mAroundMeDistance = 0;

        mSearchItem = new SearchItem();
        mCreateAdItem = new AdItem();
        mSelectedAdItem = null;
        mWorkThread = new WorkThread();
        mResetSearchViewData = false;
        mSearchResultViewDepth = 0;
        mSearchByCategoryViewDepth = 0;
        mMainSearchTabViewDepth = 0;
        mSelectCategoryViewDepth = 0;

        mIsLoggedIn = false;
        mPicData = new byte[3][];
        mThumbImage = new Bitmap[3];
        mAdImage = new Bitmap[3];
        
        mCurrencyList = null;
        mCurrencySymbols = null;
    }

    public static ApplicationState getInstance() {
        return INSTANCE;
    }
    
    /**
     * Needs mIBuyweSellActivity to be assigned beforehand; otherwise this throws
     * NullPointerException.
     */
    public void setCurrentTab(int tab) {
        mIBuyweSellActivity.getTabHost().setCurrentTab(tab);
    }

    /**
     * Queues the Runnable on the Handler, so it runs later on the thread that initialized this
     * class rather than on the caller's thread.
     */
    public void pendingPostAction(Runnable run) {
        mHandler.post(run);
    }

    /**
     * Delegates to WorkThread.pendingWorkTask on the single WorkThread created in the constructor.
     */
    public void pendingWorkTask(Runnable run) {
        mWorkThread.pendingWorkTask(run);
    }

    /**
     * Stores the arguments unscaled; only the latitude and longitude getters apply the 1E6
     * divisor.
     */
    public void setAroundMeData(float lat, float lon, int dist) {
        mAroundMeLat = lat;
        mAroundMeLon = lon;
        mAroundMeDistance = dist;
    }
    
    /**
     * Example: a stored 59329300 comes back as about 59.3293, so callers must store coordinates
     * multiplied by 1E6 to read them back in plain form.
     */
    public float getAroundMeLat() {
        return mAroundMeLat / 1E6f;
    }
    
    public float getAroundMeLon() {
        return mAroundMeLon / 1E6f;
    }
    public int getAroundMeDistance() {
        return mAroundMeDistance;
    }
    
    public void setResetSearchView(boolean b) {
        mResetSearchViewData = b;
    }

    /**
     * Read-and-clear: after setResetSearchView(true) the first call returns true and every later
     * call returns false until the flag is set again.
     */
    public boolean shouldResetSearchViewData() {
        boolean reset = mResetSearchViewData;
        mResetSearchViewData = false;
        return reset;
    }

    /*************************** Local Category Last modified support ********************************/
    public static void setCategoryLastModified(String last_mod) {
        mCategory_last_modified = last_mod;
    }
    
    public static boolean isCategoryListUpToDate(String last_mod) {
        return mCategory_last_modified.equals(last_mod);
    }
    
    /*************************** Local Location Last modified support ********************************/
    public static void setLocationLastModified(String last_mod) {
        mLocation_last_modified = last_mod;
    }
    
    public static boolean isLocationListUpToDate(String last_mod) {
        return mLocation_last_modified.equals(last_mod);
    }
    
    /*************************** Local Currency Last modified support ********************************/
    public static void setCurrencyListLastModified(String lastM) {
        mCurrencyListLastModified = lastM;
    }
    
    public static boolean isCurrencyListUpToDate(String lastM) {
        return mCurrencyListLastModified.equals(lastM);
    }
    
    /*************************** Local Condition Last modified support ********************************/
    public static void setConditionListLastModified(String lm) {
        mConditionListLastModified = lm;
    }
    
    public static boolean isConditionListUpToDate(String lm) {
        return mConditionListLastModified.equals(lm);
    }

    /*************************** User Login data *****************************************************/
    
    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }
    
    public void setIsLoggedIn(boolean isLoggedin) {
        mIsLoggedIn = isLoggedin;
    }
    
    /**
     * Restores profile, guest, location and market state from preferences; the equals checks on
     * loaded strings below need loadString to return non-null for unset keys.
     */
    public void loadUserInformation(Context context) {
        // Loaded first so the location fallback below and getLocationNameFromId have a default
        // name to use.
        mDefaultLocation = context.getResources().getString(R.string.txt_all_sweden);
        // Remembered for the save methods, which all write through this Context.
        mSharedPrefContext = context;
        mUserName = SharedPreferencesWrapper.loadString(context, "username");
        mUserPasswordMD5 = SharedPreferencesWrapper.loadString(context, "passwordMD5");
        mUserEmail = SharedPreferencesWrapper.loadString(context, "email");
        mUserPhone = SharedPreferencesWrapper.loadString(context, "phone");
        mUserID = SharedPreferencesWrapper.loadString(context, "user_id");
        mUserPostcode = SharedPreferencesWrapper.loadString(context, "postcode");
        
        mNotLoggedInUserName = SharedPreferencesWrapper.loadString(context, "nliusername");
        mNotLoggedInUserEmail = SharedPreferencesWrapper.loadString(context, "nliuseremail");
        mNotLoggedInUserPhone = SharedPreferencesWrapper.loadString(context, "nliuserphone");
        mNotLoggedInUserPostcode = SharedPreferencesWrapper.loadString(context, "nliuserpostcode");
        
        mUserLocationId = SharedPreferencesWrapper.loadInt(context, "userlocid");
        mUserLocationName = SharedPreferencesWrapper.loadString(context, "userlocname");

        String marketCode = SharedPreferencesWrapper.loadString(context, "market_code");
        // The market can only be restored if setMarketList ran first. When the list is null or no code
        // is stored, the selection is cleared.
        if ((mMarketList != null) && !marketCode.equals("")) {
            // Keeps the previous selection when the stored code is not in the list
            for (MarketListItem market : mMarketList) {
                if (market.getCode().equals(marketCode)) {
                    mSelectedMarket = market;
                    break;
                }
            }
        } else {
            mSelectedMarket = null;
        }

        // No stored location name means no saved choice: the id resets to 0 and the name to the
        // default, matching what getLocationNameFromId returns for ids below 1.
        if (mUserLocationName.equals("")) {
            mUserLocationId = 0;
            mUserLocationName = mDefaultLocation;
        }
        // Sets the flag only when username, password hash and user id are all non-empty and never
        // clears it, so an earlier true survives; example: "a", "b", "" leaves it unchanged.
        if (!(mUserName.equals("") || mUserPasswordMD5.equals("") || mUserID.equals(""))) {
            mIsLoggedIn = true;
        }
    }
    
    /**
     * Writes the logged-in profile through the Context from loadUserInformation, storing the hash
     * under both "passwordMD5" and "password", then marks the user logged in whatever the field
     * values are.
     */
    public void saveUserInformation() {
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "username", mUserName);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "passwordMD5", mUserPasswordMD5);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "password", mUserPasswordMD5);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "email", mUserEmail);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "phone", mUserPhone);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "user_id", mUserID);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "postcode", mUserPostcode);
        mIsLoggedIn = true;
    }

    /**
     * Writes only the guest fields and leaves mIsLoggedIn alone.
     */
    public void saveNotLoggedInUserInformation() {
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "nliusername", mNotLoggedInUserName);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "nliuseremail", mNotLoggedInUserEmail);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "nliuserphone", mNotLoggedInUserPhone);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "nliuserpostcode", mNotLoggedInUserPostcode);
    }

    /**
     * Updates memory and preferences together, so the next loadUserInformation restores this id
     * and name.
     */
    public void saveUserLocationInfo(int id, String loc) {
        mUserLocationId = id;
        mUserLocationName = loc;
        SharedPreferencesWrapper.saveInt(mSharedPrefContext, "userlocid", id);
        SharedPreferencesWrapper.saveString(mSharedPrefContext, "userlocname", loc);
    }
    
    /**
     * Persists only the code; loadUserInformation maps it back to an item by matching getCode
     * against mMarketList, and a null market throws NullPointerException.
     */
    public void saveMarketLocation(MarketListItem market)
    {
    	SharedPreferencesWrapper.saveString(mSharedPrefContext, "market_code", market.getCode());
    }
    
    /**
     * Filled by loadUserInformation and saveUserLocationInfo, falling back to the default location
     * name when nothing is stored.
     */
    public String mUserLocationName;
    
    /*************************** Ad image data *******************************************************/
    public void setThumbImage(Bitmap bitmap, int idx) {
        mThumbImage[idx] = bitmap;
    }
    
    public void setAdImage(Bitmap bitmap, int idx) {
        mAdImage[idx] = bitmap;
    }
    
    public Bitmap getThumbAdImage(int idx) {
        return mThumbImage[idx];
    }
    
    public Bitmap getAdImage(int idx) {
        return mAdImage[idx];
    }
    
    public void setPicName(String name) {
    }

    public String getPicName() {
        return "";
    }

    /**
     * Keeps the array reference given, so later changes to that array by the caller show through
     * getPicData.
     */
    public void setPicData(byte[] data, int idx) {
        mPicData[idx] = data;
    }

    public byte[] getPicData(int idx) {
        return mPicData[idx];
    }

    /*************************** Place list data handling ********************************************/
    public void setPlaceList(PlaceItem[] places) {
        // Assigns a static field from an instance method, so the list is shared class-wide and
        // read by the static lookups below.
        mPlaceList = places;
    }

    /*************************** Location list data handling ********************************************/
    public void setLocationList(String[] loc_list) {
        str_loc_list = loc_list;
    }

    /**
     * Ids below 1 return the default name without scanning; otherwise the first place with that
     * mPlaceCode wins and no match also gives the default. Example: 0 yields the default, 5 with a
     * place coded 5 yields that place's name.
     */
    public static String getLocationNameFromId(int id) {
        String locationName = mDefaultLocation;
        if (id >= 1) {
            for (PlaceItem pItem : mPlaceList) {
                if (pItem.mPlaceCode == id) {
                    locationName = pItem.mPlaceName; 
                    break;
                }
            }
        }
        return locationName;
    }

    /**
     * Returns 0 for null or empty names and when no place name matches exactly (case-sensitive
     * equals), so 0 serves as the no-location id, as in loadUserInformation.
     */
    public static int getLocationIdFromName(String name) {
        int id = 0;
        if ((name == null) || (name.equals(""))) {
        	return id;
        }
        for (PlaceItem pItem : mPlaceList) {
            if (pItem.mPlaceName.equals(name)) {
                id = pItem.mPlaceCode;
                break;
            }
        }
        return id;
    }

    public static String[] getStrLocatioList() {
        return str_loc_list;
    }

    /*************************** Category list data handling *****************************************/
    public static void setCategoryList(CategoryItem[] list) {
        Category_List = list;
    }
    
    /**
     * Uses a one-element array as an out-parameter so the recursive search can hand back a hit;
     * returns null when no node matches, and a null dictionary root throws NullPointerException.
     */
    public static CategoryItem findCategoryById(int id) {
        CategoryItem [] item = new CategoryItem[1];
        findCategoryItem(mCategoryDictionary, id, item);
        return item[0];
    }
    
    /**
     * Depth-first walk: a node whose item has the id is recorded and its own children are skipped,
     * otherwise every child is searched. Siblings are still visited after a hit, so with duplicate
     * ids the last match visited overwrites earlier ones.
     */
    private static void findCategoryItem(Dictionary d, int id, CategoryItem[] result) {
        CategoryItem item = (CategoryItem) d.getDictionaryItem();
        if (item != null && id == item.mId) {
            result[0] = item;
        } else {
            for(int i = 0; i<d.getNbrOfChildren(); i++){
                findCategoryItem(d.getChild(i), id, result);
            }
        }
    }

    public static CategoryItem[] getCategoryList() {
        return Category_List;
    }

    public static void setStrCategoryList(String[] list) {
        String_Category_List = list;
    }

    public static String[] getStringCategoryList() {
        return String_Category_List;
    }

    public static void setCategoryDictionary(Dictionary dic) {
        mCategoryDictionary = dic;
    }

    public static Dictionary getCategoryDictionary() {
        return mCategoryDictionary;
    }
    
    /*************************** Currency list data handling *****************************************/
    public void setCurrencyList(CurrencyItem[] list) {
        // Rebuilds the symbol array to the new length; a null list throws at length.
        mCurrencyList = list;
        mCurrencySymbols = new String[mCurrencyList.length];
        for (int i = 0; i < mCurrencyList.length; i++) {
            mCurrencySymbols[i] = mCurrencyList[i].getSymbol();
        }
    }
    
    public CurrencyItem[] getCurrencyList() {
        return mCurrencyList;
    }
    
    /**
     * Linear scan by code; returns 0 both for a match at index 0 and for no match, so the result
     * alone cannot tell those cases apart.
     */
    public int getCurrencyIndex(CurrencyItem item) {
        int index = 0;
        for (int i = 0; i < mCurrencyList.length; i++) {
            if (item.getCode() == mCurrencyList[i].getCode()) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Same scan as getCurrencyIndex but by id, also falling back to 0 when nothing matches.
     */
    public int getCurencyIndexById(int id) {
        int index = 0;
        for (int i = 0; i < mCurrencyList.length; i++) {
            if (id == mCurrencyList[i].getCode()) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Unlike the index lookups, returns null when no code matches.
     */
    public CurrencyItem getCurrencyById(int id) {
        for (CurrencyItem ci : mCurrencyList) {
            if (ci.getCode() == id) {
                return ci;
            }
        }
        return null;
    }

    public String[] getCurrencySymbolsList() {
        return mCurrencySymbols;
    }
    
    /*************************** Condition list data handling ****************************************/
    public void setConditionList(ConditionItem[] list) {
        // Replaces both the items and their names array; a null list throws at length.
        mConditionList = list;
        mConditionListStr = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            mConditionListStr[i] = mConditionList[i].getName();
        }
    }
    
    public ConditionItem[] getConditionList() {
        return mConditionList;
    }
    
    /**
     * Returns the first condition with the id, or null when none matches.
     */
    public ConditionItem getConditionById(int id) {
        for (ConditionItem ci : mConditionList) {
            if (ci.getId() == id) {
                return ci;
            }
        }
        return null;
    }
    
    /**
     * Static getter for names that setConditionList, an instance method, fills.
     */
    public static String[] getStrConditionList() {
        return mConditionListStr;
    }
    
    /*************************** Share provider list data handling ***********************************/
    public static void setShareProvidersList(List<ResolveInfo> shareProviders) {
        mShareProviders = shareProviders; 
    }
    
    public static List<ResolveInfo> getShareProvidersList() {
        return mShareProviders; 
    }
    
    /*************************** Position handling ***************************************************/
    private Location mMyPosition = null;
    
    /**
     * Checks only for null; any stored Location counts, whatever its age or accuracy.
     */
    public boolean hasValidPosition() {
        return (mMyPosition != null);
    }
    
    public void setCurrentPosition(Location loc) {
        mMyPosition = loc;
    }
    
    public Location getCurrentPosition() {
        return mMyPosition;
    }
    /*************************** Ad handling *********************************************************/
    private AdItem mAdToRemove = null;
    
    public void setAdToRemove(AdItem ad) {
        // Holds the ad until replaced; reading it through getAdToRemove does not clear it, unlike
        // the reset-search flag.
        mAdToRemove = ad;
    }
    
    public AdItem getAdToRemove() {
        return mAdToRemove;
    }
    
    private AdItem mAdToEdit = null;
    
    public void setAdToEdit(AdItem ad) {
        mAdToEdit = ad;
    }
    
    public AdItem getAdToEdit() {
        return mAdToEdit;
    }

    private WatchListItem mWatchListItemToRemove;

    public WatchListItem getWatchListItemToRemove() {
        return mWatchListItemToRemove;
    }

    public void setWatchListItemToRemove(WatchListItem watchListItemToRemove) {
        mWatchListItemToRemove = watchListItemToRemove;
    }

    private WatchListItem mWatchlistItemToEdit;

    public WatchListItem getWatchlistItemToEdit() {
        return mWatchlistItemToEdit;
    }

    public void setWatchlistItemToEdit(WatchListItem watchlistItemToEdit) {
        mWatchlistItemToEdit = watchlistItemToEdit;
    }

    private ArrayList<WatchListItem> mWatchList;
    
    public ArrayList<WatchListItem> getWatchList() {
        return mWatchList;
    }
    
    public void setWatchList(ArrayList<WatchListItem> watchList) {
        mWatchList = watchList;
    }

    /********** Market Data ********************************************************************************/
    private ArrayList<MarketListItem> mMarketList;

    /**
     * Must be called before loadUserInformation for a stored market code to be mapped back to an
     * item.
     */
    public void setMarketList(ArrayList<MarketListItem> marketList) {
        mMarketList = marketList;
    }
    
    public ArrayList<MarketListItem> getMarketList() {
        return mMarketList;
    }

    private MarketListItem mSelectedMarket;

    /**
     * Assigns the field, persists the code through saveMarketLocation, then tags a "SetMarket"
     * event carrying that code through mIBuyweSellActivity; a null market or unset activity throws
     * after the field is already assigned.
     */
    public void setSelectedMarket(MarketListItem selectedMarket) {
        mSelectedMarket = selectedMarket;
        saveMarketLocation(mSelectedMarket);
        HashMap<String, String> attrs;
        attrs = new HashMap<String, String>();
        attrs.put("code", mSelectedMarket.getCode());
        mIBuyweSellActivity.getLocalyticsSession().tagEvent("SetMarket", attrs);
    }
    
    /**
     * Returns display names in mMarketList order, so index i matches mMarketList.get(i); a null
     * list throws NullPointerException.
     */
    public String [] getMarketListStrings() {
        String market[] = new String[mMarketList.size()];
        int idx = 0;
        for (MarketListItem item : mMarketList) {
            market[idx++] = item.getMarket();
        }
        return market;
    }

    public MarketListItem getSelectedMarket() {
        return mSelectedMarket;
    }

    /********** List Local persistent data *****************************************************************/

    public InputStream getCategoryListInputStream() {
        // Opens the cached file from app-private storage through mAppContext; a missing file
        // prints the stack trace and returns null, so callers must check for null and close the
        // stream. The four stream methods below follow the same pattern.
        FileInputStream fstream = null;
        try {
            fstream = mAppContext.openFileInput(CATEGORY_FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fstream;
    }

    public InputStream getLocationListInputStream() {
        FileInputStream fstream = null;
        try {
            fstream = mAppContext.openFileInput(LOCATION_FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fstream;
    }
    
    public InputStream getCurrencyListInputStream() {
        FileInputStream fstream = null;
        try {
            fstream = mAppContext.openFileInput(CURRENCY_FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fstream;
    }
    
    public InputStream getConditionListInputstream() {
        FileInputStream fstream = null;
        try {
            fstream = mAppContext.openFileInput(CONDITION_FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fstream;
    }

    public InputStream getMarketListInputStream() {
        FileInputStream fstream = null;
        try {
            fstream = mAppContext.openFileInput(MARKET_FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fstream;
    }

    /**
     * File names passed to openFileInput by the stream methods above.
     */
    public static final String CATEGORY_FILE_NAME = "category";
    public static final String LOCATION_FILE_NAME = "location";
    public static final String CURRENCY_FILE_NAME = "currency";
    public static final String MARKET_FILE_NAME = "markets";
    public static final String CONDITION_FILE_NAME = "condition";

    /********** Result states ******************************************************************************/
    public static final int STATE_SUCSESS_AD = 0;
    /**
     * Callers compare these codes by value, so each must stay unique within its group.
     */
    public static final int STATE_SUCSESS_IMAGE = 1;
    public static final int STATE_SUCSESS_LOGIN = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCEL_LOGIN = 4;

    public static final int ERROR_PLACE_IMAGE = 98;
    public static final int ERROR_PLACE_AD = 99;

    /********** Dialog handles *****************************************************************************/
    public static final int DIALOG_EDIT_TEXT_1 = 0;
    /**
     * Dialog ids run consecutively from 0 to 35; a new one needs an unused value to avoid clashing
     * with an existing dialog.
     */
    public static final int DIALOG_EDIT_TEXT_2 = 1;
    public static final int DIALOG_EDIT_TEXT_NUMBER = 2;
    public static final int DIALOG_CATEGORY_LIST = 3;
    public static final int DIALOG_UPLOAD_AD = 4;
    public static final int DIALOG_LOGIN = 5;
    public static final int DIALOG_LOGIN_FAILED = 6;
    public static final int DIALOG_NOT_COMPLETE = 7;
    public static final int DIALOG_UPLOAD_AD_SUCCESS = 8;
    public static final int DIALOG_EXIT_APP = 9;
    public static final int DIALOG_LOCATION_LIST = 10;
    public static final int DIALOG_UPLOAD_AD_FAILED = 11;
    public static final int DIALOG_UPLOAD_IMAGE_FAILED = 12;
    public static final int DIALOG_SIGNUP = 13;
    public static final int DIALOG_SIGNUP_FAILED = 14;
    public static final int DIALOG_EDIT_TEXT_POSTCODE = 15;
    public static final int DIALOG_NOT_ACCEPTED_TERMS = 16;
    public static final int DIALOG_EDIT_PRICE = 17;
    public static final int DIALOG_CONDITION_LIST = 18;
    public static final int DIALOG_SEARCH = 19;
    public static final int DIALOG_REQUEST_BUY = 20;
    public static final int DIALOG_LOADING_CATEGORY_LIST = 21;
    public static final int DIALOG_LOCATE_USER = 22;
    public static final int DIALOG_LOCATE_USER_FAILD = 23;
    public static final int DIALOG_REQUEST_BUY_DONE = 24;
    public static final int DIALOG_NO_SEARCH_RESULTS = 25;
    public static final int DIALOG_UNABLE_TO_LOCATE = 26;
    public static final int DIALOG_NOT_COMPLETE_CONTACT = 27;
    public static final int DIALOG_REQUEST_BUY_DONE_FAILED = 28;
    public static final int DIALOG_DELETE_FAVORITE_AD_ITEM = 29;
    public static final int DIALOG_DELETE_MYADS_ITEM = 30;
    public static final int DIALOG_UPLOAD_IMAGES = 31;
    public static final int DIALOG_SHARE_PROVIDERS = 32;
    public static final int DIALOG_EDIT_WATCHLIST_ITEM = 33;
    public static final int DIALOG_DELETE_WATCHLIST_ITEM = 34;
    public static final int DIALOG_SELECT_MARKET_OPTONS = 35;
    
    /**
     * Stay empty when the configuration reports 0.
     */
    private String mMCC = "";
    private String mMNC = "";
	/**
	 * -1 until setupID runs.
	 */
	private long mUID = -1;
    
    /**
     * Needs mAppContext set. Copies MCC and MNC from the current configuration, skipping zeros,
     * then loads a persisted id from default preferences; when the stored default of -1 comes
     * back, it creates one from System.currentTimeMillis() and commits it, so later runs return
     * that same id.
     */
    public void setupID() {
    	int mcc = mAppContext.getResources().getConfiguration().mcc;
        if (mcc != 0) mMCC = String.valueOf(mcc);
        int mnc = mAppContext.getResources().getConfiguration().mnc;
        if (mnc != 0) mMNC = String.valueOf(mnc);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
    	mUID = prefs.getLong("UNIQUE_APP_ID", -1);
    	if (mUID == -1) {
    		mUID = System.currentTimeMillis();
    		prefs.edit().putLong("UNIQUE_APP_ID", mUID).commit();
    	} 
    }
    
    public String getMCC() {
    	return mMCC;
    }

    public String getMNC() {
    	return mMNC;
    }
    
    public long getUID() {
    	return mUID;
    }
}
