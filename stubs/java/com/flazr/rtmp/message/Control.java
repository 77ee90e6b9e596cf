/*
 * Stand-in for the flazr RTMP library: User Control message (type 4). Event type (2 bytes), then
 * the event data: a stream id for Stream Begin/EOF/Dry/Is Recorded, stream id and buffer length
 * for Set Buffer Length, a timestamp for Ping Request/Response.
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Control extends AbstractMessage {

    public static final int SET_BUFFER_LENGTH = 3;
    public static final int PING_REQUEST = 6;
    public static final int PING_RESPONSE = 7;

    private int type;
    private int streamId;
    private int bufferLength;
    private int time;

    private Control(int type, int time) {
        this.type = type;
        this.time = time;
    }

    public Control(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    /** the answer to a Ping Request, echoing its timestamp */
    public static Control pingResponse(int time) {
        return new Control(PING_RESPONSE, time);
    }

    public int getType() {
        return type;
    }

    public int getTime() {
        return time;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.CONTROL;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.buffer(10);
        out.writeShort(type);
        switch (type) {
            case PING_REQUEST:
            case PING_RESPONSE:
                out.writeInt(time);
                break;
            case SET_BUFFER_LENGTH:
                out.writeInt(streamId);
                out.writeInt(bufferLength);
                break;
            default:
                out.writeInt(streamId);
        }
        return out;
    }

    @Override
    public void decode(ChannelBuffer in) {
        type = in.readUnsignedShort();
        switch (type) {
            case PING_REQUEST:
            case PING_RESPONSE:
                time = in.readInt();
                break;
            case SET_BUFFER_LENGTH:
                streamId = in.readInt();
                bufferLength = in.readInt();
                break;
            default:
                if (in.readableBytes() >= 4) {
                    streamId = in.readInt();
                }
        }
    }

    @Override
    public String toString() {
        return super.toString() + " control type:" + type + " streamId:" + streamId + " time:" + time;
    }
}
