package com.jalmelin.anhaodoctor.websocket.handshake;

/**
 * The server's answer to the handshake, carrying the HTTP status line.
 */
public interface ServerHandshake extends Handshakedata {
	/**
	 * 返回http响应状态码(e. g. 404)
	 * 
	 * @return the http status code
	 */
	public abstract short getHttpStatus();

	/**
	 * 返回http响应状态码的描述信息(e. g. "Not Found" for the code 404 )
	 * 
	 * @return the http status message
	 */
	public abstract String getHttpStatusMessage();
}
