/*
 * Stand-in for the flazr RTMP library: FLV audio tag constants (sound format ids of the first
 * byte of an FLV/RTMP audio payload), written from the FLV specification.
 */
package com.flazr.io.flv;

public class AudioTag {

    /** sound format, the high 4 bits of the first audio payload byte */
    public enum CodecType {
        AAC(10);

        private final int value;

        CodecType(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
