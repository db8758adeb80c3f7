/*
 * Week-level average count and revenue, kept as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class AvgWeekTotal {
	public String avg_num;
	public String avg_revenue;
}
