/*
 * Stand-in for the AMap location SDK: the error state of an AMapLocation; error code 0 means a
 * good fix.
 */
package com.amap.api.location.core;

public class AMapLocException {

	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
