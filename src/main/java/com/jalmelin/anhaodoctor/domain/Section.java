/*
 * Department id and name, both strings, with a toString that prints both.
 */
package com.jalmelin.anhaodoctor.domain;

public class Section {

	public String departmentid;
	public String departmentname;
	
	@Override
	public String toString() {
		return "Section [departmentid=" + departmentid + ", departmentname="
				+ departmentname + "]";
	}
	
}
