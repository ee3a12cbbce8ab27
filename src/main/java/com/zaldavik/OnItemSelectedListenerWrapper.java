package com.zaldavik;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes a selection on only when its position differs from the last one seen, so that a
 * spinner's own setSelection to the page it shows starts no second search.
 */
public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener
{
	private final AdapterView.OnItemSelectedListener mListener;
	/** A search shows its first page first. */
	private int mLastPosition = 0;

	public OnItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (position != mLastPosition)
		{
			mLastPosition = position;
			mListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		mListener.onNothingSelected(parent);
	}
}
