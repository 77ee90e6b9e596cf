/*
 * Stand-in for the flazr RTMP library: audio message (type 8). The payload is an FLV audio tag
 * body: the sound format byte followed by the codec data (for AAC: packet type, then the
 * AudioSpecificConfig or a raw frame).
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Audio extends AbstractMessage {

    private byte[] data;
    private int length;

    /** an audio message with the first length bytes of data, at time (ms) */
    public Audio(int time, byte[] data, int length) {
        header.setTime(time);
        this.data = data;
        this.length = length;
    }

    public Audio(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.AUDIO;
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
