/*
 * An activity that runs only the base creation step and sets no layout.
 */
package com.zaldavik;

import android.app.Activity;
import android.os.Bundle;

public class ListMyAdsActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	}

}
