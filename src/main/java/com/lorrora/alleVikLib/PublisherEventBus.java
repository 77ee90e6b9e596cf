package com.lorrora.alleVikLib;

import com.lorrora.alleVikLib.rtmp.encoder.MediaEncoder;

/**
 * The events the publisher's parts post to each other on EventBus.getDefault():
 * stream state changes (RtmpEvent, handled by RtmpPublisher), encoder life cycle (EncoderEvent,
 * handled by RtmpPublisher) and muxer state (MuxerEvent, handled by each MediaEncoder).
 */
public class PublisherEventBus {

    public static class RtmpEvent {
        public final RtmpPublisher.StreamState State;
        public final String Message;

        public RtmpEvent(RtmpPublisher.StreamState state, String message) {
            State = state;
            Message = message;
        }
    }

    public static class EncoderEvent {
        public enum EncoderAction {onStopped, onPrepared, onReady, onError}

        public final MediaEncoder.MediaType Type;
        public final EncoderAction Action;
        public final MediaEncoder Encoder;
        public final String Message;

        public EncoderEvent(MediaEncoder.MediaType type, EncoderAction action, MediaEncoder encoder, String message) {
            Type = type;
            Action = action;
            Encoder = encoder;
            Message = message;
        }
    }

    public static class MuxerEvent {
        public enum MuxerAction {onReady, onError}

        public final MuxerAction Action;
        public final String Message;

        public MuxerEvent(MuxerAction action, String message) {
            Action = action;
            Message = message;
        }
    }
}
