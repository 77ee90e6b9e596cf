/*
 * Stand-in for the flazr RTMP library: base of the RTMP message classes, holding the header.
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;
import com.flazr.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class AbstractMessage implements RtmpMessage {

    protected final RtmpHeader header;

    /** a message to send; the header gets the type's default chunk stream and stream 0 */
    protected AbstractMessage() {
        header = new RtmpHeader(getMessageType());
    }

    /** a received message: the header as decoded, the payload read at once */
    protected AbstractMessage(RtmpHeader header, ChannelBuffer in) {
        this.header = header;
        decode(in);
    }

    public abstract MessageType getMessageType();

    @Override
    public RtmpHeader getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return header.toString();
    }
}
