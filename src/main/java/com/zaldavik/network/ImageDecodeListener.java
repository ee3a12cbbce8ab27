/*
 * Callback that receives a decoded bitmap together with the list position it belongs to.
 */
package com.zaldavik.network;

import android.graphics.Bitmap;

public interface ImageDecodeListener {

	void notifyImageDecoded(int position, Bitmap b);
}
