/*
 * Id and name of one agreeing doctor, both strings; MyAnswer keeps a list of these.
 */
package com.jalmelin.anhaodoctor.domain;

public class AgreeDoctor {
	public String agreedoctorid;
	public String agreedoctorname;
}
