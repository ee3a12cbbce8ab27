/*
 * Mutable record of one ad: public fields for text, ids and price, private fields behind
 * accessors, an optional image list, a cached bitmap and two sharing flags. reset clears the main
 * fields to null, -1 or false so one instance can be reused. It leaves the image list, thumbnail
 * URL, bitmap, image-request flag and sharing flags unchanged.
 */
package com.zaldavik.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class AdItem
{ 
    public String mTitle;
    public String mInfo;
    public String mAdType;
    public String mPlace;
    public String mPostcode;
    public String mPrice;
    public int    mLoc_id;
    public int    mCat_id;
    private String mCatName;
    public String mDate;
    public String mImgName;
    public int    mImg_id;
    public int    mCurencyId;
    private String mCurrencySymbol;
    public int    mCondId;
    public boolean mPriceNegotiable;
    private int mAdId;
    private Bitmap mBitmapIcon;
    
	private String mThumbImageUrl = "";
    /**
     * Starts true, and only setShouldRequestImage changes it.
     */
    private boolean mShouldRequestImage = true;
	/**
	 * Null until the first addAdImageObject call. getAdImagesObjects returns null before that call
	 * and returns the live list afterwards, so callers can change its contents.
	 */
	private ArrayList<AdImageObject> mAdImageList = null;
	private boolean shareFb = false;
    private boolean shareTw = false;

    public AdItem(){
    	
    }
    
    /**
     * Leaves the ad type, place, postcode, category name, currency symbol and ad id at their Java
     * defaults of null or 0, not the -1 that reset uses.
     */
    public AdItem(String title, String info, String price, int loc, int cat, int currency, int cond, String date, String img_name){
    	mTitle	= title;
    	mInfo = info;
    	mPrice = price;
    	mLoc_id = loc;
    	mCat_id = cat;
     	mDate = date;
    	mImgName = img_name;
    	mCurencyId = currency;
    	mCondId = cond;
    }
    
    public void reset()
    {
    	mTitle	= null;
    	mInfo = null;
    	mPrice = null;
    	mDate = null;
    	mImgName = null;
    	mAdType = null;
    	mPlace = null;
    	mPostcode = null;
    	// After reset, -1 marks an id as unset, while a newly built item holds 0 instead.
    	mLoc_id = -1;
    	mCat_id = -1;
    	mCatName = null;
    	mImg_id = -1;
    	mCurencyId = -1;
    	mCondId = -1;
    	mCurrencySymbol = null;
    	mPriceNegotiable = false;
    	mAdId = -1;
    }
    
    public void addAdImageObject(AdImageObject imageItem)
    {
    	if(mAdImageList == null)
    	{
    		mAdImageList = new ArrayList<AdImageObject>();
    	}
    	
    	mAdImageList.add(imageItem);
    }
    
    public ArrayList<AdImageObject> getAdImagesObjects()
    {
    	return mAdImageList;
    }
    
    /**
     * Empties the list but keeps the object, so after the first add getAdImagesObjects never
     * returns null again.
     */
    public void clearAdImageObjectList()
    {
    	if(mAdImageList != null)
    	{
    		mAdImageList.clear();
    	}
    }
    
    public int getCategoryId(){
    	return mCat_id;
    }
    
    public String getCategoryName(){
    	return mCatName;
    }
    
    public void setCategoryName(String name){
    	mCatName = name;
    }
    
    public int getLocationId(){
    	return mLoc_id;
    }
    
    public int getCurrencyId(){
    	return mCurencyId;
    }
    
    public void setCurrencySymbol(String currencySymbol){
    	mCurrencySymbol = currencySymbol;
    }
    public String getCurrencySymbol(){
    	return mCurrencySymbol;
    }
    
    public int getConditionId(){
    	return mCondId;
    }
    
    public String getFreeText(){
    	return mInfo;
    }
    
    public String getHeading(){
    	return mTitle;
    }
    
    public boolean shoudlRequestImage()
    {
    	return mShouldRequestImage;
    }
    
    public void setShouldRequestImage(boolean b)
    {
    	mShouldRequestImage = b;
    }
    
    public void setBitmapIcon(Bitmap icon)
    {
    	mBitmapIcon = icon;
    }
    
    public Bitmap getBitmapIcon()
    {
    	return mBitmapIcon;
    }
    
    public void setThumbImageUrl(String url)
    {
    	mThumbImageUrl = url;
    }
    
    public String getThumbImageUrl()
    {
    	return mThumbImageUrl;
    }
    
    public void setAdId(int id)
    {
    	mAdId = id;
    }
    
    public int getAdId()
    {
    	return mAdId;
    }
    
    
    /**
     * Null fields print as "null". For example, title "Bike", info "Red", price "50", location 3,
     * category 7 and date "d" give "Bike : Red : 50 : 3 : 7 : d".
     */
    public String toString()
    {
    	return mTitle+" : "+ mInfo+" : "+ mPrice+" : "+mLoc_id+" : "+mCat_id+" : "+mDate;
    }

	public boolean isShareFb() {
		return shareFb;
	}

	public void setShareFb(boolean shareFb) {
		this.shareFb = shareFb;
	}

	public boolean isShareTw() {
		return shareTw;
	}

	public void setShareTw(boolean shareTw) {
		this.shareTw = shareTw;
	}
}
