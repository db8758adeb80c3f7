/*
 * Stand-in for the AMap location SDK: receives the fixes requested from LocationManagerProxy. It
 * is also an android.location.LocationListener.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
