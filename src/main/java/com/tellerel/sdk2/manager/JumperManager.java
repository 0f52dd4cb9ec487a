/*
 * Opens another app for the pay page. When asked to, it launches the installed companion app, and
 * otherwise it sends a view intent for a URL. The single instance is created on first use.
 */
package com.tellerel.sdk2.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tellerel.sdk2.init.KyzhLib;
import com.tellerel.sdk2.utils.ConstantUtils;

import org.json.JSONObject;

/**
 * H5页面跳转到其他App
 */
public class JumperManager {

    private static JumperManager instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized JumperManager getInstance() {
        if (instance == null) {
            instance = new JumperManager();
        }
        return instance;
    }

    /**
     * jumperType为1时打开已安装的配套App，否则（或未安装时）用浏览器打开url
     */
    public void jumper(boolean newTask, int jumperType, JSONObject data) {
        // Reads the context set by KyzhLib.init, so this needs init to have run.
        Context context = KyzhLib.context;
        Intent intent = null;
        if (jumperType == 1) {
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity, which sends the code on to the URL branch.
            intent = context.getPackageManager().getLaunchIntentForPackage(ConstantUtils.appPackageName);
        }
        if (intent == null) {
            // This branch is reached for every jumperType other than 1, and for type 1 when no
            // launch intent was found.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
        }
        // FLAG_ACTIVITY_NEW_TASK starts the target in a task of its own.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
