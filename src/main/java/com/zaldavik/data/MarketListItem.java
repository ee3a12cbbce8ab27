package com.zaldavik.data;

public class MarketListItem {

	private final String mMarket;
	private final String mCode;
	public MarketListItem(final String market, final String code) {
		this.mMarket = market;
		this.mCode = code;
	}
	public String getMarket() { return this.mMarket; }
	public String getCode() {return this.mCode; }
	public String toString() {
		// A null market prints as "null". For example, market "North" with code "N" gives "North - N".
		return this.mMarket + " - " + this.mCode;
	}
}
