/*
 * Year-level average count and revenue, stored as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class AvgYearTotal {
	public String avg_num;
	public String avg_revenue;
}
