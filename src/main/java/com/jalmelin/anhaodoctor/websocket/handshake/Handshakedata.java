package com.jalmelin.anhaodoctor.websocket.handshake;

import java.util.Iterator;

/**
 * WebSocket的握手包含两部分请求部分、应答部分。 一般情况下是客户端发送一个请求部分，服务端收到后返回一个应答部分，doc上写不排除服务器端某些情况下会主动发送一个请求部分到客户端，然后客户端收到后返回一个应答部分给服务器端。
 */
public interface Handshakedata {
	/**
	 * 指定字段是否存在
	 */
	public boolean hasFieldValue( String name );

	/**
	 * 返回指定字段的值
	 */
	public String getFieldValue( String name );

	/**
	 * Provides access to all available http Field names.
	 * 返回只读字段的迭代器
	 */
	public Iterator<String> iterateHttpFields();
	/**
	 * The content is optional. It is later used to perform challenge response based handshakes
	 * Usually the content is ignored. Currently an UTF8 encoded String is expected that can be retrieved using <code> new String(byte[] , "UTF8") </code>
	 * @return the content of the handshake. It may be null if no content is availabe.
	 */
	public byte[] getContent();
}
