/*
 * A TabHost subclass whose two-argument constructor lets layouts inflate it by class name.
 */
package com.zaldavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The tab host of the main screen, inflated from tab_main.
 */
public class MyTabHost extends TabHost
{
	public MyTabHost(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
