/*
 * A plain holder for one category's id, name and icon id.
 */
package com.zaldavik.data;

/**
 * One category of the category tree. mPicId is the id of the top category whose icon it shows.
 */
public class CategoryItem
{
	public int mId;
	public String mName;
	public int mPicId;
}
