/*
 * Month totals of count and revenue, kept as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyMonthTotal {
	public String total_num;
	public String total_revenue;
}
