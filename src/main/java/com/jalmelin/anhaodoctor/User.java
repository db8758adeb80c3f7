/*
 * Plain data holder for a user's profile, account and notification settings, with public fields
 * and no behaviour. Numeric ids default to -1, strings to null, gender and ringId to 0, and
 * privacyCode to 3. The sound, vibration and detail flags start true; the other flags start false.
 */
package com.jalmelin.anhaodoctor;

public class User {
	
	User(){}
	public int uid=-1;
	public int review=-1;
	public int gender=0;
	public int good=-1;
	public int level=-1;
	public int agree=-1;
	public int credit=-1;
	public String username;
	public String password;
	
	public String avatar;

	public String hospitalname;

	public String departmentname;

	public String bankcard;
	public boolean nodisturb=false;
	
	public int ringId=0;
	
	public int privacyCode=3;

	   public String idcard;

	public String bankname;

	public String mobile;

	public String interestcontent;

	public String profilecontent;
	
	public boolean isVoice=true;
	public boolean isVibe=true;
	public boolean isShowDetail=true;
	public boolean isAuthInited=false;
	public boolean isAuthChanged=false;

	public boolean isConsultPriceOpen=false;


}
