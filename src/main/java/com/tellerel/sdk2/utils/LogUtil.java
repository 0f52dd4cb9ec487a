/*
 * Writes error logs only while the KyzhSpDatas.CANLOG flag is on, and the flag is checked on every
 * call.
 */
package com.tellerel.sdk2.utils;

import android.util.Log;

import com.tellerel.sdk2.base.KyzhSpDatas;

public class LogUtil {

    public static void e(String tag, String msg) {
        if (KyzhSpDatas.CANLOG) {
            Log.e(tag, msg);
        }
    }
}
