/*
 * A patient's appraisal record; every field, including uid, qid and overall, is a String.
 */
package com.jalmelin.anhaodoctor.domain;

public class PatientAppraiseMe {
	
	public String uid;
	public String comment;
	public String overall;
	public String message;
	public String qid;
	public String patient;
	public String avatar;
	public String dateline;
	public String date;
}
