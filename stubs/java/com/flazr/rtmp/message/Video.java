/*
 * Stand-in for the flazr RTMP library: video message (type 9). The payload is an FLV video tag
 * body: frame type and codec id byte followed by the codec data (for AVC: packet type, composition
 * time, then the AVCDecoderConfigurationRecord or length-prefixed NAL units).
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public class Video extends MediaMessage {

    public Video(int time, byte[] data, int length) {
        super(time, data, length);
    }

    public Video(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.VIDEO;
    }
}
