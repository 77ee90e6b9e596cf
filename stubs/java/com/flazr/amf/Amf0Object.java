/*
 * Stand-in for the flazr RTMP library: an AMF0 anonymous object (type marker 0x03).
 * Written from the AMF0 specification; a plain Map (not this class) is written as an ECMA array.
 */
package com.flazr.amf;

import java.util.LinkedHashMap;

public class Amf0Object extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Amf0Object() {
    }

    /** adds a property and returns this object, so properties can be chained */
    public Amf0Object with(String key, Object value) {
        put(key, value);
        return this;
    }
}
