/*
 * Per-month average count and revenue; boxed Doubles may be null.
 */
package com.jalmelin.anhaodoctor.domain;

public class AvgYear {
	public int month;
	public Double avg_num;
	public Double avg_revenue;
}
