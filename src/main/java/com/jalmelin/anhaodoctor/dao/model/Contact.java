/*
 * Plain data for one contact: user id, name, avatar, department, hospital and level labels, and
 * mobile number.
 */
package com.jalmelin.anhaodoctor.dao.model;

public class Contact {
	public long id;
	public int uid;
	public String username;
	public String avatar;
	public int departmentid;
	public String departmentname;
	public String hospitalname;
	public String hoslevel;
	public String doclevel;
	public String mobile;	
}
