/*
 * Calls the pay page's bridge methods the way a page script would. It covers installed-app
 * queries, session and device data, launching other apps, event reports, the APK download flow and
 * removing the namespace. A MockWebServer acts as the backend for the network cases, and results
 * are read back from bridge return strings, started intents and scripts sent to the page.
 */
package com.tellerel.sdk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.tellerel.sdk2.base.KyzhSpDatas;
import com.tellerel.sdk2.bridge.PayJsApi;
import com.tellerel.sdk2.callback.PayDialogChangeCallback;
import com.tellerel.sdk2.utils.ConstantUtils;
import com.tellerel.sdk2.utils.DevicesUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import wendu.dsbridge.DWebView;

public class PayJsApiTest extends SdkTestBase {
    private final MockWebServer server = new MockWebServer();
    /** The scripts the page has been sent, in order. */
    private final List<String> scripts = new ArrayList<>();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void pointBackendAtServer() {
        String url = server.url("/").toString();
        KyzhSpDatas.BASEURL = url.substring(0, url.length() - 1);
    }

    /** Runs main-thread work, recording the page's scripts, until done or 5 s pass. */
    private void runMainUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        DWebView page = page();
        // done is checked before each task, so the loop stops as soon as the condition holds or 5
        // seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Network work posts back to the main looper from other threads, so when nothing is
            // queued the loop sleeps briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            // Only the last evaluated script can be seen, so it is sampled after every task.
            String js = shadowOf(page).getLastEvaluatedJavascript();
            // A script equal to the previous one is skipped, so two identical messages in a row
            // are recorded once.
            if (js != null && (scripts.isEmpty() || !js.equals(scripts.get(scripts.size() - 1)))) {
                scripts.add(js);
            }
        }
    }

    /**
     * Before any install, the queries answer false and 0. After the three packages are installed,
     * appType 1 answers 1 and appType 3 answers 2.
     */
    @Test
    public void installedAppQueries() {
        open(true);
        // Bridge results are the toString of the return value, hence the text forms.
        assertEquals("false", call("isWeChatInstalled", null));
        assertEquals("0", call("isAppInstall", "{\"appType\":1}"));
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        for (String name : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone", ConstantUtils.appPackageName}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            packages.installPackage(info);
        }
        assertEquals("true", call("isWeChatInstalled", null));
        assertEquals("true", call("isAliPayInstalled", null));
        assertEquals("1", call("isAppInstall", "{\"appType\":1}"));
        assertEquals("2", call("isAppInstall", "{\"appType\":3}"));
    }

    /**
     * Checks that getUser answers with the session statics set before open, under id, token and
     * username.
     */
    @Test
    public void getUserAnswersSessionValues() throws Exception {
        KyzhSpDatas.UID = "42";
        KyzhSpDatas.TOKEN = "tk-1";
        KyzhSpDatas.USERNAME = "player";
        open(true);
        JSONObject user = new JSONObject(call("getUser", null));
        assertEquals("42", user.getString("id"));
        assertEquals("tk-1", user.getString("token"));
        assertEquals("player", user.getString("username"));
    }

    /**
     * The Android id is set before open so that init stores it and an OAID can be derived from it.
     */
    @Test
    public void getDeviceCarriesTheIdsDevicesUtilsHolds() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        open(true);
        DevicesUtils.getInstance().setXlDeviceId("xl-7");
        // xl_device_info is Base64 of a JSON object, which must carry the same Android id, OAID
        // and device id that DevicesUtils holds.
        String info = new JSONObject(call("getDevice", null)).getString("xl_device_info");
        JSONObject device = new JSONObject(new String(Base64.decode(info, Base64.DEFAULT)));
        assertEquals("a1b2c3", device.getString("android_id"));
        assertEquals(DevicesUtils.getInstance().getCacheOaid(), device.getString("oaid"));
        assertTrue(device.getString("oaid").length() > 0);
        assertEquals("xl-7", device.getString("device_id"));
    }

    /**
     * Checks that jumperType 1 falls back to the URL until the companion app has a launcher
     * activity, and that jumperType 2 always uses the URL.
     */
    @Test
    public void jumperToAppOpensCompanionWhenInstalledElseUrl() {
        open(true);
        call("jumperToApp", "{\"jumperType\":1,\"url\":\"https://app.example/get\"}");
        // The intent is started from the application context KyzhLib keeps, so it is read from the
        // application's shadow.
        assertEquals("https://app.example/get", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // An activity with a MAIN and LAUNCHER filter is what lets getLaunchIntentForPackage
        // return an intent.
        ComponentName main = new ComponentName(ConstantUtils.appPackageName, ConstantUtils.appPackageName + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        call("jumperToApp", "{\"jumperType\":1,\"url\":\"https://app.example/get\"}");
        assertEquals(ConstantUtils.appPackageName, shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());

        call("jumperToApp", "{\"jumperType\":2,\"url\":\"https://app.example/news\"}");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.example/news", intent.getDataString());
    }

    /**
     * Checks that jsonReport POSTs the event with from set to h5 and keeps the JSON type of each
     * ext value, and that a call without ext sends nothing.
     */
    @Test
    public void jsonReportPostsEventWithTypedExt() throws Exception {
        pointBackendAtServer();
        // One queued response answers the single POST.
        server.enqueue(new MockResponse());
        open(true);
        // ext holds a number, a boolean, a string, an object and an array, and each must arrive
        // with the same type.
        call("jsonReport", "{\"event_id\":\"pay_click\",\"ext\":{\"n\":3,\"b\":true,\"s\":\"x\",\"o\":{\"k\":1},\"a\":[1,2]}}");
        JSONObject body = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("pay_click", body.getString("event_id"));
        assertEquals("h5", body.getString("from"));
        JSONObject ext = body.getJSONObject("ext");
        assertEquals(3, ext.get("n"));
        assertEquals(true, ext.get("b"));
        assertEquals("x", ext.get("s"));
        assertEquals(1, ext.getJSONObject("o").getInt("k"));
        assertEquals(2, ext.getJSONArray("a").getInt(1));

        // No request arriving within 300 ms shows that nothing was sent.
        call("jsonReport", "{\"event_id\":\"no_ext\"}");
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Checks the download flow: progress scripts, the saved file, the installer intent, a 404
     * failure, and a refusal for a host other than the backend.
     */
    @Test
    public void downloadFileReportsProgressThenInstallsOrFails() throws Exception {
        pointBackendAtServer();
        // A seeded Random gives the same 3000 bytes on every run, to compare with the saved file.
        byte[] apk = new byte[3000];
        new Random(7).nextBytes(apk);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // The second queued response serves the failure case.
        server.enqueue(new MockResponse().setResponseCode(404));
        open(true);
        Intent[] installer = new Intent[1];

        // Each progress script carries the callback name. Status 0 comes first, 1 follows during
        // the transfer, and 2 comes last, after which the installer is started.
        call("downloadFile", "{\"url\":\"" + server.url("/game.apk") + "\",\"callback\":\"onDownload\"}");
        runMainUntil(() -> (installer[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        // The file is saved as download.apk in the cache directory.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "download.apk").toPath()));
        assertTrue(scripts.get(0).contains("\"onDownload\"") && scripts.get(0).contains("\"status\":0"));
        assertTrue(scripts.get(1).contains("\"status\":1"));
        assertTrue(scripts.get(scripts.size() - 1).contains("\"status\":2"));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        // The content scheme shows the file was handed over through a FileProvider URI.
        assertEquals("content", installer[0].getData().getScheme());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());

        scripts.clear();
        // A 404 must end on status 3 and start no installer.
        call("downloadFile", "{\"url\":\"" + server.url("/missing.apk") + "\",\"callback\":\"onDownload\"}");
        runMainUntil(() -> !scripts.isEmpty() && scripts.get(scripts.size() - 1).contains("\"status\":3"));
        assertTrue(scripts.get(scripts.size() - 1).contains("\"status\":3"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // A file on any other server is neither fetched nor installed.
        MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // The refusal arrives before call returns, and the other server sees no request at all.
        call("downloadFile", "{\"url\":\"" + other.url("/other.apk") + "\",\"callback\":\"onOther\"}");
        String refused = shadowOf(page()).getLastEvaluatedJavascript();
        assertTrue(refused.contains("\"onOther\"") && refused.contains("\"status\":3"));
        assertEquals(0, other.getRequestCount());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        other.shutdown();
    }

    /**
     * Checks that detach removes the namespace, after which the bridge finds no object and returns
     * null.
     */
    @Test
    public void detachRemovesTheNamespace() throws Exception {
        open(true);
        // The constructor is not public, so it is reached by reflection.
        Constructor<PayJsApi> constructor = PayJsApi.class.getDeclaredConstructor(
                DWebView.class, PayDialogChangeCallback.class, Activity.class);
        constructor.setAccessible(true);
        PayJsApi api = constructor.newInstance(page(), payDialog, activity);
        // Registering under wehayoo_sdk replaces the dialog's own object, so detach on this
        // instance removes the namespace the page calls.
        page().addJavascriptObject(api, "wehayoo_sdk");
        assertEquals("false", call("isWeChatInstalled", null));
        api.detach();
        assertNull(call("getUser", null));
    }
}
