/*
 * Stand-in for the flazr RTMP library: AMF0 encoding and decoding of the value types RTMP
 * commands and metadata carry (number, boolean, string, long string, object, null, undefined,
 * ECMA array, strict array, date). Written from the AMF0 specification.
 */
package com.flazr.amf;

import org.jboss.netty.buffer.ChannelBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Amf0Value {

    private static final int NUMBER = 0x00;
    private static final int BOOLEAN = 0x01;
    private static final int STRING = 0x02;
    private static final int OBJECT = 0x03;
    private static final int NULL = 0x05;
    private static final int UNDEFINED = 0x06;
    private static final int ECMA_ARRAY = 0x08;
    private static final int OBJECT_END = 0x09;
    private static final int STRICT_ARRAY = 0x0A;
    private static final int DATE = 0x0B;
    private static final int LONG_STRING = 0x0C;

    private Amf0Value() {
    }

    /** writes each value in turn */
    public static void encode(ChannelBuffer out, Object... values) {
        for (Object value : values) {
            encodeValue(out, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void encodeValue(ChannelBuffer out, Object value) {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeByte(((Boolean) value) ? 1 : 0);
        } else if (value instanceof Number) {
            out.writeByte(NUMBER);
            out.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 0xFFFF) {
                out.writeByte(LONG_STRING);
                out.writeInt(bytes.length);
            } else {
                out.writeByte(STRING);
                out.writeShort(bytes.length);
            }
            out.writeBytes(bytes);
        } else if (value instanceof Amf0Object) {
            out.writeByte(OBJECT);
            encodeProperties(out, (Map<Object, Object>) (Map<?, ?>) value);
        } else if (value instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            out.writeByte(ECMA_ARRAY);
            out.writeInt(map.size());
            encodeProperties(out, map);
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(Double.doubleToLongBits(((Date) value).getTime()));
            out.writeShort(0);
        } else {
            throw new IllegalArgumentException("unsupported AMF0 value: " + value.getClass().getName());
        }
    }

    private static void encodeProperties(ChannelBuffer out, Map<Object, Object> map) {
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            byte[] key = String.valueOf(entry.getKey()).getBytes(StandardCharsets.UTF_8);
            out.writeShort(key.length);
            out.writeBytes(key);
            encodeValue(out, entry.getValue());
        }
        out.writeShort(0);
        out.writeByte(OBJECT_END);
    }

    /** reads the values left in the buffer, in turn */
    public static Object[] decodeAll(ChannelBuffer in) {
        List<Object> values = new ArrayList<Object>();
        while (in.readable()) {
            values.add(decode(in));
        }
        return values.toArray();
    }

    /**
     * Reads one value. Objects come back as {@link Amf0Object}, ECMA arrays as a LinkedHashMap,
     * strict arrays as a List, numbers as Double, null and undefined as null.
     */
    public static Object decode(ChannelBuffer in) {
        int type = in.readUnsignedByte();
        switch (type) {
            case NUMBER:
                return Double.longBitsToDouble(in.readLong());
            case BOOLEAN:
                return in.readByte() != 0;
            case STRING:
                return readString(in, in.readUnsignedShort());
            case LONG_STRING:
                return readString(in, in.readInt());
            case OBJECT: {
                Amf0Object object = new Amf0Object();
                decodeProperties(in, object);
                return object;
            }
            case ECMA_ARRAY: {
                in.readInt(); // count, not reliable: the list ends with the object end marker
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                decodeProperties(in, map);
                return map;
            }
            case STRICT_ARRAY: {
                int count = in.readInt();
                List<Object> list = new ArrayList<Object>(count);
                for (int i = 0; i < count; i++) {
                    list.add(decode(in));
                }
                return list;
            }
            case DATE: {
                double time = Double.longBitsToDouble(in.readLong());
                in.readShort(); // time zone, reserved
                return new Date((long) time);
            }
            case NULL:
            case UNDEFINED:
                return null;
            default:
                throw new IllegalArgumentException("unsupported AMF0 type marker: " + type);
        }
    }

    private static void decodeProperties(ChannelBuffer in, Map<String, Object> map) {
        while (true) {
            int keyLength = in.readUnsignedShort();
            if (keyLength == 0) {
                // an empty key followed by the object end marker closes the list
                if (in.getUnsignedByte(in.readerIndex()) == OBJECT_END) {
                    in.skipBytes(1);
                    return;
                }
            }
            String key = readString(in, keyLength);
            map.put(key, decode(in));
        }
    }

    private static String readString(ChannelBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
