/*
 * One filter choice, built by one of two constructors.
 */
package com.jalmelin.anhaodoctor.domain;

public class DoctorFilter {

	public String select;
	public String select_text;
	public boolean isChecked;
	
	/**
	 * Leaves select_text null.
	 */
	public DoctorFilter(String select, boolean isChecked) {
		this.select = select;
		this.isChecked = isChecked;
	}
	
	/**
	 * Leaves isChecked false.
	 */
	public DoctorFilter(String select, String select_text) {
		this.select = select;
		this.select_text = select_text;
	}
}
