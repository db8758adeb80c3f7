/*
 * Patient row whose twelve fields match PatientTable's columns by name; date starts empty, while
 * the other strings start null.
 */
package com.jalmelin.anhaodoctor.domain;

public class Patient {
	public int id;//数据库表中的id
	public int owner;
	public int uid;
	public String realname;
	public String avatar;
	public int gender;
	public int age;
	public String message;
	public int iscase;//是否存在档案
	public int fid;
	public String dateline;
	public String date = "";
}
