package com.jalmelin.anhaodoctor.websocket.framing;

import com.jalmelin.anhaodoctor.websocket.exceptions.InvalidFrameException;

import java.nio.ByteBuffer;

/**
 * A single WebSocket frame. Opcode's declaration order is not the wire order: PING has ordinal 3
 * although 3-7 are reserved, so never map opcodes through ordinal(). append merges a following
 * frame into this one.
 */
public interface Framedata {
	/**
	 * 数据帧操作码
	 */
	public enum Opcode {
		/**
		 * it says, What kind of data is being sent, 后续数据帧
		 */
		CONTINUOUS,
		/**
		 * Opcode indicates this is a text (UTF-8) frame, 字符数据帧
		 */
		TEXT,
		/**
		 * Opcode indicates this is a binary frame,二进制数据帧
		 */
		BINARY,
		/*3-7 are reserved for further non-control frames*/
		/**
		 * Opcode indicates that this is asks if the connection is still alive.
		 */
		PING,
		/**
		 * Opcode indicates that this frame answers to a previously send ping frame.
		 */
		PONG,
		/**
		 * Opcode indicates that the connection will be closed. 关闭连接
		 */
		CLOSING
		/*B-F are reserved for further control frames*/
	}
	/**
	 * 是否为消息的最后一帧
	 */
	public boolean isFin();
	/**
	 * 获取负载类型
	 */
	public Opcode getOpcode();
	/**
	 * 获取掩码
	 */
	public boolean getTransfereMasked();
	/**
	 * 获取数据帧负载数据
	 * @return Orderly returns the payload data of the frame.
	 */
	public ByteBuffer getPayloadData();
	/**
	 * 附加数据帧
	 * 
	 * @param nextframe
	 * @throws InvalidFrameException
	 */
	public void append( Framedata nextframe ) throws InvalidFrameException;
}
