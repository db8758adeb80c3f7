/*
 * Integer error codes shared by AnhaoException and ExceptionUtils. They are grouped in ranges of a
 * thousand by category, and 0 is kept for an unknown error whose text the caller supplies.
 */
package com.jalmelin.anhaodoctor.exception;

public class ExceptionType {

	public static final int UNKNOWN_ERROR = 0;
	
	/**
	 *  1000 - 1999 网络相关
	 */
	public static final int NET_URL_ERROR = 1001;
	public static final int NET_SESSION_TIMEOUT = 1002;
	public static final int NET_REQUEST_ERROR = 1003;
	public static final int NET_BUINESS_ERROR = 1004;
	/**
	 * ExceptionUtils has no case for this code, so its description comes back as the empty string.
	 */
	public static final int NET_TIMEOUT = 1005;
	public static final int NET_RESPONSE_DATA_ERROR = 1006;
	
	/**
	 *  2000 - 2999 IO相关
	 */
	public static final int IO_IO_ERROR = 2001;
	public static final int IO_FILE_NOT_EXIST = 2002;
	
	/**
	 *  3000 - 3999 硬件相关
	 */
	public static final int HARDWARE_ACCELEROMETER_ERROR = 3001;
	
	/**
	 *  4000 - 4999 软件相关
	 */
	public static final int OUT_OF_MEMORYE_RROR = 4001;
}
