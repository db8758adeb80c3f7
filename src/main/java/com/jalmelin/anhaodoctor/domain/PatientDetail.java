/*
 * Patient profile with int gender and age, plus name, bio and location strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class PatientDetail {

	public String avatar;
	public int gender;
	public int age;
	public String realname;
	public String bio;
	public String address;
	public String province;
	public String city;
}
