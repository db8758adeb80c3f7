/*
 * Serializable conversation summary row whose eight public fields mirror the columns named in
 * ChatSnapshotTable, including the unread count and the owner id.
 */
package com.jalmelin.anhaodoctor.dao.model;

import java.io.Serializable;

public class ChatSnapshot implements Serializable {
	private static final long serialVersionUID = -6633706532886308349L;
	public int id;
	public int uid;
	public String username;
	public int isfail;
	public String message = "";
	public long date;
	/**
	 * 我的未读消息数目
	 * */
	public int missCount;
	/**
	 * 这是所有者的id
	 * */
	public int owner;
}
