/*
 * Turns an ExceptionType code into display text, taken either from the app's string resources or
 * from the caller's extra argument.
 */
package com.jalmelin.anhaodoctor.exception;

import android.content.Context;

import com.jalmelin.anhaodoctor.R;

public class ExceptionUtils {

	public static String getExceptionDescribe(Context context, int exceptionId, String... other){
		String describe = "";
		switch (exceptionId) {
		// Unknown and business errors show the caller's own text. Calling without an extra
		// argument throws ArrayIndexOutOfBoundsException.
		case ExceptionType.UNKNOWN_ERROR:
			describe = other[0];
			break;
		case ExceptionType.NET_URL_ERROR:
			describe = context.getString(R.string.url_error);
			break;
		case ExceptionType.NET_REQUEST_ERROR:
			describe = context.getString(R.string.request_error);
			break;
		case ExceptionType.NET_BUINESS_ERROR:
			describe = other[0];
			break;
		case ExceptionType.NET_RESPONSE_DATA_ERROR:
			describe = context.getString(R.string.response_error);
			break;
		case ExceptionType.NET_SESSION_TIMEOUT:
			describe = context.getString(R.string.session_full_error);
			break;
		case ExceptionType.IO_IO_ERROR:
			describe = context.getString(R.string.io_error);
			break;
		case ExceptionType.IO_FILE_NOT_EXIST:
			describe = context.getString(R.string.file_miss_error);
			// The resource text is a format pattern, and the first extra argument fills its
			// placeholder.
			describe = String.format(describe, other[0]);
			break;
		case ExceptionType.HARDWARE_ACCELEROMETER_ERROR:
			describe = context.getString(R.string.accelerometer_error);
			break;
		case ExceptionType.OUT_OF_MEMORYE_RROR:
			describe = context.getString(R.string.out_of_memory_error);
			break;
		}
		// Ids with no matching case fall through to here and return the empty string set at the
		// start.
		return describe;
	}
}
