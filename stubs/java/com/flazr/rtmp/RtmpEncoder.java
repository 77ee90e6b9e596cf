/*
 * Stand-in for the flazr RTMP library: Netty 3 downstream handler that turns RtmpMessage writes
 * into RTMP chunks (RTMP chunk stream specification, section 5.3). The first message on a chunk
 * stream, a change of message stream and a timestamp going backwards use a type 0 header
 * (absolute time); the following messages a type 1 header (time delta, length, type); the
 * continuation chunks of a message a type 3 header. Timestamps from 0xFFFFFF on use the extended
 * timestamp field. A Set Chunk Size message changes the chunk size for everything written after
 * it. Writes may come from several threads: each message is encoded and passed on as one buffer
 * under one lock, so the per-chunk-stream state matches the order on the wire.
 */
package com.flazr.rtmp;

import com.flazr.rtmp.message.ChunkSize;
import com.flazr.rtmp.message.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RtmpEncoder extends SimpleChannelDownstreamHandler {

    private static final Logger logger = Logger.getLogger("RTMP/RtmpEncoder");
    private static final int MAX_TIMESTAMP = 0xFFFFFF;

    private final boolean logAudioVideoPacket;
    private int chunkSize = 128;
    private final Map<Integer, RtmpHeader> lastHeaders = new HashMap<Integer, RtmpHeader>();

    public RtmpEncoder(boolean logAudioVideoPacket) {
        this.logAudioVideoPacket = logAudioVideoPacket;
    }

    @Override
    public synchronized void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
        if (!(e.getMessage() instanceof RtmpMessage)) {
            ctx.sendDownstream(e);
            return;
        }
        RtmpMessage message = (RtmpMessage) e.getMessage();
        ChannelBuffer out = encode(message);
        MessageType type = message.getHeader().getMessageType();
        if (logAudioVideoPacket || (type != MessageType.AUDIO && type != MessageType.VIDEO)) {
            logger.fine(">> " + message);
        }
        Channels.write(ctx, e.getFuture(), out);
        if (message instanceof ChunkSize) {
            chunkSize = ((ChunkSize) message).getChunkSize();
        }
    }

    private ChannelBuffer encode(RtmpMessage message) {
        RtmpHeader header = message.getHeader();
        ChannelBuffer payload = message.encode();
        int size = payload.readableBytes();
        header.setSize(size);
        int csid = header.getChunkStreamId();
        RtmpHeader last = lastHeaders.get(csid);

        int fmt;
        int timeField;
        if (last == null || last.getStreamId() != header.getStreamId() || header.getTime() < last.getTime()) {
            fmt = 0;
            timeField = header.getTime();
        } else {
            fmt = 1;
            timeField = header.getTime() - last.getTime();
        }
        boolean extended = timeField >= MAX_TIMESTAMP;

        int chunks = size == 0 ? 1 : (size + chunkSize - 1) / chunkSize;
        ChannelBuffer out = ChannelBuffers.buffer(size + 3 + 11 + 4 + (chunks - 1) * (3 + 4));
        writeBasicHeader(out, fmt, csid);
        out.writeMedium(extended ? MAX_TIMESTAMP : timeField);
        out.writeMedium(size);
        out.writeByte(header.getMessageType().intValue());
        if (fmt == 0) {
            // the message stream id is the one little-endian field of the header
            int streamId = header.getStreamId();
            out.writeByte(streamId);
            out.writeByte(streamId >>> 8);
            out.writeByte(streamId >>> 16);
            out.writeByte(streamId >>> 24);
        }
        if (extended) {
            out.writeInt(timeField);
        }
        while (true) {
            int length = Math.min(chunkSize, payload.readableBytes());
            out.writeBytes(payload, length);
            if (!payload.readable()) {
                break;
            }
            writeBasicHeader(out, 3, csid);
            if (extended) {
                out.writeInt(timeField);
            }
        }
        lastHeaders.put(csid, new RtmpHeader(csid, header.getTime(), size, header.getMessageType(), header.getStreamId()));
        return out;
    }

    private static void writeBasicHeader(ChannelBuffer out, int fmt, int csid) {
        if (csid < 64) {
            out.writeByte((fmt << 6) | csid);
        } else if (csid < 320) {
            out.writeByte(fmt << 6);
            out.writeByte(csid - 64);
        } else {
            out.writeByte((fmt << 6) | 1);
            out.writeByte((csid - 64) & 0xFF);
            out.writeByte((csid - 64) >>> 8);
        }
    }
}
