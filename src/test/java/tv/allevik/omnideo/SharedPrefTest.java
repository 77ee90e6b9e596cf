/*
 * Checks SharedPref against the app's own preferences file: reads of absent keys or of values
 * stored under another type give the default, writes land in that file, and an empty key is
 * refused.
 */
package tv.allevik.omnideo;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** SharedPref's rules, which the tutorial download and the sign-in checks read their stored values by. */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPref pref = new SharedPref(context);

    @Test
    public void missingOrOtherTypedValuesReadAsTheDefault() {
        // Nothing is stored yet, so the string read gives "" and the long read gives the -1 passed
        // in.
        assertEquals("", pref.getStringValue("DOWNLOADED-TUTORIAL-FILE"));
        assertEquals(-1, pref.getLongValue("DOWNLOADED-TUTORIAL-FILE-SIZE", -1));

        // Each key is written with the other type (an int for the string key, a string for the
        // long key), so the reads below must fall back to defaults instead of failing.
        context.getSharedPreferences(SharedPref.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt("DOWNLOADED-TUTORIAL-FILE", 3).putString("DOWNLOADED-TUTORIAL-FILE-SIZE", "big").commit();
        assertEquals("", pref.getStringValue("DOWNLOADED-TUTORIAL-FILE"));
        assertEquals(-1, pref.getLongValue("DOWNLOADED-TUTORIAL-FILE-SIZE", -1));
    }

    @Test
    public void writesGoToTheAppsStoreAndAnEmptyKeyIsRefused() {
        pref.putLong("DOWNLOADED-TUTORIAL-FILE-SIZE", 5000000000L).putRecordingSize("640,480");
        assertEquals(5000000000L, context.getSharedPreferences("temporary_store", Context.MODE_PRIVATE)
                .getLong("DOWNLOADED-TUTORIAL-FILE-SIZE", 0));
        assertEquals("640,480", context.getSharedPreferences("temporary_store", Context.MODE_PRIVATE)
                .getString("RECORDING_SIZE", ""));
        assertNull(pref.putString("", "x"));
    }
}
