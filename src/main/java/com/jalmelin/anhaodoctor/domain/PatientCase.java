/*
 * Case summary with doctor, department and title; firstflag and picflag are strings, not booleans.
 */
package com.jalmelin.anhaodoctor.domain;

public class PatientCase {

	public String caseid;
	public String lastdiagnose;
	public String doctoruid;
	public String doctorname;
	public String departmentname;
	public String title;
	public String avatar;
	public String date;
	public String firstflag;
	public String picflag;
	
}
