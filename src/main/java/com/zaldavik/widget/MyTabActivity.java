/*
 * Lazily finds and sets up the tab host in this activity group's content.
 */
package com.zaldavik.widget;

import android.app.ActivityGroup;

import com.zaldavik.R;

/**
 * An activity whose content is a MyTabHost; each tab's Intent content runs as an embedded activity
 * of this group.
 */
public class MyTabActivity extends ActivityGroup
{
	private MyTabHost mTabHost;

	/**
	 * The MyTabHost (id tabhost) of the content view, set up with this group's activity manager
	 * on the first call.
	 */
	public MyTabHost getTabHost()
	{
		// Call only after setContentView has put a view with id tabhost in place; before that
		// findViewById gives null.
		if (mTabHost == null)
		{
			mTabHost = (MyTabHost) findViewById(R.id.tabhost);
			mTabHost.setup(getLocalActivityManager());
		}
		return mTabHost;
	}
}
