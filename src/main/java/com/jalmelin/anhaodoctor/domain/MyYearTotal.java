/*
 * Year totals of count and revenue, stored as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyYearTotal {

	public String total_num;
	public String total_revenue;
	
}
