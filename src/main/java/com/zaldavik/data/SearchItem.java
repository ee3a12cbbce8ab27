/*
 * Holds search criteria: a category name and id, a location id, a sort key and free text, each
 * read and changed through accessors.
 */
package com.zaldavik.data;

public class SearchItem 
{
	
	private String mCategoryName;
	private int mLocationId;
	private int mCategoryId;
	private String mOrderBy;
	private String mFreeText;
	
	public SearchItem()
	{
		mCategoryName = "All categories";
		// The no-argument constructor defaults to location 11, category 0, ordering by "date" and
		// empty free text. Both constructors set the category name to "All categories".
		mLocationId = 11;
		mCategoryId = 0;
		mOrderBy = "date";
		mFreeText = "";
	}
	
	/**
	 * This constructor is package-private, so only classes in this package can set all the
	 * criteria at once; it takes no category name.
	 */
	SearchItem(int loc_id, int cat_id, String orderBy, String freeText)
	{
		mCategoryName = "All categories";
		mLocationId = loc_id;
		mCategoryId = cat_id;
		mOrderBy = orderBy;
		mFreeText = freeText;
	}
	
	public void setCategoryName(String name){
		mCategoryName = name;
	}
	
	public String getCategoryName(){
		return mCategoryName;
	}
	
	public void setCategoryId(int cat_id){
		mCategoryId = cat_id;
	}
	
	public int getCategoryId(){
		return mCategoryId;
	}
	
	public void setLocationId(int loc_id){
		mLocationId = loc_id;
	}
	
	public int getLocationId(){
		return mLocationId;
	}
	
	public void setOrderBy(String orderBy){
		mOrderBy = orderBy;
	}
	
	public String getOrderBy(){
		return mOrderBy;
	}
	
	public void setFreeText(String freeText){
		mFreeText = freeText;
	}
	
	public String getFreeText(){
		return mFreeText;
	}
}
