/*
 * Per-day totals for a week as boxed Doubles, which may be null.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyWeek {

	public int day;
	public Double total_num;
	public Double total_revenue;

}
