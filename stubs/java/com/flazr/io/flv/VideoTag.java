/*
 * Stand-in for the flazr RTMP library: FLV video tag constants (codec ids and frame types of the
 * first byte of an FLV/RTMP video payload), written from the FLV specification.
 */
package com.flazr.io.flv;

public class VideoTag {

    /** codec id, the low 4 bits of the first video payload byte */
    public enum CodecType {
        AVC(7);

        private final int value;

        CodecType(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    /** frame type, the high 4 bits of the first video payload byte */
    public enum FrameType {
        KEY(1), INTER(2);

        private final int value;

        FrameType(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
