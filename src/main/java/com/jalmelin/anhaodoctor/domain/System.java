/*
 * System notice; inside this package the bare name System refers to this class rather than
 * java.lang.System.
 */
package com.jalmelin.anhaodoctor.domain;

public class System {

	public int id;
	public String message;
	public String dateline;
	public String date;
	public int type;
	public String title;
	public String url;
	public String pic;

	@Override
	public String toString() {
		return "System [id=" + id + ", message=" + message + ", dateline="
				+ dateline + ", date=" + date + "]";
	}

}
