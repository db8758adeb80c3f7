/*
 * Pairs a Chat with an unread count, like ChatWrapper; toString prints both.
 */
package com.jalmelin.anhaodoctor.domain;

import com.jalmelin.anhaodoctor.dao.model.Chat;

public class RegisterWrapper{
	public int missCount;
	public Chat chat;
	
	@Override
	public String toString() {
		return "RegisterWrapper [missCount=" + missCount + ", chat=" + chat
				+ "]";
	}
}
