/*
 * Holds mutable package-level SDK settings: feature switches, third-party identifiers, device
 * identifiers, and a few fixed paths and timings. Most fields are non-final statics with
 * empty-string or fixed defaults. Any package code can overwrite them, and all readers in the
 * process share that single copy.
 */
package com.belsano.main;

/**********SDK Config**********/
class ConstSDK {
    protected static boolean IS_OPEN_LOG = false;// 日志
    protected static String APP_ID = "";// 头条APPID
    protected static String UA ="";// 头条UA
    protected static String KS_ID = "";//快手ID
    protected static String KS_APP_NAME =""; //快手APP名称
    protected static String APP_ID_OL = "";// 一键登录ID
    protected static String CLIENT_TOKEN = "";// 一键登录token
    protected static boolean IS_OPEN_WX_KF = false;// 是否开启微信客服
    protected static boolean IS_OPEN_POP = false;// 开启悬浮按钮
    protected static String UDID = ""; // 头条UDID
    /**
     * Only the values 0 and 1 have a stated meaning; the default 0 selects the test amount.
     */
    protected static int PAY_REAL_AMOUNT = 0;// 0-测试金额 1-实际金额
    /**
     * Has no initializer, so it starts at the int default of 0 until code in the package assigns
     * it.
     */
    protected static int TEST_AMOUNT_CP;// 设置测试金额

    /**
     * Relative path with no host; it must be joined to a base before use.
     */
    protected static final String CHECK_PHONE_URL = "/one-login/check"; //本机号码验证
    /**
     * Being final and false, this choice is fixed at compile time and cannot be switched at
     * runtime.
     */
    protected static final boolean EXIT_GAME = false; //true-系统退出 false-自定义退出
    protected static String IMEI_1 ="";
    protected static String IMEI_2 ="";
    protected static String MAC_ID ="";
    protected static String ANDROID_ID = "";
    protected static String UUID = "";
    protected static String MEID = ""; //MEID
    /**
     * These three switches default to true, unlike the other flags here, which default to false.
     */
    protected static boolean IS_OPEN_PERMISSION = true;// 权限开关
    protected static boolean IS_OPEN_USER_AGREEMENT = true; //是否开启每次进入游戏显示用户协议
    protected static boolean IS_SAVE_ACCOUNT_IMAGE = true;//充值后是否保存截图到本地
    protected static String KEFU_QQ = "100000000";  //客服QQ
    protected static String SERVER_API = "";
    //聚合平台登录
    protected static  String CLIENT_ID = "";
    //聚合平台登录ID
    protected static String PF_KEY_TO_BELSANO ="taptap" ;
    /**********优化-开屏广告**********/
    protected static boolean IS_SPLASH_SCREEN = false;// 是否使用开屏广告 true-使用开屏广告 false-不使用开屏广告
    /**
     * Final, so unlike the other splash setting it cannot be changed at runtime.
     */
    protected static final int SPLASH_DELAY_TIME = 2000;// Splash启动间隔
    /**********优化-广点通**********/
    protected static String GDT_ID = "";// 广点通ID
    protected static String GDT_KEY = "";// 广点通转化API
    /**********优化-OG**********/
    protected static String TOUTIAO_APP_ID = "";// 头条AppID

}
