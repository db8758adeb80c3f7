/*
 * Appointment registration keyed by jid, with appointment and input times as strings, an int
 * status, patient details and ids; toString lists every field.
 */
package com.jalmelin.anhaodoctor.domain;

public class Registration{
	public int jid;
	public String appointmenttime;
	public String inputtime;
	public int status;
	public int fid;
	public int uid;
	public String patient;//患者
	public int gender;
	public String age;
	public String avatar;
	
	@Override
	public String toString() {
		return "Registration [jid=" + jid + ", appointmenttime="
				+ appointmenttime + ", inputtime=" + inputtime + ", status="
				+ status + ", fid=" + fid + ", uid=" + uid + ", patient="
				+ patient + ", gender=" + gender + ", age=" + age
				+ ", avatar=" + avatar + "]";
	}
	
 
}
