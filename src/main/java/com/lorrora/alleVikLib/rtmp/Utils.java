package com.lorrora.alleVikLib.rtmp;

public class Utils {

    private static int lastUniqueID = 0;

    /**
     * A new number on each call (1, 2, ...), to tell the muxers apart in the log.
     */
    public static synchronized int getUniqueID() {
        return ++lastUniqueID;
    }
}
