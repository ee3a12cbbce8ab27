/*
 * Draws a bitmap into a new one with rounded corners.
 */
package com.zaldavik.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class UIUtils
{
	private static final float CORNER_RADIUS = 8f;

	/**
	 * A copy of the bitmap whose corners are cut round; the bitmap itself is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
	{
		// ARGB_8888 keeps an alpha channel, so the cut corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), CORNER_RADIUS, CORNER_RADIUS, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, leaving the
		// corners outside it transparent; drawing that shape first is what makes this work.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
