/*
 * Subscribed article with nid, category, title, url, picture, content and an int isread flag.
 */
package com.jalmelin.anhaodoctor.domain;

public class Subscription {
	public int nid;
	public String title;
	public String url;
	public int cid;
	public String catname;
	public String dateline;
	public String date;
	public int isread;
	public String pic;
	public String content;
}
