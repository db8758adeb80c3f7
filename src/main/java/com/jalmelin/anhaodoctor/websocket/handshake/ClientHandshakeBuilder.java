package com.jalmelin.anhaodoctor.websocket.handshake;

/**
 * Mutable form of ClientHandshake; by its contract the resource descriptor must be non-empty
 * outside tests.
 */
public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {
	/**
	 * Sets the request resource descriptor. For a http GET request for instance <code>"/index.html"</code> would be valid.
	 * 请求资源描述项
	 * <code> setResourceDescriptor( null ) </code> should not be used except for testing
	 * @param resourcedescriptor the Nonempty request resource descriptor
	 */
	public abstract void setResourceDescriptor( String resourcedescriptor );
}
