/*
 * Stand-in for the AMap location SDK: a fix as LocationManagerProxy reports it, a copy of the
 * android.location.Location the device gave, with error code 0.
 */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private final AMapLocException exception = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
