package com.jalmelin.anhaodoctor.utils;

import android.util.Log;

import com.jalmelin.anhaodoctor.AnhaoApplication;

/**
 * Log output for the whole app. Nothing is written unless the conf XML has debug set to 1.
 */
public class LogUtils {
	
	private static final String TAG = "anhao";
	
	/**
	 * Debug level, default tag.
	 */
	public static void printLog(String msg) {
		print(Log.DEBUG, TAG, msg);
	}
	
	/**
	 * Debug level, given tag.
	 */
	public static void printLog(String tag, String msg) {
		print(Log.DEBUG, tag, msg);
	}
	
	/**
	 * level is an android.util.Log priority, for example Log.ERROR.
	 */
	public static void printLog(int level, String msg) {
		print(level, TAG, msg);
	}
	
	private static void print(int level, String tag, String msg) {
		AnhaoApplication app = AnhaoApplication.getApp();
		// getApp() is null before Application.onCreate, and the debug flag is unknown until then.
		if (app != null && app.isDebugMode()) {
			Log.println(level, tag, String.valueOf(msg));
		}
	}
}
