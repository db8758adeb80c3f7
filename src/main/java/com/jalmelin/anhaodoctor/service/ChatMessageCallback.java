/*
 * Receives connection events and sent or received chats; ChatConnector notifies every registered
 * listener.
 */
package com.jalmelin.anhaodoctor.service;

import com.jalmelin.anhaodoctor.dao.model.Chat;

/**
 * 消息回调，支持多个注册
 */
public interface ChatMessageCallback {
	
	void onClose(int code, String reason, boolean remote);
	
	void onError(Exception ex);
	
	void onMessageSended(Chat chat);

	void onMessage(Chat chat);
}
