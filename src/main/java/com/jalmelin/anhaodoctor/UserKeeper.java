/*
 * Keeps the signed-in user's profile and settings in two places: a cached User object and a
 * SharedPreferences file named after the uid that the app's parameter manager reports as the last
 * user. initUserData opens that file and rebuilds the cache from it. It runs from login, from
 * getUser when nothing is cached, and from setIsAuthInited. Every setter writes through, updating
 * the cached User when one exists and then committing the same key to the file. copyOf merges a
 * whole User into both, loginOut wipes the file except for login and notification settings, and
 * clearUser only drops the cache so the next getUser reloads it.
 */
package com.jalmelin.anhaodoctor;

import android.content.SharedPreferences;
import android.text.TextUtils;

public class UserKeeper {

	/**
	 * Key of the boolean flag kept in the per-user file; it reads false until initUser has been
	 * called for that same file.
	 */
	private final String INITED = "inited";

	/**
	 * Fetched lazily in initUserData rather than in the constructor, then used to find the last
	 * user's uid and to open the preferences file.
	 */
	private AnhaoApplication app;
	/**
	 * Per-user file opened by initUserData and null until then, so every method that reads or
	 * writes it depends on login, getUser or setIsAuthInited having run first.
	 */
	private SharedPreferences pref;
	/**
	 * May be null before loading or after clearUser, which is why each setter checks it before
	 * writing the field but still writes the file.
	 */
	private User user;

	UserKeeper() {
	}

