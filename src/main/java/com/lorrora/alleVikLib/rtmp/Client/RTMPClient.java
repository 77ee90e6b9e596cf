package com.lorrora.alleVikLib.rtmp.Client;

import com.flazr.amf.Amf0Object;
import com.flazr.rtmp.RtmpMessage;
import com.flazr.rtmp.client.ClientOptions;
import com.flazr.rtmp.message.CommandAmf0;
import com.flazr.rtmp.message.ChunkSize;
import com.flazr.rtmp.message.Control;
import com.flazr.rtmp.message.MessageType;
import com.flazr.rtmp.message.MetadataAmf0;
import com.flazr.rtmp.message.SetPeerBw;
import com.flazr.rtmp.message.WindowAckSize;
import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher;

import de.greenrobot.event.EventBus;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import logger.Log;

/**
 * Publishing RTMP client. It is the last handler of the pipeline RTMPPipelineFactory builds, so it
 * receives the decoded messages of its one connection. After the handshake it sends connect,
 * createStream and publish, and posts PUBLISHED_START_ENCODER when the server answers
 * NetStream.Publish.Start. The stream and chunk stream ids the encoders stamp on their messages
 * are set before that event.
 */
public class RTMPClient extends SimpleChannelUpstreamHandler {
    private boolean DEBUG = true;
    private String TAG = "RTMP/RTMPClient";

    private static final int CHUNK_SIZE = 4096;
    private static final int WINDOW_ACK_SIZE = 2500000;
    private static final int COMMAND_CHANNEL_ID = 3;
    private static final int STREAM_CHANNEL_ID = 5;

    private final ClientOptions mOptions;
    private final boolean mLogAudioVideoPacket;
    private ClientBootstrap mBootstrap;
    private volatile Channel mChannel;

    public int streamId;
    public int videoChannelId = 6;
    public int audioChannelId = 4;

    private int mTransactionId = 0;
    private final Map<Integer, String> mTransactions = new HashMap<Integer, String>();
    private volatile boolean mPublishStarted = false;
    private volatile boolean mDisconnecting = false;
    private volatile boolean mFinished = false;

    public RTMPClient(boolean logAudioVideoPacket, ClientOptions options) {
        mLogAudioVideoPacket = logAudioVideoPacket;
        mOptions = options;
    }

    /**
     * Connects and stays in this call until the connection is closed, then frees the Netty
     * threads. A failed connect is posted as the ERROR PublishStream retries on its second port.
     */
    public void connect() {
        if (DEBUG) Log.d(TAG, "connect " + mOptions);
        mBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        mBootstrap.setPipelineFactory(new RTMPPipelineFactory(mOptions, mLogAudioVideoPacket, this));
        mBootstrap.setOption("tcpNoDelay", true);
        try {
            ChannelFuture future = mBootstrap.connect(new InetSocketAddress(mOptions.getHost(), mOptions.getPort()));
            future.awaitUninterruptibly();
            if (!future.isSuccess()) {
                Throwable cause = future.getCause();
                Log.e(TAG, "connect failed", cause);
                postEnd(RtmpPublisher.StreamState.ERROR, "RtmpPublisher.handleException() --> Failed to get the session: "
                        + (cause != null ? cause.getMessage() : "connect to " + mOptions.getHost() + ":" + mOptions.getPort()));
            } else {
                mChannel = future.getChannel();
                mChannel.getCloseFuture().awaitUninterruptibly();
            }
        } finally {
            mBootstrap.releaseExternalResources();
            if (DEBUG) Log.d(TAG, "connect finished, resources released");
        }
    }

    /**
     * Ends the publish (deleteStream) and closes the connection. Nothing is posted from here:
     * RtmpPublisher posts STOPPED when this returns.
     */
    public void disconnect() {
        if (DEBUG) Log.d(TAG, "disconnect");
        mDisconnecting = true;
        Channel channel = mChannel;
        if (channel != null && channel.isConnected()) {
            if (streamId != 0) {
                CommandAmf0 deleteStream = new CommandAmf0(0, "deleteStream", null, streamId);
                deleteStream.getHeader().setChunkStreamId(COMMAND_CHANNEL_ID);
                channel.write(deleteStream).awaitUninterruptibly(2000);
            }
            channel.close().awaitUninterruptibly(3000);
        }
    }

    public void writeMetadata(MetadataAmf0 metadata) {
        metadata.getHeader().setChunkStreamId(STREAM_CHANNEL_ID);
        writeToStream(metadata);
    }

    /**
     * Writes a message on the published stream. Called from the encoder threads; the encoder in
     * the pipeline puts the messages on the wire in call order.
     */
    public void writeToStream(RtmpMessage message) {
        Channel channel = mChannel;
        if (channel == null) {
            return;
        }
        message.getHeader().setStreamId(streamId);
        channel.write(message);
    }

