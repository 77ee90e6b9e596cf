// Stand-in for io.vov.vitamio.Vitamio (Vitamio player library): tells whether the player's native
// libraries are unpacked and ready. The stand-in player has no native libraries, so it always is.
package io.vov.vitamio;

import android.content.Context;

public final class Vitamio {

    private Vitamio() {
    }

    public static boolean isInitialized(Context context) {
        return true;
    }
}
