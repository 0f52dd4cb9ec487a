/*
 * Keeps the SDK-wide application context and the game's pay listener in statics. init must run
 * before other SDK code, because it fills the context that other classes read and prepares the
 * Android id and OAID.
 */
package com.tellerel.sdk2.init;

import android.content.Context;

import com.tellerel.sdk2.callback.PayListener;
import com.tellerel.sdk2.utils.DevicesUtils;

/**
 * SDK入口：游戏先调用init，再设置支付回调
 */
public class KyzhLib {

    public static Context context;

    private static PayListener payListener;

    public static void init(Context context) {
        // The application context is kept instead of the passed one, so no activity is held after
        // it is destroyed.
        KyzhLib.context = context.getApplicationContext();
        // The same context is mirrored into KyzhSdk's static field.
        KyzhSdk.Kyzhcontext = KyzhLib.context;
        DevicesUtils.getInstance().setAndroidId();
        DevicesUtils.getInstance().createOaid();
    }

    public static void setPayListener(PayListener payListener) {
        KyzhLib.payListener = payListener;
    }

    public static PayListener getPayListener() {
        return payListener;
    }
}