    private void writeCommand(String name, int streamId, Amf0Object object, Object... args) {
        int transactionId = 0;
        // Commands on the connection get a transaction id for their _result; publish and
        // deleteStream are answered with onStatus and use 0.
        if (streamId == 0) {
            transactionId = ++mTransactionId;
            mTransactions.put(transactionId, name);
        }
        CommandAmf0 command = new CommandAmf0(transactionId, name, object, args);
        command.getHeader().setChunkStreamId(streamId == 0 ? COMMAND_CHANNEL_ID : STREAM_CHANNEL_ID);
        command.getHeader().setStreamId(streamId);
        mChannel.write(command);
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // reached after the handshake
        mChannel = e.getChannel();
        if (DEBUG) Log.d(TAG, "handshake done, connect to app " + mOptions.getAppName());
        mChannel.write(new ChunkSize(CHUNK_SIZE));
        Amf0Object object = new Amf0Object()
                .with("app", mOptions.getAppName())
                .with("type", "nonprivate")
                .with("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)")
                .with("swfUrl", mOptions.getTcUrl())
                .with("tcUrl", mOptions.getTcUrl());
        if (mOptions.getParams() != null) {
            object.putAll(mOptions.getParams());
        }
        if (mOptions.getUserName() != null && mOptions.getUserName().length() > 0) {
            writeCommand("connect", 0, object, mOptions.getUserName(), mOptions.getPassword());
        } else {
            writeCommand("connect", 0, object);
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        RtmpMessage message = (RtmpMessage) e.getMessage();
        MessageType type = message.getHeader().getMessageType();
        switch (type) {
            case CONTROL:
                Control control = (Control) message;
                if (control.getType() == Control.PING_REQUEST) {
                    mChannel.write(Control.pingResponse(control.getTime()));
                }
                break;
            case SET_PEER_BW:
                // answer with our own window, as the specification asks
                mChannel.write(new WindowAckSize(WINDOW_ACK_SIZE));
                if (DEBUG) Log.d(TAG, "peer bandwidth " + ((SetPeerBw) message).getValue());
                break;
            case COMMAND_AMF0:
                onCommand((CommandAmf0) message);
                break;
            default:
                break;
        }
    }

    private void onCommand(CommandAmf0 command) {
        String name = command.getName();
        if (DEBUG) Log.d(TAG, "<< " + name + " txn " + command.getTransactionId() + " " + command.getArg(0));
        if ("_result".equals(name)) {
            String request = mTransactions.remove(command.getTransactionId());
            if ("connect".equals(request)) {
                writeCommand("releaseStream", 0, null, mOptions.getStreamName());
                writeCommand("FCPublish", 0, null, mOptions.getStreamName());
                writeCommand("createStream", 0, null);
            } else if ("createStream".equals(request)) {
                streamId = ((Number) command.getArg(0)).intValue();
                if (DEBUG) Log.d(TAG, "stream " + streamId + " created, publish " + mOptions.getStreamName());
                writeCommand("publish", streamId, null, mOptions.getStreamName(), mOptions.getPublishType());
            }
        } else if ("_error".equals(name)) {
            String request = mTransactions.remove(command.getTransactionId());
            String text = request + " failed: " + describe(command.getArg(0));
            if ("connect".equals(request)) {
                fail("RtmpPublisher.handleException() --> Failed to get the session: " + text);
            } else if ("createStream".equals(request)) {
                fail("RtmpPublisher.handleException() --> " + text);
            }
        } else if ("onStatus".equals(name)) {
            Map<String, Object> info = asMap(command.getArg(0));
            String code = info != null ? String.valueOf(info.get("code")) : "";
            if ("NetStream.Publish.Start".equals(code)) {
                mPublishStarted = true;
                EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.PUBLISHED_START_ENCODER, code));
            } else if ("NetStream.Unpublish.Success".equals(code)) {
                if (!mDisconnecting) {
                    postEnd(RtmpPublisher.StreamState.UNPUBLISHED, code);
                }
            } else if (info != null && "error".equals(info.get("level"))) {
                fail("RtmpPublisher.handleException() --> " + describe(info));
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Log.e(TAG, "exceptionCaught", e.getCause());
        if (mDisconnecting) {
            return;
        }
        fail("RtmpPublisher.handleException() --> " + (mPublishStarted ? "" : "Failed to get the session: ") + e.getCause());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        if (DEBUG) Log.d(TAG, "channel closed");
        if (mDisconnecting) {
            return;
        }
        if (mPublishStarted) {
            postEnd(RtmpPublisher.StreamState.STOPPED, "Connection closed by server");
        } else {
            postEnd(RtmpPublisher.StreamState.ERROR, "RtmpPublisher.handleException() --> Failed to get the session: connection closed by server");
        }
    }

    /** posts the error and closes the connection */
    private void fail(String message) {
        postEnd(RtmpPublisher.StreamState.ERROR, message);
        Channel channel = mChannel;
        if (channel != null) {
            channel.close();
        }
    }

    /** posts the one event that ends this client's session; later ones are dropped */
    private synchronized void postEnd(RtmpPublisher.StreamState state, String message) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        Log.d(TAG, "post " + state + " " + message);
        EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(state, message));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static String describe(Object info) {
        Map<String, Object> map = asMap(info);
        if (map == null) {
            return String.valueOf(info);
        }
        return map.get("code") + " " + map.get("description");
    }
}
