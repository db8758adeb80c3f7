package com.jalmelin.anhaodoctor.websocket.framing;

import com.jalmelin.anhaodoctor.websocket.exceptions.InvalidDataException;

import java.nio.ByteBuffer;

/**
 * 数据填充
 */
public interface FrameBuilder extends Framedata {
	/**
	 * @param fin true if the frame is the final part of a message
	 */
	public void setFin( boolean fin );
	/**
	 * Sets the payload type of this frame
	 * 设置负载类型
	 * @param optcode the payload type
	 */
	public void setOptcode( Opcode optcode );
	/**
	 * Transfere the frame mask
	 * 设置数据帧的掩码，掩码存在使客户端传给服务器端的数据进行解码
	 * @param transferemasked should the frame be masked
	 */
	public void setTransferemasked( boolean transferemasked );
	/**
	 * Set the frame payload
	 * @param payload the payload data
	 * @throws InvalidDataException The implementation of this interface might throw an exception 往数据接口写数据
	 */
	public void setPayload( ByteBuffer payload ) throws InvalidDataException;
}
