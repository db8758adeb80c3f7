/*
 * Adds hooks for a channel that holds data internally. Callers such as SocketChannelIOHelper check
 * isNeedWrite or isNeedRead and then call writeMore or readMore to flush or drain it.
 */
package com.jalmelin.anhaodoctor.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLException;

public interface WrappedByteChannel extends ByteChannel {
    /**
     * blocking mode
     */
    public boolean isBlocking();

    /**
     * 需要写更多
     * @return boolean
     */
    public boolean isNeedWrite();
    /**
     * 写数据
     * @throws IOException
     */
    public void writeMore() throws IOException;

    /**
     * 需要读更多
     */
    public boolean isNeedRead();
    /**
       @return read
     */
    public int readMore(ByteBuffer dst ) throws SSLException;
}
