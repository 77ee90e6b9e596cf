/*
 * Stand-in for the flazr RTMP library: the header of one RTMP message (chunk stream id,
 * timestamp in ms, payload size, message type id, message stream id), as defined by the RTMP
 * chunk stream specification.
 */
package com.flazr.rtmp;

import com.flazr.rtmp.message.MessageType;

public class RtmpHeader {

    private int chunkStreamId;
    private int time;
    private int size;
    private MessageType messageType;
    private int streamId;

    public RtmpHeader(MessageType messageType) {
        this.messageType = messageType;
        this.chunkStreamId = messageType.getDefaultChunkStreamId();
    }

    public RtmpHeader(int chunkStreamId, int time, int size, MessageType messageType, int streamId) {
        this.chunkStreamId = chunkStreamId;
        this.time = time;
        this.size = size;
        this.messageType = messageType;
        this.streamId = streamId;
    }

    public int getChunkStreamId() {
        return chunkStreamId;
    }

    public void setChunkStreamId(int chunkStreamId) {
        this.chunkStreamId = chunkStreamId;
    }

    /** absolute timestamp in milliseconds */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    @Override
    public String toString() {
        return "[" + messageType + " cs:" + chunkStreamId + " ms:" + streamId + " t:" + time + " size:" + size + "]";
    }
}
