/*
 * Per-day average count and revenue; boxed Doubles, so either may be null.
 */
package com.jalmelin.anhaodoctor.domain;

public class AvgWeek {
	public int day;
	public Double avg_num;
	public Double avg_revenue;
}
