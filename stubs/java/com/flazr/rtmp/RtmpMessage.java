/*
 * Stand-in for the flazr RTMP library: one RTMP message, a header plus a payload that the message
 * writes and reads itself.
 */
package com.flazr.rtmp;

import org.jboss.netty.buffer.ChannelBuffer;

public interface RtmpMessage {

    RtmpHeader getHeader();

    /** the payload bytes of this message */
    ChannelBuffer encode();

    /** reads the payload of a received message */
    void decode(ChannelBuffer in);
}
