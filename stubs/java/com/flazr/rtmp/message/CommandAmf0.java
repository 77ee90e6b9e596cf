/*
 * Stand-in for the flazr RTMP library: AMF0 command message (type 20): command name, transaction
 * id, command object (or null), then optional arguments. Used for connect/createStream/publish/
 * deleteStream and the server's _result, _error and onStatus replies.
 */
package com.flazr.rtmp.message;

import com.flazr.amf.Amf0Value;
import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import java.util.Arrays;
import java.util.Map;

public class CommandAmf0 extends AbstractMessage {

    private String name;
    private int transactionId;
    private Object object;
    private Object[] args;

    public CommandAmf0(int transactionId, String name, Map<String, Object> object, Object... args) {
        this.transactionId = transactionId;
        this.name = name;
        this.object = object;
        this.args = args;
    }

    public CommandAmf0(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    public String getName() {
        return name;
    }

    public int getTransactionId() {
        return transactionId;
    }

    /** argument i after the command object, null if there is none */
    public Object getArg(int i) {
        return args != null && i < args.length ? args[i] : null;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.COMMAND_AMF0;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.dynamicBuffer();
        Amf0Value.encode(out, name, transactionId, object);
        Amf0Value.encode(out, args);
        return out;
    }

    @Override
    public void decode(ChannelBuffer in) {
        name = (String) Amf0Value.decode(in);
        transactionId = ((Number) Amf0Value.decode(in)).intValue();
        object = in.readable() ? Amf0Value.decode(in) : null;
        args = Amf0Value.decodeAll(in);
    }

    @Override
    public String toString() {
        return super.toString() + " " + name + " txn:" + transactionId + " object:" + object + " args:" + Arrays.toString(args);
    }
}
