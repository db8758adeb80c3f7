package com.jalmelin.anhaodoctor.websocket.exceptions;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class WebsocketNotConnectedException extends RuntimeException {
	/**
	 * exception thrown when a websocket operation is executed while it is not connected
	 */
	public WebsocketNotConnectedException() {
		super();
	}

}
