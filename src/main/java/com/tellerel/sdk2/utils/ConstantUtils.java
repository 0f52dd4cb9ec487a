/*
 * Holds the companion app's package name, used to launch that app.
 */
package com.tellerel.sdk2.utils;

public class ConstantUtils {

    /**
     * 配套App的包名
     */
    public static String appPackageName = "com.tellerel.companion";
}
