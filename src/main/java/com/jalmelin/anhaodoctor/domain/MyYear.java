/*
 * Per-month totals for a year as boxed Doubles, which may be null.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyYear {

	public int month;
	public Double total_num;
	public Double total_revenue;

}
