/*
 * Stand-in for the flazr RTMP library: the body of an audio or video message, carried as it is
 * (an FLV tag body).
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public abstract class MediaMessage extends AbstractMessage {

    private byte[] data;
    private int length;

    /** a message with the first length bytes of data, at time (ms) */
    protected MediaMessage(int time, byte[] data, int length) {
        header.setTime(time);
        this.data = data;
        this.length = length;
    }

    protected MediaMessage(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public ChannelBuffer encode() {
        return ChannelBuffers.wrappedBuffer(data, 0, length);
    }

    @Override
    public void decode(ChannelBuffer in) {
        length = in.readableBytes();
        data = new byte[length];
        in.readBytes(data);
    }
}
