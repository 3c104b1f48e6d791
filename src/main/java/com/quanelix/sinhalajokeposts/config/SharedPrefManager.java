/*
 * Stores one long, the time of the last sync, in a private preferences file, so the value lasts
 * across restarts of the app.
 */
package com.quanelix.sinhalajokeposts.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last sync; 123435435L is given before any sync has happened.
 */
public class SharedPrefManager {

    private static final String PREF_NAME = "sinhala_joke_posts";
    private static final String LAST_SYNC_TIME_KEY = "last_sync_time";

    public static Long getLastSyncTime(Context context) {
        return getPreferences(context).getLong(LAST_SYNC_TIME_KEY, 123435435L);
    }

    public static void setLastSyncTime(Context context, Long time) {
        // apply writes to disk in the background. The time is unboxed here, so a null argument
        // throws NullPointerException.
        getPreferences(context).edit().putLong(LAST_SYNC_TIME_KEY, time).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
