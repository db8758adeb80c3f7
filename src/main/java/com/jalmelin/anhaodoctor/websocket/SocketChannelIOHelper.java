/*
 * Moves bytes between a WebSocketImpl and its channel: the read methods refill and flip a caller's
 * buffer, calling ws.eot() at end of stream. batch drains ws.outQueue into the channel. For a
 * WrappedByteChannel, readMore and writeMore let the wrapper finish its own pending work.
 */
package com.jalmelin.anhaodoctor.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public class SocketChannelIOHelper {
	public static boolean read(ByteBuffer buf, WebSocketImpl ws, ByteChannel channel) throws IOException {
		buf.clear();
		boolean removeClear = false;
		int read = channel.read(buf);
		buf.flip();
		if(read == -1)
			ws.eot();
		else if(read != 0)
			removeClear = true;
		return removeClear;
	}
    public static boolean readMore(ByteBuffer buf, WebSocketImpl ws, WrappedByteChannel channel) throws IOException{
	buf.clear();
	int read = channel.readMore(buf);
	buf.flip();
	boolean more;
	if(read == -1){
	    ws.eot();
	    more = false;
	} else {
	    more = channel.isNeedRead();
	}
	return more;
    }
	/**
	 * returns true when process of this Socket should continue
	 */
	public static boolean batch( WebSocketImpl ws, ByteChannel sockchannel ) throws IOException {
		ByteBuffer buffer = ws.outQueue.peek();
		WrappedByteChannel c = null;
		if( buffer == null ) {
			if( sockchannel instanceof WrappedByteChannel ) {
				c = (WrappedByteChannel) sockchannel;
				if( c.isNeedWrite() ) {
				    c.writeMore();
	
				}
			}
		} else {
			do {
				sockchannel.write( buffer );
				
				if( buffer.remaining() > 0 ) {
				    // A partial write keeps the buffer at the queue head so the next batch call
				    // resumes it there.
				    return false;
				}
				ws.outQueue.poll();
				buffer = ws.outQueue.peek();
			} while ( buffer != null );
		}
		return c != null ? !((WrappedByteChannel)sockchannel).isNeedWrite() : true;
	}
}
