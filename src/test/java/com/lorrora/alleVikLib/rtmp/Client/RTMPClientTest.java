/*
 * Runs RTMPClient against two servers and checks the RtmpEvents it posts on the default EventBus.
 * In the first test a socket in this test plays the server. In the second a local RTMP server on
 * port 1935 is used. The first test checks the handshake bytes and the connect command, then hangs
 * up. The second checks which failures carry the session-failed text. A client's connect blocks,
 * so sessions run on their own threads while this thread waits on the event list.
 */
package com.lorrora.alleVikLib.rtmp.Client;

import com.flazr.rtmp.RtmpDecoder;
import com.flazr.rtmp.RtmpMessage;
import com.flazr.rtmp.client.ClientOptions;
import com.flazr.rtmp.message.CommandAmf0;
import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher.StreamState;

import de.greenrobot.event.EventBus;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The RTMP session the publisher rests on: the handshake, and how a failed session is reported
 * (PublishStream retries on its second port only for "Failed to get the session").
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPClientTest {
    /**
     * Tests match this prefix with startsWith, so any text after it may vary.
     */
    private static final String SESSION_FAILED = "RtmpPublisher.handleException() --> Failed to get the session";
    /**
     * Copy-on-write because client threads may add to it while the test thread reads it.
     */
    private final List<PublisherEventBus.RtmpEvent> events = new CopyOnWriteArrayList<>();

    /**
     * EventBus calls this for each RtmpEvent posted while the instance is registered.
     */
    public void onEvent(PublisherEventBus.RtmpEvent event) {
        events.add(event);
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // Unregistering keeps this instance from collecting events meant for later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void handshakeThenConnectToTheApplication() throws Exception {
        // Port 0 asks for any free port, with a backlog of one, on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // connect blocks for the whole session, so it runs on its own thread while this thread
            // plays the server.
            Thread session = new Thread(client(server.getLocalPort(), "hs")::connect);
            session.start();
            CommandAmf0 connect = null;
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                assertEquals(3, in.read());                                        // C0: version 3
                // 1536 bytes is the fixed size of C1, S1, C2 and S2 in the RTMP handshake.
                byte[] c1 = new byte[1536];
                in.readFully(c1);
                assertArrayEquals(new byte[4], Arrays.copyOfRange(c1, 4, 8));      // C1: plain handshake
                byte[] s1 = new byte[1536];
                // A random S1 lets the C2 check prove the client echoed these exact bytes.
                new Random().nextBytes(s1);
                out.write(3);
                out.write(s1);
                out.write(c1);                                                     // S2 echoes C1
                byte[] c2 = new byte[1536];
                in.readFully(c2);
                assertArrayEquals(s1, c2);                                         // C2 echoes S1

                // After the handshake, reads are fed to the RTMP decoder until the first AMF0
                // command, the connect, appears.
                DecoderEmbedder<RtmpMessage> decoder = new DecoderEmbedder<>(new RtmpDecoder(false));
                byte[] bytes = new byte[4096];
                while (connect == null) {
                    decoder.offer(ChannelBuffers.wrappedBuffer(bytes, 0, in.read(bytes)));
                    for (RtmpMessage message = decoder.poll(); message != null; message = decoder.poll()) {
                        if (message instanceof CommandAmf0)
                            connect = (CommandAmf0) message;
                    }
                }
            }
            assertEquals("connect", connect.getName());
            assertTrue(connect.toString(), connect.toString().contains("app=live"));
            // Leaving the try closed the socket, which ends the session; join gives connect up to
            // five seconds to return.
            session.join(5000);
            assertFalse(session.isAlive());
            // the server hung up before publishing: no session
            assertTrue(events.get(events.size() - 1).Message.startsWith(SESSION_FAILED));
        }
    }

    @Test
    public void noServerIsAFailedSessionButARefusedStreamNameIsNot() throws Exception {
        int closedPort;
        // Binding and then closing the probe leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        client(closedPort, "nobody").connect();
        assertEquals(StreamState.ERROR, events.get(0).State);
        assertTrue(events.get(0).Message.startsWith(SESSION_FAILED));

        // nginx-rtmp (stubs/servers.sh) takes one publisher per stream name
        events.clear();
        // Both clients publish the same stream name, so the server refuses the second one's
        // publish.
        RTMPClient first = client(1935, "taken"), second = client(1935, "taken");
        new Thread(first::connect).start();
        // The first client connects on its own thread; its publish event must arrive before the
        // second starts.
        waitForEvents(1);
        assertEquals(StreamState.PUBLISHED_START_ENCODER, events.get(0).State);
        assertTrue(first.streamId > 0);
        second.connect();
        assertEquals(StreamState.ERROR, events.get(1).State);
        assertTrue(events.get(1).Message, events.get(1).Message.contains("NetStream.Publish.BadName"));
        assertFalse(events.get(1).Message.startsWith(SESSION_FAILED));
        first.disconnect();
    }

    private static RTMPClient client(int port, String stream) {
        ClientOptions options = new ClientOptions("127.0.0.1", port, "live", stream, "", "", null, false, null);
        options.publishLive();
        return new RTMPClient(false, options);
    }

    /**
     * Polls every 50 ms, at most 200 times (about 10 s), and returns without failing; the callers'
     * asserts catch a timeout.
     */
    private void waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++)
            Thread.sleep(50);
    }
}
