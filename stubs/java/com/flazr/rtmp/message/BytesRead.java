/*
 * Stand-in for the flazr RTMP library: Acknowledgement (type 3), the number of bytes received so
 * far, sent each time another window (Window Acknowledgement Size) has been received.
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class BytesRead extends AbstractMessage {

    private long value;

    public BytesRead(long value) {
        this.value = value;
    }

    public BytesRead(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.BYTES_READ;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.buffer(4);
        // the sequence number wraps at 2^32
        out.writeInt((int) value);
        return out;
    }

    @Override
    public void decode(ChannelBuffer in) {
        value = in.readUnsignedInt();
    }

    @Override
    public String toString() {
        return super.toString() + " bytesRead:" + value;
    }
}
