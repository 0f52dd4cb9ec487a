/*
 * Reads and writes strings in the private preferences file kyzh_sdk.
 */
package com.tellerel.sdk2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private static final String FILE_NAME = "kyzh_sdk";

    private final SharedPreferences sp;

    public SPUtils(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read made right
        // afterwards already sees the new value.
        sp.edit().putString(key, value).apply();
    }
}
