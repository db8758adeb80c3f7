/*
 * Local phonebook entry with its id, a name and a mobile number.
 */
package com.jalmelin.anhaodoctor.dao.model;

public class PhonebookContact {

	public long id;//本地通讯录id
	public String name;
	public String mobile;	
	

}
