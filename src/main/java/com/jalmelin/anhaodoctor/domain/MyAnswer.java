/*
 * Answer record with question and patient details kept as strings, an int agree flag, and an
 * agreeDoctor list that starts null.
 */
package com.jalmelin.anhaodoctor.domain;

import java.util.List;

public class MyAnswer {

	public String uid;
	public String message;
	public String qid;
	public String dateline;
	public String docdateline;
	public String patient;
	public String gender;
	public String age;
	public String avatar;
	public String date;
	public int agree; //1,表示同意过某个同行的回复，0，表示还没有同意
	public String fid;	
	public String assign;
	public List<AgreeDoctor> agreeDoctor; //表示我回答的医生同行指认
}
