/*
 * Implements both onLocationChanged overloads, AMap's and android.location's, and the three
 * provider callbacks, each doing nothing.
 */
package com.jalmelin.anhaodoctor.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

/**
 * Empty AMapLocationListener, so a listener overrides only the events it needs.
 */
public abstract class LocationListenerAdapter implements AMapLocationListener {

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
	}

	/**
	 * The interface also requires this plain Location overload, so it needs an empty body too.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
