package com.jalmelin.anhaodoctor.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.Configuration;

/**
 * Device, system-service and date helpers. Every method without a Context argument uses the
 * application from AnhaoApplication.getApp().
 */
public class SysUtils {
	
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	
	/**
	 * versionName from the manifest. Sent as "version" with every request.
	 */
	public static String getAppVersion() {
		AnhaoApplication app = AnhaoApplication.getApp();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * The IMEI when the platform gives it out, otherwise ANDROID_ID, otherwise Build.SERIAL. Since
	 * Android 10 getDeviceId throws SecurityException for ordinary apps.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId() {
		AnhaoApplication app = AnhaoApplication.getApp();
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				deviceId = tm.getDeviceId();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Build.SERIAL;
		}
		return deviceId;
	}
	
	/**
	 * Now as "yyyy年MM月dd日 HH:mm:ss", for example "2015年03月08日 14:05:09".
	 */
	public static String getChineseNowDate() {
		return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).format(new Date());
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * {width, height} in pixels.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
	
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Full path of a cached image: external storage + "/" + img_cache + tag. AuthActivity and
	 * CertificateActivity build the same path by hand, so the two must stay alike.
	 */
	public static String getBitmapCachePath(String tag) {
		Configuration cfg = AnhaoApplication.getApp().getConfiguration();
		return Environment.getExternalStorageDirectory() + File.separator + cfg.imgCache + tag;
	}
	
	/**
	 * True while the input method is active for a view of this app.
	 */
	public static boolean isSoftKeyboardShow() {
		InputMethodManager imm = (InputMethodManager) AnhaoApplication.getApp().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		return imm.isActive();
	}
	
	/**
	 * Shows the keyboard for v, or hides it from v's window.
	 */
	public static void showSoftKeyboard(View v, boolean show) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (show) {
			v.requestFocus();
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Time of a chat or list row: today "HH:mm", yesterday "昨天 HH:mm", earlier this year
	 * "MM-dd HH:mm", other years "yyyy-MM-dd HH:mm".
	 */
	public static String tranTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		long todayStart = startOfDay(now);
		String clock = new SimpleDateFormat("HH:mm", Locale.CHINA).format(time.getTime());
		if (millis >= todayStart) {
			return clock;
		} else if (millis >= todayStart - DAY) {
			return "昨天 " + clock;
		} else if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(time.getTime());
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(time.getTime());
	}
	
	/**
	 * Time of a message-list entry: under a minute "刚刚", under an hour "n分钟前", today
	 * "n小时前", yesterday "昨天", otherwise "yyyy-MM-dd".
	 */
	public static String getStandardDate(long millis) {
		long diff = System.currentTimeMillis() - millis;
		long todayStart = startOfDay(Calendar.getInstance());
		if (diff < MINUTE) {
			// A clock a little ahead of the server's also counts as just now.
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (millis >= todayStart) {
			return diff / HOUR + "小时前";
		} else if (millis >= todayStart - DAY) {
			return "昨天";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
	}
	
	/**
	 * millis as "yyyy-MM-dd HH:mm".
	 */
	public static String millisToDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}
	
	/**
	 * One-line preview text: line breaks and runs of white space become one space, and the ends
	 * are trimmed.
	 */
	public static String trim(String s) {
		return s.replaceAll("\\s+", " ").trim();
	}
	
	/**
	 * dp times the screen density, for example 25 dp gives 50 px at density 2.
	 */
	public static float convertDpToPixel(float dp) {
		DisplayMetrics dm = AnhaoApplication.getApp().getResources().getDisplayMetrics();
		return dp * dm.density;
	}
	
	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * pattern is as for Vibrator: off and on durations in ms, starting with off. repeat true loops
	 * from the start until cancelled.
	 */
	@SuppressWarnings("deprecation")
	public static void vibrate(Context context, long[] pattern, boolean repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, repeat ? 0 : -1);
	}
	
	/**
	 * Time of the login that forced this device off, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getOffLineDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
	}
	
	private static long startOfDay(Calendar day) {
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start.getTimeInMillis();
	}
}
