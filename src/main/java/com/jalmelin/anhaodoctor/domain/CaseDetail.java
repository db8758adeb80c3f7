/*
 * Serializable clinic record with id, time, description, diagnosis and pictures; pics starts as an
 * empty ArrayList, so it is not null unless reassigned.
 */
package com.jalmelin.anhaodoctor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaseDetail implements Serializable{

	private static final long serialVersionUID = 1L;
	public String clinicid;
	public String clinictime;
	public String description;
	public String diagnose;
	public List<String> pics=new ArrayList<String>();
}
