/*
 * Wraps one private SharedPreferences file named by PREF_NAME with getters and putters for String,
 * int and long values, plus a RECORDING_SIZE pair. Each getter returns a fallback when the key is
 * null or empty or the read throws: "" for strings, otherwise the caller's defValue. Each putter
 * writes synchronously with commit and returns this for chaining. It returns null for a bad key or
 * a failure, so chained calls must check for null.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.content.SharedPreferences;

import logger.Log;

public class SharedPref {
    private final String TAG = "SharedPref";
    private Context context;

    public static final String PREF_NAME = "temporary_store";

    /**
     * The preference key under which getRecordingSize and putRecordingSize store the size as a
     * String.
     */
    public final String RECORDING_SIZE = "RECORDING_SIZE";

    /**
     * context is assigned only here, so the context == null checks in the other methods cannot
     * fire for an object built by this constructor.
     */
    public SharedPref(Context context) throws IllegalArgumentException
    {
        if (context == null)
        {
            // not allowed
            throw new IllegalArgumentException("Context cannot nullable");
        }
        this.context = context;
    }

    public String getStringValue(String key) {
        if (context == null) {
            return "";
        }

        if (key == null || key.isEmpty()) {
            return "";
        }

        Log.d(TAG,"[getValue] key="+key);

        try {
            SharedPreferences preferences  =   context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // getString returns "" for a missing key, so callers cannot tell an absent value from
            // a stored empty string. A key that holds a non-String value throws
            // ClassCastException, which the catch turns into "".
            return preferences.getString(key, "");
        }
        catch (Exception e) {
            Log.e(TAG,"[getStringValue] " + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    public SharedPref putString(String key, String value)
    {
        if (context == null) {
            return null;
        }

        if (key == null || key.isEmpty()) {
            return null;
        }

        Log.d(TAG,"[putString] key="+key + ", value=" + value);

        try {
            SharedPreferences preferences  =   context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes to disk before it returns, blocking the calling thread. Its boolean
            // result is not examined, so this method still returns the instance when the write
            // reports failure.
            editor.commit();
        }
        catch (Exception e) {
            Log.e(TAG,"[putString] " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return this;
    }

    /**
     * Returns "" when no size has been stored yet.
     */
    public String getRecordingSize()
    {
        return getStringValue(RECORDING_SIZE);
    }
    public SharedPref putRecordingSize(String recordingSize)
    {
        return putString(RECORDING_SIZE, recordingSize);
    }




    public int getIntValue(String key, int defValue) {
        if (context == null) {
            return defValue;
        }

        if (key == null || key.isEmpty()) {
            return defValue;
        }

        Log.d(TAG,"[getIntValue] key="+key);

        try {
            SharedPreferences preferences  =   context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // For example, getIntValue("k", 5) returns 5 when "k" is absent, and also when "k"
            // holds a String, because the resulting ClassCastException is caught.
            return preferences.getInt(key, defValue);
        }
        catch (Exception e) {
            Log.e(TAG,"[getIntValue] " + e.getMessage());
            e.printStackTrace();
            return defValue;
        }
    }

    public SharedPref putInt(String key, int value)
    {
        if (context == null) {
            return null;
        }

        if (key == null || key.isEmpty()) {
            return null;
        }

        Log.d(TAG,"[putInt] key="+key + ", value=" + value);

        try {
            SharedPreferences preferences  =   context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
        catch (Exception e) {
            Log.e(TAG,"[putInt] " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return this;
    }

    public long getLongValue(String key, long defValue) {
        if (context == null) {
            return defValue;
        }

        if (key == null || key.isEmpty()) {
            return defValue;
        }

        Log.d(TAG,"[getLongValue] key="+key);

        try {
            SharedPreferences preferences  =   context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Same fallback rule as getIntValue. A stored int is not widened, so reading it here
            // throws, and the catch returns defValue.
            return preferences.getLong(key, defValue);
        }
        catch (Exception e) {
            Log.e(TAG,"[getLongValue] " + e.getMessage());
            e.printStackTrace();
            return defValue;
        }
    }

    public SharedPref putLong(String key, long value)
    {
        if (context == null) {
            return null;
        }

        if (key == null || key.isEmpty()) {
            return null;
        }

        Log.d(TAG,"[putLong] key="+key + ", value=" + value);

        try {
            SharedPreferences preferences  =   context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.commit();
        }
        catch (Exception e) {
            Log.e(TAG,"[putLong] " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        // Returning this allows chaining such as putLong(a, 1).putInt(b, 2). That chain only works
        // when the first write did not return null.
        return this;
    }
}
