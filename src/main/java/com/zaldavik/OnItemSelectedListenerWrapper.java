/*
 * Forwards a spinner selection to the wrapped listener only when that spinner already reported a
 * different position, so each spinner's first report is dropped.
 */
package com.zaldavik;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Passes a selection on only when its position differs from the last one that the same spinner
 * reported, so that a spinner's own setSelection to the page it shows starts no second search,
 * nor does the first selection of each new result page's spinner.
 */
public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener
{
	private final AdapterView.OnItemSelectedListener mListener;
	/**
	 * Weak keys let a spinner that is no longer used fall out of the map.
	 */
	private final Map<AdapterView<?>, Integer> mLastPositions = new WeakHashMap<AdapterView<?>, Integer>();

	public OnItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		Integer last = mLastPositions.put(parent, position);
		// Integer against int unboxes, so positions compare by value; null marks the spinner's
		// first report, which is recorded but not passed on.
		if (last != null && last != position)
		{
			mListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		mListener.onNothingSelected(parent);
	}
}
