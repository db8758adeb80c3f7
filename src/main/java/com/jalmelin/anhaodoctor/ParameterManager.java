/*
 * Wraps the private "anhao" SharedPreferences file with typed getters and setters for session,
 * location, notification and per-user message settings. Every setter opens an editor and commits
 * synchronously. The constructor refreshes the image expiry stamp. clear wipes the file but writes
 * back the values that must survive logout. Per-user news ids are stored under keys made of the
 * uid followed by "sys" or "sub".
 */
package com.jalmelin.anhaodoctor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.amap.api.maps2d.model.LatLng;

public class ParameterManager {
	private SharedPreferences pref;
	private final String COOKIE = "cookie";
	private final String AUTH_STATUS = "auth_status";
	private final String MY_LOCATION = "my_location";
	private final String RESTORE_CONTACTS = "restore_contacts";
	private final String LAST_USER = "last_user";
	private final String OPEN_SOUND = "open_sound";
	private final String OPEN_VIBRATION = "open_vibration";
	private final String IMAGE_OVERDUE = "image_overdue";
	
	/**
	 * Package-private, so it can only be created from this package, for example by
	 * AnhaoApplication.onCreate.
	 */
	ParameterManager(Context context) {
		pref = context.getSharedPreferences("anhao", Context.MODE_PRIVATE);
		long currentTime = System.currentTimeMillis();
		// refresh the image expiry stamp once it is older than a week
		if (currentTime - getImageOverdue() > 604800000L) {
			// On first run the stored stamp is 0, so the difference is larger than the threshold
			// and the current time is saved.
			saveImageOverdue(currentTime);
		}
	}
	
	public int getAuthStatus() {
		// Returns -1 when no status has been stored.
		return pref.getInt(AUTH_STATUS, -1);
	}
	
	public void setAuthStatus(int status) {
		Editor editor = pref.edit();
		editor.putInt(AUTH_STATUS, status);
		editor.commit();
	}
	
	public void saveCookie(String cookie) {
		Editor editor = pref.edit();
		editor.putString(COOKIE, cookie);
		editor.commit();
	}
	
	public String getCookie() {
		// Returns an empty string when unset, which AnhaoApplication.isLogin treats as logged out.
		return pref.getString(COOKIE, "");
	}
	
	public boolean isContactsRestored() {
		return pref.getBoolean(RESTORE_CONTACTS, false);
	}
	
	public void restoreContacts() {
		Editor editor = pref.edit();
		editor.putBoolean(RESTORE_CONTACTS, true);
		editor.commit();
	}
	
	public void saveLocation(LatLng latLng) {
		Editor editor = pref.edit();
		// Stored as "lat,lng", for example latitude 31.2 and longitude 121.5 give "31.2,121.5",
		// which getLocation splits back on the comma.
		editor.putString(MY_LOCATION, latLng.latitude + "," + latLng.longitude);
		editor.commit();
	}
	
	public LatLng getLocation() {
		LatLng loc = null;
		String latlng = pref.getString(MY_LOCATION, "");
		// An empty value means no location was ever saved, and the method returns null.
		if (!TextUtils.isEmpty(latlng)) {
			String[] arr = latlng.split(",");
			loc = new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
		}
		return loc;
	}
	
	public void setLastUser(int uid) {
		Editor editor = pref.edit();
		editor.putInt(LAST_USER, uid);
		editor.commit();
	}
	
	public int getLastUser() {
		return pref.getInt(LAST_USER, -1);
	}
	
	public void clear() {
		// Reads the values to keep before wiping. For uid 12 these are the image stamp, "12sys"
		// and "12sub". Cookie, auth status, location, sound and vibration settings, and other
		// users' news keys are all dropped.
		int uid = AnhaoApplication.getApp().getCurrentUser().uid;
		long image_overdue = pref.getLong(IMAGE_OVERDUE, 0);
		int systemNewsId = pref.getInt(uid + "sys", 0);
		int subscriptionNewsId = pref.getInt(uid + "sub", 0);
		Editor editor = pref.edit();
		editor.clear();
		// LAST_USER is overwritten with the current user's uid, whatever it held before.
		editor.putInt(LAST_USER, uid);
		editor.putLong(IMAGE_OVERDUE, image_overdue);
		editor.putInt(uid + "sys", systemNewsId);
		editor.putInt(uid + "sub", subscriptionNewsId);
		editor.commit();
	}
	
	public boolean isOpenSound() {
		return pref.getBoolean(OPEN_SOUND, true);
	}
	
	public void setOpenSound(boolean open) {
		Editor editor = pref.edit();
		editor.putBoolean(OPEN_SOUND, open);
		editor.commit();
	}
	
	public boolean isOpenVibration() {
		return pref.getBoolean(OPEN_VIBRATION, true);
	}
	
	public void setOpenVibration(boolean open) {
		Editor editor = pref.edit();
		editor.putBoolean(OPEN_VIBRATION, open);
		editor.commit();
	}
	
	public void saveSystemNewsId(int sysnid) {
		// System news ids are keyed by the stored last user, which gives "-1sys" if none was set.
		// Subscription ids further down are keyed by the current user's uid instead.
		int uid = AnhaoApplication.getApp().getParamManager().getLastUser();
		Editor editor = pref.edit();
		editor.putInt(uid + "sys", sysnid);
		editor.commit();
	}
	
	public int getSystemNewsId() {
		int uid = AnhaoApplication.getApp().getParamManager().getLastUser();
		return pref.getInt(uid + "sys", 0);
	}
	
	public void saveSubscriptionNewsId(int subnid) {
		int uid = AnhaoApplication.getApp().getCurrentUser().uid;
		Editor editor = pref.edit();
		editor.putInt(uid + "sub", subnid);
		editor.commit();
	}
	
	public int getSubscriptionNewsId() {
		int uid = AnhaoApplication.getApp().getCurrentUser().uid;
		return pref.getInt(uid + "sub", 0);
	}
	
	private void saveImageOverdue(long image_overdue) {
		Editor editor = pref.edit();
		editor.putLong(IMAGE_OVERDUE, image_overdue);
		editor.commit();
	}
	
	public long getImageOverdue() {
		// Returns 0 when no stamp has been stored.
		return pref.getLong(IMAGE_OVERDUE, 0);
	}
}
