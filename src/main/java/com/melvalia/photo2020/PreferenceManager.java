/*
 * Wraps one private SharedPreferences file behind a static singleton. init must run first, because
 * it creates both the instance and the shared preference handle. Before that, getInstance returns
 * null. Writes use apply, so they update memory at once and reach disk in the background.
 */
package com.melvalia.photo2020;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private static final String PREF_NAME = "funny_photo";
    private static PreferenceManager mManager;

    private static SharedPreferences mShare;


    public static void init(Context context) {
        mManager = new PreferenceManager();
        mShare = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceManager getInstance() {
        return mManager;
    }

    public void putBoolean(String k, boolean v) {
        mShare.edit().putBoolean(k, v).apply();
    }

    public void putInt(String k, int v) {
        mShare.edit().putInt(k, v).apply();
    }

    public void putLong(String k, long v) {
        mShare.edit().putLong(k, v).apply();
    }

    public boolean getBoolean(String k) {
        // A missing key reads as true, not false. The other getters return 0 or an empty string
        // for a missing key.
        return mShare.getBoolean(k, true);
    }

    public int getInt(String k) {
        return mShare.getInt(k, 0);
    }


    public long getLong(String k) {
        return mShare.getLong(k, 0);
    }

    public void putString(String k, String v) {
        mShare.edit().putString(k, v).apply();
    }

    public String getString(String k) {
        return mShare.getString(k, "");
    }

}
