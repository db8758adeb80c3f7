/*
 * Serializable hospital and department entry with per-field pass flags starting at 1, an int
 * review state and a department id starting at -1.
 */
package com.jalmelin.anhaodoctor.domain;

import java.io.Serializable;

/**
 * 关于用户的
 * 医生认证一些的信息。这个只包括三个部分
 * 
 * */
public class Hospital implements Serializable{
	private static final long serialVersionUID = 8542258395434596299L;
	public String hospitalname;//  医院名称		
	public String departmentname;//  科室名称		
	public String departmentphone;//  科室直拨	
	
	public int hospitalname_pass = 1;
	public int departmentname_pass = 1;
	//部门id
	public int departmentid = -1;
	public int departmentphone_pass = 1;
	
	public int review;//0,表示未审核，1表示审批中 ,2表示审核通过，3表示审核失败
	
	public String hospitalid;
	
	/**
	 * Leaves the names null and review at 0, the first state in its code list.
	 */
	public Hospital(){
		
	}
	/**
	 * Sets only the three text fields; hospitalid stays null, departmentid -1 and review 0.
	 */
	public Hospital(String hospitalname, String departmentname, String departmentphone){
		this.hospitalname = hospitalname;
		this.departmentname = departmentname;
		this.departmentphone = departmentphone;
	}

}
