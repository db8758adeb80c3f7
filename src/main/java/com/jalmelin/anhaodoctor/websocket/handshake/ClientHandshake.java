package com.jalmelin.anhaodoctor.websocket.handshake;

/**
 * Handshake sent by the client: a request resource plus HTTP fields.
 */
public interface ClientHandshake extends Handshakedata {
	/**
	 * Returns the resource descriptor of the handshake. For a http GET request for instance. "/index.html"
	 * 返回握手的资源描述项
	 * @return the request resource descriptor
	 */
	public abstract String getResourceDescriptor();
}
