/*
 * Reads and writes strings in one private preferences file. A missing key reads as an empty
 * string. apply updates memory at once and writes the file in the background.
 */
package com.dalnedex.prod.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private static final String PREF_NAME = "com.dalnedex.prod";

    public static String getKey(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public static void putKey(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }
}
