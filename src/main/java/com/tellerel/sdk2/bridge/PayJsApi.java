/*
 * Exposes native methods to pages in a DWebView under one JavaScript namespace: checks for
 * installed apps, device and user data, event reports, control of the hosting pay dialog, and file
 * downloads from the SDK backend. The page's argument is parsed with transJson, and UI requests go
 * to a PayDialogChangeCallback on the activity's UI thread. downloadFile streams the body on an IO
 * thread, reports status to a page handler named by the page, and passes the finished file to the
 * installer. Starting a new download, or calling detach, disposes the running one.
 */
package com.tellerel.sdk2.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellerel.sdk2.base.KyzhSpDatas;
import com.tellerel.sdk2.callback.PayDialogChangeCallback;
import com.tellerel.sdk2.http.NetCon;
import com.tellerel.sdk2.http.request.EventTrackRequest;
import com.tellerel.sdk2.init.KyzhLib;
import com.tellerel.sdk2.init.KyzhSdk;
import com.tellerel.sdk2.manager.JumperManager;
import com.tellerel.sdk2.utils.ConstantUtils;
import com.tellerel.sdk2.utils.JsRespondUtils;
import com.tellerel.sdk2.utils.walle.payload_reader.CommonUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import wendu.dsbridge.DWebView;

public class PayJsApi {
    private DWebView wv;
    private Activity activity;
    private static final String NAMESPACE = "wehayoo_sdk";

    private static final String TAG = "JsApi";
    private final Stack<Bundle> webViewStates = new Stack<>();
    private boolean isAttach;

    private PayDialogChangeCallback callback;