	/**
	 * commit writes synchronously, so isUserInited sees true at once, but only in the file of the
	 * uid that pref currently points to.
	 */
	public void initUser() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(INITED, true);
		editor.commit();
	}

	public boolean isUserInited() {
		return pref.getBoolean(INITED, false);
	}

	/**
	 * Storing the uid is what makes isLogin return true, since initUserData sets user.uid from the
	 * last-user id but never writes this key itself.
	 */
	public void setUid(int uid) {
		if (user != null)
			user.uid = uid;
		// The file is written even when no User is cached, so a later getUser still picks the
		// value up from the file; every setter below follows this pattern.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("uid", uid);
		editor.commit();
	}

	public void setMobile(String mobile) {
		if (user != null)
			user.mobile = mobile;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("mobile", mobile);
		editor.commit();
	}

	public void setPassword(String password) {
		if (user != null)
			user.password = password;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("password", password);
		editor.commit();
	}

	public void setAvatar(String avatar) {
		if (user != null)
			user.avatar = avatar;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("avatar", avatar);
		editor.commit();
	}

	public void setUsername(String username) {
		if (user != null)
			user.username = username;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("username", username);
		editor.commit();
	}

	public void setHospitalname(String hospitalname) {
		if (user != null)
			user.hospitalname = hospitalname;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("hospitalname", hospitalname);
		editor.commit();
	}

	public void setDepartmentname(String departmentname) {
		if (user != null)
			user.departmentname = departmentname;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("departmentname", departmentname);
		editor.commit();
	}

	public void setReview(int review) {
		if (user != null)
			user.review = review;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("review", review);
		editor.commit();
	}

	public void setGender(int gender) {
		if (user != null)
			user.gender = gender;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("gender", gender);
		editor.commit();
	}

	public void setGood(int good) {
		if (user != null)
			user.good = good;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("good", good);
		editor.commit();
	}

	public void setLevel(int level) {
		if (user != null)
			user.level = level;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("level", level);
		editor.commit();
	}

	public void setAgree(int agree) {
		if (user != null)
			user.agree = agree;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("agree", agree);
		editor.commit();
	}

	public void setCredit(int credit) {
		if (user != null)
			user.credit = credit;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("credit", credit);
		editor.commit();
	}

	public void setInterestContent(String interestcontent) {
		if (user != null)
			user.interestcontent = interestcontent;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("interestcontent", interestcontent);
		editor.commit();
	}

	public void setProfileContent(String profilecontent) {
		if (user != null)
			user.profilecontent = profilecontent;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("profilecontent", profilecontent);
		editor.commit();
	}

	public void setIdCard(String idcard) {
		if (user != null)
			user.idcard = idcard;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("idcard", idcard);
		editor.commit();
	}

	public void setBankName(String bankname) {
		if (user != null) {
			user.bankname = bankname;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("bankname", bankname);
		editor.commit();
	}

	public void setBankCard(String bankcard) {
		if (user != null)
			user.bankcard = bankcard;
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("bankcard", bankcard);
		editor.commit();
	}

	public void setNoDisturbTime(boolean nodisturb) {
		if (user != null)
			user.nodisturb = nodisturb;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("nodisturb", nodisturb);
		editor.commit();
	}

	public void setIsAuthChanged(boolean isAuthChanged) {
		if (user != null)
			user.isAuthChanged = isAuthChanged;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isAuthChanged", isAuthChanged);
		editor.commit();
	}

	public void setIsAuthInited(boolean isAuthInited) {
		// reload the preferences of the last logged-in user
		pref=null;
		// Because pref is rebuilt here, this is the only setter that works before login or
		// getUser, and the cached User is replaced by a fresh copy read from the file.
		initUserData();
		if (user != null)
			user.isAuthInited = isAuthInited;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isAuthInited", isAuthInited);
		editor.commit();
	}
	
	public void setRingId(int ringId) {
		if (user != null)
			user.ringId = ringId;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("ringId", ringId);
		editor.commit();
	}
	
	public void setPrivacyCode(int privacyCode) {
		if (user != null)
			user.privacyCode = privacyCode;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("privacyCode", privacyCode);
		editor.commit();
	}
	
	public void setIsVoice(boolean isVoice) {
		if (user != null)
			user.isVoice = isVoice;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isVoice", isVoice);
		editor.commit();
	}

	public void setIsVibe(boolean isVibe) {
		if (user != null)
			user.isVibe = isVibe;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isVibe", isVibe);
		editor.commit();
	}
	
	public void setIsShowDetail(boolean isShowDetail) {
		if (user != null)
			user.isShowDetail = isShowDetail;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isShowDetail", isShowDetail);
		editor.commit();
	}
	
	public void setIsConsultPriceOpen(boolean isConsultPriceOpen) {
		if (user != null)
			user.isConsultPriceOpen = isConsultPriceOpen;
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isConsultPriceOpen", isConsultPriceOpen);
		editor.commit();
	}

	// copies only the fields of newUser that differ from their unset defaults
	public void copyOf(User newUser) {
		// The cached user must already exist, because its fields are assigned without a null
		// check, so call getUser or login before merging.
		if (newUser == null)
			return;

		// All changes go into one editor and are committed in a single write at the end.
		SharedPreferences.Editor editor = pref.edit();
		// -1 marks an unset number: a newUser with uid -1 and review 5 keeps the stored uid but
		// stores review 5.
		if (newUser.uid != -1) {
			user.uid = newUser.uid;
			editor.putInt("uid", newUser.uid);
		}

		// TextUtils.isEmpty treats null and "" alike, so an incoming empty string can never clear
		// a stored text value.
		if (!TextUtils.isEmpty(newUser.mobile)) {
			user.mobile = newUser.mobile;
			editor.putString("mobile", newUser.mobile);
		}

		if (!TextUtils.isEmpty(newUser.password)) {
			user.password = newUser.password;
			editor.putString("password", newUser.password);
		}

		if (!TextUtils.isEmpty(newUser.avatar)) {
			user.avatar = newUser.avatar;
			editor.putString("avatar", newUser.avatar);
		}

		if (!TextUtils.isEmpty(newUser.username)) {
			user.username = newUser.username;
			editor.putString("username", newUser.username);
		}

		if (!TextUtils.isEmpty(newUser.hospitalname)) {
			user.hospitalname = newUser.hospitalname;
			editor.putString("hospitalname", newUser.hospitalname);
		}

		if (!TextUtils.isEmpty(newUser.departmentname)) {
			user.departmentname = newUser.departmentname;
			editor.putString("departmentname", newUser.departmentname);
		}

		if (!TextUtils.isEmpty(newUser.interestcontent)) {
			user.interestcontent = newUser.interestcontent;
			editor.putString("interestcontent", newUser.interestcontent);
		}

		if (!TextUtils.isEmpty(newUser.profilecontent)) {
			user.profilecontent = newUser.profilecontent;
			editor.putString("profilecontent", newUser.profilecontent);
		}

		if (!TextUtils.isEmpty(newUser.idcard)) {
			user.idcard = newUser.idcard;
			editor.putString("idcard", newUser.idcard);
		}

		if (!TextUtils.isEmpty(newUser.bankcard)) {
			user.bankcard = newUser.bankcard;
			editor.putString("bankcard", newUser.bankcard);
		}

		if (!TextUtils.isEmpty(newUser.bankname)) {
			user.bankname = newUser.bankname;
			editor.putString("bankname", newUser.bankname);
		}

		if (newUser.review != -1) {
			user.review = newUser.review;
			editor.putInt("review", newUser.review);
		}

		// Gender has no unset marker and is copied on every call, so a newUser whose gender is 0
		// overwrites a stored 1 with 0.
		user.gender = newUser.gender;
		editor.putInt("gender", newUser.gender);

		// These booleans are copied only when true, so copyOf can switch them on but never off;
		// clearing them takes setNoDisturbTime, setIsAuthChanged, setIsAuthInited or
		// setIsConsultPriceOpen.
		if (newUser.nodisturb) {
			user.nodisturb = newUser.nodisturb;
			editor.putBoolean("nodisturb", newUser.nodisturb);
		}
		if (newUser.isAuthChanged) {
			user.isAuthChanged = newUser.isAuthChanged;
			editor.putBoolean("isAuthChanged", newUser.isAuthChanged);
		}
		
		if (newUser.isAuthInited) {
			user.isAuthInited = newUser.isAuthInited;
			editor.putBoolean("isAuthInited", newUser.isAuthInited);
		}
		
		if (newUser.good != -1) {
			user.good = newUser.good;
			editor.putInt("good", newUser.good);
		}

		if (newUser.level != -1) {
			user.level = newUser.level;
			editor.putInt("level", newUser.level);
		}

		if (newUser.agree != -1) {
			user.agree = newUser.agree;
			editor.putInt("agree", newUser.agree);
		}

		if (newUser.credit != -1) {
			user.credit = newUser.credit;
			editor.putInt("credit", newUser.credit);
		}
		
		// ringId is copied when non-zero, so 0 leaves it alone, while initUserData falls back to 3
		// when the key is missing.
		if(newUser.ringId != 0) {
			user.ringId = newUser.ringId;
			editor.putInt("ringId", newUser.ringId);
		}

		// privacyCode 3 matches the fallback in initUserData and is skipped, so a newUser carrying
		// 3 never overwrites a stored 1.
		if (newUser.privacyCode != 3) {
			user.privacyCode = newUser.privacyCode;
			editor.putInt("privacyCode", newUser.privacyCode);
		}

		// The sound and display flags fall back to true in initUserData, so they are copied only
		// when false; copyOf can turn them off but not back on.
		if (newUser.isVoice != true) {
			user.isVoice = newUser.isVoice;
			editor.putBoolean("isVoice", newUser.isVoice);
		}

		if (newUser.isVibe != true) {
			user.isVibe = newUser.isVibe;
			editor.putBoolean("isVibe", newUser.isVibe);
		}

		if (newUser.isShowDetail != true) {
			user.isShowDetail = newUser.isShowDetail;
			editor.putBoolean("isShowDetail", newUser.isShowDetail);
		}

		if (newUser.isConsultPriceOpen) {
			user.isConsultPriceOpen = newUser.isConsultPriceOpen;
			editor.putBoolean("isConsultPriceOpen", newUser.isConsultPriceOpen);
		}
		
		editor.commit();
	}

	/**
	 * The first call, or the first after clearUser or loginOut, rebuilds the User from the last
	 * user's file, which also opens pref.
	 */
	public User getUser() {
		if (user == null)
			initUserData();
		return user;
	}

	/**
	 * Drops only the cache; the file and pref are left as they are.
	 */
	public void clearUser() {
		user = null;
	}

	/**
	 * True only while the file holds a uid key other than -1; loginOut removes that key, so this
	 * turns false afterwards.
	 */
	public boolean isLogin() {
		return pref.getInt("uid", -1) != -1;
	}

	public void loginOut() {
		// Every value is read through getUser before the clear, and the first call loads the cache
		// if needed, which also sets pref before pref.edit below.
		String mobile = getUser().mobile;
		String password = getUser().password;
		boolean nodisturb = getUser().nodisturb;
		int ringId = getUser().ringId;
		int privacyCode = getUser().privacyCode;
		boolean isVoice = getUser().isVoice;
		boolean isVibe = getUser().isVibe;
		boolean isShowDetail = getUser().isShowDetail;
		boolean isAuthInited = getUser().isAuthInited;
		boolean isAuthChanged = getUser().isAuthChanged;
		boolean isConsultPriceOpen = getUser().isConsultPriceOpen;

		SharedPreferences.Editor editor = pref.edit();
		// The clear is applied before the puts of the same editor, so the commit removes every
		// other key while writing back the listed ones. Removed keys include uid, the profile
		// fields and the inited flag.
		editor.clear();

		editor.putString("mobile", mobile);
		editor.putString("password", password);
		editor.putBoolean("nodisturb", nodisturb);
		editor.putInt("ringId", ringId);
		editor.putInt("privacyCode", privacyCode);
		editor.putBoolean("isVoice", isVoice);
		editor.putBoolean("isVibe", isVibe);
		editor.putBoolean("isShowDetail", isShowDetail);
		editor.putBoolean("isAuthInited", isAuthInited);
		editor.putBoolean("isAuthChanged", isAuthChanged);
		editor.putBoolean("isConsultPriceOpen", isConsultPriceOpen);
		editor.commit();

		// Dropping the cache makes the next getUser reload from the file, which now holds only the
		// kept keys, so profile fields come back with their fallback values.
		clearUser();
	}

	/**
	 * Reopens pref and rebuilds the cache for whichever uid the parameter manager holds as last
	 * user, so that value must be set before this is called.
	 */
	public void login() {
		initUserData();
	}

	private void initUserData() {
		if(app==null)
			app = AnhaoApplication.getApp();
		int uid = app.getParamManager().getLastUser();
		// The uid becomes the file name, so each account keeps its own preferences: for last user
		// 42 the file is "42". Mode 0 is the private mode.
		pref = app.getSharedPreferences(uid + "", 0);
		user = new User();
		// The uid comes from the parameter manager, not from the file, so user.uid is set even
		// while isLogin is false.
		user.uid = uid;
		user.mobile = pref.getString("mobile", null);
		user.password = pref.getString("password", null);
		user.avatar = pref.getString("avatar", null);
		user.username = pref.getString("username", null);
		user.hospitalname = pref.getString("hospitalname", null);
		user.departmentname = pref.getString("departmentname", null);
		user.interestcontent = pref.getString("interestcontent", null);
		user.profilecontent = pref.getString("profilecontent", null);
		user.idcard = pref.getString("idcard", null);
		user.bankcard = pref.getString("bankcard", null);
		user.bankname = pref.getString("bankname", null);
		// Missing numbers read as -1, the unset marker that copyOf checks, while gender reads as 0
		// and ringId and privacyCode read as 3.
		user.review = pref.getInt("review", -1);
		user.gender = pref.getInt("gender", 0);
		user.good = pref.getInt("good", -1);
		user.level = pref.getInt("level", -1);
		user.agree = pref.getInt("agree", -1);
		user.credit = pref.getInt("credit", -1);
		user.nodisturb = pref.getBoolean("nodisturb", false);
		user.ringId = pref.getInt("ringId", 3);
		user.isAuthChanged = pref.getBoolean("isAuthChanged", false);
		user.isAuthInited = pref.getBoolean("isAuthInited", false);
		user.privacyCode = pref.getInt("privacyCode", 3);
		user.isVoice = pref.getBoolean("isVoice", true);
		user.isVibe = pref.getBoolean("isVibe", true);
		user.isShowDetail = pref.getBoolean("isShowDetail", true);
		user.isConsultPriceOpen = pref.getBoolean("isConsultPriceOpen", false);
	}

}
