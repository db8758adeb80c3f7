/*
 * Notified after each handled poll response, with a flag for new messages.
 */
package com.jalmelin.anhaodoctor.service;

public interface PollMessageCallback {
	public void onPoll(boolean hasNews);
}
