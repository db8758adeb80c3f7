package com.jalmelin.anhaodoctor.websocket.handshake;

/**
 * Mutable ServerHandshake; code and message are set separately and never cross-checked.
 */
public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {
	/**
	 * 设置http响应状态码(e. g. 404)
	 * @param status the http status code
	 */
	public abstract void setHttpStatus( short status );

	/**
	 * 设置http响应状态码的描述信息(e. g. "Not Found" for the code 404 )
	 * @param message the http status message
	 */
	public abstract void setHttpStatusMessage( String message );
}
