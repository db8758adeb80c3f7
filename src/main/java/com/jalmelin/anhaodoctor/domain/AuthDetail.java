/*
 * Serializable doctor verification form: personal, hospital and department details, each paired
 * with an int _pass flag that starts at 1, plus a list of further Hospital entries that carry
 * their own pass flags.
 */
package com.jalmelin.anhaodoctor.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 医生认证表单中的一些内容
 * */
public class AuthDetail implements Serializable {
	private static final long serialVersionUID = -1063216463782874334L;
	public int uid;
	public String username;//真实姓名。用username作为医生姓名存取
	public String avatar;
	public String hospitalname;
	public String departmentname;
	public String departmentphone;
	public String workphoto;
	public String number;
	public String hospitalid;
	public String departmentid;
	
	public int username_pass = 1;
	public int avatar_pass = 1;
	public int hospitalname_pass = 1;
	public int departmentname_pass = 1;
	public int mainhospital_pass = 1;
	public int departmentphone_pass = 1;
	public int workphoto_pass = 1;
	public int number_pass = 1;
	public int doclevel_pass = 1;
	public int doclevelid;
	
	/**
	 * Starts null rather than empty, so readers must check for null before iterating.
	 */
	public List<Hospital> doctor_office_hospital = null;
}
