/*
 * Stand-in for the flazr RTMP library: Window Acknowledgement Size (type 5), how many bytes the
 * peer may receive before it has to acknowledge them.
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class WindowAckSize extends AbstractMessage {

    private int value;

    public WindowAckSize(int value) {
        this.value = value;
    }

    public WindowAckSize(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    public int getValue() {
        return value;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.WINDOW_ACK_SIZE;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.buffer(4);
        out.writeInt(value);
        return out;
    }

    @Override
    public void decode(ChannelBuffer in) {
        value = in.readInt();
    }

    @Override
    public String toString() {
        return super.toString() + " windowAckSize:" + value;
    }
}
