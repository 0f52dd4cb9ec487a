/*
 * Process-wide SDK state kept in public static fields: login accounts and tokens, app and channel
 * identifiers, feature switches and service addresses. Other classes read and write these fields
 * directly, for example PayJsApi reads UID, TOKEN, USERNAME and BASEURL.
 */
package com.tellerel.sdk2.base;

public class KyzhSpDatas {

    // 静默登陆账号
    public static String GUEST_USERNAME;
    public static String GUEST_PASSWORD;
    public static boolean IDCARD_VERIFY = false;

    //改版后登陆过的账号
    public static String USERNAME = "";
    public static String PASSWORD = "";

    // 悬浮按钮是否自动显示
    public static boolean floatViewShow;
    //状态栏高度
    public static int STATUS_BAR;
    // 是否是首次打开app
    public static boolean HASAPPINIT = false;
    public static boolean showVerify = false;
    public static boolean showGuoji = false;

    public static String PACKGAE_NAME = "";
    //渠道包id
    public static String CHANNEL_ID;
    public static String AUTHOR = "";
    public static String NEWS_URL = "";
    public static boolean HASINIT = false;
    public static boolean CANLOG = true;


    public static String ANDROID_ID;

    public static String APP_ID;
    public static String VERSION = "V2.1.5";
    public static String UID = "";
    public static String TOKEN;
    public static boolean isKeepLogin;


    public static boolean QUICK_REG = true;

    public static String LOGIN_KEY;
    public static String PAY_PEY;
    public static String APP_UID = "";

    // 预登陆token
    public static String PRE_TOKEN = "";

    // 真实baseurl
    public static String BASEURL = "https://api.paysdk.example";

    public static String PAY_URL = "";
    /**
     * Computed once, when the class is initialized, from BASEURL's initial value, so later
     * assignments to BASEURL do not change it.
     */
    public static String PAY_TEST_URL = BASEURL + "/pay";

    /**
     * Starts at -1 until a value is assigned. Being volatile, a write from one thread is seen by
     * readers on other threads.
     */
    public static volatile int IS_FILTER_CALL = -1;
}
