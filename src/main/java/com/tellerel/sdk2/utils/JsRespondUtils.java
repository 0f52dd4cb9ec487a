/*
 * Collects the device ids, the device model and OS release, and the app, channel and SDK version
 * values into one JSON object for the pay page.
 */
package com.tellerel.sdk2.utils;

import android.os.Build;

import com.tellerel.sdk2.base.KyzhSpDatas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回传给H5页面的数据
 */
public class JsRespondUtils {

    public static JSONObject getDevices() {
        // The ids come from the DevicesUtils singleton's cached values, so they reflect whatever
        // init and later calls stored there.
        DevicesUtils devicesUtils = DevicesUtils.getInstance();
        JSONObject jsonObject = new JSONObject();
        // If a put throws, the exception is printed and the object is still returned, holding only
        // the fields added before the failure.
        try {
            jsonObject.put("android_id", devicesUtils.getAndroidId());
            jsonObject.put("oaid", devicesUtils.getCacheOaid());
            jsonObject.put("device_id", devicesUtils.getCacheXlDeviceId());
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("app_id", KyzhSpDatas.APP_ID);
            jsonObject.put("channel_id", KyzhSpDatas.CHANNEL_ID);
            jsonObject.put("sdk_version", KyzhSpDatas.VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
