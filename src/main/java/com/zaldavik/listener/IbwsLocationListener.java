/*
 * Callback contract for a location lookup: one method receives the location plus a city and post
 * code, either of which may be null, and the other receives an error code.
 */
package com.zaldavik.listener;

import android.location.Location;

public interface IbwsLocationListener {

	/**
	 * notify the listener about the location
	 * @param currentLocation - the current location with latitude, longitude
	 * @param city - city
	 * @param postcode - post code
	 * 
	 */
	void setLocationInfo(Location currentLocation, String city, String postcode);
	/**
	 * notify the listener about the location request failure
	 * @param errorCode - the error code
	 * 
	 */
	void locationError(int errorCode);
}
