/*
 * Stand-in for the flazr RTMP library: AMF0 data message (type 18), a name followed by AMF0
 * values, e.g. "@setDataFrame", "onMetaData", {ECMA array of the stream properties}.
 */
package com.flazr.rtmp.message;

import com.flazr.amf.Amf0Value;
import com.flazr.rtmp.RtmpHeader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import java.util.Arrays;

public class MetadataAmf0 extends AbstractMessage {

    private String name;
    private Object[] data;

    public MetadataAmf0(String name, Object... data) {
        this.name = name;
        this.data = data;
    }

    public MetadataAmf0(RtmpHeader header, ChannelBuffer in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.METADATA_AMF0;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.dynamicBuffer();
        Amf0Value.encode(out, name);
        Amf0Value.encode(out, data);
        return out;
    }

    @Override
    public void decode(ChannelBuffer in) {
        name = (String) Amf0Value.decode(in);
        data = Amf0Value.decodeAll(in);
    }

    @Override
    public String toString() {
        return super.toString() + " name:" + name + " data:" + Arrays.toString(data);
    }
}
