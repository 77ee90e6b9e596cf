/*
 * Stand-in for the flazr RTMP library: Netty 3 upstream handler that reassembles RTMP chunks
 * (header types 0-3, 1-3 byte basic headers, extended timestamps, interleaved chunk streams) into
 * RtmpMessage objects, following the RTMP chunk stream specification. It applies the peer's
 * Set Chunk Size and Abort messages itself, and sends an Acknowledgement whenever another
 * window of the size the peer set with Window Acknowledgement Size has been received.
 */
package com.flazr.rtmp;

import com.flazr.rtmp.message.BytesRead;
import com.flazr.rtmp.message.ChunkSize;
import com.flazr.rtmp.message.MessageType;
import com.flazr.rtmp.message.WindowAckSize;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RtmpDecoder extends FrameDecoder {

    private static final Logger logger = Logger.getLogger("RTMP/RtmpDecoder");
    private static final int MAX_TIMESTAMP = 0xFFFFFF;

    /** what the previous chunk of a chunk stream left for the next header to build on */
    private static class ChunkStream {
        int time;
        int delta;
        int size;
        int typeId;
        int streamId;
        boolean extended;
        ChannelBuffer payload;
    }

    private final boolean logAudioVideoPacket;
    private int chunkSize = 128;
    private final Map<Integer, ChunkStream> streams = new HashMap<Integer, ChunkStream>();
    private long bytesRead;
    private long bytesAcked;
    private int windowAckSize;

    public RtmpDecoder(boolean logAudioVideoPacket) {
        this.logAudioVideoPacket = logAudioVideoPacket;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof ChannelBuffer) {
            bytesRead += ((ChannelBuffer) e.getMessage()).readableBytes();
        }
        super.messageReceived(ctx, e);
        if (windowAckSize > 0 && bytesRead - bytesAcked >= windowAckSize) {
            bytesAcked = bytesRead;
            Channels.write(ctx.getChannel(), new BytesRead(bytesRead));
        }
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer in) {
        int start = in.readerIndex();
        if (!in.readable()) {
            return null;
        }
        int first = in.readUnsignedByte();
        int fmt = first >> 6;
        int csid = first & 0x3F;
        if (csid == 0) {
            if (in.readableBytes() < 1) {
                in.readerIndex(start);
                return null;
            }
            csid = 64 + in.readUnsignedByte();
        } else if (csid == 1) {
            if (in.readableBytes() < 2) {
                in.readerIndex(start);
                return null;
            }
            csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
        }
        int headerSize = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        if (in.readableBytes() < headerSize) {
            in.readerIndex(start);
            return null;
        }
        ChunkStream last = streams.get(csid);
        if (last == null) {
            if (fmt != 0) {
                throw new IllegalStateException("chunk stream " + csid + " starts with header type " + fmt);
            }
            last = new ChunkStream();
        }
        // work on a copy: the chunk is taken only if all its bytes are here
        ChunkStream cs = new ChunkStream();
        cs.time = last.time;
        cs.delta = last.delta;
        cs.size = last.size;
        cs.typeId = last.typeId;
        cs.streamId = last.streamId;
        cs.extended = last.extended;
        cs.payload = last.payload;

        int timeField = 0;
        if (fmt <= 2) {
            timeField = in.readUnsignedMedium();
            if (fmt <= 1) {
                cs.size = in.readUnsignedMedium();
                cs.typeId = in.readUnsignedByte();
            }
            if (fmt == 0) {
                cs.streamId = in.readUnsignedByte() | in.readUnsignedByte() << 8
                        | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
            }
            cs.extended = timeField == MAX_TIMESTAMP;
        }
        if (cs.extended) {
            if (in.readableBytes() < 4) {
                in.readerIndex(start);
                return null;
            }
            int extendedTime = in.readInt();
            if (fmt <= 2) {
                timeField = extendedTime;
            }
        }
        boolean newMessage = cs.payload == null;
        if (fmt == 0) {
            cs.time = timeField;
            cs.delta = 0;
        } else if (fmt <= 2) {
            cs.delta = timeField;
            cs.time = last.time + timeField;
        } else if (newMessage) {
            // a type 3 header opening a message repeats the previous delta
            cs.time = last.time + last.delta;
        }
        if (newMessage) {
            cs.payload = ChannelBuffers.buffer(cs.size);
        }
        int length = Math.min(chunkSize, cs.size - cs.payload.writerIndex());
        if (in.readableBytes() < length) {
            in.readerIndex(start);
            if (newMessage) {
                cs.payload = null;
            }
            return null;
        }
        in.readBytes(cs.payload, length);
        streams.put(csid, cs);
        if (cs.payload.writerIndex() < cs.size) {
            return null;
        }
        ChannelBuffer payload = cs.payload;
        cs.payload = null;

        MessageType type = MessageType.valueToEnum(cs.typeId);
        if (type == null) {
            logger.fine("<< ignored message type " + cs.typeId + " on chunk stream " + csid);
            return null;
        }
        if (type == MessageType.ABORT) {
            ChunkStream aborted = streams.get(payload.readInt());
            if (aborted != null) {
                aborted.payload = null;
            }
            return null;
        }
        RtmpHeader header = new RtmpHeader(csid, cs.time, cs.size, type, cs.streamId);
        RtmpMessage message = MessageType.decode(header, payload);
        if (logAudioVideoPacket || (type != MessageType.AUDIO && type != MessageType.VIDEO)) {
            logger.fine("<< " + message);
        }
        if (message instanceof ChunkSize) {
            chunkSize = ((ChunkSize) message).getChunkSize();
        } else if (message instanceof WindowAckSize) {
            windowAckSize = ((WindowAckSize) message).getValue();
        }
        return message;
    }
}
