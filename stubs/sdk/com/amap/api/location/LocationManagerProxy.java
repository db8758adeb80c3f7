/*
 * Stand-in for the AMap location SDK: hands requests on to the device's
 * android.location.LocationManager ("lbs", network location, goes to its network provider; other
 * names are provider names) and reports each fix to the listener as an AMapLocation, on the main
 * thread.
 */
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationManagerProxy {

	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		if ("lbs".equals(provider)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		LocationListener deviceListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		removeUpdates(listener);
		listeners.put(listener, deviceListener);
		locationManager.requestLocationUpdates(provider, minTime, minDistance, deviceListener,
				Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener deviceListener = listeners.remove(listener);
		if (deviceListener != null) {
			locationManager.removeUpdates(deviceListener);
		}
	}

	public void destroy() {
		for (LocationListener deviceListener : listeners.values()) {
			locationManager.removeUpdates(deviceListener);
		}
		listeners.clear();
	}
}
