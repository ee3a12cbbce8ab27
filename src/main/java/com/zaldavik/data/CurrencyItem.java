/*
 * An immutable pair of a currency's numeric code and the symbol shown after prices.
 */
package com.zaldavik.data;

public class CurrencyItem
{
	private final int mCode;
	private final String mSymbol;

	public CurrencyItem(int code, String symbol)
	{
		mCode = code;
		mSymbol = symbol;
	}

	public int getCode()
	{
		return mCode;
	}

	public String getSymbol()
	{
		return mSymbol;
	}
}
