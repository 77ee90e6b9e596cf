package com.lorrora.alleVikLib.rtmp;

import com.flazr.amf.Amf0Object;
import com.flazr.rtmp.RtmpDecoder;
import com.flazr.rtmp.RtmpEncoder;
import com.flazr.rtmp.RtmpHeader;
import com.flazr.rtmp.RtmpMessage;
import com.flazr.rtmp.message.Audio;
import com.flazr.rtmp.message.ChunkSize;
import com.flazr.rtmp.message.CommandAmf0;
import com.flazr.rtmp.message.MetadataAmf0;
import com.flazr.rtmp.message.Video;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What the publisher writes comes out of the chunk stream as it went in (RTMP chunking, AMF0). */
public class RtmpCodecTest {

    @Test
    public void mediaMessagesSurviveChunkingWhateverTheChunkSizeAndTheSlicing() {
        Random random = new Random(1);
        int[] chunkStreams = {4, 6, 70, 400};   // one-, two- and three-byte chunk stream ids
        int[] times = new int[chunkStreams.length];
        List<RtmpMessage> sent = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            if (i == 200 || i == 400) {
                sent.add(new ChunkSize(i == 200 ? 4096 : 77));
                continue;
            }
            int c = random.nextInt(chunkStreams.length);
            byte[] data = new byte[random.nextInt(9000)];
            random.nextBytes(data);
            times[c] += random.nextInt(50);
            int time = times[c] + (i > 500 ? 0xFFFFFF : 0);   // extended timestamps
            RtmpMessage message = random.nextBoolean() ? new Video(time, data, data.length) : new Audio(time, data, data.length);
            message.getHeader().setChunkStreamId(chunkStreams[c]);
            message.getHeader().setStreamId(1 + i / 300);
            sent.add(message);
        }
        assertRoundTrip(sent, random);
    }

    @Test
    public void amf0CommandsAndMetadataRoundTrip() {
        Amf0Object object = new Amf0Object().with("app", "live").with("objectEncoding", 0).with("fpad", false)
                .with("info", new Amf0Object().with("code", "NetStream.Publish.Start"));
        CommandAmf0 command = new CommandAmf0(3, "connect", object, "publisher", null, 2.5);
        Map<Object, Object> onMetaData = new LinkedHashMap<>();
        onMetaData.put("width", 720);
        onMetaData.put("stereo", true);
        onMetaData.put("encoder", "Lavf55.19.104");
        List<RtmpMessage> sent = new ArrayList<>();
        sent.add(command);
        sent.add(new MetadataAmf0("@setDataFrame", "onMetaData", onMetaData));
        List<RtmpMessage> received = assertRoundTrip(sent, new Random(2));

        CommandAmf0 connect = (CommandAmf0) received.get(0);
        assertEquals("connect", connect.getName());
        assertEquals(3, connect.getTransactionId());
        assertEquals("publisher", connect.getArg(0));
        assertNull(connect.getArg(1));
        assertEquals(2.5, connect.getArg(2));
    }

    /** Encodes the messages, decodes the bytes fed in random slices, and compares headers and payloads. */
    private static List<RtmpMessage> assertRoundTrip(List<RtmpMessage> sent, Random random) {
        EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<>(new RtmpEncoder(false));
        for (RtmpMessage message : sent)
            encoder.offer(message);
        encoder.finish();
        ChannelBuffer bytes = ChannelBuffers.dynamicBuffer();
        for (ChannelBuffer part = encoder.poll(); part != null; part = encoder.poll())
            bytes.writeBytes(part);

        DecoderEmbedder<RtmpMessage> decoder = new DecoderEmbedder<>(new RtmpDecoder(false));
        while (bytes.readable())
            decoder.offer(bytes.readBytes(Math.min(bytes.readableBytes(), 1 + random.nextInt(3000))));
        decoder.finish();
        List<RtmpMessage> received = new ArrayList<>();
        for (RtmpMessage message = decoder.poll(); message != null; message = decoder.poll())
            received.add(message);

        assertEquals(sent.size(), received.size());
        for (int i = 0; i < sent.size(); i++) {
            RtmpHeader in = sent.get(i).getHeader(), out = received.get(i).getHeader();
            assertEquals(in.getMessageType(), out.getMessageType());
            assertEquals(in.getTime(), out.getTime());
            assertEquals(in.getStreamId(), out.getStreamId());
            assertEquals(in.getChunkStreamId(), out.getChunkStreamId());
            assertEquals(sent.get(i).encode(), received.get(i).encode());
        }
        return received;
    }
}
