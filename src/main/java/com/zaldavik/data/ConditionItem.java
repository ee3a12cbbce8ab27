/*
 * An immutable pair of a condition's numeric id and its display name.
 */
package com.zaldavik.data;

public class ConditionItem
{
	private final int mId;
	private final String mName;

	public ConditionItem(int id, String name)
	{
		mId = id;
		mName = name;
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}
}
