/*
 * Public-field pair of a place name and its integer code.
 */
package com.zaldavik.data;

public class PlaceItem
{
	public String mPlaceName;
	public int mPlaceCode;
}
