/*
 * Stand-in for the flazr RTMP library: Set Peer Bandwidth (type 6), the output window the peer
 * grants, with its limit type (0 hard, 1 soft, 2 dynamic).
 */
package com.flazr.rtmp.message;

import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public class SetPeerBw extends AbstractMessage {

    private int value;
    private int limitType;

    public SetPeerBw(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    public int getValue() {
        return value;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.SET_PEER_BW;
    }

    @Override
    public ChannelBuffer encode() {
        throw new UnsupportedOperationException("a client does not send " + getMessageType());
    }

    @Override
    public void decode(ChannelBuffer in) {
        value = in.readInt();
        limitType = in.readUnsignedByte();
    }

    @Override
    public String toString() {
        return super.toString() + " value:" + value + " limitType:" + limitType;
    }
}
