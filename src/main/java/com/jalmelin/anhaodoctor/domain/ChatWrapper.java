/*
 * Pairs a Chat with an unread count; not the activity.model ChatWrapper that CounselDetail holds.
 */
package com.jalmelin.anhaodoctor.domain;

import com.jalmelin.anhaodoctor.dao.model.Chat;

/**
 * 聊天window对象，加入消息所来自对象的未读消息数目
 * */
public class ChatWrapper{
	public int missCount;
	public Chat chat;
	
	@Override
	public String toString() {
		return "ChatWrapper [chat=" + chat + ", missCount=" + missCount + "]";
	}
}
