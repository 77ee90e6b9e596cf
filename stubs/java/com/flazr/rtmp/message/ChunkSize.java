/*
 * Stand-in for the flazr RTMP library: Set Chunk Size (type 1), the largest chunk payload the
 * sender uses from now on.
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class ChunkSize extends AbstractMessage {

    private int chunkSize;

    public ChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public ChunkSize(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.CHUNK_SIZE;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.buffer(4);
        out.writeInt(chunkSize & 0x7FFFFFFF);
        return out;
    }

    @Override
    public void decode(ChannelBuffer in) {
        chunkSize = in.readInt() & 0x7FFFFFFF;
    }

    @Override
    public String toString() {
        return super.toString() + " chunkSize:" + chunkSize;
    }
}