    /**
     * Private, so instances are created through addJavascriptObject.
     */
    private PayJsApi(DWebView wv, PayDialogChangeCallback callback, Activity activity) {
        this.wv = wv;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Any exception during registration is printed and swallowed, and the page is then left
     * without the bridge.
     */
    public static <T extends Activity> void addJavascriptObject(DWebView wv, PayDialogChangeCallback callback, T activity) {
        PayJsApi kyzhJsApi = new PayJsApi(wv, callback, activity);

        try {
            wv.addJavascriptObject(kyzhJsApi, NAMESPACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no activity is bound; otherwise asks CommonUtil whether the fixed package
     * is installed. The argument is only printed.
     */
    @JavascriptInterface
    public boolean isWeChatInstalled(Object arg) {
        System.out.println(arg);
        if (activity != null) {
            return CommonUtil.isApkInstalled(activity, "com.tencent.mm");
        }
        return false;
    }

    @JavascriptInterface
    public boolean isAliPayInstalled(Object arg) {
        System.out.println(arg);
        if (activity != null) {
            return CommonUtil.isApkInstalled(activity, "com.eg.android.AlipayGphone");
        }
        return false;
    }

    /**
     * Returns without effect when the argument is null or not a JSON object, or when callback or
     * activity is missing. A missing url key becomes an empty string.
     */
    @JavascriptInterface
    public void openWebView(Object arg) {
        JSONObject jsonObject = transJson(arg);
        if (jsonObject == null) {
            return;
        }
        if (callback == null || activity == null) {
            return;
        }
        String url = jsonObject.optString("url");
        // Bridge methods are called off the UI thread, so the callback is posted to the activity.
        activity.runOnUiThread(() -> callback.onOpenWebView(url));
    }

    @JavascriptInterface
    public void closeWebView(Object arg) {
        System.out.println(arg);
        if (callback == null || activity == null) {
            return;
        }
        activity.runOnUiThread(() -> callback.onCloseWebView());
    }

    @JavascriptInterface
    public void changeTitle(Object arg) {
        System.out.println(arg);
        if (callback == null) {
            return;
        }
        JSONObject jsonObject = transJson(arg);
        if (jsonObject == null) {
            return;
        }
        // optString yields an empty title when the key is absent.
        String title = jsonObject.optString("title");
        activity.runOnUiThread(() -> callback.onTitleChange(title));
    }

    /**
     * Missing textSize and textColor default to 0, and missing text or callback default to empty
     * strings. These are the same four values PayButtonInfo holds.
     */
    @JavascriptInterface
    public void changeRightButton(Object arg) {
        System.out.println(arg);
        if (callback == null) {
            return;
        }
        JSONObject jsonObject = transJson(arg);
        if (jsonObject == null) {
            return;
        }
        String text = jsonObject.optString("text");
        float textSize = (float) jsonObject.optDouble("textSize", 0);
        int textColor = jsonObject.optInt("textColor", 0);
        String callbackName = jsonObject.optString("callback");
        activity.runOnUiThread(() -> callback.onRightButtonChange(text, textSize, textColor, callbackName));
    }

    @JavascriptInterface
    public void paySuccess(Object arg) {
        System.out.println(arg);
        if (callback == null) {
            return;
        }
        final JSONObject jsonObject = transJson(arg);
        if (jsonObject == null) {
            return;
        }
        // Empty when orderId is absent.
        String orderId = jsonObject.optString("orderId");
        activity.runOnUiThread(() -> {
            callback.onPaySuccess(orderId);
        });
    }

    /**
     * 将json字符串转换为对象
     * @param arg 传入的json字符串，有可能为null
     * @return 返回JSONObject
     */
    public JSONObject transJson(Object arg) {
        if (arg == null) {
            return null;
        }
        // Stays null when the text is not a JSON object, for example "abc" or "[1]". Callers
        // therefore see null both for null input and for parse failures.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(arg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Registers this instance on the given view and makes it the target of later handler calls and
     * of detach.
     */
    public void attach(DWebView wv) {
        isAttach = true;
        wv.addJavascriptObject(this, NAMESPACE);
        this.wv = wv;
    }

    /**
     * Unregisters from the current view and cancels any running download, so that download stops
     * reporting to the page.
     */
    public void detach() {
        isAttach = false;
        this.wv.removeJavascriptObject(NAMESPACE);
        if (downloadFileDisposable != null) downloadFileDisposable.dispose();
    }

    @JavascriptInterface
    public Object getDevice(Object arg) {
        JSONObject jsonObject = new JSONObject();
        // getBytes uses the platform default charset, and NO_WRAP keeps the Base64 text on one
        // line.
        String xlDeviceInfo = Base64.encodeToString(JsRespondUtils.getDevices().toString().getBytes(), Base64.NO_WRAP);
        try {
            jsonObject.put("xl_device_info", xlDeviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Reads the login from KyzhSpDatas at call time, and nickname is always empty. Putting a null
     * value removes the key, so a null TOKEN leaves token out of the result.
     */
    @JavascriptInterface
    public JSONObject getUser(Object arg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nickname", "");
            jsonObject.put("id", KyzhSpDatas.UID);
            jsonObject.put("token", KyzhSpDatas.TOKEN);
            jsonObject.put("username", KyzhSpDatas.USERNAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void ensureAttach() {
    }

    /**
     * Returns 2 for any appType other than 1, including a null, malformed or missing argument
     * where appType stays -1. For 1, returns 1 if ConstantUtils.appPackageName is installed and 0
     * if not.
     */
    @JavascriptInterface
    public int isAppInstall(Object arg) {
        ensureAttach();
        int appType = -1;
        try {
            appType = transJson(arg).getInt("appType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appType != 1) {
            return 2;
        } else {
            return CommonUtil.isApkInstalled(KyzhSdk.Kyzhcontext, ConstantUtils.appPackageName) ? 1 : 0;
        }
    }

    @JavascriptInterface
    public void jumperToApp(Object arg) {
        final JSONObject jsonObject = transJson(arg);
        // jumperType defaults to 1, and the whole object is passed on to JumperManager.
        final int jumperType = jsonObject.optInt("jumperType", 1);
        JumperManager.getInstance().jumper(true, jumperType, jsonObject);
    }

    /**
     * Expects event_id and an ext object. Each ext value becomes a Number, Boolean, String, Map or
     * Object[] according to its JSON type, and JSON nulls match no branch and are dropped. For
     * example ext {"a":1,"b":"x","c":null} gives {a=1, b=x}. The event is sent with source h5, and
     * any error, such as missing ext, is printed and the report is lost.
     */
    @JavascriptInterface
    public void jsonReport(Object arg) {
        Gson gson = new Gson();
        try {
            JsonObject jsonObject = gson.fromJson(arg.toString(), JsonObject.class);
            String eventId = jsonObject.get("event_id").getAsString();
            JsonObject ext = jsonObject.getAsJsonObject("ext");
            Set<Map.Entry<String, JsonElement>> entries = ext.entrySet();
            Map<String, Object> params = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : entries) {
                if (entry.getValue().isJsonPrimitive()) {
                    if (entry.getValue().getAsJsonPrimitive().isNumber()) {
                        params.put(entry.getKey(), entry.getValue().getAsNumber());
                    } else if (entry.getValue().getAsJsonPrimitive().isBoolean()) {
                        params.put(entry.getKey(), entry.getValue().getAsBoolean());
                    } else {
                        params.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } else if (entry.getValue().isJsonObject()) {
                    // Gson's default Map conversion turns nested numbers into Double.
                    params.put(entry.getKey(), gson.fromJson(entry.getValue(), Map.class));
                } else if (entry.getValue().isJsonArray()) {
                    params.put(entry.getKey(), gson.fromJson(entry.getValue(), Object[].class));
                }
            }
            EventTrackRequest.dataReportEvent(eventId, "h5", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载文件，JS侧传入如下json字符串
     * {
     *     url: fileUrl,
     *     callback: callbackName
     * }
     * 下载状态通过名为callback的handler回传，数据格式如下
     * {
     *     status: number,
     *     progress: number
     * }
     * 其中status有四种情况
     * 0开始下载，1下载中，2下载完成，3下载失败。
     * progress的范围是0～1，在下载时不为空
     * @param arg 传入的json字符串
     */
    @JavascriptInterface
    public void downloadFile(Object arg) {
        ensureAttach();
        JSONObject jsonObject = transJson(arg);
        if (jsonObject == null) return;
        try {
            String url = jsonObject.getString("url");
            String callbackName = jsonObject.getString("callback");
            Log.d(TAG, "downloadFile: url:" + url);
            // 只下载安装SDK后台(BASEURL)上的文件，其他地址直接回传下载失败
            HttpUrl baseUrl = HttpUrl.get(KyzhSpDatas.BASEURL + "/");
            HttpUrl fileUrl = baseUrl.resolve(url);
            if (fileUrl == null || !fileUrl.resolve("/").equals(baseUrl.resolve("/"))) {
                wv.callHandler(callbackName, new Object[]{getDownloadStateJsonObj(3, null)});
                return;
            }
            // Only the latest download keeps reporting to the page.
            if (downloadFileDisposable != null) {
                downloadFileDisposable.dispose();
            }
            downloadFileDisposable = NetCon.HttpDownload()
                    .download(url)
                    .map(response -> {
                        // The body always goes to the same file in the cache directory, and any
                        // earlier copy is deleted first.
                        File file = KyzhLib.context.getCacheDir();
                        String filename = "download.apk";
                        Log.d(TAG, "downloadFile: fileName:" + filename);
                        file = new File(file, filename);
                        if (file.exists()) {
                            file.delete();
                        }
                        file.getParentFile().mkdirs();
                        // -1 when the server sends no length.
                        long total = response.contentLength();
                        InputStream in = response.byteStream();
                        OutputStream os = new FileOutputStream(file);
                        int len;
                        byte[] buf = new byte[1024];
                        int downloaded = 0;
                        double progress;
                        double lastProgress = 0d;
                        try {
                            wv.callHandler(callbackName, new Object[]{getDownloadStateJsonObj(0, 0d)});
                            while ((len = in.read(buf)) != -1) {
                                os.write(buf, 0, len);
                                downloaded += len;
                                // 长度未知(-1或0)时不报进度
                                progress = total > 0 ? new BigDecimal(downloaded).divide(new BigDecimal(total), 2, RoundingMode.HALF_UP).doubleValue() : 0d;
                                // 只在进度变化时通知
                                if (progress != lastProgress) {
                                    Log.d(TAG, "downloadFile: progress:" + progress);
                                    wv.callHandler(callbackName, new Object[]{getDownloadStateJsonObj(1, progress)});
                                    lastProgress = progress;
                                }
                            }
                            // Status 2 is sent with progress 1 when the stream ends, even when the
                            // length was unknown.
                            wv.callHandler(callbackName, new Object[]{getDownloadStateJsonObj(2,1d)});
                        } finally {
                            // Closing in finally releases the response and the file even when
                            // reading throws; the exception then reaches the error handler.
                            response.close();
                            in.close();
                            os.close();

                        }
                        return file;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(file -> {
                        Log.d(TAG, "downloadFile: download success:" + file);
                        CommonUtil.installApk(file);
                    }, throwable -> {
                        Log.d(TAG, "downloadFile: download error:" + throwable);
                        throwable.printStackTrace();
                        // Any failure in the chain, such as a network or write error, sends status
                        // 3 without progress.
                        wv.callHandler(callbackName, new Object[]{getDownloadStateJsonObj(3,null)});
                    });
        } catch (Exception e) {
            // Failures before subscribing, such as missing url or callback keys or a BASEURL that
            // cannot be parsed, are only printed, and the page gets no status.
            e.printStackTrace();
        }
    }

    private Disposable downloadFileDisposable;

    /**
     * Takes the text after filename= up to the end of the header, dropping surrounding quotes; for
     * example attachment; filename="a.apk" gives a.apk. Returns null when the header or a match is
     * missing.
     */
    private static String getFileNameFromResponse(Response<ResponseBody> response) {
        String contentDisposition = response.headers().get("Content-Disposition");
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            Pattern pattern = Pattern.compile("filename=\"?(.+?)\"?$");
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }
    /**
     * A null progress leaves the key out, because put with null removes it. A JSONException here
     * is rethrown unchecked.
     */
    private JSONObject getDownloadStateJsonObj(int state,Double progress){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status",state);
            jsonObject.put("progress",progress);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }
}
