/*
 * Question with the agreeing doctor's id and name, stored entirely as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class PeerRecognize {

	public String qid;
	public String question;
    public String avatar;
    public String agreedoctorid;
    public String agreedoctorname;
    public String created_at;
    public String patient;
	
}
