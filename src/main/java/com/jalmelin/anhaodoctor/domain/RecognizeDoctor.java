/*
 * Doctor record whose ids, level ids and names are all Strings, unlike the int ids in Doctor.
 */
package com.jalmelin.anhaodoctor.domain;

public class RecognizeDoctor {

	public String username;
	public String uid;
    public String hospitalid;
    public String departmentid;
    public String doclevelid;
    public String hoslevelid;
    public String departmentname;
    public String hospitalname;
    public String doclevel;
    public String hoslevel;
    public String avatar;
	
}
