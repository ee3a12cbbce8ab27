/*
 * Public-field holder for an image id, image and thumbnail strings, and a modification string.
 */
package com.zaldavik.data;

public class AdImageObject 
{
	public int    mID;
	public String mAdImage;
	public String mAdThumbImage;
	public String mLastModified;

}
