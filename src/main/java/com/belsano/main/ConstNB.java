/*
 * Holds the package-wide SDK configuration: host bases, relative API and statistics paths, retry
 * and delay limits, and HTTP settings. Path constants carry no host, so callers join them to a
 * base. NBAG, for example, builds policy links as API_HOST plus a policy path plus "?g=" and
 * GAME_ID. API_HOST, EVENT_HOST, GAME_ID, GAME_KEY and IS_DEBUG_MODEL are not final, so package
 * code can reassign them at runtime, and any later read sees the latest value.
 */
package com.belsano.main;

class ConstNB {
    /**
     * SDK版本号
     */
    protected static final String VERSION = "4.2.5.2";
    /**
     * 游戏ID
     */
    protected static String GAME_ID = "";
    /**
     * 游戏秘钥
     */
    protected static String GAME_KEY = "";
    /**
     * true-使用测试域名
     */
    protected static boolean IS_DEBUG_MODEL = false;

    /**********API host**********/
    protected static  String API_HOST = "https://sdk.example";// 接口地址
    /**
     * Base host kept apart from API_HOST; like API_HOST it is not final and can be replaced at
     * runtime.
     */
    protected static  String EVENT_HOST = "https://stat.example";// 统计地址
    /**
     * Relative path; NBAG turns it into API_HOST + this path + "?g=" + GAME_ID, so GAME_ID "12"
     * ends the link with "privacy-policy.html?g=12".
     */
    protected static final String PRIVACY_POLICY_URL = "/html/privacy-policy.html";// 隐私政策URL
    protected static final String REGISTER_POLICY_URL = "/html/register-policy.html";// 用户协议URL
    protected static final String WX_KF = "/kf/go?";// 微信客服URL
    /**********API URI**********/
    protected static final String API_SYS = "/platform/game/sys-param";// 系统参数
    protected static final String API_SYS_MSG_CHECK = "/redpoint/check";
    protected static final String API_SYS_MSG_ACK = "/redpoint/ack";
    protected static final String API_USER_LOGIN = "/user/login";// 登录
    protected static final String API_REAL_AUTH = "/user/real-auth";//防沉迷
    protected static final String API_PAY_ALIPAY_WEB = "/pf/alipay-new/";//支付宝支付H5
    protected static final String API_PAY_WEIXIN_ORDER = "/pf/weixin/order-info";//获取微信支付订单
    protected static final String API_PAY_ORDER = "/pay/order";// 创建订单(平台币支付)
    protected static final String API_GAME_CHECK = "/game/check";// 游戏数据检查
    protected static final String API_BIND_PHONE_CHECK = "/bonusmission/check";// 绑定手机检查
    protected static final String API_BIND_PHONE_GET_CODE = "/bonusmission/get-auth-code";// 绑定手机-获取验证码
    protected static final String API_BIND_PHONE_NO_VIEW = "/bonusmission/bind-mobile";// 绑定手机-无界面
    protected static final String API_BIND_PHONE_WEB = "/bonusmission/index";// 绑定手机-网页
    /**********BI API URI**********/
    protected static final String EVENT_DEVICE_START_URI = "/belsano/device-start";// 设备启动接口
    protected static final String EVENT_USER_LOGIN_URI = "/belsano/user-login";// 用户登录接口
    protected static final String EVENT_SERVER_ROLE_URI = "/belsano/server-role";// 角色上报接口
    protected static final String EVENT_USER_LOGOUT_URI = "/belsano/user-logout";// 用户下线上报
    protected static final String EVENT_GAME_ONLINE_URI = "/belsano/game-online";// 在线心跳上报
    protected static final String AD_IAA = "/belsano/iaa";// 信息流广告上报
    /**********other**********/
    protected static final int GAME_CHECK_MAX_FAILED_NUM = 3;// 游戏自检失败最大次数
    protected static final int GAME_ONLINE_DELAY = 2000;// Online 延时时长
    /**********HTTP**********/
    protected static final int HTTP_READ_TIMEOUT = 30 * 1000; // 读取超时
    /**
     * Milliseconds: 15 * 1000 = 15000, i.e. 15 seconds to connect.
     */
    protected static final int HTTP_CONNECT_TIMEOUT = 15 * 1000; // 连接超时
    protected static final int HTTP_THREAD_POOL_SIZE = 10; // HTTP缓冲池大小
    protected static final boolean HTTP_DEBUG = false;

}
