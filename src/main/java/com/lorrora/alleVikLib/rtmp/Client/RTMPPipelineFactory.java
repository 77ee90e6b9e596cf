/*
 * Builds the Netty pipeline for an RTMP client connection. Inbound data passes the handshaker,
 * then the decoder, then the client handler; outbound messages pass the encoder, then the
 * handshaker.
 */
package com.lorrora.alleVikLib.rtmp.Client;

import com.flazr.rtmp.RtmpDecoder;
import com.flazr.rtmp.RtmpEncoder;
import com.flazr.rtmp.client.ClientHandshakeHandler;
import com.flazr.rtmp.client.ClientOptions;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class RTMPPipelineFactory implements ChannelPipelineFactory {

	private final ClientOptions options;
	private boolean logAudioVideoPacket;
	/**
	 * Every pipeline this factory creates gets this same RTMPClient instance, so all channels
	 * share it.
	 */
	RTMPClient handler;
	
	public RTMPPipelineFactory(final ClientOptions options, boolean logAudioVideoPacket, final RTMPClient handler) {
		this.options = options;
		this.handler = handler;
		this.logAudioVideoPacket = logAudioVideoPacket;
	}

	@Override
	public ChannelPipeline getPipeline() {
		final ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("handshaker", new ClientHandshakeHandler(options));
		// The flag sets audio and video packet logging in both codec stages.
		pipeline.addLast("decoder", new RtmpDecoder(logAudioVideoPacket));
		pipeline.addLast("encoder", new RtmpEncoder(logAudioVideoPacket));
		pipeline.addLast("handler", handler);
		return pipeline;
	}

}
