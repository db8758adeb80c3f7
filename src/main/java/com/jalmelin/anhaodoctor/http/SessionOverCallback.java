/*
 * Signals that the session with the given id has finished, so its owner can release its pool slot.
 */
package com.jalmelin.anhaodoctor.http;

interface SessionOverCallback {

	public void callback(long sessionId);
}
