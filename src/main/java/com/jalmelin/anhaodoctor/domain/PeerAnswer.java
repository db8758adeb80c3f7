/*
 * A doctor's answer to question qid, with doctor and hospital ids, names and avatar.
 */
package com.jalmelin.anhaodoctor.domain;

public class PeerAnswer {

	public int qid;
	public String message;
	public String avatar;
	public String doctorname;
	public int doctoruid;
	public int hospitalid;
	public String hospitalname;
	public String dateline;
	
}
