/*
 * Stand-in for the flazr RTMP library: RTMP message type ids (RTMP specification 5.4 and 7.1),
 * each with the chunk stream it goes out on unless the sender chooses another one, and the
 * factory that turns a received payload into its message object.
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;
import com.flazr.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public enum MessageType {
    CHUNK_SIZE(1, 2),
    ABORT(2, 2),
    BYTES_READ(3, 2),
    CONTROL(4, 2),
    WINDOW_ACK_SIZE(5, 2),
    SET_PEER_BW(6, 2),
    AUDIO(8, 4),
    VIDEO(9, 6),
    METADATA_AMF0(18, 5),
    COMMAND_AMF0(20, 3);

    private final int value;
    private final int defaultChunkStreamId;

    MessageType(int value, int defaultChunkStreamId) {
        this.value = value;
        this.defaultChunkStreamId = defaultChunkStreamId;
    }

    public int intValue() {
        return value;
    }

    public int getDefaultChunkStreamId() {
        return defaultChunkStreamId;
    }

    /** @return the type for a wire id, or null for a type this library does not handle */
    public static MessageType valueToEnum(int value) {
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /** builds the message object of a fully received payload; null for ABORT, handled by the decoder */
    public static RtmpMessage decode(RtmpHeader header, ChannelBuffer in) {
        switch (header.getMessageType()) {
            case CHUNK_SIZE:
                return new ChunkSize(header, in);
            case BYTES_READ:
                return new BytesRead(header, in);
            case CONTROL:
                return new Control(header, in);
            case WINDOW_ACK_SIZE:
                return new WindowAckSize(header, in);
            case SET_PEER_BW:
                return new SetPeerBw(header, in);
            case AUDIO:
                return new Audio(header, in);
            case VIDEO:
                return new Video(header, in);
            case METADATA_AMF0:
                return new MetadataAmf0(header, in);
            case COMMAND_AMF0:
                return new CommandAmf0(header, in);
            default:
                return null;
        }
    }
}
