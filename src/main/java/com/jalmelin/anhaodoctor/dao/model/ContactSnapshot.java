/*
 * Minimal contact record holding only an id, a username and a mobile number.
 */
package com.jalmelin.anhaodoctor.dao.model;

public class ContactSnapshot {
	public int id;
	public String username;
	public String mobile;
}
