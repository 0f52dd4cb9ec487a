/*
 * Sends one analytics event as a JSON POST to the backend's report path. The caller's event id,
 * source and extra map are merged with the app id, user id and three device ids. The request runs
 * in the background, and failures are only logged, never returned to the caller.
 */
package com.tellerel.sdk2.http.request;

import com.google.gson.Gson;
import com.tellerel.sdk2.base.KyzhSpDatas;
import com.tellerel.sdk2.utils.DevicesUtils;
import com.tellerel.sdk2.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 埋点上报
 */
public class EventTrackRequest {

    private static final String TAG = "EventTrackRequest";
    private static final String PATH = "/sdk/event/report";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by every report so its connection pool and dispatcher threads are
     * reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void dataReportEvent(String eventId, String from, Map<String, Object> params) {
        DevicesUtils devicesUtils = DevicesUtils.getInstance();
        Map<String, Object> body = new HashMap<>();
        body.put("event_id", eventId);
        body.put("from", from);
        // The caller's map is nested whole under ext rather than merged into the top level.
        body.put("ext", params);
        // These statics are read when the event is sent, so an event reported before they are set
        // carries whatever they hold at that moment.
        body.put("app_id", KyzhSpDatas.APP_ID);
        body.put("uid", KyzhSpDatas.UID);
        body.put("android_id", devicesUtils.getAndroidId());
        body.put("oaid", devicesUtils.getCacheOaid());
        body.put("device_id", devicesUtils.getCacheXlDeviceId());
        // The URL is the base URL plus PATH, so BASEURL is expected to have no trailing slash.
        Request request = new Request.Builder()
                .url(KyzhSpDatas.BASEURL + PATH)
                .post(RequestBody.create(JSON, new Gson().toJson(body)))
                .build();
        // enqueue runs the call on OkHttp's threads, so this method returns at once and no result
        // or retry reaches the caller.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "report " + eventId + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A reply that is not 2xx counts as a failure and is only logged.
                if (!response.isSuccessful()) {
                    LogUtil.e(TAG, "report " + eventId + " failed: " + response.code());
                }
                // Closing the response releases its connection back to the pool, and both the
                // success and error paths reach this line.
                response.close();
            }
        });
    }
}
