/*
 * Stand-in for the flazr RTMP library: video message (type 9). The payload is an FLV video tag
 * body: frame type and codec id byte followed by the codec data (for AVC: packet type, composition
 * time, then the AVCDecoderConfigurationRecord or length-prefixed NAL units).
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Video extends AbstractMessage {

    private byte[] data;
    private int length;

    /** a video message with the first length bytes of data, at time (ms) */
    public Video(int time, byte[] data, int length) {
        header.setTime(time);
        this.data = data;
        this.length = length;
    }

    public Video(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.VIDEO;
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
