/*
 * Week totals of count and revenue, held as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyWeekTotal {

	public String total_num;
	public String total_revenue;
	
}
