/*
 * Value object for a watched item: an id, a value, a price range as strings, a currency id, a
 * duration and a date, with getters and setters. Equality and hash code depend only on the item
 * id, so two items with the same id are equal whatever their other fields hold.
 */
package com.zaldavik.data;

public class WatchListItem
{
	private String mItemId;
	private String mValue;
	private String mPriceFrom;
	private String mPriceTo;
	private long mDuration;
	private String mDate;
	private int mCurrencyId;
	
	/**
	 * The parameter order places currencyId between price_to and duration, unlike the order of the
	 * fields.
	 */
	public WatchListItem(String itemId,
						String value,
						String price_from,
						String price_to, int currencyId,
						long duration,
						String date)
	{
		mItemId = itemId;
		mValue = value;
		mPriceFrom = price_from;
		mPriceTo = price_to;
		mDuration = duration;
		mDate = date;
		mCurrencyId = currencyId;
	}
	
	// Get methods
	public String getItemId()
	{
		return mItemId;
	}
	
	public String getValue()
	{
		return mValue;
	}
	
	public String getPriceFrom()
	{
		return mPriceFrom;
	}
	
	public String getPriceTo()
	{
		return mPriceTo;
	}
	
	public long getDuration()
	{
		return mDuration;
	}
	
	public String getDate()
	{
		return mDate;
	}
	
	/**
	 * Returns the currency id, not a symbol.
	 */
	public int getCurrency()
	{
		return mCurrencyId;
	}
	
	// Set methods
	public void setItemId(String itemId)
	{
		mItemId = itemId;
	}
	
	public void setValue(String value)
	{
		mValue = value;
	}
	
	public void setPriceFrom(String priceFrom)
	{
		mPriceFrom = priceFrom;
	}
	
	public void setPriceTo(String priceTo)
	{
		mPriceTo = priceTo;
	}
	
	public void setDuration(long duration)
	{
		mDuration = duration;
	}
	
	public void setDate(String date)
	{
		mDate = date;
	}
	
	public void setCurrencyId (int currencyId)
	{
		mCurrencyId = currencyId;
	}

	@Override
	public String toString() {
		// For example, value "Bike", duration 7 and id "42" give three lines: "Value: Bike",
		// "Duration: 7", "id: 42".
		StringBuilder sb = new StringBuilder();
		sb.append("Value: ").append(this.mValue);
		sb.append("\nDuration: ").append(this.mDuration);
		sb.append("\nid: ").append(this.mItemId);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result is 31 plus the id's hash, and a null id hashes to 31. This matches equals,
		// which also looks only at the id.
		result = prime * result + ((mItemId == null) ? 0 : mItemId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof check lets a subclass instance equal this class when the ids match.
		if (!(obj instanceof WatchListItem))
			return false;
		final WatchListItem other = (WatchListItem) obj;
		// Two null ids are equal, and a null id never equals a non-null one. Because only the id
		// counts, changing it with setItemId while the item is in a HashSet or is a map key leaves
		// the item under its old hash.
		if (mItemId == null) {
			if (other.mItemId != null)
				return false;
		} else if (!mItemId.equals(other.mItemId))
			return false;
		return true;
	}
}
