/*
 * Keeps three device identifiers: the Android ID, the OAID and a device id supplied by the caller.
 * Each is held in a memory field backed by SharedPreferences through SPUtils. Getters return the
 * memory value when it is non-empty, otherwise they reread the stored value, which is empty if
 * nothing was stored. Only setAndroidId, createOaid and setXlDeviceId write values, so those must
 * run before the getters return anything. The single instance reads KyzhSdk.Kyzhcontext when it is
 * created, so that context must be set before the first getInstance call.
 */
package com.tellerel.sdk2.utils;

import android.annotation.SuppressLint;
import android.provider.Settings;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.tellerel.sdk2.init.KyzhSdk;

/**
 * 设备号
 */
public class DevicesUtils {
    public final static String KEY_CACHE_ANDROID_ID = "key_cache_android_id";
    public final static String KEY_CACHE_OAID_ID = "key_cache_oaid_id";
    public final static String KEY_CACHE_DEVICE_ID = "key_cache_device_id";
    private String cacheAndroidId = "";
    private String cacheOaid = "";
    private String cacheXlDeviceId = "";
    private static DevicesUtils devicesUtils;

    private SPUtils spUtils = null;

    private String imei = "";


    private DevicesUtils() {
        spUtils = new SPUtils(KyzhSdk.Kyzhcontext);

    }


    /**
     * The instance is created lazily on the first call.
     */
    public static DevicesUtils getInstance() {
        if (devicesUtils == null) {
            synchronized (DevicesUtils.class) {
                if (devicesUtils == null) {
                    devicesUtils = new DevicesUtils();
                }
            }
        }
        return devicesUtils;
    }


    /**
     * 获取androidId
     */
    public String getAndroidId() {
        // While the value is empty, every call reads preferences again until a non-empty value has
        // been stored.
        if (!StringUtils.stringIsEmpty(cacheAndroidId)) {
            return cacheAndroidId;
        }
        cacheAndroidId = spUtils.getString(KEY_CACHE_ANDROID_ID, "");
        return cacheAndroidId;
    }


    public @SuppressLint("HardwareIds")
    void setAndroidId() {
        // A stored value wins. The system is queried only when nothing is stored, and the result
        // is stored even if it is empty.
        cacheAndroidId = spUtils.getString(KEY_CACHE_ANDROID_ID, "");
        if (StringUtils.stringIsEmpty(cacheAndroidId)) {
            cacheAndroidId = Settings.Secure.getString(KyzhSdk.Kyzhcontext.getContentResolver()
                    , Settings.Secure.ANDROID_ID);
            if (StringUtils.stringIsEmpty(cacheAndroidId)) {
                cacheAndroidId = DeviceIdentifier.getAndroidID(KyzhSdk.Kyzhcontext);
            }
            spUtils.putString(KEY_CACHE_ANDROID_ID, cacheAndroidId);
        }
    }

    public String getCacheOaid() {
        if (!StringUtils.stringIsEmpty(cacheOaid)) {
            return cacheOaid;
        }
        cacheOaid = spUtils.getString(KEY_CACHE_OAID_ID, "");
        return cacheOaid;
    }

    /**
     * OAID（补充设备ID）
     */
    public void createOaid() {
        // The lookup is asynchronous, so getCacheOaid may still return empty right after this
        // call. On devices without OAID support nothing is requested.
        if (DeviceID.supportedOAID(KyzhSdk.Kyzhcontext)) {
            DeviceID.getOAID(KyzhSdk.Kyzhcontext, new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    cacheOaid = oaid;
                    spUtils.putString(KEY_CACHE_OAID_ID, cacheOaid);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    // A failure is only logged, and the stored value is left unchanged.
                    LogUtil.e("获取oaid", "获取失败 = " + error.toString());
                }
            });
        }
    }

    /**
     * Writes both preferences and memory. An empty id makes getCacheXlDeviceId fall back to
     * reading preferences.
     */
    public void setXlDeviceId(String deviceId) {
        spUtils.putString(KEY_CACHE_DEVICE_ID, deviceId);
        cacheXlDeviceId = deviceId;
    }

    public String getCacheXlDeviceId() {
        if (!StringUtils.stringIsEmpty(cacheXlDeviceId)) {
            return cacheXlDeviceId;
        }
        cacheXlDeviceId = spUtils.getString(KEY_CACHE_DEVICE_ID, "");
        return cacheXlDeviceId;
    }


}
