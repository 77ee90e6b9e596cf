/*
 * Stand-in for the flazr RTMP library: audio message (type 8). The payload is an FLV audio tag
 * body: the sound format byte followed by the codec data (for AAC: packet type, then the
 * AudioSpecificConfig or a raw frame).
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public class Audio extends MediaMessage {

    public Audio(int time, byte[] data, int length) {
        super(time, data, length);
    }

    public Audio(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.AUDIO;
    }
}
