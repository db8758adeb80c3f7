/*
 * Question record with an int qid and patient uid, a long dateline and a date string.
 */
package com.jalmelin.anhaodoctor.domain;

public class PatientProveMe {

	public int qid;
	public String question;
	public String patientname;
	public int patientuid;
	public String avatar;
	public long dateline;
	public String date;
	
}
