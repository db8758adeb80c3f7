/*
 * Registration details: price and appointment code as strings, department, appointment time,
 * patient details and qid.
 */
package com.jalmelin.anhaodoctor.domain;

public class RegistrationDetail{
	public String price;
	
	public String appointmentcode;
	
	public int departmentid;
	
	public String appointmenttime;
	
	public String departmentname;
	public String patient;
	public int gender;
	public String age;
	public String mobile;
	
	public int qid;
}
