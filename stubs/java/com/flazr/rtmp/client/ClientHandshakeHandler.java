/*
 * Stand-in for the flazr RTMP library: the client side of the plain RTMP handshake (RTMP
 * specification, section 5.2) as a Netty 3 handler placed first in the pipeline. On connect it
 * sends C0 (version 3) and C1 (time, four zero bytes, 1528 random bytes) and holds back the
 * channelConnected event. It reads S0, S1 and S2, answers with C2 (the echo of S1), then passes
 * the channelConnected event and any bytes that came after S2 up the pipeline. From then on it
 * lets everything through in both directions.
 */
package com.flazr.rtmp.client;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

import java.util.Arrays;
import java.util.Random;
import java.util.logging.Logger;

public class ClientHandshakeHandler extends SimpleChannelHandler {

    private static final Logger logger = Logger.getLogger("RTMP/ClientHandshakeHandler");
    private static final int VERSION = 3;
    private static final int HANDSHAKE_SIZE = 1536;

    private final ClientOptions options;
    private final byte[] c1 = new byte[HANDSHAKE_SIZE];
    private final ChannelBuffer received = ChannelBuffers.dynamicBuffer(1 + 2 * HANDSHAKE_SIZE);
    private ChannelStateEvent connectedEvent;
    private boolean done;

    public ClientHandshakeHandler(ClientOptions options) {
        this.options = options;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        logger.fine("connected to " + options + ", sending C0+C1");
        connectedEvent = e;
        new Random().nextBytes(c1);
        int time = (int) (System.currentTimeMillis() / 1000);
        c1[0] = (byte) (time >>> 24);
        c1[1] = (byte) (time >>> 16);
        c1[2] = (byte) (time >>> 8);
        c1[3] = (byte) time;
        // zero version bytes ask for the plain handshake without digests
        Arrays.fill(c1, 4, 8, (byte) 0);
        ChannelBuffer out = ChannelBuffers.buffer(1 + HANDSHAKE_SIZE);
        out.writeByte(VERSION);
        out.writeBytes(c1);
        Channels.write(ctx, Channels.future(ctx.getChannel()), out);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (done) {
            ctx.sendUpstream(e);
            return;
        }
        received.writeBytes((ChannelBuffer) e.getMessage());
        if (received.readableBytes() < 1 + 2 * HANDSHAKE_SIZE) {
            return;
        }
        int version = received.readUnsignedByte();
        if (version != VERSION) {
            throw new IllegalStateException("server asks for RTMP version " + version);
        }
        byte[] s1 = new byte[HANDSHAKE_SIZE];
        received.readBytes(s1);
        byte[] s2 = new byte[HANDSHAKE_SIZE];
        received.readBytes(s2);
        if (!Arrays.equals(Arrays.copyOfRange(s2, 8, HANDSHAKE_SIZE), Arrays.copyOfRange(c1, 8, HANDSHAKE_SIZE))) {
            logger.fine("S2 is not the echo of C1, going on");
        }
        Channels.write(ctx, Channels.future(ctx.getChannel()), ChannelBuffers.wrappedBuffer(s1));
        done = true;
        logger.fine("handshake done");
        ctx.sendUpstream(connectedEvent);
        if (received.readable()) {
            Channels.fireMessageReceived(ctx, received.readBytes(received.readableBytes()));
        }
    }
}
