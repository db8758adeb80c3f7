/*
 * Per-day totals of count and revenue; boxed Doubles may be null.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyMonth {
	public int day;
	public Double total_num;
	public Double total_revenue;
}
