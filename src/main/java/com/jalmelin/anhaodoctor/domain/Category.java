/*
 * Category with id, name, people count, status and a checked flag; toString lists every field.
 */
package com.jalmelin.anhaodoctor.domain;

public class Category {
	public int people;
	public int cid;
	public String catname;
	public int status;
	public boolean checked;
	@Override
	public String toString() {
		return "Category [people=" + people + ", cid=" + cid + ", catname="
				+ catname + ", status=" + status + ", checked=" + checked
				+ "]";
	}
	
}
