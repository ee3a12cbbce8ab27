/*
 * Turns the device's last network-provider location into a city and post code with Geocoder and
 * reports them to an IbwsLocationListener. Any exception, including the one thrown when there is
 * no last location or when geocoding fails, ends in locationError(0). Both callbacks run on the
 * thread executing run().
 */
package com.zaldavik.network;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.zaldavik.listener.IbwsLocationListener;

import java.util.List;

public class GetMyLoactionRequest implements Runnable {

	private Activity mActivity;
	private LocationManager mLocationManager;
	private IbwsLocationListener mCaller;
	
	
	public GetMyLoactionRequest(IbwsLocationListener caller, 
                              Activity activity) {
		this.mCaller = caller;
		this.mActivity = activity;
		this.mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
	}
	
  public void run() {
	  try {
		  String city =null, postCode = null;
		  Location loc = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		  
		  Geocoder g = new Geocoder(this.mActivity);
		  
		  // At most 20 addresses are requested. Because each value is taken independently, the
		  // city and post code may come from different addresses, and either stays null when no
		  // address supplies it.
		  List<Address> addresses = g.getFromLocation(loc.getLatitude(), loc.getLongitude(), 20);
		  int size = addresses.size();
		  
		  // keep the first city and post code found among the addresses
		  for (int i = 0; i < size; i++) {
			  Address addr = addresses.get(i);
			  if (city == null && addr.getSubAdminArea() !=null){
				  city = addr.getSubAdminArea();
			  }
			  
			  if (postCode == null && addr.getPostalCode() != null) {
				  postCode = addr.getPostalCode();
			  }  
			  
		  }
		  this.mCaller.setLocationInfo(loc, city, postCode);
	  } catch (Exception e) {
		  this.mCaller.locationError(0);
	  }
  }
}
