package com.jalmelin.anhaodoctor.websocket.handshake;

/**
 * Mutable handshake. put replaces an existing field of the same name, so each field holds one
 * value; content may be null.
 */
public interface HandshakeBuilder extends Handshakedata {
	/**
	 * Adds a new http field or replaces the old if it already exists.
	 * 
	 * @throws IllegalArgumentException If name is null or an empty string
	 * @param name the field name e.g. <code>"Upgrade"</code>
	 * @param value the field value e.g. <code>"WebSocket"</code>
	 */
	public abstract void put( String name, String value );
	/**
	 * set's the http content for this handshake. This is useful for the http response since that can contain a content. The content may be null
	 */
	public abstract void setContent( byte[] content );
}
