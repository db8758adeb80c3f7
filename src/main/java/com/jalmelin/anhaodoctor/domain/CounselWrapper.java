/*
 * Serializable pairing of a Chat with an unread count; serializing it also serializes the Chat,
 * which works because Chat implements Serializable.
 */
package com.jalmelin.anhaodoctor.domain;

import com.jalmelin.anhaodoctor.dao.model.Chat;

import java.io.Serializable;

/**
 * 咨询对话对象，加入该对话的未读消息数目
 * */
public class CounselWrapper implements Serializable{
	private static final long serialVersionUID = -146412909621808073L;
	public int missCount;
	public Chat chat;
	@Override
	public String toString() {
		return "CounselWrapper [chat=" + chat + ", missCount=" + missCount
				+ "]";
	}	
}
