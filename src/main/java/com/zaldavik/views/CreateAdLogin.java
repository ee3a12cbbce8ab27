/*
 * A LinearLayout with only the XML-inflation constructor and no behavior of its own.
 */
package com.zaldavik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CreateAdLogin extends LinearLayout  {


	public CreateAdLogin(Context context, AttributeSet attrs) {
		super(context, attrs);							
	}
}
