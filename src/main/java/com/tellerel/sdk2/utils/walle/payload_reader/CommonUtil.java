/*
 * Tells whether a package is installed, and hands a downloaded APK file to the system installer
 * through a content URI.
 */
package com.tellerel.sdk2.utils.walle.payload_reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.tellerel.sdk2.init.KyzhLib;

import java.io.File;

public class CommonUtil {

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra details, so the only signal that matters is whether the
            // lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 通过FileProvider把apk交给系统安装器
     */
    public static void installApk(File file) {
        Context context = KyzhLib.context;
        // The authority must match a FileProvider declared in the host manifest as the package
        // name plus .fileprovider, and the file must lie under one of its paths, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is set because the context is the application one, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
