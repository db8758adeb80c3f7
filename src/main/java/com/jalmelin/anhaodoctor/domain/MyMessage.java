/*
 * User summary: uid, name, an int level, and credit, good and agree as strings.
 */
package com.jalmelin.anhaodoctor.domain;

public class MyMessage {

	public String uid;
	public String username;
	public int level;
	public String credit;
	public String good;
	public String avatar;
	public String agree;
}
