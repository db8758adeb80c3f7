/*
 * Average count and revenue for one day, as primitive doubles.
 */
package com.jalmelin.anhaodoctor.domain;

public class AvgMonth {
	public int day;
	public double avg_num;
	public double avg_revenue;
}
