/*
 * Decodes an image byte array into a bitmap, scales it to a 60 by 60 thumbnail and hands it to an
 * ImageDecodeListener with the index given at construction. The listener call is queued through
 * ApplicationState.pendingPostAction instead of being made on the thread running the task. Null
 * data produces no callback.
 */
package com.zaldavik.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.zaldavik.utils.ApplicationState;

/**
 * Task in charge with decoding loaded bitmaps
 * 
 * 
 */
public class DecodeBitmapTask implements Runnable {

	/**
	 * Application state object used to post action on ui thread
	 */
    private ApplicationState mAppState;

    /**
     * 
     * used to access upper layers
     */
    private ImageDecodeListener mListener;
    
	/**
	 * The position of the current bitmap
	 */
    private int crtIdx;

    /**
     * Our image data
     */
    private byte [] mImgData;
    
  public DecodeBitmapTask(byte [] imgData, ImageDecodeListener listener, int idx) {
	  this.mAppState = ApplicationState.getInstance();
	  this.mListener = listener;
	  this.crtIdx = idx;
	  
	  this.mImgData = imgData;
  }


  public void run() {
      
	  if (mImgData != null) {
		  Bitmap b = BitmapFactory.decodeByteArray(mImgData, 0, mImgData.length);

		  int width = b.getWidth();
		  int height = b.getHeight();
		  // Width and height are scaled independently, so the aspect ratio is not kept. For
		  // example, a 120x240 image gives factors of 0.5 and 0.25, and both sides end at 60.
		  float scaleWidth = 60.f / width;
		  float scaleHeight = 60.f / height;
		  Matrix matrix = new Matrix();
		  matrix.postScale(scaleWidth, scaleHeight);
		  
		  final Bitmap thumb = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
		  b.recycle();
		  
		  mAppState.pendingPostAction(new Runnable() {
			  public void run() {
				  mListener.notifyImageDecoded(crtIdx, thumb);
			  }
		  });
	  }
  }
}
