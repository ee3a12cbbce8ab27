/*
 * Callback for an image fetch: the ad and its bitmap on success, or the ad id on failure.
 */
package com.zaldavik.listener;

import android.graphics.Bitmap;

import com.zaldavik.data.AdItem;

public interface RequestImageListener {
	void imageRequestDone(AdItem adItem, Bitmap image);
	void imageRequestFailed(int adId);
}
