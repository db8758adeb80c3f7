/*
 * News item keyed by nid, which starts at 0, with a title and two time strings; toString prints
 * all four.
 */
package com.jalmelin.anhaodoctor.domain;

public class News {
	public int nid = 0;
	public String title;
	public String dateline;
	public String date;
	
	@Override
	public String toString() {
		return "News [nid=" + nid + ", title=" + title + ", dateline="
				+ dateline + ", date=" + date + "]";
	}
	
}
