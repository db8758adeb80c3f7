package com.jalmelin.anhaodoctor.websocket;

import com.jalmelin.anhaodoctor.websocket.drafts.Draft;

import java.net.Socket;
import java.util.List;

public interface WebSocketFactory {
	/**
	 * Allows to uses one WebSocketFactory for multiple WebSockets. This Method will be called every time when a new WebSocket is created.
	 * @param adapter
	 * @param draft
	 * @param socket
	 * @return the WebSocket to be created
	 */
	public WebSocket createWebSocket( WebSocketAdapter adapter, Draft draft, Socket socket );

	/**
	 * Overload of the method above that takes a list of drafts instead of a single draft.
	 */
	public WebSocket createWebSocket( WebSocketAdapter adapter, List<Draft> drafts, Socket socket );

}
