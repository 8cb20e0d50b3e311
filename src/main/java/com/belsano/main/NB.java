/*
 * Runs a game client's session against a remote platform: start-up checks, login confirmation,
 * server and role reporting, order creation, real-name checks, update and notice prompts, and a
 * sidebar with a floating button. Start-up has two steps. initBefore handles the agreement, then
 * gameCheck with retries, and answers 102. initAfter closes the splash, starts the online timer,
 * runs the version check and then the notice check, and answers 100 through initSuccess.
 * loginBefore refuses until start-up has ended; submitServerAndRole and pay refuse without a
 * logged-in uid, and pay also needs server and role ids. Each post goes through the shared NBHTTP
 * singleton with common parameters added, state lives in one lazily created instance plus a static
 * Activity, and results reach the game as integer codes through NBResult callbacks.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBWindowResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportLeftPopItemData;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.progress.kaopiz.kprogresshud.KProgressHUD;
import com.belsano.ui.toast.ToastUtil;
import com.nbyanzhenjie.nohttp.Headers;
import com.nbyanzhenjie.nohttp.download.DownloadListener;
import com.nbyanzhenjie.nohttp.error.NetworkError;
import com.nbyanzhenjie.nohttp.error.ServerError;
import com.nbyanzhenjie.nohttp.error.StorageReadWriteError;
import com.nbyanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.nbyanzhenjie.nohttp.error.TimeoutError;
import com.nbyanzhenjie.nohttp.error.URLError;
import com.nbyanzhenjie.nohttp.error.UnKnownHostError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NB {
    private static final String TAG = "NB";
    /**
     * Replaced by a fresh instance in clearSelfData(true), so references taken before onDestroy or
     * finish keep the old object and its state.
     */
    private static NB sInstance;
    /**
     * Static, so it survives that replacement; set in initBefore from the game's Context, which
     * must be an Activity or the cast there throws.
     */
    private static Activity sContext;
    /**
     * Set only by initSuccess once the version and notice prompts are done; it guards initBefore
     * against running twice and loginBefore against an early login.
     */
    private boolean isInitEnd = false;
    /**
     * True from order submission until a failed order, a pay-free order in payInterception, or
     * setPaying clears it; while true, pay returns without any callback.
     */
    private boolean isPaying = false;
    /**
     * Counts consecutive gameCheck failures; it is reset only when the user taps retry in the
     * final failure dialog.
     */
    private int mGameCheckFailedCount = 0;
    /* 玩家授权协议相关 */
    private boolean isShowAgreement = false;
    /**
     * Agreement version from the last gameCheck, compared with the value kept in shared
     * preferences, which defaults to 1.
     */
    private int protocolVersion = 1;
    // 是否开启一登
    private boolean isOpenOneLogin = false;

    private String mPFid = "";
    private String mPFUid = "";
    /**
     * Protected, unlike its neighbours; set from the login reply and sent as token in the sys,
     * red-point, sidebar and support-page requests.
     */
    protected String mNBToken = "";
    private String mParentUrl = "";
    /**
     * Opaque string from the login reply, handed back unchanged under extra in the 200 login
     * result.
     */
    private String mNBExtra = "";
    /**
     * This field and the server and role fields below start empty, are filled by
     * submitServerAndRole and are blanked again by logout.
     */
    private String mCPUid = "";
    private String mServerId = "";
    private String mServerName = "";
    private String mRoleId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";
    private String mRoleCreateTime = "";
    /* SDK内订单相关 */
    private String sdkOrderId = "";
    /**
     * The data object of the last order reply; payInterception reads its pay array and its amount
     * and goods fields, so pay must have set it first.
     */
    private JSONObject sdkPayInfo = null;
    /* 客服相关 */
    private String kfAppKey = "";
    private String kfUrl = "";
    private String kfRobotId = "";
    private String kfRobotTid = "";
    private String kfSessionOpt = "";
    private String kfSessionId = "";
    /* 侧边栏 */
    private String popImageUrl;
    private String popImageTranslucentUrl;
    private String popGifImageUrl;
    /**
     * Sidebar entries rebuilt from each fresh login's sys reply, with a trailing hidden_button
     * entry; cleared on logout and exit when the pop feature is on.
     */
    private List<PassportLeftPopItemData> popListData = new ArrayList<>();
    /* 进入游戏后在线时长通知服务端间隔时间 */
    private long onlineInterval = 120 * 1000;
    /* 闪屏 */
    private Dialog mSplashDialog;
    /* 页面主机 */
    private String pageHost;
    /* 红点消息主机 */
    private String rpHost;
    /* 埋点主机 */
    private String eventHost;
    /* 红点通知轮询时间戳 */
    private long redPointCheckTime = 0;
    /* 实名认证参数 */
    private int mLoginCertification = 0;
    /**
     * Same scale as the login value above: 1 shows the real-name dialog with skipping allowed, 2
     * forces it, and any other value skips the dialog.
     */
    private int mPayCertification = 0;
    /**
     * Text shown in the real-name dialog; each login reply and each order reply overwrites it, so
     * the latest reply wins.
     */
    private String mRealAuthTips = "";
    /* 服务端返回的GameCheck对象 */
    private JSONObject mGameCheckData;
    /* 服务端返回的sys对象 */
    private JSONObject mGameSysData;
    /* 静态页面运营后台客服地址 */
    private String sysKfUrl;
    /* 静态页面运营后台客服位置 */
    private int sysKfPosition;
    /* 游戏在线时长定时任务类 */
    private Timer mGameOnlineTimer = null;
    /**
     * Owned together with the timer above; stopGameOnlineTimer cancels and nulls both, because a
     * cancelled TimerTask cannot be scheduled again.
     */
    private TimerTask mGameOnlineTimerTask = null;
    /**
     * Callback from the latest loginAfter or pay call; authenticationPay passes it to
     * payInterception when no real-name step is needed.
     */
    private NBResult belsanoResult = null;

    /**
     * Private, so instances come only from getInstance and from clearSelfData.
     */
    private NB() {

    }

    /**
     * Double-checked lazy creation under the class lock; the outer check skips locking once the
     * instance exists.
     */
    protected static NB getInstance() {
        if (sInstance == null) {
            synchronized (NB.class) {
                if (sInstance == null) {
                    sInstance = new NB();
                }
            }
        }
        return sInstance;
    }

    /**
     * Validates configuration, shows the splash, sets up the loading and HTTP helpers, then starts
     * gameCheck once the user has agreed. Answers 101 when GAME_ID or GAME_KEY is empty and 102 on
     * a call made after start-up finished; on a first run the success answer comes later from
     * gameCheck.
     */
    protected void initBefore(Context context, NBResult belsanoResult) {
        if (isInitEnd) {
            NBUtils.log(TAG, "!!!重复初始化，什么也不做，直接返回!!!");
            // Reports 102, the same code gameCheck sends on success, so a repeated call looks to
            // the game like a passed check.
            belsanoResult.onResult(102, NBResult.DEFAULT_RESULT);
            return;
        }

        // Must come before any resource lookup below, because every string is read through
        // sContext.
        sContext = (Activity) context;

        // Either identifier being empty stops start-up before the splash, with a localized message
        // under the key reason.
        if (ConstNB.GAME_ID.equals("") || ConstNB.GAME_KEY.equals("")) {
            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("reason", sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_android_manifest_failed")));
            belsanoResult.onResult(101, resultMap);
            return;
        }

        // Any id other than empty or 0 switches the platform key that other classes read from
        // ConstSDK.
        if (!ConstSDK.TOUTIAO_APP_ID.equals("") && !ConstSDK.TOUTIAO_APP_ID.equals("0")) {
            ConstSDK.PF_KEY_TO_BELSANO = "toutiao";
        }

        // The splash appears before the agreement dialog and stays until initAfter, the gameCheck
        // delay timer or the final gameCheck failure dismisses it.
        showSplashScreen();

        // The loading indicator is bound to this activity; loginAfter and pay hide it in their
        // reply callbacks.
        NBLoading.getInstance().init(sContext, "Loading...");

        NBHTTP.getInstance().init(sContext);

        // A stored agreement skips the dialog; on both paths, device identifiers are read only
        // after agreement.
        if (NBAG.getInstance().isAgreeAgreement(sContext)) {
            initParams();
            gameCheck(belsanoResult);
        } else {
            NBAG.getInstance().showAgreement(sContext, new NBAG.onLister() {
                @Override
                public void refuseCallback() {
                    // Refusal only stores the flag; no NBResult callback fires, so start-up stays
                    // pending.
                    NBAG.getInstance().setAgreeAgreement(sContext, false);
                }

                @Override
                public void agreeCallback() {
                    initParams();
                    gameCheck(belsanoResult);
                }
            });
        }
    }

    /**
     * Copies device identifiers into ConstSDK statics for later requests; it is called only after
     * the agreement is accepted.
     */
    private void initParams() {
        ConstSDK.IMEI_1 = NBUtils.getImei1(sContext);
        ConstSDK.IMEI_2 = NBUtils.getImei2(sContext);
        ConstSDK.MEID = NBUtils.getMeid(sContext);
        ConstSDK.MAC_ID = NBUtils.getMAC(sContext);
        ConstSDK.ANDROID_ID = NBUtils.getAndroidId(sContext);
        ConstSDK.UUID = NBUtils.getUUID();
        ConstSDK.UDID = NBUtils.getSPUuid(sContext);
        ConstSDK.UA = NBUtils.getUa(sContext);
    }

    /**
     * Must follow a successful gameCheck, because versionCheck and noticeCheck read mGameCheckData
     * directly.
     */
    protected void initAfter(NBResult belsanoResult) {
        NBUtils.log(TAG, "initAfter开始");

        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            NBUtils.log(TAG, "闪屏关闭");
            mSplashDialog.dismiss();
        }

        // Restarts the online reporting timer, so calling initAfter again replaces the running
        // timer instead of adding another.
        startGameOnlineTimer();

        versionCheck(belsanoResult);
    }

    /**
     * Answers 201 with a toast until start-up has reached initSuccess; otherwise answers 202 so
     * the game can show its login.
     */
    protected void loginBefore(NBResult belsanoResult) {
        NBUtils.log(TAG, "loginBefore开始");

        if (!isInitEnd) {
            ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_init_err")));
            belsanoResult.onResult(201, NBResult.DEFAULT_RESULT);
            return;
        }

        belsanoResult.onResult(202, NBResult.DEFAULT_RESULT);
    }

    /**
     * Confirms the game's login with the server. On success it stores uid, token and extra, fires
     * the login event, loads sys data, then runs the real-name step before answering 200. A
     * missing data object, uid or token answers 201; a non-zero server flag shows a prompt and
     * answers nothing.
     */
    protected void loginAfter(Map<String, String> loginParams, NBResult belsanoResult) {
        NBUtils.log(TAG, "loginAfter开始:" + loginParams.toString());

        // Stored so that later flows such as authenticationPay can reach the same callback.
        this.belsanoResult = belsanoResult;


        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_USER_LOGIN, NBHTTP.getCommonReqParams(loginParams), new NBHTTPResult() {

            @Override
            public void onSuccess(JSONObject data) {
                NBLoading.getInstance().hide();

                NBUtils.log(TAG, "登录确认:Success:" + data.toString());

                // The reply wraps its payload in data; without it the request is treated as failed
                // and the game gets 201.
                JSONObject dataObject = data.optJSONObject("data");

                if (dataObject == null) {
                    onFailed(data);
                    return;
                }

                String serverMsg = dataObject.optString("msg");

                // A non-zero server flag means the login was refused: the dialog shows msg, or a
                // default text when msg is empty, and the method returns without calling
                // belsanoResult.
                if (dataObject.optInt("server") != 0) {
                    if (serverMsg.equals("")) {
                        serverMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_msg_server_err"));
                    }
                    new PromptDialog(sContext).setPromptText(serverMsg).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_ok"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void leftBtnCallback() {

                        }

                        @Override
                        public void rightBtnCallback() {

                        }
                    }).show();
                    return;
                }

                // On a normal login, a non-empty msg is shown as a toast and login carries on.
                if (serverMsg.length() > 0) {
                    ToastUtil.showShortToastCenter(serverMsg);
                }

                mPFUid = dataObject.optString("uid");
                mNBToken = dataObject.optString("token");
                mNBExtra = dataObject.optString("extra");

                // Both uid and token are required; if either is empty the game gets 201.
                if (mPFUid == null || mPFUid.equals("") || mNBToken == null || mNBToken.equals("")) {
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_login_failed")));
                    NBUtils.log(TAG, "登录确认:Failed:" + data.toString());
                    belsanoResult.onResult(201, NBResult.DEFAULT_RESULT);
                    return;
                }

                // Order matters: the login event and the sys request use the uid just stored, and
                // the real-name fields must be set before authenticationLogin reads them.
                loginFinish();
                requestGameSysData(true);

                setRealAuthTips(dataObject.optString("ra_tips"));
                setLoginCertification(dataObject.optInt("real_auth"));

                // The 200 result is sent only from onDismiss, so when a real-name dialog appears
                // the game waits until it closes; without a dialog, onDismiss runs at once.
                authenticationLogin(new NBWindowResult() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onDismiss() {

                        loginInterception(belsanoResult);
                    }
                });
            }

            @Override
            public void onFailed(JSONObject data) {
                NBLoading.getInstance().hide();

                NBUtils.log(TAG, "登录确认:Failed:" + data.toString());

                belsanoResult.onResult(201, NBResult.DEFAULT_RESULT);
            }
        });
    }

    /**
     * Packs the stored login values under the keys uid, token and extra.
     */
    private void loginInterception(NBResult belsanoResult) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("uid", mPFUid);
        resultMap.put("token", mNBToken);
        resultMap.put("extra", mNBExtra);

        belsanoResult.onResult(200, resultMap);
    }

    /**
     * Loads sys settings for the sidebar. With isJustLogin true it rebuilds the sidebar and float
     * view; with false it only refreshes red dots.
     */
    private void requestGameSysData(boolean isJustLogin) {
        if (!isLogined()) {
            NBUtils.log(TAG, "!!!Sys:未正确执行login事件!!!");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);
        params.put("game_id", ConstNB.GAME_ID);

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_SYS, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                mGameSysData = data.optJSONObject("data");

                if (mGameSysData == null) {
                    onFailed(data);
                    return;
                }

                try {
                    popImageUrl = mGameSysData.optString("pop_tl_nomal");
                    popImageTranslucentUrl = mGameSysData.optString("pop_tl");
                    popGifImageUrl = mGameSysData.optString("pop_blink");

                    // getJSONArray throws when sidebar is absent; the catch keeps the three image
                    // URLs set above and skips sidebar parsing.
                    sidebarDataParsing(isJustLogin, mGameSysData.getJSONArray("sidebar"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                NBUtils.log(TAG, "Sys:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "Sys:Failed:" + data.toString());
            }
        });
    }

    /**
     * Merges the game's server and role values into the stored ones and sends an event tagged with
     * the submit type; without a logged-in uid nothing is stored or sent.
     */
    protected void submitServerAndRole(NBServerRoleSubmitTypes belsanoServerRoleSubmitTypes, Map<String, String> serverAndRoleParams) {
        if (!isLogined()) {
            NBUtils.log(TAG, "!!!server:未正确执行login事件!!!");
            return;
        }

        // Each key overwrites its field only when non-empty, so a later call carrying just
        // roleLevel 12 changes the level and resends every other stored value unchanged.
        String tempStr = "";

        tempStr = serverAndRoleParams.get("cpUid");
        if (tempStr != null && !tempStr.equals("")) {
            mCPUid = tempStr;
        }
        tempStr = serverAndRoleParams.get("serverId");
        if (tempStr != null && !tempStr.equals("")) {
            mServerId = tempStr;
        }
        tempStr = serverAndRoleParams.get("serverName");
        if (tempStr != null && !tempStr.equals("")) {
            mServerName = tempStr;
        }
        tempStr = serverAndRoleParams.get("roleId");
        if (tempStr != null && !tempStr.equals("")) {
            mRoleId = tempStr;
        }
        tempStr = serverAndRoleParams.get("roleName");
        if (tempStr != null && !tempStr.equals("")) {
            mRoleName = tempStr;
        }
        tempStr = serverAndRoleParams.get("roleLevel");
        if (tempStr != null && !tempStr.equals("")) {
            mRoleLevel = tempStr;
        }
        tempStr = serverAndRoleParams.get("roleCreateTime");
        if (tempStr != null && !tempStr.equals("")) {
            mRoleCreateTime = tempStr;
        }

        submitServerAndRoleEvent(belsanoServerRoleSubmitTypes);
    }

    /**
     * Sends the full stored snapshot, not only the values passed in the latest call.
     */
    private void submitServerAndRoleEvent(NBServerRoleSubmitTypes belsanoServerRoleSubmitTypes) {
        NBUtils.log(TAG, "ServerAndRole事件");

        HashMap<String, String> params = new HashMap<>();
        params.put("submit_type", belsanoServerRoleSubmitTypes.getName());
        params.put("server_id", mServerId);
        params.put("server_name", mServerName);
        params.put("role_id", mRoleId);
        params.put("role_name", mRoleName);
        params.put("role_level", mRoleLevel);
        params.put("role_time", mRoleCreateTime);
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);
        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_SERVER_ROLE_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                NBUtils.log(TAG, "ServerAndRole事件:" + belsanoServerRoleSubmitTypes.getName() + ":Success");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                NBUtils.log(TAG, "ServerAndRole事件:" + belsanoServerRoleSubmitTypes.getName() + ":Failed:" + jsonObject.toString());
            }
        });
    }

    /**
     * Creates an order on the server, then runs the pay real-name step, then payInterception.
     * Returns with no callback when not logged in, without server and role, or while another pay
     * is running; a failed order answers 303 and shows the server msg.
     */
    protected void pay(NBPayInfo belsanoPayInfo, NBResult belsanoResult) {
        NBUtils.log(TAG, "创建订单中，请稍等...");

        // Stored before the guards, so even a refused call replaces the callback that
        // authenticationPay uses.
        this.belsanoResult = belsanoResult;


        if (!isLogined() || !isServerAndRole()) {
            NBUtils.log(TAG, "!!!支付前需要先登录帐号并选择Server和Role!!!");
            return;
        }

        if (isPaying) {
            NBUtils.log(TAG, "!!!已有支付请求正在进行，什么也不做，直接返回!!!");
            return;
        }

        // Set before the request, so a second tap during the network call is ignored.
        isPaying = true;

        Map<String, String> params = new HashMap<>();
        params.put("cp_order_id", belsanoPayInfo.getCpOrderId());
        params.put("order_amount", belsanoPayInfo.getOrderAmount() + "");
        params.put("goods_id", belsanoPayInfo.getGoodsId());
        params.put("goods_name", belsanoPayInfo.getGoodsName());
        params.put("cp_extra", belsanoPayInfo.getCpExtra());
        params.put("sdk_extra", belsanoPayInfo.getSdkExtra());
        params.put("server_id", mServerId);
        params.put("role_id", mRoleId);
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_PAY_ORDER, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBLoading.getInstance().hide();

                // Kept in a field because payInterception, which may run later from the dialog's
                // dismissal, reads it.
                sdkPayInfo = data.optJSONObject("data");

                if (sdkPayInfo == null) {
                    onFailed(data);
                    return;
                }

                // An empty sdk_order_id counts as failure, which answers 303 and clears isPaying.
                sdkOrderId = sdkPayInfo.optString("sdk_order_id");
                if (sdkOrderId == null || sdkOrderId.equals("")) {
                    NBUtils.log(TAG, "创建订单出错:" + data.toString());
                    onFailed(data);
                    return;
                }

                NBUtils.log(TAG, "创建订单成功:" + data.toString());

                // The order reply carries its own real-name tips and level, which overwrite the
                // values from login.
                setRealAuthTips(sdkPayInfo.optString("ra_tips"));
                setPayCertification(sdkPayInfo.optInt("real_auth"));

                authenticationPay(belsanoPayInfo, new NBWindowResult() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onDismiss() {

                        payInterception(belsanoResult, belsanoPayInfo);
                    }
                });
            }

            @Override
            public void onFailed(JSONObject data) {
                NBLoading.getInstance().hide();

                NBUtils.log(TAG, "创建订单失败:" + data.toString());

                // isPaying is cleared only after the callback returns, so a pay call made from
                // inside that callback is still rejected.
                belsanoResult.onResult(303, NBResult.DEFAULT_RESULT);

                isPaying = false;

                ToastUtil.showShortToastCenter(data.optString("msg"));
            }
        });
    }

    /**
     * An empty pay array means no in-SDK payment: it answers 302 with the order id, amount and
     * platform goods id and clears isPaying. Otherwise NBPay takes over with the order data and
     * the callback, and this method leaves isPaying set.
     */
    protected void payInterception(NBResult belsanoResult, NBPayInfo belsanoPayInfo) {
        if (sdkPayInfo.optJSONArray("pay").length() == 0) {
            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("sdkOrderId", sdkOrderId);
            resultMap.put("sdkOrderAmount", sdkPayInfo.optString("sdk_order_amount"));
            resultMap.put("sdkGoodsId", sdkPayInfo.optString("pf_goods_id"));

            belsanoResult.onResult(302, resultMap);

            isPaying = false;
        } else {
            new NBPay(sContext, belsanoPayInfo, sdkPayInfo, belsanoResult).start();
        }
    }

    /**
     * Sends the logout event while the uid is still set, then blanks the identity and role fields;
     * the online timer and the instance stay as they are.
     */
    protected void logout() {
        NBUtils.log(TAG, "注销帐号事件");

        if (!isLogined()) {
            NBUtils.log(TAG, "!!!logout:未正确执行login事件!!!");
            return;
        }

        logoutEvent();

        clearSelfData(false);

        // The sidebar and float view are closed only when the pop feature is on.
        if (ConstSDK.IS_OPEN_POP) {
            if (popListData != null) {
                popListData.clear();
            }

            PassportLeftPop.getInstance().close();
            NBFloatView.getInstance(sContext).close();
        }
    }

    private void logoutEvent() {
        NBUtils.log(TAG, "注销帐号事件");

        HashMap<String, String> params = new HashMap<>();
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_USER_LOGOUT_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                NBUtils.log(TAG, "注销帐号事件:Success");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                NBUtils.log(TAG, "注销帐号事件:Failed:" + jsonObject.toString());
            }
        });
    }

    /**
     * Only tears down the sidebar and float view; login state, timers and the instance are
     * untouched.
     */
    protected void exit() {
        NBUtils.log(TAG, "退出游戏事件");

        if (ConstSDK.IS_OPEN_POP) {
            if (popListData != null) {
                popListData.clear();
            }

            PassportLeftPop.getInstance().close();
            NBFloatView.getInstance(sContext).close();
        }
    }

    protected void onStart() {
        NBUtils.log(TAG, "生命周期：onStart");
    }

    protected void onRestart() {
        NBUtils.log(TAG, "生命周期：onRestart");
    }

    /**
     * While logged in with the pop feature on, hides the float button and clears the sidebar's
     * animation style before updating it.
     */
    protected void onPause() {
        NBUtils.log(TAG, "生命周期：onPause");

        if (ConstSDK.IS_OPEN_POP) {
            if (isLogined()) {
                NBFloatView.getInstance(sContext).hide();

                PassportLeftPop.getInstance().setAnimationStyle(0);
                PassportLeftPop.getInstance().update();
            }
        }
    }

    /**
     * Shows the float button again unless the sidebar is open; the fade animation style is
     * restored 200 ms later through a Handler on the calling thread's Looper.
     */
    protected void onResume() {
        NBUtils.log(TAG, "生命周期：onResume");

        if (ConstSDK.IS_OPEN_POP) {
            if (isLogined()) {
                if (!PassportLeftPop.getInstance().isLeftPopShow) {
                    NBFloatView.getInstance(sContext).display();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            PassportLeftPop.getInstance().setAnimationStyle(GetResourceIDUtils.getResourceId(sContext, "style", "AnimationLeftFade"));
                            PassportLeftPop.getInstance().update();
                        }
                    }, 200);
                }
            }
        }
    }

    protected void onStop() {
        NBUtils.log(TAG, "生命周期：onStop");
    }

    /**
     * clearSelfData(true) swaps in a fresh instance; the float view is then closed through the
     * static sContext, which is kept.
     */
    protected void onDestroy() {
        NBUtils.log(TAG, "生命周期：onDestroy");

        clearSelfData(true);

        if (ConstSDK.IS_OPEN_POP) {
            NBFloatView.getInstance(sContext).close();
        }
    }

    /**
     * Same teardown as onDestroy.
     */
    protected void finish() {
        NBUtils.log(TAG, "生命周期及相关：finish");

        clearSelfData(true);

        if (ConstSDK.IS_OPEN_POP) {
            NBFloatView.getInstance(sContext).close();
        }
    }

    protected void onNewIntent(Intent intent) {
        NBUtils.log(TAG, "生命周期及相关：onNewIntent");
    }

    protected void onAttachedToWindow() {
        NBUtils.log(TAG, "生命周期及相关：onAttachedToWindow");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NBUtils.log(TAG, "生命周期及相关：onActivityResult");
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        NBUtils.log(TAG, "生命周期及相关：onConfigurationChanged");
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
        NBUtils.log(TAG, "生命周期及相关：onWindowFocusChanged");
    }

    protected void onSaveInstanceState(Bundle outState) {
        NBUtils.log(TAG, "生命周期及相关：onSaveInstanceState");
    }

    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NBUtils.log(TAG, "生命周期及相关：onRequestPermissionsResult");
    }


    /**
     * Login state means only a non-empty platform uid; the token is not checked.
     */
    protected boolean isLogined() {
        return mPFUid != null && !mPFUid.equals("");
    }

    /**
     * Both server and role ids must be non-empty; names, level and cp uid are not required.
     */
    protected boolean isServerAndRole() {
        if (mServerId == null || mServerId.equals("")) {
            return false;
        }

        if (mRoleId == null || mRoleId.equals("")) {
            return false;
        }

        return true;
    }

    /**
     * Posts an ad event with the given type, rid and ecpm to the event host, which gameCheck may
     * have replaced; results are only logged.
     */
    protected void adRecord(String eventType, String rid, String ecpm) {
        NBUtils.log(TAG, "广告事件");

        HashMap<String, String> params = new HashMap<>();
        params.put("event_type", eventType);
        params.put("rid", rid);
        params.put("ecpm", ecpm);

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.AD_IAA, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                NBUtils.log(TAG, "广告事件:Success");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                NBUtils.log(TAG, "广告事件:Failed:" + jsonObject.toString());
            }
        });
    }

    /**
     * Fetches start-up settings. On success it stores host, support, agreement and online-interval
     * values, arms the splash timeout, may show the agreement again, sends the device event and
     * answers 102. Failures retry at once until GAME_CHECK_MAX_FAILED_NUM is reached, then answer
     * 101 and offer a manual retry.
     */
    private void gameCheck(NBResult belsanoResult) {
        // The map is empty, so only the common parameters are sent.
        Map<String, String> params = new HashMap<>();

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_GAME_CHECK, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(TAG, "游戏启动检查:Success");

                // Kept for versionCheck and noticeCheck, which run later from initAfter.
                mGameCheckData = data.optJSONObject("data");

                if (mGameCheckData == null) {
                    onFailed(data);
                    return;
                }

                mPFid = mGameCheckData.optString("pfid");

                /* 是否开启一登 */
                isOpenOneLogin = mGameCheckData.optString("onelogin").equals("1");

                setParentUrl(mGameCheckData.optString("parent_url"));

                JSONObject kefuObject = mGameCheckData.optJSONObject("kefu");

                // Converts seconds to milliseconds: onln_invl 300 gives 300000. A missing key
                // gives 0, which startGameOnlineTimer replaces with 120000.
                onlineInterval = mGameCheckData.optLong("onln_invl") * 1000;

                eventHost = mGameCheckData.optString("stat_api_host");
                // A non-empty stat_api_host replaces the global event host, so later events,
                // including deviceStartEvent below, go there.
                if (!eventHost.equals("")) {
                    ConstNB.EVENT_HOST = eventHost;
                }

                // An empty rp_host makes checkRedMessage fall back to API_HOST.
                rpHost = mGameCheckData.optString("rp_host");

                pageHost = mGameCheckData.optString("pagehost");

                // Support settings keep their defaults when kefu is absent.
                if (kefuObject != null) {
                    kfAppKey = kefuObject.optString("appkey");
                    kfRobotId = kefuObject.optString("robot_id");
                    kfRobotTid = kefuObject.optString("robot_tid");
                    kfSessionOpt = kefuObject.optString("session_opt");
                    kfSessionId = kefuObject.optString("session_id");
                    kfUrl = kefuObject.optString("url");
                    ConstSDK.KEFU_QQ = kefuObject.optString("qq");
                    // kf_type wx sends taps on the support link in stringBuilderTextview to
                    // JumpWechatKf instead of the plain URL.
                    ConstSDK.IS_OPEN_WX_KF = kefuObject.optString("kf_type").equals("wx");
                }

                // A one-shot timer closes the splash after SPLASH_DELAY_TIME even if initAfter is
                // never called.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Checks isShowing because initAfter or the failure path may already have
                        // closed the splash.
                        if (mSplashDialog != null && mSplashDialog.isShowing()) {
                            NBUtils.log(TAG, "闪屏延时自动关闭");
                            mSplashDialog.dismiss();
                        }
                    }
                }, ConstSDK.SPLASH_DELAY_TIME);

                // 游戏是否展示协议
                isShowAgreement = mGameCheckData.optString("agreement").equals("1");
                // 协议版本号
                protocolVersion = mGameCheckData.optInt("agr_ver");
                // Asks again only when the agreement is enabled and the server version is above
                // the stored one. For example, stored 1 with agr_ver 2 clears the stored consent
                // and shows the dialog, and 102 then waits for agreement; refusing leaves start-up
                // without a callback.
                if (protocolVersion > getProtocolVersion() && isShowAgreement) {
                    NBAG.getInstance().setAgreeAgreement(sContext, false);
                    // 需要重新展示协议
                    NBAG.getInstance().showAgreement(sContext, new NBAG.onLister() {
                        @Override
                        public void agreeCallback() {
                            deviceStartEvent();
                            belsanoResult.onResult(102, NBResult.DEFAULT_RESULT);
                        }

                        @Override
                        public void refuseCallback() {

                        }
                    });
                } else {
                    deviceStartEvent();
                    belsanoResult.onResult(102, NBResult.DEFAULT_RESULT);
                }
                // Stored outside the agreement callbacks, so refusing the re-shown agreement does
                // not stop the new version being recorded; a missing agr_ver stores 0.
                setProtocolVersion(protocolVersion);

            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(TAG, "游戏启动检查:Failed:" + data.toString());

                // Each failure is counted; below the cap the request is sent again at once with no
                // delay.
                mGameCheckFailedCount++;

                if (mGameCheckFailedCount >= ConstNB.GAME_CHECK_MAX_FAILED_NUM) {
                    if (mSplashDialog != null && mSplashDialog.isShowing()) {
                        mSplashDialog.dismiss();
                    }

                    Map<String, String> resultMap = new HashMap<>();
                    String blankSpace = "/";
                    // The reason is the localized failure text followed by the code and the msg,
                    // so code 500 with msg busy ends in 500/busy.
                    resultMap.put("reason", sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_game_check_failed")) + data.optInt("code") + blankSpace + data.optString("msg"));
                    belsanoResult.onResult(101, resultMap);

                    new PromptDialog(sContext).
                            setTitleText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_network_anomalies"))).
                            setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_network_exception_warning"))).
                            setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_network_reconnection"))).
                            setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void leftBtnCallback() {

                        }

                        @Override
                        public void rightBtnCallback() {
                            // Retry starts a fresh round of attempts with the counter at zero.
                            mGameCheckFailedCount = 0;

                            gameCheck(belsanoResult);
                        }
                    }).show();

                    return;
                }

                gameCheck(belsanoResult);
            }
        });
    }

    /**
     * Compares the installed version with version_info. Below min_ver it shows a prompt whose only
     * button updates, and it never continues to noticeCheck. Below the newest version it offers a
     * skip. Otherwise, or without version_info, it goes straight to noticeCheck.
     */
    private void versionCheck(NBResult belsanoResult) {
        JSONObject object = mGameCheckData.optJSONObject("version_info");

        if (object == null) {
            noticeCheck(belsanoResult);
            return;
        }

        // minVer and newestVersion are empty strings when the server leaves them out.
        final String version = NBUtils.getVersion(sContext);
        final String minVer = object.optString("min_ver");
        final String newestVersion = object.optString("version");
        // Turns literal backslash-n sequences from the server into real line breaks.
        final String intro = object.optString("intro").replace("\\n", "\n");

        // up_method 1 downloads and installs inside the app; any other value, including the
        // default 0, opens url externally.
        final int upMethod = object.optInt("up_method", 0);
        final String url = object.optString("url");

        // A positive compareVersion(minVer, version) selects the forced prompt; its right button
        // is the only way out and it does not lead on to initSuccess.
        if (NBUtils.compareVersion(minVer, version) > 0) {
            new PromptDialog(sContext).setTitleText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_version_update"))).setPromptText("" + intro).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_now_update"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void leftBtnCallback() {

                }

                @Override
                public void rightBtnCallback() {
                    if (upMethod == 1) {
                        startDownloadAndUpdate(url, newestVersion);
                    } else {
                        NBUtils.jumpUrl(sContext, url, sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_version_update_failed")));
                    }
                }
            }).show();
        } else if (NBUtils.compareVersion(newestVersion, version) > 0) {
            new PromptDialog(sContext).setTitleText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_version_update"))).setPromptText("" + intro).setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_skip_update"))).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_now_update"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void leftBtnCallback() {
                    // Skipping carries the chain on toward initSuccess.
                    noticeCheck(belsanoResult);
                }

                @Override
                public void rightBtnCallback() {
                    if (upMethod == 1) {
                        startDownloadAndUpdate(url, newestVersion);
                    } else {
                        NBUtils.jumpUrl(sContext, url, sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_version_update_failed")));
                        // Opening the link externally also carries on, while the in-app download
                        // path does not.
                        noticeCheck(belsanoResult);
                    }
                }
            }).show();
        } else {
            noticeCheck(belsanoResult);

        }
    }

    /**
     * Shows the gameCheck notice, if any, and every button leads to initSuccess. Type 1 shows the
     * intro with an optional link button, type 2 puts the url into the text with ignore and open
     * buttons, and any other type goes straight to initSuccess.
     */
    private void noticeCheck(NBResult belsanoResult) {
        JSONObject object = mGameCheckData.optJSONObject("notice");

        if (object == null) {
            initSuccess(belsanoResult);
            return;
        }

        int type = object.optInt("type");
        String intro = object.optString("intro").replace("\\n", "\n");
        final String url = object.optString("url");

        if (type == 1) {
            if (url.length() > 0) {
                new PromptDialog(sContext).setTitleText(object.optString("title")).setPromptText(intro).setViewWidth(290).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_open_url"))).setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_ok"))).setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void leftBtnCallback() {
                        initSuccess(belsanoResult);
                    }

                    @Override
                    public void rightBtnCallback() {
                        // initSuccess runs before the link opens, so the 100 result does not
                        // depend on the jump.
                        initSuccess(belsanoResult);
                        NBUtils.jumpUrl(sContext, url, sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_err")));
                    }
                }).show();
            } else {
                new PromptDialog(sContext).setTitleText(object.optString("title")).setPromptText(intro).setViewWidth(290).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_ok"))).setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void leftBtnCallback() {
                        initSuccess(belsanoResult);
                    }

                    @Override
                    public void rightBtnCallback() {
                        initSuccess(belsanoResult);
                    }
                }).show();
            }
        } else if (type == 2) {
            new PromptDialog(sContext).setTitleText(object.optString("title")).setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_please_see_webpage")) + url).setViewWidth(290).setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_ignore"))).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_open_url"))).setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void leftBtnCallback() {
                    initSuccess(belsanoResult);
                }

                @Override
                public void rightBtnCallback() {
                    initSuccess(belsanoResult);
                    NBUtils.jumpUrl(sContext, url, sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_err")));
                }
            }).show();
        } else {
            initSuccess(belsanoResult);
        }
    }

    /**
     * End of the start-up chain: marks init as done, which unlocks loginBefore and the repeat-call
     * answer in initBefore, then answers 100.
     */
    private void initSuccess(NBResult belsanoResult) {
        isInitEnd = true;

        belsanoResult.onResult(100, NBResult.DEFAULT_RESULT);
    }

    /**
     * Reports device model, OS release and network type; sent once for each successful gameCheck
     * that passes the agreement.
     */
    private void deviceStartEvent() {
        NBUtils.log(TAG, "初始化事件");

        HashMap<String, String> params = new HashMap<>();
        params.put("device_model", Build.MODEL);
        params.put("device_os", Build.VERSION.RELEASE);
        params.put("net_type", NBUtils.getNetworkType(sContext));

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_DEVICE_START_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                NBUtils.log(TAG, "初始化事件:Success");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                NBUtils.log(TAG, "初始化事件:Failed:" + jsonObject.toString());
            }
        });
    }

    /**
     * Tells the event host a login finished; only pf_uid is sent besides the common parameters.
     */
    private void loginFinish() {
        NBUtils.log(TAG, "登录完成事件");

        HashMap<String, String> params = new HashMap<>();
        params.put("pf_uid", mPFUid);

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_USER_LOGIN_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                NBUtils.log(TAG, "登录完成事件:Success");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                NBUtils.log(TAG, "登录完成事件:Failed:" + jsonObject.toString());
            }
        });
    }

    /**
     * Does nothing when IS_SPLASH_SCREEN is off and leaves mSplashDialog null, which every dismiss
     * site checks for.
     */
    private void showSplashScreen() {
        if (!ConstSDK.IS_SPLASH_SCREEN) {
            return;
        }

        NBUtils.log(TAG, "显示闪屏");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        sContext.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Full-screen style plus an explicit layout sized to the display's pixels; the dialog is
        // non-cancelable, so the back key cannot close it during start-up.
        mSplashDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
        mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSplashDialog.setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "nb_splash"));
        mSplashDialog.setCancelable(false);
        mSplashDialog.getWindow().setLayout(displaymetrics.widthPixels, displaymetrics.heightPixels);

        mSplashDialog.show();
    }

    /**
     * Starts periodic online reports after GAME_ONLINE_DELAY. Both objects are dropped and rebuilt
     * first, because java.util.Timer refuses to schedule on a cancelled timer or to reuse a task.
     */
    private void startGameOnlineTimer() {
        stopGameOnlineTimer();

        if (mGameOnlineTimer == null) {
            // A daemon thread, so this timer does not keep the process alive.
            mGameOnlineTimer = new Timer(true);
        }
        if (mGameOnlineTimerTask == null) {
            mGameOnlineTimerTask = new TimerTask() {
                @Override
                public void run() {
                    gameOnlineEvent();
                }
            };
        }

        // Repeats at a fixed delay; an interval of 0 falls back to 120000 ms, which is two
        // minutes.
        mGameOnlineTimer.schedule(mGameOnlineTimerTask, ConstNB.GAME_ONLINE_DELAY, onlineInterval == 0 ? 60 * 2 * 1000 : onlineInterval);
    }

    /**
     * Runs on the timer thread and sends whatever identifiers are stored at that moment, which may
     * be empty before login or role submission.
     */
    private void gameOnlineEvent() {
        NBUtils.log(TAG, "游戏在线事件");

        HashMap<String, String> params = new HashMap<>();
        params.put("pf_uid", mPFUid);
        params.put("cp_uid", mCPUid);
        params.put("server_id", mServerId);
        params.put("role_id", mRoleId);
        params.put("net_type", NBUtils.getNetworkType(sContext));

        NBHTTP.getInstance().post(ConstNB.EVENT_HOST + ConstNB.EVENT_GAME_ONLINE_URI, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                NBUtils.log(TAG, "游戏在线事件:Success");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                NBUtils.log(TAG, "游戏在线事件:Failed:" + jsonObject.toString());
            }
        });
    }

    /**
     * Checks each object for null, so it can run before any timer exists.
     */
    private void stopGameOnlineTimer() {
        if (mGameOnlineTimer != null) {
            mGameOnlineTimer.cancel();
            mGameOnlineTimer = null;
        }

        if (mGameOnlineTimerTask != null) {
            mGameOnlineTimerTask.cancel();
            mGameOnlineTimerTask = null;
        }
    }

    /**
     * With true, stops the online timer and replaces the singleton without touching this object's
     * fields. With false, blanks the login, server and role fields and zeroes the red-point
     * interval.
     */
    private void clearSelfData(boolean isDestroy) {
        if (isDestroy) {
            stopGameOnlineTimer();
            // The new instance starts with default fields, so later getInstance callers see a
            // logged-out, uninitialised state while sContext is kept.
            sInstance = new NB();
        } else {
            mCPUid = "";
            mServerName = "";
            mServerId = "";
            mNBToken = "";
            mPFUid = "";
            mRoleCreateTime = "";
            mRoleLevel = "";
            mRoleName = "";
            mRoleId = "";

            redPointCheckTime = 0;
        }
    }

    /**
     * Downloads the new APK into a belsano folder under the external storage root and shows a
     * progress HUD; success opens the installer and ends the app, failure offers retry or exit.
     */
    private void startDownloadAndUpdate(final String url, final String version) {
        final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/belsano/";
        // A bundle id of com.example.game with version 2.1.0 gives com.example.game_v2.1.0.apk.
        final String fileName = NBUtils.getBundleID(sContext) + "_v" + version + ".apk";

        // A non-cancelable determinate bar running from 0 to 100, with the screen dimmed by half.
        final KProgressHUD kHud = KProgressHUD.create(sContext).setStyle(KProgressHUD.Style.BAR_DETERMINATE).setDimAmount(0.5f).setMaxProgress(100).setCancellable(false);

        DownloadListener listener = new DownloadListener() {
            @Override
            public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                // isResume tells a continued partial download apart from a fresh one and picks the
                // label.
                if (isResume) {
                    kHud.setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_restoring_download")));
                } else {
                    kHud.setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_starting_download")));
                }
                // Size in MB, dividing by 1024 as integers first and then by 1024.0f, so 1572864
                // bytes shows 1.5.
                kHud.setDetailsLabel(String.format(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_package_size")), allCount / 1024 / 1024.0f));
                kHud.show();
            }

            @Override
            public void onDownloadError(int what, Exception exception) {
                kHud.dismiss();

                // Starts from the unknown-error text; the first matching exception type below
                // replaces it.
                String errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_unknown"));

                if (exception instanceof NetworkError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_network_error"));
                } else if (exception instanceof ServerError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_server_error"));
                } else if (exception instanceof StorageReadWriteError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_storage_permission_error"));
                } else if (exception instanceof StorageSpaceNotEnoughError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_storage_space_error"));
                } else if (exception instanceof TimeoutError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_timeout_error"));
                } else if (exception instanceof UnKnownHostError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_host_error"));
                } else if (exception instanceof URLError) {
                    errMsg = sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_url_error"));
                }

                new PromptDialog(sContext).setTitleText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_title_download_error"))).setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_prompt_retry")) + "\n(" + errMsg + ")").setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_cancel_exit"))).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_determine_retry_download"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void leftBtnCallback() {
                        // Cancel ends the activity and then the whole process.
                        sContext.finish();
                        System.exit(0);
                    }

                    @Override
                    public void rightBtnCallback() {
                        // Retry calls this method again with the same url and version, which
                        // builds a new HUD and listener.
                        startDownloadAndUpdate(url, version);
                    }
                }).show();
            }

            @Override
            public void onProgress(int what, int progress, long fileCount, long speed) {
                kHud.setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_download_progress")) + progress + "%");
                kHud.setProgress(progress);
            }

            @Override
            public void onFinish(int what, String path) {
                kHud.dismiss();
                // Opens the APK at filePath plus fileName, then closes the activity and exits the
                // process.
                NBUtils.openApk(sContext, filePath + fileName);
                sContext.finish();
                System.exit(0);
            }

            @Override
            public void onCancel(int what) {
                kHud.dismiss();
            }
        };

        NBHTTP.getInstance().download(url, filePath, fileName, listener, false);
    }

    protected Context getContext() {
        return sContext;
    }

    protected String getPFid() {
        return mPFid;
    }

    protected String getPFUid() {
        return mPFUid;
    }

    protected String getNBToken() {
        return mNBToken;
    }

    protected String getCPUid() {
        return mCPUid;
    }

    protected String getServerId() {
        return mServerId;
    }

    protected String getServerName() {
        return mServerName;
    }

    protected String getRoleId() {
        return mRoleId;
    }

    protected String getRoleName() {
        return mRoleName;
    }

    protected String getRoleLevel() {
        return mRoleLevel;
    }

    protected String getRoleCreateTime() {
        return mRoleCreateTime;
    }

    protected boolean isInitEnd() {
        return isInitEnd;
    }

    protected boolean isPaying() {
        return isPaying;
    }

    /**
     * Lets other classes clear isPaying, since pay leaves it set when it hands off to NBPay.
     */
    protected void setPaying(boolean isPaying) {
        this.isPaying = isPaying;
    }

    protected String getKfAppKey() {
        return kfAppKey;
    }

    /**
     * 页面主机，服务端未下发时使用API_HOST
     */
    protected String getPageHost() {
        // Falls back to API_HOST and keeps that value in the field until the next gameCheck
        // overwrites it.
        if (pageHost == null || pageHost.equals("")) {
            pageHost = ConstNB.API_HOST;
        }
        return pageHost;
    }

    protected String getKfUrl() {
        return kfUrl;
    }

    protected String getKfRobotId() {
        return kfRobotId;
    }

    protected String getKfRobotTid() {
        return kfRobotTid;
    }

    protected String getKfSessionOpt() {
        return kfSessionOpt;
    }

    protected String getKfSessionId() {
        return kfSessionId;
    }


    protected String getPopImageUrl() {
        return popImageUrl;
    }

    protected String getPopImageTranslucentUrl() {
        return popImageTranslucentUrl;
    }

    protected String getPopGifImageUrl() {
        return popGifImageUrl;
    }

    protected String getParentUrl() {
        return mParentUrl;
    }

    protected void setParentUrl(String mParentUrl) {
        this.mParentUrl = mParentUrl;
    }

    /**
     * 获取是否开启一登
     *
     * @return isOpenOneLogin
     */
    protected boolean isOpenOneLogin() {
        return isOpenOneLogin;
    }


    /**
     * 将参数编码后拼接到url后面
     *
     * @param url    基础地址
     * @param isNB   是否先加入公共请求参数
     * @param params 参数
     */
    protected String getUrl(String url, boolean isNB, HashMap<String, String> params) {
        // The query is built by prepending, so pairs come out in reverse key order and end with &:
        // uid 7 then token ab gives token=ab&uid=7&. An empty map leaves url unchanged.
        String queryUrl = "";
        try {
            Map<String, String> baseParams = null;
            if (isNB) {
                // Keys come from baseParams and values from params; a key that has no value in
                // params is left out.
                baseParams = NBHTTP.getCommonReqParams(params);
            } else {
                baseParams = params;
            }

            // Keys are copied into an array first; their order follows the map's iteration, which
            // a HashMap does not define.
            Object[] keySet = baseParams.keySet().toArray();

            for (int i = 0; i < keySet.length; ++i) {

                String key = (String) keySet[i];

                String value = params.get(key);

                if (value == null) {
                    continue;
                }

                // Keys and values are UTF-8 form-encoded, so a space becomes a plus sign.
                queryUrl = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&" + queryUrl;

            }
        } catch (Exception e) {
        }

        // Appended as is, so url must already end with ? or & for a valid query; an exception
        // above leaves only the pairs built before it.
        url += queryUrl;

        return url;
    }

    /**
     * Builds the same query as getUrl, then sends it Base64-encoded as one auth_token value, and
     * falls back to the plain query if encoding throws.
     */
    protected String getUrlBase64(String url, boolean isNB, HashMap<String, String> params) {
        String queryUrl = "";
        try {
            Map<String, String> baseParams = null;
            if (isNB) {
                baseParams = NBHTTP.getCommonReqParams(params);
            } else {
                baseParams = params;
            }

            Object[] keySet = baseParams.keySet().toArray();

            for (int i = 0; i < keySet.length; ++i) {

                String key = (String) keySet[i];

                String value = params.get(key);

                if (value == null) {
                    continue;
                }

                queryUrl = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&" + queryUrl;

            }
        } catch (Exception e) {
        }

        try {
            // Standard Base64 output may contain plus, slash and equals signs, and the value is
            // appended without URL encoding.
            String encodeUrl = Base64.getEncoder().encodeToString(queryUrl.getBytes("utf-8"));
            url += "auth_token="+encodeUrl;
        } catch (Exception e) {
            url += queryUrl;
        }

        return url;
    }

    /**
     * Makes the register policy, privacy policy and support labels inside the view's text
     * clickable.
     */
    protected void stringBuilderTextview(TextView textView) {
        if (textView == null) {
            return;
        }
        // Both policy URLs add ?g= and the game id to API_HOST plus the policy path.
        String registerUrl = ConstNB.API_HOST + ConstNB.REGISTER_POLICY_URL + "?g=" + ConstNB.GAME_ID;
        String privacyUrl = ConstNB.API_HOST + ConstNB.PRIVACY_POLICY_URL + "?g=" + ConstNB.GAME_ID;

        Map<String, String> map = new HashMap<String, String>();
        map.put(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_register_policy")), registerUrl);
        map.put(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_privacy_policy")), privacyUrl);
        map.put(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_kefu")), getKfUrl());

        stringBuilderTextview(sContext, textView, 1, map);
    }

    /**
     * Opens the support page with the common parameters plus uid and token in the query; a support
     * link reaches it when IS_OPEN_WX_KF is on.
     */
    protected void JumpWechatKf(Context mContext) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", getInstance().getPFUid());
        params.put("token", getInstance().getNBToken());

        NBUtils.jumpUrl(mContext, getInstance().getUrl(ConstNB.API_HOST + ConstNB.WX_KF, true, params));
    }

    /**
     * For each label found in the text, only its first occurrence gets a clickable, non-underlined
     * span; labels missing from the text are ignored. An empty map, a null activity or a null view
     * returns without changes.
     */
    protected void stringBuilderTextview(final Activity mActivity, final TextView textView, final int colorId, Map<String, String> map) {
        if (map.size() == 0 || mActivity == null || textView == null) {
            return;
        }

        // Span positions come from this text, so the view must already hold its final wording
        // before the call.
        final String text = textView.getText().toString();

        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(text);

        for (final String tip : map.keySet()) {
            final String url = map.get(tip);

            if (!text.contains(tip)) {
                continue;
            }

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A label containing the support text goes to JumpWechatKf when that mode is
                    // on; other labels open their URL with ACTION_VIEW, and any exception, such as
                    // no app to handle it, is ignored.
                    if (ConstSDK.IS_OPEN_WX_KF && tip.contains(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_kefu")))) {
                        JumpWechatKf(mActivity);
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri contentUrl = Uri.parse(url);
                            intent.setData(contentUrl);
                            mActivity.startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    // colorId 0 uses a fixed color; any other value is read as a color resource,
                    // with a fixed fallback if the lookup throws.
                    if (colorId == 0) {
                        ds.setColor(Color.parseColor("#FECF69"));
                    } else {
                        try {
                            ds.setColor(mActivity.getResources().getColor(colorId));
                        } catch (Exception e) {
                            ds.setColor(Color.parseColor("#222222"));
                        }
                    }
                }
            }, text.indexOf(tip), text.indexOf(tip) + tip.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // LinkMovementMethod is what makes ClickableSpan respond to taps, and the highlight color
        // sets the background shown while a link is pressed.
        textView.setText(spannableString);
        textView.setHighlightColor(Color.parseColor("#ffffff"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * real_auth 1 shows the dialog with skipping allowed and 2 forces it; any other value, such as
     * 0, calls onDismiss at once, so login finishes without a dialog.
     */
    protected void authenticationLogin(NBWindowResult windowResult) {
        int certification = getLoginCertification();

        if (certification != 1 && certification != 2) {
            if (windowResult != null) {
                windowResult.onDismiss();
            }
        } else {
            authentication(certification == 2, windowResult);
        }
    }

    /**
     * Unlike the login variant, the no-dialog case calls payInterception directly with the stored
     * callback instead of going through windowResult.
     */
    protected void authenticationPay(NBPayInfo belsanoPayInfo, NBWindowResult windowResult) {
        int certification = getPayCertification();

        if (certification != 1 && certification != 2) {
            payInterception(belsanoResult, belsanoPayInfo);
        } else {
            // isForce is true only for level 2.
            authentication(certification == 2, windowResult);
        }
    }

    /**
     * Shows the real-name dialog; windowResult.onShow fires after show, and onDismiss fires
     * whenever the dialog is dismissed, which is how login and pay resume.
     */
    protected void authentication(boolean isForce, NBWindowResult windowResult) {
        final NBAuthentication authentication = new NBAuthentication(sContext, isForce);
        authentication.setMsgText(getRealAuthTips()).setSkipText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_skip"))).setCommitText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_determine"))).setClickListener(new NBAuthentication.onLister() {
            @Override
            public void commitCallback() {
                // Sends the entered name and id number with the uid. Success dismisses the dialog
                // and so resumes the caller; failure only shows the msg and leaves the dialog
                // open.
                Map<String, String> params = new HashMap<>();
                params.put("rn_name", authentication.getNames());
                params.put("rn_id", authentication.getNumbers());
                params.put("pf_uid", mPFUid);

                NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_REAL_AUTH, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        authentication.dismiss();

                        ToastUtil.showShortToastCenter("" + data.optString("msg"));
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        ToastUtil.showShortToastCenter("" + data.optString("msg"));
                    }
                });
            }

            @Override
            public void skipCallback() {
                // In forced mode skipping is not allowed: the prompt can only end the app or leave
                // the real-name dialog in place.
                if (isForce) {
                    new PromptDialog(sContext).setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_prompt_authentication"))).setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_cancel_exit"))).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_determine_goto_authentication"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void leftBtnCallback() {
                            sContext.finish();
                            // finish, killProcess and System.exit end the app without resuming
                            // login or pay.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }

                        @Override
                        public void rightBtnCallback() {

                        }
                    }).show();
                } else {
                    // When both fields are empty the dialog closes at once; any input first asks
                    // for confirmation before it closes.
                    if (authentication.getNames() != null && authentication.getNames().equals("") && authentication.getNumbers() != null && authentication.getNumbers().equals("")) {
                        authentication.dismiss();
                    } else {
                        new PromptDialog(sContext).setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_prompt_if_skip"))).setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_later_authentication"))).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_click_error"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                            @Override
                            public void leftBtnCallback() {
                                authentication.dismiss();
                            }

                            @Override
                            public void rightBtnCallback() {

                            }
                        }).show();
                    }
                }
            }

            @Override
            public void closeCallback() {
                // Closing behaves like skipping: optional mode dismisses, and forced mode asks
                // whether to exit.
                if (!isForce) {
                    authentication.dismiss();
                } else {
                    new PromptDialog(sContext).setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_prompt_authentication"))).setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_cancel_exit"))).setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_determine_goto_authentication"))).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void leftBtnCallback() {
                            sContext.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }

                        @Override
                        public void rightBtnCallback() {

                        }
                    }).show();
                }
            }

            @Override
            public void dismissCallback() {
                // Every dismissal, whether after a successful commit or a skip, reaches the
                // caller's onDismiss.
                if (windowResult != null) {
                    windowResult.onDismiss();
                }
            }
        });

        authentication.show();

        if (windowResult != null) {
            windowResult.onShow();
        }
    }

    protected String getRealAuthTips() {
        return mRealAuthTips;
    }

    protected void setRealAuthTips(String tips) {
        mRealAuthTips = tips;
    }

    protected int getLoginCertification() {
        return mLoginCertification;
    }

    protected void setLoginCertification(int certification) {
        mLoginCertification = certification;
    }

    protected int getPayCertification() {
        return mPayCertification;
    }

    protected void setPayCertification(int certification) {
        mPayCertification = certification;
    }

    /**
     * Handles the sys sidebar array when the pop feature is on. After a fresh login it rebuilds
     * popListData and the float view and starts red-point polling; otherwise it only marks red
     * dots by index on the existing sidebar.
     */
    private void sidebarDataParsing(boolean isJustLogin, JSONArray sideBarArray) {
        if (sideBarArray == null) {
            return;
        }

        if (!ConstSDK.IS_OPEN_POP) {
            return;
        }

        /* 每次调用Sys时也会进入这里 */
        /* 非刚登录时只根据red_point更新侧边栏红点 */
        if (!isJustLogin) {
            // Index i must match the sidebar order built at login; entries that cannot be read are
            // skipped.
            for (int i = 0; i < sideBarArray.length(); i++) {
                try {
                    JSONObject sideBarObject = sideBarArray.getJSONObject(i);

                    // Only an exact 1 lights a dot here, and this refresh never turns dots off.
                    if (sideBarObject.optString("red_point").equals("1")) {
                        PassportLeftPop.getInstance().showRed(i);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } else {
            try {
                if (popListData != null) {
                    popListData.clear();
                }

                // Every sidebar URL gets the common parameters plus uid, token and sdk version
                // through getUrl.
                HashMap<String, String> params = new HashMap<>();
                params.put("uid", NB.getInstance().getPFUid());
                params.put("token", NB.getInstance().getNBToken());
                params.put("sdk_ver", NB.getInstance().getSDKVersion());

                int length = sideBarArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject sideBarObject = sideBarArray.getJSONObject(i);
                    String keyWord = sideBarObject.optString("keyword");
                    String popUrl = sideBarObject.optString("url");

                    popUrl = getUrl(popUrl, true, params);

                    // The kefu entry also records its index and a second URL with close=ok for the
                    // static support page; close is then removed so later entries do not carry it.
                    if (keyWord.equals("kefu")) {
                        popUrl = sideBarObject.optString("url");

                        popUrl = getUrl(popUrl, true, params);

                        sysKfPosition = i;

                        params.put("close", "ok");

                        sysKfUrl = getUrl(sideBarObject.optString("url"), true, params);

                        params.remove("close");
                    }


                    // red_point counts as on unless it is exactly 0, so a missing value shows a
                    // dot; default is on only for 1.
                    popListData.add(new PassportLeftPopItemData(keyWord, popUrl, sideBarObject.optString("icon"), sideBarObject.optString("target"), !sideBarObject.optString("red_point").equals("0"), sideBarObject.optString("desc"), sideBarObject.optString("default").equals("1")));

                    // After the last entry a hidden_button item is added, so the list holds one
                    // item more than the array.
                    if (i + 1 == length) {
                        popListData.add(new PassportLeftPopItemData("hidden_button", "", "", "", false, "", false));
                    }
                }
            } catch (Exception e) {
            }

            // JSON errors above are swallowed, and any entries parsed before the error are still
            // shown.
            if (popListData != null && popListData.size() > 0) {
                initLeftPop(popListData);
                initFloatView();

                // Red-point polling starts only after a fresh login that produced a non-empty
                // sidebar.
                checkRedMessage();
            }
        }
    }

    /**
     * While logged in, hides the float button when the sidebar opens and shows it again when the
     * sidebar closes.
     */
    private void initLeftPop(List<PassportLeftPopItemData> listData) {
        PassportLeftPop.getInstance().initView(sContext, listData, new PassportLeftPop.leftPopListener() {
            @Override
            public void onShow() {
                if (ConstSDK.IS_OPEN_POP) {
                    if (isLogined()) {
                        NBFloatView.getInstance(sContext).hide();
                    }
                }
            }

            @Override
            public void onDismiss() {
                if (ConstSDK.IS_OPEN_POP) {
                    if (isLogined()) {
                        NBFloatView.getInstance(sContext).display();
                    }
                }
            }
        });
    }

    private void initFloatView() {
        if (ConstSDK.IS_OPEN_POP) {
            if (isLogined()) {
                NBFloatView.getInstance(sContext).initShow(getPopImageUrl(), getPopImageTranslucentUrl());

                NBFloatView.getInstance(sContext).setListener(new NBFloatView.FloatListener() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onClick() {
                        // Opens the sidebar, sends the read acknowledgment, refreshes red dots
                        // through sys, then hides the float dot locally without waiting for either
                        // reply.
                        PassportLeftPop.getInstance().show();

                        /* 向服务端通知红点消息已读 */
                        redMessageClear();

                        /* 调用Sys接口 */
                        requestGameSysData(false);

                        NBFloatView.hideRedDot();
                    }

                    @Override
                    public void onHide() {

                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
        }
    }

    /**
     * Arms a one-shot daemon timer for redPointCheckTime seconds, so ts 30 gives 30000 ms. No
     * reference is kept: each poll creates the next timer, and a value of 0 or less ends the
     * chain.
     */
    private void startRedMessageCheckTimer() {
        NBUtils.log(NB.TAG, "##### 进入计时 ,redPointCheckTime：" + redPointCheckTime);

        Timer mRedCheckTimer = null;
        TimerTask mRedCheckTimerTask = null;

        if (redPointCheckTime <= 0) {
            NBUtils.log(NB.TAG, "##### 终止计时");

            return;
        }

        /* 收到服务端返回来的秒数 */
        /* redPointCheckTime变量会根据服务端返回来的秒数而改变 */
        /* 所以每次调用完成后都要启动新的计时器 */
        mRedCheckTimer = new Timer(true);
        mRedCheckTimerTask = new TimerTask() {
            @Override
            public void run() {
                checkRedMessage();
            }
        };

        mRedCheckTimer.schedule(mRedCheckTimerTask, redPointCheckTime * 1000);
    }

    /**
     * Polls for new messages on rp_host, or on API_HOST when rp_host is empty. A new value of 1
     * shows the float button's dot, anything else hides it, and ts sets the delay before the next
     * poll.
     */
    private void checkRedMessage() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);

        NBHTTP.getInstance().post((rpHost.equals("") ? ConstNB.API_HOST : rpHost) + ConstNB.API_SYS_MSG_CHECK, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject dataObject = data.optJSONObject("data");

                if (dataObject == null) {
                    onFailed(data);
                    return;
                }

                /* 浮标红点 */
                if (dataObject.optString("new").equals("1")) {
                    NBFloatView.showRedDot();
                } else {
                    NBFloatView.hideRedDot();
                }

                /* 再次调用的秒数 */
                redPointCheckTime = dataObject.optInt("ts");

                /* 如果服务端返回的ts>0则在ts秒后再次执行此接口 */
                NBUtils.log(NB.TAG, "##### 悬浮球红点消息检查:Success/redPointCheckTime：" + redPointCheckTime);
                // A ts of 0, or a missing ts, stops polling until the next fresh login starts it
                // again.
                if (redPointCheckTime > 0) {
                    startRedMessageCheckTimer();
                }
            }

            @Override
            public void onFailed(JSONObject data) {
                /* 失败后按照redPointCheckTime变量的秒数再次执行此接口 */
                if (redPointCheckTime > 0) {
                    // Failure reuses the previous interval, so polling keeps its last rate; if no
                    // poll has succeeded yet the interval is 0 and polling stops.
                    startRedMessageCheckTimer();
                }

                NBUtils.log(NB.TAG, "##### 悬浮球红点消息检查:Failed:" + data.toString() + "/redPointCheckTime：" + redPointCheckTime);
            }
        });
    }

    /**
     * Tells the server the messages were seen when the float button is tapped; the result is only
     * logged.
     */
    private void redMessageClear() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_SYS_MSG_ACK, NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject data) {
                NBUtils.log(NB.TAG, "点击悬浮球通知服务端:Success");
            }

            @Override
            public void onFailed(JSONObject data) {
                NBUtils.log(NB.TAG, "点击悬浮球通知服务端:Failed:" + data.toString());
            }
        });
    }

    /**
     * Index of the kefu entry in the last fresh-login sidebar; stays 0 if none was seen.
     */
    protected int getSysKfPosition() {
        return sysKfPosition;
    }

    /**
     * URL with close=ok built for the kefu entry; null until a sidebar containing kefu has been
     * parsed.
     */
    protected String getSysKfUrl() {
        return sysKfUrl;
    }

    // 协议版本号存取服务器版本号
    protected void setProtocolVersion(int version) {
        // commit writes synchronously; the preferences file name and the key are both
        // protocolVersion.
        sContext.getSharedPreferences("protocolVersion", Context.MODE_PRIVATE)
                .edit()
                .putInt("protocolVersion", version)
                .commit();
    }

    // 获取协议版本号
    protected int getProtocolVersion() {
        // Returns 1 when nothing has been stored yet, the same as the field's default.
        return sContext.getSharedPreferences("protocolVersion", Context.MODE_PRIVATE)
                .getInt("protocolVersion", 1);
    }

    // 获取SDK版本号
    protected String getSDKVersion() {
        return ConstNB.VERSION;
    }
}
