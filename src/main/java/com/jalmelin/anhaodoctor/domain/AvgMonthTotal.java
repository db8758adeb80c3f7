/*
 * Month-level average count and revenue, held as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class AvgMonthTotal {
	public String avg_num;
	public String avg_revenue;
}
